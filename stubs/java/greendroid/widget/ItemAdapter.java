// Stand-in for GreenDroid's ItemAdapter (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import greendroid.widget.item.CheckableThumbnailItem;
import greendroid.widget.item.Item;
import greendroid.widget.item.SelectableItem;
import greendroid.widget.item.TextItem;
import greendroid.widget.item.ThumbnailItem;

/**
 * Stand-in for GreenDroid's item adapter (the app's own fork of GreenDroid, served by no
 * registry), written from its callers: a list adapter over items ({@link Item}), each item making
 * and filling its own row.
 */
public class ItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<Item> items;

    public ItemAdapter(Context context) {
        this(context, new ArrayList<Item>());
    }

    /** An adapter over the caller's list, which it keeps (not a copy). */
    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    /** Adds an item at the end. */
    public void add(Item item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** Inserts an item at a position. */
    public void insert(Item item, int position) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    /** Removes an item. */
    public void remove(Item item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /** Removes every item. */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The item classes, one row view type each: a list reuses a row only for an item of its class. */
    private static final List<Class<? extends Item>> ITEM_CLASSES = Arrays.<Class<? extends Item>>asList(
            CheckableThumbnailItem.class, SelectableItem.class, TextItem.class, ThumbnailItem.class);

    @Override
    public int getViewTypeCount() {
        return ITEM_CLASSES.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = ITEM_CLASSES.indexOf(items.get(position).getClass());
        return type < 0 ? IGNORE_ITEM_VIEW_TYPE : type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        View view = convertView;
        if (view == null || getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE) {
            view = item.newView(context, parent);
        }
        item.bindView(view, position);
        return view;
    }
}
