// Stand-in for GreenDroid's TextItem, obfuscated k (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for GreenDroid's text item ("TextItem", obfuscated {@code greendroid.widget.a.k}; the
 * app's own fork of GreenDroid, served by no registry), written from its callers: a row showing
 * one line of text.
 */
public class k extends e {

    /** The text of the row. */
    public String k;

    public k(String text) {
        this.k = text;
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
        ((TextView) view).setText(k);
    }
}
