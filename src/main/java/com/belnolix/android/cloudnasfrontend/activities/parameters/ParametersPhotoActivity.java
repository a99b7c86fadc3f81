/*
 * Builds the photo-upload settings screen. onCreate takes the first account of type
 * "com.solvelia.v1", prepares the DAO, loads the nested "parametersPhoto" screen and attaches a
 * click handler to each preference. The handlers save choices in the injected SharedPreferences
 * and then rebuild the preference summary from the saved values. Sync and notification flags are
 * keyed by the lowercased account name, while location and strategy use global keys. Toggling sync
 * starts the upload service, or starts or stops it through the callback held by the binder
 * singleton; forcing an upload calls that callback's status on a worker thread behind a progress
 * dialog.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.UploadChooserDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadServiceBinder;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadServiceCallback;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;

/**
 * The Class ParametersPhotoActivity.
 */
public class ParametersPhotoActivity extends RoboSherlockPreferenceActivity {

	/** The daao factory. */
	@Inject
	protected DaoFactory daoFactory;

	/** The dao manager. */
	protected DaoManager daoManager;

	/** The cloudnas proxy. */
	@Inject
	protected CloudnasProxy cloudnasProxy;

	/** The dao context. */
	@Inject
	protected DaoContext daoContext;

	/** The is hidden changed. */
	private boolean isHiddenChanged;

	/** The is thumbnail changed. */
	private boolean isThumbnailChanged;

	/** The is cache refreshed. */
	private boolean isCacheRefreshed;

	/** The is navigatin. */

	private boolean isNavigatin;

	/** The account email. */
	private String accountEmail;

	/** The webdav connection. */
	@Inject
	private DaoConnection webDavConnection;

	/**
	 * Shared preferences.
	 */
	@Inject
	private SharedPreferences sharedPreferences;

	/**
	 * Adds the photo force.
	 */
	private void addPhotoForce() {
		// Returning true marks the click as handled. forcePhotoUpload does nothing at all when no
		// service callback is registered.
		Preference pref = (Preference) findPreference("parametersUploadPhotoForce");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				forcePhotoUpload();
				return true;
			}
		});
	}

	/**
	 * Adds the photo location.
	 */
	private void addPhotoLocation() {
		final Preference pref = (Preference) findPreference("parametersUploadPhotoLocation");
		// The summary is built here from the stored value, and the dialog handlers rebuild it with
		// the same helper after each change, which is why the preference is captured as final.
		pref.setSummary(getUploadPhotoLocationLabel());
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				changePhotoLocationPath(pref);
				return true;
			}
		});
	}

	/**
	 * Adds the photo log.
	 */
	private void addPhotoLog() {
		findPreference("parametersPhotoLog").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				displayPhotoLog();
				return true;
			}
		});
	}

	/**
	 * Adds the photo notif.
	 */
	private void addPhotoNotif() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersUploadPhotoNotif");
		// The checked state comes from the account-keyed value, not from the preference's own
		// persisted value, so accountEmail must already be set.
		setPhotoNotifParameter();
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled itself before this listener runs, so the update
				// method stores the new state.
				updatePhotoNotifParameter();
				return true;
			}
		});
	}

	/**
	 * Adds the photo strategy.
	 */
	private void addPhotoStrategy() {
		final Preference pref = (Preference) findPreference("parametersUploadPhotoStrategy");

		pref.setSummary(getUploadPhotoStrategyLabel());
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				changePhotoStrategy(pref);
				return true;
			}
		});
	}

	/**
	 * Adds the photo synchro.
	 */
	private void addPhotoSynchro() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersUploadPhoto");
		setPhotoSynchroParameter();
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The flag is saved first, and then controlPhotoSynchroService acts on the same
				// new checkbox state.
				updatePhotoSynchroParameter();
				controlPhotoSynchroService(pref);
				return true;
			}
		});
	}

	/**
	 * Change photo location path.
	 * 
	 * @param pref
	 *            the pref
	 */
	private void changePhotoLocationPath(final Preference pref) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ParametersPhotoActivity.this);
		builder.setTitle(R.string.parameters_upload_photo_location_title);
		// Index 0 restores the default "Photos/" folder, index 1 opens the folder chooser, and any
		// other index is ignored.
		builder.setItems(R.array.parameters_photoupload_chooser_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Default folder
				if (which == 0) {
					selectDefaultPhotoLocation(pref);
				}
				// Another folder
				else if (which == 1) {
					openUploadChooserDialog(pref);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Change photo strategy.
	 * 
	 * @param pref
	 *            the pref
	 */
	private void changePhotoStrategy(final Preference pref) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ParametersPhotoActivity.this);
		builder.setTitle(R.string.parameters_upload_photo_strategy_title);
		// The item index is stored as the strategy, and the label helper indexes the same array
		// with it, so the two must stay in step.
		builder.setItems(R.array.parameters_photoupload_strategy_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setPhotoStrategy(pref, which);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Control photo synchro service.
	 * 
	 * @param pref
	 *            the pref
	 */
	private void controlPhotoSynchroService(Preference pref) {
		// The callback comes from the binder singleton and is null whenever none has been
		// registered.
		SolveliaPhotoUploadServiceCallback uploadServiceCallback = SolveliaPhotoUploadServiceBinder.getInstance().getSolveliaPhotoUploadServiceCallback();
		// With no callback, the service is only started and the checkbox state is not applied
		// here. Otherwise start or stop is called only when the running state differs from the
		// checkbox, so repeated clicks cause no duplicate calls.
		if (uploadServiceCallback == null) {
			ComponentName cName = new ComponentName(getPackageName(), SolveliaPhotoUploadService.class.getName());
			startService(new Intent().setComponent(cName));
		} else {
			if (((CheckBoxPreference) pref).isChecked()) {
				if (!uploadServiceCallback.isStarted()) {
					uploadServiceCallback.start();
				}
			} else {
				if (uploadServiceCallback.isStarted()) {
					uploadServiceCallback.stop();
				}
			}
		}
	}

	/**
	 * Display photo log.
	 */
	private void displayPhotoLog() {
		Intent myIntent = new Intent(ParametersPhotoActivity.this, PhotoLogActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Gets the upload photo location label.
	 * 
	 * @return the upload photo location label
	 */
	private String getUploadPhotoLocationLabel() {
		String uploadPhotoLocationParameter = sharedPreferences.getString("parametersUploadPhotoLocation", "Photos/");
		// An unset value falls back to "Photos/" and an empty string shows the root label. For
		// example, "Photos/" yields the subtitle followed by " [Photos/].".
		String photoLocation = "".equals(uploadPhotoLocationParameter) ? getResources().getString(R.string.fileexplorer_root) : uploadPhotoLocationParameter;
		return getResources().getString(R.string.parameters_upload_photo_location_subtitle) + " [" + photoLocation + "].";
	}

	/**
	 * Gets the upload photo strategy label.
	 * 
	 * @return the upload photo strategy label
	 */
	private String getUploadPhotoStrategyLabel() {
		int uploadPhotoStrategy = sharedPreferences.getInt("parametersUploadPhotoStrategy", 0);
		// With no stored value, index 0 picks the first label. A stored index outside the array
		// would throw ArrayIndexOutOfBoundsException.
		return getResources().getString(R.string.parameters_upload_photo_strategy_subtitle) + " [" + getResources().getStringArray(R.array.parameters_photoupload_strategy_choices)[uploadPhotoStrategy] + "].";
	}

	/**
	 * Inits the dao.
	 */
	private void initDao() {
		try {
			// Context 3 is set before the manager is obtained. On DaoContextException the error is
			// only logged and daoManager stays null, which is then handed to the upload chooser
			// dialog.
			daoContext.setContext(3);
			daoManager = daoFactory.getInstance(getApplication());
		} catch (DaoContextException e) {
			Log.e("solveLia", "Error Initializing the daoManager", e);
		}
	}

	/**
	 * Open upload chooser dialog.
	 * 
	 * @param pref
	 *            the pref
	 */
	private void openUploadChooserDialog(final Preference pref) {

		String title = getResources().getString(R.string.parameters_upload_photo_location_title);
		String subtitle = getResources().getString(R.string.parameters_upload_photo_location_subtitle);

		// The dialog gets the same connection, DAO manager and preferences this screen uses.
		final UploadChooserDialog fDialog = new UploadChooserDialog(this, title, subtitle, webDavConnection, daoManager, sharedPreferences);

		fDialog.setCancelable(true);
		fDialog.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editor editor = sharedPreferences.edit();
				// Removes the connection URI, then "/default", then one more separator character.
				// Example: if getUri() is "base", the prefix is "base/default" (12 characters), so
				// 13 characters are cut and "base/default/Pics/" becomes "Pics/".
				editor.putString("parametersUploadPhotoLocation", fDialog.getSelectedPath().substring((webDavConnection.getUri() + "/default").length() + 1));
				// apply updates the in-memory values at once and writes to disk later, so the
				// label read on the next line already shows the new path.
				editor.apply();
				pref.setSummary(getUploadPhotoLocationLabel());
			}
		});

		fDialog.show();
	}

	/**
	 * Select default photo location.
	 * 
	 * @param pref
	 *            the pref
	 */
	private void selectDefaultPhotoLocation(final Preference pref) {
		Editor editor = sharedPreferences.edit();
		// Uses the same "Photos/" value that getUploadPhotoLocationLabel falls back to.
		editor.putString("parametersUploadPhotoLocation", "Photos/");
		editor.apply();
		pref.setSummary(getUploadPhotoLocationLabel());
	}

	/**
	 * Sets the photo notif parameter.
	 */
	private void setPhotoNotifParameter() {
		CheckBoxPreference pref = ((CheckBoxPreference) findPreference("parametersUploadPhotoNotif"));
		// The key is the base name, "_" and the lowercased account name; for an account named "x"
		// it is "parametersUploadPhotoNotif_x". A missing key reads as unchecked.
		pref.setChecked(sharedPreferences.getBoolean("parametersUploadPhotoNotif_" + accountEmail, false));
	}

	/**
	 * Sets the photo strategy.
	 * 
	 * @param pref
	 *            the pref
	 * @param which
	 *            the which
	 */
	private void setPhotoStrategy(final Preference pref, int which) {
		Editor editor = sharedPreferences.edit();
		editor.putInt("parametersUploadPhotoStrategy", which);
		editor.apply();
		pref.setSummary(getUploadPhotoStrategyLabel());

	}

	/**
	 * Sets the photo synchro parameter.
	 */
	private void setPhotoSynchroParameter() {
		CheckBoxPreference pref = ((CheckBoxPreference) findPreference("parametersUploadPhoto"));
		// Same scheme as the notification flag, for example "parametersUploadPhoto_x", and it
		// defaults to unchecked.
		pref.setChecked(sharedPreferences.getBoolean("parametersUploadPhoto_" + accountEmail, false));
	}

	/**
	 * Update photo notif parameter.
	 */
	private void updatePhotoNotifParameter() {
		CheckBoxPreference prefNotif = ((CheckBoxPreference) findPreference("parametersUploadPhotoNotif"));
		Editor editor = sharedPreferences.edit();
		// Both branches store the current checkbox state under the account-keyed name.
		if (prefNotif.isChecked()) {
			editor.putBoolean("parametersUploadPhotoNotif_" + accountEmail, true);
		} else {
			editor.putBoolean("parametersUploadPhotoNotif_" + accountEmail, false);
		}
		editor.apply();
	}

	/**
	 * Update photo synchro parameter.
	 */
	private void updatePhotoSynchroParameter() {
		CheckBoxPreference prefSynchro = ((CheckBoxPreference) findPreference("parametersUploadPhoto"));
		Editor editor = sharedPreferences.edit();

		// These are the same account-keyed names that setPhotoSynchroParameter reads back.
		if (prefSynchro.isChecked()) {
			editor.putBoolean("parametersUploadPhoto_" + accountEmail, true);
		} else {
			editor.putBoolean("parametersUploadPhoto_" + accountEmail, false);
		}
		editor.apply();
	}

	/**
	 * Force photo upload.
	 */
	protected void forcePhotoUpload() {
		// Without a registered callback, no dialog is shown and nothing runs.
		final SolveliaPhotoUploadServiceCallback uploadServiceCallback = SolveliaPhotoUploadServiceBinder.getInstance().getSolveliaPhotoUploadServiceCallback();
		if (uploadServiceCallback != null) {

			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.parameters_upload_photo_force_title);
			progressDialog.setMessage(getResources().getString(R.string.parameters_upload_photo_force_message));
			progressDialog.show();

			Runnable run = new Runnable() {
				public void run() {
					// The worker thread needs its own Looper, because creating a Handler on a
					// thread without one throws a RuntimeException.
					Looper.prepare();

					// status runs on this worker thread, not on the UI thread, and the dialog is
					// dismissed only after it returns.
					uploadServiceCallback.status();

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// Messages already queued are served first, then the loop ends with the thread.
					new Handler().post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});

					// loop blocks until the posted quit runs, then run returns and the thread
					// ends.
					Looper.loop();
				}
			};
			new Thread(run).start();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 0 (RESULT_CANCELED) from a child screen is passed on as this screen's
		// own result.
		if (resultCode == 0) {
			setResult(0, getIntent());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Result 22 is set when any of the three change flags is true, otherwise -1 (RESULT_OK).
		// It must be set before finish so the caller receives it.
		if (isCacheRefreshed || isHiddenChanged || isThumbnailChanged) {
			setResult(22, getIntent());
		} else {
			setResult(-1, getIntent());
		}
		finish();
		super.onBackPressed();
	}

	/**
	 * On click home.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickHome(View v) {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is added, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Hide the action bar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}

		AccountManager manager = (AccountManager) AccountManager.get(this);
		// If no account of this type exists, the array is empty and the next line fails.
		Account[] accounts = manager.getAccountsByType("com.solvelia.v1");
		// Requires at least one account of type "com.solvelia.v1", or indexing [0] throws. The first
		// account's name, lowercased as the upload service reads it, keys the per-account settings.
		accountEmail = accounts[0].name.toLowerCase();

		// The DAO is set up before the preferences are wired, because openUploadChooserDialog
		// later uses daoManager.
		initDao();

		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences);

		// The full preferences XML is loaded, then replaced by its nested "parametersPhoto"
		// screen, so only the photo settings are shown and findPreference looks up keys within it.
		setPreferenceScreen((PreferenceScreen) findPreference("parametersPhoto"));

		// Each add method expects its key in the current screen; a missing key returns null and
		// the call that follows throws.
		addPhotoSynchro();
		addPhotoLocation();
		addPhotoStrategy();
		addPhotoForce();
		addPhotoNotif();
		addPhotoLog();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Cancel the result unless another screen was opened from here.
		super.onPause();
		// On the back path finish has already taken the result set in onBackPressed, so this later
		// setResult does not replace it.
		if (!isNavigatin) {
			setResult(0, getIntent());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI on this screen.
		return false;
	}

}
