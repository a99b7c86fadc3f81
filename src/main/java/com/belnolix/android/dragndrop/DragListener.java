package com.belnolix.android.dragndrop;

import android.view.View;
import android.widget.ListView;

/**
 * Told when a row of a DragNDropListView is picked up, moved and put down.
 */
public interface DragListener {

	void onStartDrag(View itemView);

	void onDrag(int x, int y, ListView listView);

	void onStopDrag(View itemView);
}
