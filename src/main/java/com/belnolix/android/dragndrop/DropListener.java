package com.belnolix.android.dragndrop;

/**
 * Told when a dragged row is dropped on another position.
 */
public interface DropListener {

	void onDrop(int from, int to);
}
