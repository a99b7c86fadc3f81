// Stand-in for GreenDroid's ThumbnailItem, obfuscated l (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * Stand-in for GreenDroid's thumbnail item ("ThumbnailItem", obfuscated
 * {@code greendroid.widget.a.l}; the app's own fork of GreenDroid, served by no registry), written
 * from its callers: a row with an icon, a text over a subtitle, drawn in a text colour.
 */
public class l extends e {

    /** Text. */
    public String k;
    /** Subtitle, may span several lines. */
    public String j;
    /** Drawable id of the icon, 0 for none. */
    public int a;
    /** Colour of the texts (ARGB), 0 for the theme's. */
    public int c;

    public l() {
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        CheckableThumbnailItemView view = new CheckableThumbnailItemView(context);
        view.getCheckView().setVisibility(View.GONE);
        view.getMenuView().setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, int position) {
        CheckableThumbnailItemView row = (CheckableThumbnailItemView) view;
        if (a != 0) {
            row.getThumbnailView().setImageResource(a);
        } else {
            row.getThumbnailView().setImageDrawable(null);
        }
        row.getTitleView().setText(k);
        row.getSubtitleView().setText(j);
        if (c != 0) {
            row.getTitleView().setTextColor(c);
            row.getSubtitleView().setTextColor(c);
        }
    }
}
