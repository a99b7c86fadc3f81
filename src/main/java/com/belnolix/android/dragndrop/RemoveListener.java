package com.belnolix.android.dragndrop;

/**
 * Told when a dragged row is dropped outside the list, to remove it.
 */
public interface RemoveListener {

	void onRemove(int which);
}
