/*
 * Loads a licence's version, title and text from string resources and records acceptance in
 * SharedPreferences. Callers build it with a context, a preferences object and a type, show the
 * title and content, call accept() when the user agrees, and later ask isUpToDate() whether the
 * stored version still matches the resource version. Both types read the same version resource and
 * share one preference key.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;

public class Licence {

	public static final int CONTRAT = 1;
	public static final int CGU = 2;

	private String licenceVersion;
	private String licenceContent;
	private String licenceTitle;
	private final SharedPreferences sharedPreferences;

	/**
	 * Any type other than CONTRAT, whether CGU or another int, takes the eula title and text. Only
	 * the content and title differ between the branches.
	 */
	public Licence(final Context pContext, final SharedPreferences pSharedPreference, final int pType) {

		sharedPreferences = pSharedPreference;
		if (pType == CONTRAT) {
            licenceVersion = pContext.getResources().getString(R.string.licenceVersion);
			licenceContent = pContext.getResources().getString(R.string.licenceContent);
			licenceTitle = pContext.getResources().getString(R.string.licenceTitle);
		} else {
            licenceVersion = pContext.getResources().getString(R.string.licenceVersion);
            licenceContent = pContext.getResources().getString(R.string.eula_emergency);
			licenceTitle = pContext.getResources().getString(R.string.eula_title);
		}
        Log.d("solveLia", "Licence Version From String = " + licenceVersion);
	}

	/**
	 * Stores the current version under the key that isUpToDate reads. apply() writes to disk
	 * later, but reads through the same SharedPreferences see the value at once.
	 */
	public void accept() {
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("licenceVersion", licenceVersion);
		editor.apply();
	}

	public String getLicenceContent() {
		return licenceContent;
	}

	public String getLicenceTitle() {
		return licenceTitle;
	}

	public String getLicenceVersion() {
		return licenceVersion;
	}

	/**
	 * True only when a version was stored and equals the current one. A stored "2" against a
	 * resource "3" gives false, and so does a licence never accepted, because the default is null.
	 */
	public boolean isUpToDate() {

		final String licenceVersionString = sharedPreferences.getString("licenceVersion", null);

		boolean result = licenceVersionString != null && licenceVersionString.equals(licenceVersion);

		return result;
	}

	public void setLicenceContent(final String licenceContent) {
		this.licenceContent = licenceContent;
	}

	public void setLicenceTitle(final String licenceTitle) {
		this.licenceTitle = licenceTitle;
	}

	public void setLicenceVersion(final String licenceVersion) {
		this.licenceVersion = licenceVersion;
	}

}
