// Stand-in for GreenDroid's TextItem (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for GreenDroid's text item (the app's own fork of GreenDroid, served by no registry), written from its callers: a row showing
 * one line of text.
 */
public class TextItem extends Item {

    /** The text of the row. */
    public String text;

    public TextItem(String text) {
        this.text = text;
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        TextView view = new TextView(context);
        int pad = dp(context, 12);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    @Override
    public void bindView(View view, int position) {
        ((TextView) view).setText(text);
    }
}
