// Stand-in for a selectable row item of the app's own fork of GreenDroid (no registry serves it), written from the app's calls.
package greendroid.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * Stand-in for an item of the app's own fork of GreenDroid (served by no
 * registry), written from its callers: a row with an
 * icon, a name over its details and a check box showing whether it is selected. The check box
 * calls the activity's {@code itemCheckClick(View)} with the row position as the view's tag.
 */
public class SelectableItem extends Item {

    private final String name;
    private final String details;
    private final int icon;
    private final boolean selected;

    public SelectableItem(String name, String details, int icon, boolean selected) {
        this.name = name;
        this.details = details;
        this.icon = icon;
        this.selected = selected;
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        CheckableThumbnailItemView view = new CheckableThumbnailItemView(context);
        view.getMenuView().setVisibility(View.GONE);
        view.getCheckView().setOnClickListener(onClickHandler("itemCheckClick"));
        return view;
    }

    @Override
    public void bindView(View view, int position) {
        CheckableThumbnailItemView row = (CheckableThumbnailItemView) view;
        row.getThumbnailView().setImageResource(icon);
        row.getTitleView().setText(name);
        row.getSubtitleView().setText(details);
        row.getCheckView().setChecked(selected);
        row.getCheckView().setTag(position);
    }
}
