package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message shown over the bottom (or top) of an activity's content, inflated from a layout whose
 * text view has the id android:id/message. Unlike a Toast it stays until cancelled when its style
 * has a negative duration; otherwise it goes after that many milliseconds.
 */
public class PersistentToast {

	/**
	 * Duration in milliseconds (negative: until cancelled) and background resource of the message.
	 */
	public static class Style {

		private final int duration;
		private final int background;

		public Style(int duration, int background) {
			this.duration = duration;
			this.background = background;
		}
	}

	private final Activity activity;
	private final View view;
	private final Style style;
	private int gravity = Gravity.BOTTOM;

	private final Runnable cancelRunnable = new Runnable() {
		@Override
		public void run() {
			cancel();
		}
	};

	private PersistentToast(Activity activity, View view, Style style) {
		this.activity = activity;
		this.view = view;
		this.style = style;
	}

	public static PersistentToast makeText(Activity activity, String text, Style style, int layoutResId) {
		View view = LayoutInflater.from(activity).inflate(layoutResId, null);
		view.setBackgroundResource(style.background);
		TextView message = (TextView) view.findViewById(android.R.id.message);
		message.setText(text);
		return new PersistentToast(activity, view, style);
	}

	public void setLayoutGravity(int gravity) {
		this.gravity = gravity;
	}

	public View getView() {
		return view;
	}

	/**
	 * Adds the message to the activity's content; showing it again moves it to the front.
	 */
	public void show() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		if (style.duration >= 0) {
			view.removeCallbacks(cancelRunnable);
			view.postDelayed(cancelRunnable, style.duration);
		}
	}

	public void cancel() {
		view.removeCallbacks(cancelRunnable);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
