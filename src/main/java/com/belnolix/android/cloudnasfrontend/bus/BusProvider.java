package com.belnolix.android.cloudnasfrontend.bus;

import com.b.a.b;
import com.b.a.i;

/**
 * Holds one process-wide instance created at class load, and every getInstance call returns that
 * same object.
 */
public final class BusProvider {
	private static final b BUS = new b(i.a);

	public static b getInstance() {
		return BUS;
	}

	private BusProvider() {
	}

}
