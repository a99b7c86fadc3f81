/*
 * Downloads a backed-up contacts vCard file into the cache directory and splits it into one list
 * entry per card. The user then picks entries, which are written into a new vCard file and handed
 * to a viewer app. initializeContent starts the download, and receiveComplete answers the bus
 * message by parsing the file into RestoreItem entries for the adapter. uiComplete then reapplies
 * any selection saved in onSaveInstanceState. onValidate runs generateContactFromSelection and
 * launchContactIntent on a worker thread, and the activity stays registered with the bus from
 * onCreate until onDestroy.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileDownloadBusOperation;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.codec.DecoderException;

/**
 * Activity used to restore contact.
 * 
 */
public class RestoreContactsActivity extends RestoreCommonActivity implements AdapterView.OnItemClickListener {

	/**
	 * Adapter positions that were checked before the activity was recreated; read in onCreate and
	 * applied in uiComplete once the list has been rebuilt, and null when there is nothing to
	 * reapply.
	 */
	private int[] selection;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We register it
		BusProvider.getInstance().register(this);

		// Restore the previous selection
		this.restoreSelection(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Unregistering matches the registration in onCreate; without it the bus keeps a reference
		// to the destroyed activity and can still deliver messages to it.
		super.onDestroy();

		// We unregister
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void initializeContent() {

		// Path
		String file = backupItem.getPath() + "/Contacts/contacts.vcf";
		// The download writes to this cache path and onComplete reads the same path, so the two
		// strings must stay in step.
		String dest = this.getCacheDir().getAbsolutePath() + "/contacts.vcf";

		// Download!
		FileDownloadBusOperation op = new FileDownloadBusOperation(daoManager, getApplicationContext(), dest, file, dest, 0, 0L, daoConnection.getEmail());
		// No result comes back from this call; the outcome arrives through the bus subscribers
		// below.
		this.service.addAndExecute(op);

	}

	/**
	 * Restore selection if needed
	 * 
	 * @param bundle
	 */
	private void restoreSelection(final Bundle bundle) {
		if (bundle != null) {
			if (bundle.getIntArray("selection") != null) {
				// The saved positions are kept only when the adapter already exists; otherwise
				// selection stays null and nothing is reselected.
				if (this.getAdapter() != null) {
					this.selection = bundle.getIntArray("selection");
				}
			}
		}
	}

	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Selection
		if (this.getAdapter() != null && this.getAdapter().getCount() > 0) {
			// Collects the position of every checked item, e.g. checked items at 0 and 3 out of 5
			// give [0, 3]; restoreSelection reads this array back under the same key.
			ArrayList<Integer> indexes = new ArrayList<Integer>();

			for (int index = 0; index < this.getAdapter().getCount(); index++) {
				RestoreItem p = (RestoreItem) this.getAdapter().getItem(index);
				if (p.status) {
					indexes.add(index);
				}
			}

			// Unboxes the collected Integers into the int array that Bundle.putIntArray needs.
			int[] sel = new int[indexes.size()];
			int index = 0;
			for (Integer i : indexes) {
				sel[index] = i;
				index++;
			}
			outState.putIntArray("selection", sel);
		}
	}

	/**
	 * Reloads the contact list by starting the download again; the View parameter lets this be
	 * bound as a click handler.
	 */
	public void refreshPath(final View view) {
		this.initializeContent();
	}

	/**
	 * This method will receive information that the file download is complete.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void receiveComplete(final FileCompleteMessage message) {
		// The message content is not used; the downloaded file is read from its known cache path.
		onComplete();
	}

	/**
	 * This method will receive information that a problem happen on one file..
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void receiveError(final FileErrorMessage message) {
		super.receiveError(message);
	}

	/**
	 * Called when processing is finished.
	 */
	private void onComplete() {

		// .vcf
		String path = this.getCacheDir().getAbsolutePath() + "/contacts.vcf";
		File f = new File(path);

		// Success
		if (f.exists() && f.length() > 0L) {

			// Read the content
			FileInputStream in = null;
			try {

				// Open
				in = new FileInputStream(f);

				// Read
				String text = new String(InternalFileUtils.getBytesFromFile(in));

				// Multi cards
				String[] cards = text.split("BEGIN:VCARD");
				// Splitting removes each BEGIN:VCARD marker, so every piece holds one card's body;
				// any text before the first card gives a blank piece that is skipped, and
				// generateContactFromSelection puts the marker back when writing.
				if (cards != null && cards.length > 0) {
					for (String card : cards) {
						if (card != null && !"".equals(card.trim())) {

							// Extract
							RestoreItem item = this.extractItemFromCard(card);

							// Cards without a usable full name show '#', and cards with no email
							// or phone show '-', so every list row has text.
							if (item.name == null || (item.name != null && "".equals(item.name.trim()))) {
								item.name = "#";
							}

							if (item.infos == null) {
								item.infos = "-";
							}

							// Add to the list
							this.getAdapter().addRestoreItems(item);
						}
					}

					// Sort items
					this.getAdapter().sort();
				}

			} catch (FileNotFoundException e) {
				Log.e("solveLia", "Error reading contact file for restoration ", e);
			} catch (IOException e) {
				Log.e("solveLia", "Error reading contact file for restoration ", e);
			} finally {

				// Close
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e("solveLia", "Error reading contact file for restoration ", e);
					}
				}
			}
		} else {
			Log.e("solveLia", "Error reading contact file for restoration : file not found");
		}

		// Update UI
		this.uiComplete();
	}

	/**
	 * Method used to extract the infos from a vCard.
	 * 
	 * @param card
	 */
	private RestoreItem extractItemFromCard(final String card) {
		RestoreItem result = new RestoreItem();

		// Lines are split on newline only, which is why the encoded-name branch also strips
		// carriage returns.
		String[] lines = card.split("\n");
		StringBuilder infosBuilder = new StringBuilder();

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// FN is the vCard formatted name; a line such as 'FN;ENCODING=QUOTED-PRINTABLE:...'
			// takes the decoding branch, any other FN line the plain one.
			if (line.startsWith("FN")) {

				// Encoded
				if (line.indexOf("QUOTED-PRINTABLE") > 0) {
					Log.d("solveLia", "CONTACT NAME = " + line.substring(3));
					// Keeps the part after the first colon and drops semicolons, e.g.
					// 'FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Ann=20Lee' gives 'Ann=20Lee'.
					String l = line.substring(line.indexOf(":") + 1).replaceAll(";", "").replaceAll("[\n\r]", "");
					// Lines continued after a soft line break ('=' at the end) are joined.
					while (l.endsWith("=") && i + 1 < lines.length) {
						i++;
						l = l.substring(0, l.length() - 1) + lines[i].replaceAll(";", "").replaceAll("[\n\r]", "");
					}
					// A trailing '=' left on the card's last line is dropped so the decoder does
					// not meet an incomplete escape.
					while (l.endsWith("=")) {
						l = l.substring(0, l.length() - 1);
					}

					Log.d("solveLia", "CONTACT NAME EXRACTED = " + l);

					try {
						// Decodes =XX escapes into raw bytes, then reads them as UTF-8, e.g.
						// 'Ann=20Lee' becomes 'Ann Lee'; on failure the name stays null and
						// onComplete shows '#'.
						byte[] decoded = QuotedPrintableCodec.decodeQuotedPrintable(l.getBytes("utf-8"));
						result.name = new String(decoded, "UTF-8");

						Log.d("solveLia", "CONTACT NAME DECODED = " + result.name);

					} catch (UnsupportedEncodingException e) {
						Log.d("solveLia", "CONTACT NAME ERROR = " + line, e);
					} catch (DecoderException e) {
						Log.d("solveLia", "CONTACT NAME ERROR = " + line, e);
					}
				}

				// Not encoded
				else {
					Log.d("solveLia", "CONTACT NAME = " + line.substring(3));
					// Keeps the text after the first colon, e.g. "FN:Ann Lee" gives "Ann Lee".
					result.name = line.substring(line.indexOf(":") + 1);
				}
			}

			// Infos
			else if (line.startsWith("EMAIL")) {
				// Emails and phones are appended in card order, separated by ' / ', e.g. an EMAIL
				// line then a TEL line give 'first value / second value'.
				if (infosBuilder.length() > 0) {
					infosBuilder.append(" / ");
				}

				// Drops the 'EMAIL' prefix and the semicolons, then splits on colons, e.g.
				// 'EMAIL;TYPE=HOME:x' becomes ['TYPE=HOME', 'x'], so index 1 is the address.
				String[] lineSplit = line.substring(5).replaceAll(";", "").split(":");
				Log.d("solveLia", "CONTACT MAIL = " + lineSplit[1]);
				infosBuilder.append(lineSplit[1]);
			} else if (line.startsWith("TEL")) {
				if (infosBuilder.length() > 0) {
					infosBuilder.append(" / ");
				}

				// Same handling for phones, e.g. 'TEL;CELL:123' becomes ['CELL', '123'].
				String[] lineSplit = line.substring(3).replaceAll(";", "").split(":");
				Log.d("solveLia", "CONTACT PHON = " + lineSplit[1]);
				infosBuilder.append(lineSplit[1]);
			}

			// Rewritten after every line, so infos ends up holding all values found in the card;
			// it stays null when there are none, and value is likewise set to the whole card body.
			if (infosBuilder.length() > 0) {
				result.infos = infosBuilder.toString();
			}

			// Save value
			result.value = card;
		}

		return result;
	}

	/**
	 * Update UI when finished
	 */
	private void uiComplete() {
		// Posted to the UI thread because onComplete can be reached from another thread, while
		// views may only be touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getSherlock().setProgressBarIndeterminateVisibility(false);

				// Really empty
				if (getAdapter().isEmpty()) {
					// With nothing loaded, the error view is hidden and the 'really empty' view is
					// shown instead.
					View reallyEmpty = findViewById(R.id.error_empty);
					reallyEmpty.setVisibility(View.GONE);

					reallyEmpty = findViewById(R.id.really_empty);
					reallyEmpty.setVisibility(View.VISIBLE);
				}

				// Just loading
				View justLoading = findViewById(R.id.just_loading);
				justLoading.setVisibility(View.GONE);

				// Selection
				if (selection != null && selection.length > 0) {

					// Check
					for (int i : selection) {
						// Positions beyond the rebuilt list are skipped, e.g. saved [0, 7] with 5
						// items checks only item 0; the selected-count display is refreshed after
						// each item is checked.
						if (getAdapter() != null && getAdapter().getCount() > i) {
							((RestoreItem) getAdapter().getItem(i)).status = true;
							ActivityUtils.setNumbers(RestoreContactsActivity.this, getAdapter().getSelectedCount());
						}
					}

				}

				// Update
				getAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * On validate
	 */
	@Override
	protected void onValidate() {

		// Does nothing unless at least one item is checked.
		if (this.getAdapter() != null && this.getAdapter().getSelectedCount() > 0) {

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.parameters_backup_contacts_title);
			dialog.setMessage(this.getResources().getString(R.string.parameters_separator_restore_subtitle));
			dialog.show();

			// File writing and launching run off the UI thread so the progress dialog can show
			// meanwhile.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// The worker thread needs a Looper for the toasts and the dialog that it may
					// show. loop() keeps the thread processing their messages until onDestroy.
					Looper.prepare();
					workerLoopers.add(Looper.myLooper());

					// Null means nothing was written, so no viewer is launched.
					String path = generateContactFromSelection();

					// Cancel dialog
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					// Open the generated file
					if (path != null) {
						launchContactIntent(path);
					}

					Looper.loop();
				}
			});
			t.start();
		}
	}

	/**
	 * Generate the contact file for all selection.
	 * 
	 * @return path of the generated file, or null on failure
	 */
	private String generateContactFromSelection() {
		String result = null;

		StringBuilder content = new StringBuilder();

		// Content
		RestoreItem item;
		for (int position = 0; position < this.getAdapter().getCount(); position++) {

			// Item
			item = (RestoreItem) this.getAdapter().getItem(position);

			// Are we selected ?
			if (item.status) {
				// Each checked card gets back the BEGIN:VCARD line that the download split
				// removed, so the output holds the chosen cards in list order, each starting with
				// its marker.
				content.append("BEGIN:VCARD\n");
				content.append(item.value);
			}
		}

		// OK
		if (content.length() > 0) {

			FileOutputStream out = null;
			try {
				// Destination
				String destinationPath = InternalFileUtils.getDestinationPath(6, this);

				// Ensure the folder
				File folder = new File(destinationPath);
				// The result of mkdirs is not checked; if the folder cannot be made, the failure
				// shows up as the FileNotFoundException below.
				folder.mkdirs();

				// Save file
				result = destinationPath + "contacts.vcf";
				out = new FileOutputStream(new File(result));
				out.write(content.toString().getBytes());

			} catch (FileNotFoundException e) {
				ToastMessage.toast(this, this.getResources().getString(R.string.parameters_restore_error),
						"Export file not found...");
				Log.d("solveLia", "FileNotfound when trying to save the contact selected file ", e);
				result = null;

			} catch (IOException e) {
				ToastMessage.toast(this, this.getResources().getString(R.string.parameters_restore_error),
						"IO Error when saving export file ...");
				Log.d("solveLia", "IOEx when trying to save the contact selected file ", e);
				result = null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						ToastMessage.toast(this, this.getResources().getString(R.string.parameters_restore_error),
								"Error when closing export file ...");
						Log.d("solveLia", "Could not close the generated contact selected file ", e);
						// A failed close also discards the path, so onValidate does not launch a
						// viewer for this file.
						result = null;
					}
				}
			}

		}

		return result;
	}

	/**
	 * Method to launch intent for importing contacts.
	 * 
	 * @param path
	 */
	protected void launchContactIntent(final String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path), "text/x-vcard");
			startActivity(intent);
		} catch (ActivityNotFoundException anf) {
			// When no app handles vCards, a dialog explains this instead of the exception ending
			// the activity.
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(R.string.download_title)
					.setMessage(this.getResources().getString(R.string.fileexplorer_activitynotfound))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					}).create();
			d.show();
		}
	}

}
