/*
 * Static helpers for activities. They build the intent used to open or pick a file, choosing its
 * type from the file extension, and they write the count, title and subtitle into TextViews of the
 * action bar's custom view. Each text setter has two overloads, one for RoboSherlockActivity and
 * one for RoboSherlockListActivity, and the two bodies are identical. Text is wrapped in a
 * font-color tag and parsed with Html.fromHtml, so any markup inside the passed strings is
 * interpreted rather than shown literally.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;

/**
 * Activity Utilities, with TextView that appears on top of list
 * 
 */
public class ActivityUtils {

	protected ActivityUtils() {
		// prevent instantiation
	}

	/**
	 * Builds the intent from an already resolved MIME type. With no type it makes a
	 * content-picking intent and ignores the action argument. With a type it uses the given
	 * action. The uri is attached only when path is non-null.
	 */
	private static Intent getIdentifiedIntent(final String action, final String path, final Uri uri, final String type) {
		Intent intent;
		if (type == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("file/*");
			if (path != null) {
				intent.setDataAndType(uri, "*/*");
			}
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		} else {
			// A known type keeps the caller's action, for example a view action, with the type
			// repeated alongside the data so both fields agree.
			intent = new Intent(action);
			intent.setType(type);
			if (path != null) {
				intent.setDataAndType(uri, type);
			}
		}
		return intent;
	}

	public static Intent getIntentForMime(final String action, final String path, final int fileSize) {
		Intent intent;
		try {
			// the mime type is derived from the extension of the file name, if any
			final String mimeType = path != null && path.lastIndexOf('.') > path.lastIndexOf('/')
					? InternalFileUtils.getMimeType(path.substring(path.lastIndexOf('.') + 1)) : null;
			intent = getIdentifiedIntent(action, path, path != null ? Uri.parse("file://" + path) : null, mimeType);
		} catch (final ActivityNotFoundException anf) {
			// The fallback is a generic openable content request that accepts any type and has no
			// data attached.
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		return intent;
	}

	/**
	 * Set the number in TextView header
	 * 
	 * @param activity
	 * @param nb
	 */
	public static void setNumbers(final RoboSherlockActivity activity, final int nb) {
		// Does nothing when the activity, action bar or custom view is missing, so it can be
		// called before the custom header is set up.
		if (activity != null && activity.getSupportActionBar() != null && activity.getSupportActionBar().getCustomView() != null) {
			final TextView numbers = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.numbers);
			// Zero clears the text so no count is shown. Any other value, negatives included, is
			// drawn in grey.
			if (nb == 0) {
				numbers.setText("");
			} else {
				numbers.setText(Html.fromHtml("<font color='#666666'>" + nb + "</font>"));
			}
		}
	}

	/**
	 * Set the number in TextView header
	 * 
	 * @param activity
	 * @param nb
	 */
	public static void setNumbers(final RoboSherlockListActivity activity, final int nb) {
		// Same guard and rendering as the RoboSherlockActivity overload. Any change must be made
		// to both overloads.
		if (activity != null && activity.getSupportActionBar() != null && activity.getSupportActionBar().getCustomView() != null) {
			final TextView numbers = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.numbers);
			if (nb == 0) {
				numbers.setText("");
			} else {
				numbers.setText(Html.fromHtml("<font color='#666666'>" + nb + "</font>"));
			}
		}
	}

	/**
	 * Set the subtitle
	 * 
	 * @param activity
	 * @param title
	 */
	public static void setSubtitle(final RoboSherlockActivity activity, final String title) {
		((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.subtitle)).setText(Html.fromHtml("<font color='#333333'>" + title + "</font>"));
	}

	/**
	 * Set the subtitle
	 * 
	 * @param activity
	 * @param title
	 */
	public static void setSubtitle(final RoboSherlockListActivity activity, final String title) {
		((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.subtitle)).setText(Html.fromHtml("<font color='#333333'>" + title + "</font>"));
	}

	/**
	 * Set the title
	 * 
	 * @param activity
	 * @param title
	 */
	public static void setTitle(final RoboSherlockActivity activity, final String title) {
		((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(Html.fromHtml("<font color='#333333'>" + title + "</font>"));
	}

	/**
	 * Set the title
	 * 
	 * @param activity
	 * @param title
	 */
	public static void setTitle(final RoboSherlockListActivity activity, final String title) {
		((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(Html.fromHtml("<font color='#333333'>" + title + "</font>"));
	}

}
