/*
 * Injected singleton that maps country codes to display names using two parallel resource arrays,
 * and falls back to the code itself.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import com.google.inject.Singleton;
import com.belnolix.android.cloudnasfrontend.R;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectResource;

@Singleton
public class Countries {

	@InjectResource(R.array.country_codes)
	private String[] countryCodes;

	@InjectResource(R.array.country_names)
	private String[] countryNames;

	/**
	 * Built lazily on the first lookup, after injection has filled both arrays.
	 */
	private Map<String, String> countryMap = null;

	private void buildMap() {
		countryMap = new HashMap<String, String>();
		// Pairs entries by index, so country_names needs at least as many entries as
		// country_codes. A repeated code keeps the last name.
		for (int i = 0, max = countryCodes.length; i < max; i++) {
			countryMap.put(countryCodes[i], countryNames[i]);
		}
	}

	public String getCountryName(final String code) {
		if (countryMap == null) {
			buildMap();
		}
		// An unknown code, including null, is returned unchanged. Example: a code missing from the
		// arrays is shown as the code.
		return countryMap.containsKey(code) ? countryMap.get(code) : code;
	}

}
