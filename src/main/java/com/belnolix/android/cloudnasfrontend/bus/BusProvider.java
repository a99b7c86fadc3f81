/*
 * Holds one Otto Bus shared by the whole process; the private constructor blocks instances.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
	/**
	 * ThreadEnforcer.ANY lets events be posted from any thread.
	 */
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}

}
