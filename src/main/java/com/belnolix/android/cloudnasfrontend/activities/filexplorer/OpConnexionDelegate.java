/*
 * Declares an empty delegate class with only a protected constructor.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

public class OpConnexionDelegate {

	protected OpConnexionDelegate() {}

}
