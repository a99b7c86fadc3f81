/*
 * Declares a single integer constant, _all, set to zero.
 */
package com.belnolix.android.cloudnasfrontend;

public class BR {
    public static final int _all = 0;
}
