// Stand-in for CheckableThumbnailItemView of the app's own fork of GreenDroid (no registry serves it), written from the app's calls.
package greendroid.widget.itemview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

/**
 * Stand-in for GreenDroid's CheckableThumbnailItemView (only in the app's own fork of GreenDroid,
 * served by no registry), written from its callers: the row of the thumbnail items, a thumbnail,
 * a title over a subtitle, a check box and a menu button. The items show or hide the parts.
 */
public class CheckableThumbnailItemView extends LinearLayout {

    private final AsyncImageView thumbnail;
    private final TextView title;
    private final TextView subtitle;
    private final CheckBox check;
    private final ImageButton menu;

    public CheckableThumbnailItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Rows stay clickable as a whole; the check box and the menu button take their own clicks.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        setMinimumHeight(dp(56));

        thumbnail = new AsyncImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(thumbnail, new LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(title);
        texts.addView(subtitle);
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        check = new CheckBox(context);
        check.setFocusable(false);
        addView(check, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        menu = new ImageButton(context);
        menu.setImageResource(android.R.drawable.ic_menu_more);
        menu.setBackgroundColor(0);
        menu.setFocusable(false);
        addView(menu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public AsyncImageView getThumbnailView() {
        return thumbnail;
    }

    public TextView getTitleView() {
        return title;
    }

    public TextView getSubtitleView() {
        return subtitle;
    }

    public CheckBox getCheckView() {
        return check;
    }

    public ImageButton getMenuView() {
        return menu;
    }
}
