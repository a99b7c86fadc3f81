/*
 * Declares an empty class with no fields or methods.
 */
package com.belnolix.android.cloudnasfrontend.utils;

public class NasUtils {
}
