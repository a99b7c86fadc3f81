/*
 * Shows the progress of a single file download in a dialog that is driven by events on the shared
 * bus. The dialog registers on the bus when it is constructed and unregisters when it is
 * dismissed. While registered, a task event sets the file name and full path, progress events
 * update the text and the bar, and an error event turns the text red. A completion event for a
 * download opens the file in a viewer and closes the dialog. Cancelling, by the button or by Back,
 * posts a cancel event for the stored path and then dismisses.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCancelMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileProgressMessage;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

public class FileDownloadDialog extends Dialog implements DialogInterface.OnDismissListener {

	private ProgressBar progressBar;
	private TextView textContent;
	private String fileName;
	private String fullPath;

	private final Context context;

	public FileDownloadDialog(final Context context) {
		super(context);
		this.context = context;
		// Registering here means bus events can arrive before onCreate has found the views.
		BusProvider.getInstance().register(this);
	}

	/**
	 * Uses fullPath as set by receiveOperation; before any task event arrives it is still null and
	 * is posted as such.
	 */
	private void cancelDownload() {
		Log.d("solveLia", "Cancelling download of file at " + fullPath);
		FileCancelMessage msg = new FileCancelMessage(fullPath, R.string.operation_download);
		BusProvider.getInstance().post(msg);
		dismiss();
	}

	@Override
	public void onBackPressed() {
		cancelDownload();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting dialog title
		setTitle(R.string.fileexplorer_download);

		// The dialog can only be closed through Cancel or Back, and both paths post the cancel
		// event.
		setCanceledOnTouchOutside(false);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int dialogWidth = context.getResources().getDisplayMetrics().widthPixels;
		final View view = inflater.inflate(R.layout.filedownload_dialog, null);
		// The minimum width is half the screen width, e.g. 540 px on a 1080 px wide display.
		view.setMinimumWidth(dialogWidth / 2);
		setContentView(view);

		final Button cancelButton = (Button) findViewById(R.id.cancel);
		textContent = (TextView) findViewById(R.id.text);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				cancelDownload();
			}
		});

		// Eight values, an x and y radius for each of the four corners, give every corner a 2 px
		// rounding.
		final float[] r = new float[] { 2, 2, 2, 2, 2, 2, 2, 2 };
		final ShapeDrawable fill = new ShapeDrawable(new RoundRectShape(r, null,
				null));
		final ShapeDrawable bgShape = new ShapeDrawable(new RoundRectShape(r,
				null, null));
		fill.getPaint().setColor(Color.argb(255, 0, 50, 200));
		bgShape.getPaint().setColor(Color.argb(255, 50, 50, 50));

		final ClipDrawable clip = new ClipDrawable(fill, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		final ClipDrawable background = new ClipDrawable(bgShape, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		// 10000 is the ClipDrawable maximum level, so the grey background is always drawn in full
		// width, while ProgressBar sets the level of the blue clip from the progress.
		background.setLevel(10000);

		progressBar.setProgressDrawable(clip);

		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			progressBar.setBackground(background);
		else
			progressBar.setBackgroundDrawable(background);

		// Set in onCreate so that every dismiss, including the one in cancelDownload, unregisters
		// from the bus.
		setOnDismissListener(this);
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		Log.d("solveLia", "dismissing filedownload dialog");
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void receiveComplete(final FileCompleteMessage event) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Upload completions and events without a name are ignored, and in that case the
				// dialog stays open.
				if (event.getCurrentName() != null && event.getCurrentDirection() == R.string.operation_download) {
						try {
							context.startActivity(ActivityUtils.getIntentForMime(Intent.ACTION_VIEW,
									event.getCurrentName(), event.getCurrentMime()));
						} catch (final ActivityNotFoundException e) {
							Log.d("solveLia", "postExecuteDownload fileExplorerActivity.currentMime ="
									+ event.getCurrentMime());

							new AlertDialog.Builder(context)
									.setTitle(R.string.download_title)
									.setMessage(
											context.getResources().getString(
													R.string.fileexplorer_activitynotfound))
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog,
														final int whichButton) {
													dialog.dismiss();
												}
											}).create().show();
						}

					// Dismissing may throw if the dialog's window is already gone, so that case is
					// only logged.
					try {
						dismiss();
					} catch (final IllegalArgumentException e) {
						Log.d(
								"solveLia",
								"Not Cool : IllegalArgumentException when trying to dismiss a already closed file download dialog ",
								e);
					}
				}
			}
		});
	}

	@Subscribe
	public void receiveError(final FileErrorMessage event) {

		Log.d("solveLia", "FileDownloadDialog Received Error event" + event.getCurrentName() + "--"
				+ event.getCurrentDestination() + " -- " + event.getError() + ")");

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// The message uses the fileName stored by an earlier task or progress event.
				if (event != null && event.getCurrentDirection() == R.string.operation_download) {
					final String text;
					text = fileName
							+ " \n" + FileDownloadDialog.this.getContext().getResources()
							.getString(R.string.fileexplorer_error)
							+ " \n(" + event.getError().getMessage() + ")";
					textContent.setText(text);
					textContent.setTextColor(Color.RED);
				}
			}
		});
	}

	@Subscribe
	public void receiveOperation(final FileTaskMessage event) {
		// Only a single file is shown in this dialog
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Tasks that carry several items are ignored, so this dialog only tracks
				// single-file downloads.
				if (event.getItemName() != null && event.getItemName().length == 1) {
					final String toDo = FileDownloadDialog.this.getContext().getResources()
							.getString(R.string.multiple_todo);
					fileName = StringUtils.splitToLastElement(event.getItemName()[0]);
					fullPath = event.getItemName()[0];
					textContent.setText(fileName + " ( " + toDo + " ) ");
					textContent.setTextColor(Color.BLACK);
					// A maximum of 100 lets the percentage from progress events be passed straight
					// to setProgress.
					progressBar.setMax(100);
				}

			}
		});
	}

	@Subscribe
	public void receiveProgress(final FileProgressMessage event) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (event != null && event.getDirection() == R.string.operation_download) {
					// Both byte counts are formatted into readable sizes, giving text such as
					// "name (increment / total)".
					final String increment = StringUtils.sizeToKoMoGo(event.getProgress());
					final String total = StringUtils.sizeToKoMoGo(event.getTotal());
					fileName = StringUtils.splitToLastElement(event.getFullPath());
					final String text = fileName + " (" + increment + " / " + total + ")";
					textContent.setText(text);
					textContent.setTextColor(Color.BLACK);
					progressBar.setProgress(event.getPercent());
				}

			}
		});
	}

}
