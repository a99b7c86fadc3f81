// Stand-in for GreenDroid's item adapter ItemAdapter, obfuscated a (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import greendroid.widget.a.e;

/**
 * Stand-in for GreenDroid's item adapter ("ItemAdapter", obfuscated {@code greendroid.widget.a}
 * and written {@code a_2} by the decompiler; the app's own fork of GreenDroid, served by no
 * registry), written from its callers: a list adapter over items ({@link e}), each item making and
 * filling its own row.
 */
public class a_2 extends BaseAdapter {

    private final Context context;
    private final List<e> items;

    public a_2(Context context) {
        this(context, new ArrayList<e>());
    }

    /** An adapter over the caller's list, which it keeps (not a copy). */
    public a_2(Context context, List<e> items) {
        this.context = context;
        this.items = items;
    }

    /** Adds an item at the end. */
    public void a(e item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** Inserts an item at a position. */
    public void a(e item, int position) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    /** Removes an item. */
    public void b(e item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /** Removes every item. */
    public void a() {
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
    private static final List<Class<? extends e>> ITEM_CLASSES = Arrays.<Class<? extends e>>asList(
            greendroid.widget.a.a.class, greendroid.widget.a.d.class, greendroid.widget.a.k.class,
            greendroid.widget.a.l.class);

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
        e item = items.get(position);
        View view = convertView;
        if (view == null || getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE) {
            view = item.newView(context, parent);
        }
        item.bindView(view, position);
        return view;
    }
}
