/*
 * List adapter for the drawer that shows each DrawerItem in the platform's two-line row, with the
 * title on the first line and the subtitle on the second.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the navigation drawer: a title over a subtitle. Clicks are handled by position in
 * FileExplorerActivity.DrawerItemClickListener.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerItem> {

	public static class DrawerItem {

		private final String title;
		private final String subtitle;

		public DrawerItem(String title, String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}
	}

	public DrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent inflates or reuses the two-line row and writes the item's toString into
		// text1; both lines are then overwritten from the item's fields.
		View view = super.getView(position, convertView, parent);
		DrawerItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
		((TextView) view.findViewById(android.R.id.text2)).setText(item.subtitle);
		return view;
	}
}
