/*
 * Asks for a file or folder name and passes the trimmed, validated text to a ReadyListener
 * together with the operation code it was built with. The pre value selects the mode: when it is
 * null, the entry is checked as a new name; otherwise it pre-fills the field and the entry is
 * checked against it as a rename. An invalid entry shows a toast and leaves the dialog open.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

public class FileNameDialog extends Dialog {

	public interface ReadyListener {
		void ready(String name, int operationType);
	}

	/**
	 * These codes are only stored and handed back through ReadyListener.ready; this class never
	 * branches on them.
	 */
	public static final int CREATE_FILE = 0;
	public static final int CREATE_FOLDER = 1;
	public static final int RENAME_FILE = 2;
	public static final int RENAME_FOLDER = 3;

	private EditText etName;
	private final ReadyListener readyListener;
	private final int dialogTitle;
	private final int operationType;

	private final String currentPath;
	/**
	 * Null with the first constructor; otherwise it holds the current name, which is shown in the
	 * field and used to validate a rename.
	 */
	private final String pre;

	public FileNameDialog(final Context context, final int dialogTitle, final int operationType,
			final String currentPath, final ReadyListener readyListener) {
		super(context);
		this.dialogTitle = dialogTitle;
		this.readyListener = readyListener;
		this.operationType = operationType;
		this.currentPath = currentPath;
		pre = null;

	}

	public FileNameDialog(final Context context, final int dialogTitle, final int operationType,
			final String currentPath, final ReadyListener readyListener, final String pre) {
		super(context);
		this.dialogTitle = dialogTitle;
		this.readyListener = readyListener;
		this.operationType = operationType;
		this.pre = pre;
		this.currentPath = currentPath;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer_createfiledialog);

		setTitle(dialogTitle);

		final Button buttonOk = (Button) findViewById(R.id.ok);
		final Button buttonCancel = (Button) findViewById(R.id.cancel);

		buttonOk.setOnClickListener(new OKListener());
		// Both buttons share one listener, which tells them apart by view id; any id other than ok
		// only dismisses.
		buttonCancel.setOnClickListener(new OKListener());

		etName = (EditText) findViewById(R.id.fileexplorer_filename);
		if (pre != null) {
			etName.setText(pre);
		}
	}

	private class OKListener implements android.view.View.OnClickListener {

		public void onClick(final View v) {
			if (v.getId() == R.id.ok) {
				final String value = String.valueOf(etName.getText());
				if (pre == null) {
					// File creation
					if (StringUtils.validateFolderName(value)) {
						Log.d("solveLia", "FilenameDialog Ok clicked with value = " + value);
						// The value is validated untrimmed but delivered trimmed, and the dialog
						// closes only after the listener has run.
						readyListener.ready(value.trim(), operationType);
						dismiss();
					} else {
						Toast.makeText(getContext(), R.string.fileexplorer_createfoldererror,
								Toast.LENGTH_LONG)
								.show();
					}

				} else {
					// File rename.
					if (StringUtils.validateFileRenaming(value, pre)) {
						readyListener.ready(value.trim(), operationType);
						dismiss();
					} else {
						Toast.makeText(getContext(), R.string.fileexplorer_createfoldererror,
								Toast.LENGTH_LONG)
								.show();
					}
				}

			} else {
				dismiss();
			}
		}

	}
}
