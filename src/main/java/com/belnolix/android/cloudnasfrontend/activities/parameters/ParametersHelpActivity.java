package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.CommunityActivity;
import com.belnolix.android.cloudnasfrontend.activities.ErrorReportActivity;
import com.belnolix.android.cloudnasfrontend.activities.HelpActivity;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;

/**
 * The Class ParametersHelpActivity.
 */
public class ParametersHelpActivity extends RoboSherlockPreferenceActivity {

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

	/**
	 * Adds the parameter.
	 * 
	 * @param parameterId
	 *            the parameter id
	 * @param listener
	 *            the listener
	 */
	private void addParameter(String parameterId, OnPreferenceClickListener listener) {
		addParameter(parameterId, null, listener);
	}

	/**
	 * Adds the parameter.
	 * 
	 * @param parameterId
	 *            the parameter id
	 * @param summary
	 *            the summary
	 * @param listener
	 *            the listener
	 */
	private void addParameter(String parameterId, String summary, OnPreferenceClickListener listener) {
		// findPreference returns null when the key is not in the loaded screen, so parameterId
		// must exist in the preferences XML. A null listener or summary leaves that part of the
		// preference unchanged.
		Preference pref = (Preference) findPreference(parameterId);
		if (listener != null) {
			pref.setOnPreferenceClickListener(listener);
		}

		if (summary != null) {
			pref.setSummary(summary);
		}
	}

	/**
	 * Adds the parameter and open.
	 * 
	 * @param parameterId
	 *            the parameter id
	 * @param type
	 *            the type
	 */
	private void addParameterAndOpen(String parameterId, @SuppressWarnings("rawtypes") final Class type) {

		addParameter(parameterId, new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Stops onPause from overwriting the result with 0. Nothing here clears the flag,
				// so it holds for every later pause.
				isNavigatin = true;
				Intent nextActivityIntent = new Intent(ParametersHelpActivity.this, type);
				startActivityForResult(nextActivityIntent, 0);
				return true;
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 0 is RESULT_CANCELED, so a cancelled child screen also cancels this screen's result.
		if (resultCode == 0) {
			setResult(0, getIntent());
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before finish() for the caller to receive it: 22 if any change
		// flag is set, otherwise -1 (RESULT_OK).
		if (isCacheRefreshed || isHiddenChanged || isThumbnailChanged) {
			setResult(22, getIntent());
		} else {
			setResult(-1, getIntent());
		}
		finish();
		super.onBackPressed();
	}

	public void onClickHome(View v) {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}

		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences);

		// The whole preferences XML is loaded, then the screen is narrowed to its "parametersHelp"
		// sub-screen.
		setPreferenceScreen((PreferenceScreen) findPreference("parametersHelp"));

		addParameterAndOpen("parametersReportbug", ErrorReportActivity.class);
		addParameterAndOpen("parametersNeedHelp", HelpActivity.class);
		addParameterAndOpen("parametersCommunity", CommunityActivity.class);

	}

	@Override
	protected void onPause() {
		// Cancel the result unless another screen was opened from here.
		super.onPause();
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
		return false;
	}

}
