// Stand-in for GreenDroid's ThumbnailItem (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * Stand-in for GreenDroid's thumbnail item (the app's own fork of GreenDroid, served by no registry), written
 * from its callers: a row with an icon, a text over a subtitle, drawn in a text colour.
 */
public class ThumbnailItem extends Item {

    /** Text. */
    public String text;
    /** Subtitle, may span several lines. */
    public String subtitle;
    /** Drawable id of the icon, 0 for none. */
    public int drawableId;
    /** Colour of the texts (ARGB), 0 for the theme's. */
    public int textColor;

    public ThumbnailItem() {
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
        if (drawableId != 0) {
            row.getThumbnailView().setImageResource(drawableId);
        } else {
            row.getThumbnailView().setImageDrawable(null);
        }
        row.getTitleView().setText(text);
        row.getSubtitleView().setText(subtitle);
        if (textColor != 0) {
            row.getTitleView().setTextColor(textColor);
            row.getSubtitleView().setTextColor(textColor);
        }
    }
}
