// Stand-in for the file row item of the app's own fork of GreenDroid (no registry serves it), written from the app's calls.
package greendroid.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * Stand-in for the file row item of the app's own fork of GreenDroid (served by no
 * registry), written from its callers; made by the factory {@link ItemFactory}. A row with an icon or a thumbnail fetched from a URL, a name over an info
 * line ({@link #subtitle}), the name's colour, a background colour, a check box when the item is
 * checkable (calls the activity's {@code itemCheckClick(View)}) and a menu button (calls
 * {@code itemMenuClick(View)}); both get the row position as the view's tag.
 */
public class CheckableThumbnailItem extends Item {

    /** The info line under the name. */
    public String subtitle;

    final String name;
    final int icon;
    final String thumbUrl;
    final String email;
    final String password;
    final int color;
    final int colorSelected;
    final Boolean checkable;

    CheckableThumbnailItem(String name, String info, int icon, String thumbUrl, String email, String password, int color,
            int colorSelected, Boolean checkable) {
        this.name = name;
        this.subtitle = info;
        this.icon = icon;
        this.thumbUrl = thumbUrl;
        this.email = email;
        this.password = password;
        this.color = color;
        this.colorSelected = colorSelected;
        this.checkable = checkable;
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        CheckableThumbnailItemView view = new CheckableThumbnailItemView(context);
        view.getCheckView().setOnClickListener(onClickHandler("itemCheckClick"));
        view.getMenuView().setOnClickListener(onClickHandler("itemMenuClick"));
        return view;
    }

    @Override
    public void bindView(View view, int position) {
        CheckableThumbnailItemView row = (CheckableThumbnailItemView) view;
        row.setBackgroundColor(colorSelected);
        row.getThumbnailView().setDefaultImageResource(icon);
        row.getThumbnailView().setLogin(email);
        row.getThumbnailView().setPassword(password);
        row.getThumbnailView().setUrl(thumbUrl);
        row.getTitleView().setText(name);
        row.getTitleView().setTextColor(color);
        row.getSubtitleView().setText(subtitle);
        if (checkable == null) {
            row.getCheckView().setVisibility(View.GONE);
        } else {
            row.getCheckView().setVisibility(View.VISIBLE);
            row.getCheckView().setChecked(checkable);
        }
        row.getCheckView().setTag(position);
        row.getMenuView().setTag(position);
    }
}
