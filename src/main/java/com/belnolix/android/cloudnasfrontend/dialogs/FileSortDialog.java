/*
 * Lets the user pick a sort order and a thumbnail mode from two radio groups and stores the
 * checked radio button id for each in the default shared preferences. On open, the stored ids
 * re-check the matching buttons. Any change saves the choice, reloads DisplayResources, calls the
 * FileSortListener and closes the dialog. A thumbnail change also clears the cache directory on a
 * background thread and switches the item icons.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;

import java.io.IOException;

public class FileSortDialog extends Dialog {

	/**
	 * These keys store the resource id of the checked radio button, not an index.
	 */
	public static final String ORDER_SELECTION = "OrderSelection";
	public static final String THUMBNAIL_SELECTION = "ThumbnailSelection";
	private RadioGroup orderRadioGroup;
	private RadioGroup thumbRadioGroup;
	private final Context context;
	private final FileSortListener listener;

	public FileSortDialog(final Context context, final FileSortListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * A result of -1 means nothing has been saved yet, and onCreate then leaves the group
	 * unchecked.
	 */
	private int getSelectedOrderValue() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(ORDER_SELECTION, -1);
	}

	private int getSelectedThumbValue() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(THUMBNAIL_SELECTION, -1);
	}

	private final RadioGroup.OnCheckedChangeListener orderCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt(ORDER_SELECTION, checkedId);
			// apply writes asynchronously, but the in-memory preferences already hold the value
			// when DisplayResources reads them on the next line.
			editor.apply();
			DisplayResources.preferences(context);
			listener.validate();
			dismiss();
		}
	};

	private final RadioGroup.OnCheckedChangeListener thumbCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt(THUMBNAIL_SELECTION, checkedId);
			editor.apply();
			// Clearing the cache off the UI thread avoids blocking it; a Looper is prepared for
			// the thread and quit before loop(), so loop() returns at once instead of blocking.
			final Thread t = new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					try {
						// Delete cache here.
						InternalFileUtils.deleteFilesInFolder(context.getCacheDir().getAbsolutePath());
						InternalFileUtils.resetCacheDirSize();
					} catch (final IOException e) {
						Log.e("solveLia", "Could not clear interna storage", e);
					}
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
			t.start();
			// These steps run without waiting for the cache deletion, so the listener may refresh
			// while old files are still being removed.
			DisplayResources.preferences(context);
			listener.validate();
			FileItem.switchIcons(DisplayResources.thumbSelection);
			dismiss();
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also notifies the listener, so the caller refreshes even when nothing changed.
		listener.validate();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting dialog title
		setTitle(R.string.fileexplorer_sortthumbtitle);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int dialogWidth = context.getResources().getDisplayMetrics().widthPixels;
		final View view = inflater.inflate(R.layout.filesort_dialog, null);
		view.setMinimumWidth(dialogWidth / 2);
		setContentView(view);

		orderRadioGroup = (RadioGroup) findViewById(R.id.fsdradioGroup1);
		thumbRadioGroup = (RadioGroup) findViewById(R.id.fsdradioGroup2);

		if (getSelectedOrderValue() != -1) {
			try {
				// A stored id missing from the layout gives null and is skipped; an id of a view
				// that is not a RadioButton throws ClassCastException, which is logged and
				// reported.
				final RadioButton checkedRadio = (RadioButton) orderRadioGroup.findViewById(getSelectedOrderValue());
				if (checkedRadio != null)
					checkedRadio.setChecked(true);
			} catch (final ClassCastException e) {
				Log.e("solveLia", "Error trying to retrieve order selection in file sort dialog", e);
				ErrorReporter.getInstance2().reportException(e);
			}
		}
		if (getSelectedThumbValue() != -1) {
			try {
				final RadioButton checkedRadio = (RadioButton) thumbRadioGroup.findViewById(getSelectedThumbValue());
				if (checkedRadio != null)
					checkedRadio.setChecked(true);
			} catch (final ClassCastException e) {
				Log.e("solveLia", "Error trying to retrieve thumbnail selection in file sort dialog", e);
				ErrorReporter.getInstance2().reportException(e);
			}
		}
		// Listeners are attached only after the saved choices are re-checked; otherwise the
		// setChecked calls above would save, notify the listener and dismiss the dialog at once.
		orderRadioGroup.setOnCheckedChangeListener(orderCheckedChangedListener);
		thumbRadioGroup.setOnCheckedChangeListener(thumbCheckedChangedListener);
	}

	public interface FileSortListener {
		void validate();
	}
}
