package com.belnolix.android.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging them by their left edge (the first fifth of the
 * row): dropping on another row moves the dragged one there, dropping beside the list removes it.
 */
public class DragNDropListView extends ListView {

	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private boolean dragging;
	private int startPosition = INVALID_POSITION;
	private View dragView;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || !startDrag((int) ev.getX(), (int) ev.getY())) {
				return super.onTouchEvent(ev);
			}
			return true;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (dragListener != null) {
				dragListener.onDrag(x, y, this);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopDrag(x, y, true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(x, y, false);
			break;
		default:
			break;
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || x > getWidth() / 5) {
			return false;
		}
		dragging = true;
		startPosition = position;
		dragView = getChildAt(position - getFirstVisiblePosition());
		if (dragListener != null && dragView != null) {
			dragListener.onStartDrag(dragView);
		}
		return true;
	}

	private void stopDrag(int x, int y, boolean drop) {
		dragging = false;
		if (dragListener != null && dragView != null) {
			dragListener.onStopDrag(dragView);
		}
		dragView = null;
		if (!drop) {
			return;
		}
		if (x < 0 || x > getWidth()) {
			if (removeListener != null) {
				removeListener.onRemove(startPosition);
			}
			return;
		}
		int endPosition = pointToPosition(x, y);
		if (endPosition == INVALID_POSITION) {
			// Above the first row or below the last one.
			endPosition = y < 0 ? 0 : getCount() - 1;
		}
		if (endPosition != startPosition && dropListener != null) {
			dropListener.onDrop(startPosition, endPosition);
		}
	}
}
