/*
 * Shows the app's settings screen. It fills a nested preference screen with the account email,
 * total and used storage, the app version, and entries that open the licence, the terms, or
 * sub-settings activities. Two public static helpers turn the connection's capacity and size into
 * text. The terms text is fetched on a background thread behind a spinner before its dialog is
 * shown. Results from child activities, pausing and going back decide the result code returned to
 * the caller, which can be RESULT_OK, RESULT_CANCELED or 22.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.solvelia.api.model.solvelia.SolveliaAgreements;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Licence;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.ws.api.OvhWsException;

import java.text.DecimalFormat;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;

public class ParametersPreferencesActivity extends
		RoboSherlockPreferenceActivity {

   
   /**
    * Preference keys whose clicks open sub-settings activities; they are wired in onCreate through
    * addParameterAndOpen.
    */
   private static final String PARAMETER_PREFERENCES_ELEMENT = "parametersPreferencesElement";

   private static final String PARAMETER_HELP_ELEMENT = "parametersHelpElement";

   private static final String PARAMETER_BACKUP_ELEMENT = "parametersBackupElement";
   private static final String PARAMETER_RESTORE_ELEMENT = "parametersBackupRestore";
   
   private static final String PARAMETER_PHOTO_ELEMENT = "parametersPhotoElement";

	/** Constants */
	public static final String PARAMETER_SCREEN = "parametersScreen";
	/**
	 * Key of the nested PreferenceScreen that onCreate makes current, so every later
	 * findPreference lookup searches inside it.
	 */
	public static final String PARAMETER_SCREEN_DEFAULT = "parametersGeneral";
	public static final String PARAMETER_SCREEN_PREFERENCES = "parametersPreferences";
	public static final String PARAMETER_SCREEN_BACKUP = "parametersBackup";
	public static final String PARAMETER_SCREEN_PHOTO = "parametersPhoto";
	public static final String PARAMETER_SCREEN_HELP = "parametersHelp";

	public static final String PARAMETERSUSERACCOUNT = "parametersUserAccount";
	public static final String PARAMETERSTOTALSPACE = "parametersTotalSpace";
	public static final String PARAMETERSAVAILABLESPACE = "parametersAvailableSpace";
	public static final String PARAMETERSVERSION = "parametersVersion";
	
    public static final String PARAMETERSLICENCE = "parametersLicence";

    public static final String PARAMETERSCGU = "parametersCGU";

   public static final String PARAMETERSNEEDHELP = "parametersNeedHelp";
	public static final String PARAMETERSREPORTBUG = "parametersReportbug";
	public static final String PARAMETERSCOMMUNITY = "parametersCommunity";

	public static final String PARAMETERSDISPLAYTHUMBNAILS = "parametersDisplayThumbnails";
	public static final String PARAMETERSDISPLAYHIDENFILES = "parametersDisplayHidenfiles";

	public static final String PARAMETERSAUTOSENDREPORT = "parametersAutoSendReport";

	public static final String PARAMETERSCACHE = "parametersCache";
	public static final String PARAMETERSCACHESIZE = "parametersCacheSize";

	public static final String PARAMETERSPHOTOSYNCHRO = "parametersUploadPhoto";
	public static final String PARAMETERSPHOTOLOCATION = "parametersUploadPhotoLocation";
	public static final String PARAMETERSPHOTOSTRATEGY = "parametersUploadPhotoStrategy";
	public static final String PARAMETERSPHOTOFORCE = "parametersUploadPhotoForce";
	public static final String PARAMETERSPHOTONOTIF= "parametersUploadPhotoNotif";
	
	public static final String PARAMETERSCODELOCKSTOP = "parametersCodeLockStop";
	public static final String PARAMETERSCODELOCKSTART = "parametersCodeLockStart";
	public static final String PARAMETERSCODELOCKSET = "parametersCodeLockSet";
	public static final String PARAMETERSCODELOCKASKED = "parametersCodeLockAsked";
	public static final String PARAMETERSCODELOCK = "parametersCodeLock";
	public static final String PARAMETERSCODELOCKFINGERPRINT = "parametersCodeLockFingerprint";

	public static final String PARAMETERSDISCONNECT = "parametersDisconnect";

	public static final String PARAMETERSBACKUP = "parametersBackup";

	public static final String PARAMETERSDOWNLOADLOCATION = "parametersDownloadLocation";

	public static final String PARAMETERSPHOTOLOG = "parametersPhotoLog";

	/** Const */
	public static final long DEFAULT_CACHE_SIZE = 50L;
	/**
	 * Default folder for photo uploads, kept as a relative path ending in a slash.
	 */
	public static final String DEFAULT_UPLOAD_PHOTO_LOCATION = "Photos/";

	/** ClassMember */
	@Inject
	protected SharedPreferences sharedPreferences;
	@Inject
	protected CloudnasProxy cloudnasProxy;
	@Inject
	protected DaoFactory daoFactory;
	@Inject
	protected DaoContext daoContext;
	/**
	 * Stays null if initDao catches a DaoContextException.
	 */
	protected DaoManager daoManager;

	/**
	 * Set once any sub-settings entry is clicked and never cleared in this class, so onPause stops
	 * forcing RESULT_CANCELED after the first navigation.
	 */
	private boolean isNavigatin;
	/**
	 * Becomes true when a child activity returns result code 22, and makes onBackPressed return 22
	 * too.
	 */
	private boolean isCacheRefreshed;
	private boolean isThumbnailChanged;
	private boolean isHiddenChanged;

	
	/** Connection Solvelia */
	@Inject
	private DaoConnection webDavConnection;

	/** On create method */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and before any content is set,
		// or the request fails.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The action bar is also hidden, because the screen runs without a title.
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}

		// Init
		initDao();

		// Load preferences ui
		addPreferencesFromResource(R.xml.preferences);

		// Set preferences ui content
		setContentView(R.layout.preferences);

		// Get Main Screen for current
		setPreferenceScreen((PreferenceScreen) findPreference(PARAMETER_SCREEN_DEFAULT));

		//
		// Main parameters
		//
		addParameter(PARAMETERSUSERACCOUNT, webDavConnection.getEmail(), null);
		// Total space is added through a helper that also disables the entry, so it is
		// display-only.
		addTotalSpace();
		// getNasUsage returns a CharSequence, so toString is needed to pass it as a summary.
		addParameter(PARAMETERSAVAILABLESPACE, getNasUsage(webDavConnection, getResources()).toString(), null);
		
		 addParameter(PARAMETERSVERSION, ((CloudNasFrontEndApplication) getApplication()).getVersionName(), null);
		    // Display licence
		addDisplayLicence();
		 //Display cgu
		 addDisplayCGU();

		

		//
		// Sub Parameters
		//
		addParameterAndOpen(PARAMETER_PREFERENCES_ELEMENT, ParametersSubPreferencesActivity.class);
    // Each entry launches its activity with request code 0, and the result comes back through
    // onActivityResult.
    addParameterAndOpen(PARAMETER_PHOTO_ELEMENT, ParametersPhotoActivity.class);
		addParameterAndOpen(PARAMETER_HELP_ELEMENT, ParametersHelpActivity.class);
		addParameterAndOpen(PARAMETER_BACKUP_ELEMENT, ParametersBackupActivity.class);
		addParameterAndOpen(PARAMETER_RESTORE_ELEMENT, RestoreActivity.class);

	
	}

	/** Add Display Licence button */
	private void addDisplayLicence() {
		// Returning true from the listener marks the click as handled.
		addParameter(PARAMETERSLICENCE, new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showLicence();
				return true;
			}
		});
	}

	/** Add Display CGU button */
	private void addDisplayCGU() {
		addParameter(PARAMETERSCGU, new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showCGU();
				return true;
			}
		});
	}

	/** Add a click listener to a preference */
	private void addParameter(String element, OnPreferenceClickListener l) {
		// A null summary leaves the preference's existing summary in place.
		addParameter(element, null, l);
	}

	private void addTotalSpace() {
		addParameter(PARAMETERSTOTALSPACE, getTotalSpace(webDavConnection, getResources()), null);
		// Disabling greys the entry out and ignores clicks; the summary still shows.
		findPreference(ParametersPreferencesActivity.PARAMETERSTOTALSPACE).setEnabled(false);
	}

	/**
	 * Picks a unit from the capacity in bytes, with 2^40 bytes as the tera threshold and 2^30
	 * bytes as the giga divisor. A capacity of 2199023255552 gives "2.0" plus the tera suffix. A
	 * capacity of 536870912 gives "0.5" plus the giga suffix. Zero gives the unknown-size text,
	 * and a negative capacity returns an empty string. The double is concatenated as is, so it is
	 * not rounded.
	 */
	public static String getTotalSpace(DaoConnection webDavConnection,
			Resources resources) {
		String totalSpace = "";

		if (webDavConnection.getDavCapacity() > 0) {
			if (webDavConnection.getDavCapacity() >= 1099511627776L) {
				double tera = webDavConnection.getDavCapacity() / 1099511627776D;
				totalSpace = tera + resources.getString(R.string.parameters_tera);
			} else {
				double giga = webDavConnection.getDavCapacity() / 1073741824D;
				totalSpace = giga + resources.getString(R.string.parameters_giga);
			}
    } else if (webDavConnection.getDavCapacity() == 0) {
      totalSpace = resources.getString(R.string.parameters_unknow_size);
    }
		return totalSpace;
	}

	/** Get Nas Space consumption */
	public static CharSequence getNasUsage(DaoConnection webDavConnection, Resources resources) {
		CharSequence sequence;
		try {
			// A size of zero wins over every capacity check, so it shows the unknown-size text
			// even when the capacity is known.
			if(webDavConnection.getDavSize() == 0){
        sequence = resources.getString(R.string.parameters_unknow_size);
      } else if (webDavConnection.getDavCapacity() > 1099511627776L) { // Over 1To
					sequence = StringUtils.sizeToKoMoGo(webDavConnection.getDavSize());
			} else if (webDavConnection.getDavCapacity() == 0) {
				sequence = "?";
			} else {
				// With a size of 1073741824 and a capacity of 4294967296, 100F * size / capacity =
				// 25.0, which formats to " [25.00 %]" after the size text. The multiplication is
				// done in float because of 100F, so the long values are not divided as integers.
				String segmentInfo = " ["
						+ new DecimalFormat("##0.00").format(100F
						* webDavConnection.getDavSize()
						/ webDavConnection.getDavCapacity()) + " %]";
				sequence = StringUtils.sizeToKoMoGo(webDavConnection
								.getDavSize())
						+ segmentInfo;
			}
		} catch (ArithmeticException ae) {
			Log.e("solveLia", "Error when calculating quota and size...", ae);
			sequence = "?";
		}
		return sequence;
	}

	/** Add an optional summary and click listener to a preference */
		private void addParameter(String textId, String summary,
			OnPreferenceClickListener l) {
		// findPreference returns null when the key is not in the current screen, and the calls
		// below would then throw NullPointerException.
		Preference preference = findPreference(textId);

		if (l != null) {
			preference.setOnPreferenceClickListener(l);
		}
		if (summary != null) {
			preference.setSummary(summary);
		}
	}

	/**
	 * The target class is captured as final so the anonymous listener can use it when clicked.
	 */
	private void addParameterAndOpen(String link, final Class activityTarget) {
		OnPreferenceClickListener listener = new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				isNavigatin = true;
				Intent intent = new Intent(
						ParametersPreferencesActivity.this,
						activityTarget);
				startActivityForResult(intent, 0);
				return true;
			}
		};
		addParameter(link, listener);
	}

	/** CreateDataAccessObject */
	private void initDao() {
		try {
			// The DAO context must be set before getInstance is asked for the manager.
			daoContext.setContext(3);
			daoManager = daoFactory.getInstance(getApplication());
		} catch (DaoContextException e) {
			Log.e("solveLia", "Error Initializing the daoManager", e);
		}
	}

	/** Launch readCGU */
	private void showCGU() {
		// Built on the UI thread. Its content is filled in later from the worker through
		// runOnUiThread.
		final Licence licence = new Licence(getApplicationContext(),
				sharedPreferences, 2);
		final LicenceDialog dialog = new LicenceDialog(this, licence, null,
				false);

		// The spinner is cancelable, so the user can dismiss it before the fetch ends.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(true);
		progress.setMessage(getResources().getString(
				R.string.fileexplorer_loading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

		// Asynch request to get agreements value
		Runnable cguThread = new Runnable() {

			@Override
			public void run() {

				// Looper.prepare gives this worker thread its own message loop. Looper.loop below
				// keeps the thread alive until the final UI runnable calls quit.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				SolveliaAgreements agreements;
				try {
					// Checks the connection before the web-service call; the exceptions it can
					// raise are handled in the catch blocks below.
					ConnectionManager.getInstance(getApplicationContext())
							.checkConnection();
					agreements = cloudnasProxy.getAgreement();
					if (agreements != null) {
						final SolveliaAgreements result = agreements;
						// runOnUiThread posts runnables in order from this thread, so the content
						// is set before the later runnable shows the dialog.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								licence.setLicenceContent(result.getAgreement());
							}
						});
					}
				} catch (OvhWsException e) {
					Log.e("solveLia", "cguThread error", e);
				} catch (IllegalArgumentException e) {
					Log.e("solveLia","cguThread error", e);
				} catch (DeletedAccountException e) {
					ErrorReporter.getInstance().reportException(e);
					Log.e("solveLia", "send publication error", e);
					// A deleted account removes the local account and closes this screen. The
					// return skips the dialog and Looper.loop, so the thread ends at once.
					Authenticator.removeAccount(ParametersPreferencesActivity.this);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(progress != null){
								progress.dismiss();
							}
							ParametersPreferencesActivity.this.finish();
						}
					});
					return;
				}

				// Runs on success and after the other caught errors, so the spinner is dismissed
				// and the dialog shown. Its text is filled only if the agreement was fetched.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progress != null) {
							progress.dismiss();
							dialog.show();
						}
						// Quitting from the UI thread makes Looper.loop on the worker return,
						// which lets the thread end.
						looper.quit();

					}
				});
				Looper.loop();
			}
		};
		new Thread(cguThread).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from any child is passed on to this activity's caller with the original intent.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED, getIntent());
		}
		// Result code 22 from a child is recorded so onBackPressed can report it upward.
		if (resultCode == 22) {
			isCacheRefreshed = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving without having opened a sub-screen, for example by pressing home, reports
		// RESULT_CANCELED to the caller.
		if (!isNavigatin) {
			setResult(RESULT_CANCELED, getIntent());
		}
	}

	/** Launch Licence Dialog */
	private void showLicence() {
		// The same LicenceDialog as showCGU, but built from licence type 1 with no network fetch
		// or spinner.
		final Licence licence = new Licence(getApplicationContext(),
				sharedPreferences, 1);
		new LicenceDialog(this, licence, null, false).show();
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = getIntent();
		// Any of the change flags turns the result into 22; otherwise it is RESULT_OK. Both send
		// the starting intent back as data.
		if (isCacheRefreshed || isHiddenChanged || isThumbnailChanged) {
			setResult(22, resultIntent);
		} else {
			setResult(RESULT_OK, resultIntent);
		}
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search UI from opening on this screen.
		return false;
	}

	/**
	 * Has the public void method(View) signature Android needs for an android:onClick handler. It
	 * routes through onBackPressed so the same result code is set.
	 */
	public void onClickHome(View view) {
		onBackPressed();
	}
}
