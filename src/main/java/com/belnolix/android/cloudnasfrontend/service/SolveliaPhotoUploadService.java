/*
 * Android Service that keeps a SolveliaPhotoUploadObserver registered on external images while the
 * account's upload preference is on. onStartCommand checks the preference. If it is on, it
 * publishes serviceCallBack through the binder singleton, replaces any earlier observer, registers
 * the new one, runs one immediate scan and returns START_STICKY; if it is off, it stops itself.
 * The callback lets other code start, stop, rebuild or query the watch, and onDestroy unregisters
 * both the callback and the observer.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.belnolix.android.androlog.Log;

import roboguice.RoboGuice;

public class SolveliaPhotoUploadService extends Service {

	
	/**
	 * isStarted is true from a successful onStartCommand until onDestroy; isNotifiying is only
	 * read and written through its accessors.
	 */
	private boolean isNotifiying = false, isStarted;
	private SolveliaPhotoUploadObserver observer;
	private final SolveliaPhotoUploadServiceCallback serviceCallBack = new SolveliaPhotoUploadServiceCallback() {

		public void start() {
			if (observer != null) {
				Log.i("solveLia", "PhotoUploadService start registerContentObserver");
				// Passing true means changes to URIs under the images URI also reach the observer.
				getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
				observer.onChange(true);

			}

		}

		public boolean isStarted() {
			return isStarted;
		}

		public void stop() {
			if (observer != null) {
				Log.i("solveLia", "PhotoUploadService stop unregisterContentObserver");
				getContentResolver().unregisterContentObserver(observer);
			}

			// stopSelf leads to onDestroy, which unregisters the observer again and clears the
			// binder's callback.
			stopSelf();
		}

		public void status() {
			// Once isStarted is true, observer has already been assigned, because onStartCommand
			// sets the flag only after creating it.
			if (isStarted) {
				observer.status();

			}

		}
	};


	public boolean isNotifiying() {
		return isNotifiying;
	}

	/*
	 * Check if the photoupload is activated
	 */
	private boolean isPhotoUploadActive() {
		// This uses the same account and preference key as SolveliaPhotoUploadObserver.getLogin, so
		// the two must stay in step.
		boolean toReturn = false;
		final SharedPreferences sharedPreferences = RoboGuice.getInjector(getApplicationContext()).getInstance(SharedPreferences.class);
		// Retrieve the current solvelia account
		String login = null;
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		Account[] accounts = accountManager.getAccountsByType("com.solvelia.v1");
		if (accounts != null && accounts.length > 0) {
			login = accounts[0].name.toLowerCase();
		}
		if (login != null) {
			toReturn = sharedPreferences.getBoolean("parametersUploadPhoto_" + login, false);
		}

		return toReturn;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; other code reaches the service through
		// SolveliaPhotoUploadServiceBinder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("solveLia", "PhotoUploadService onCreate");

	}

	@Override
	public void onDestroy() {
		Log.i("solveLia", "PhotoUploadService onDestroy ");

		SolveliaPhotoUploadServiceBinder.getInstance().unregisterCallBack();
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
		isStarted = false;
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("solveLia", "PhotoUploadService onStartCommand start id " + startId + ": " + intent);

		// Handle continuosly active service
		if (isPhotoUploadActive()) {
			// Registered before the observer exists, so callers can reach the service as soon as
			// this start begins.
			SolveliaPhotoUploadServiceBinder.getInstance().registerCallBack(serviceCallBack);
			if (observer != null) {
				// A repeated start drops the earlier observer so that one change is not handled by
				// two observers.
				getContentResolver().unregisterContentObserver(observer);
			}
			// new Handler() binds to the looper of the thread running onStartCommand, so change
			// callbacks are delivered there.
			observer = new SolveliaPhotoUploadObserver(getApplicationContext(), new Handler());
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
			// Look once at startup for last items
			observer.onChange(true);
			isStarted = true;

		} else {
			// stop the service
			stopSelf();
			// Not sticky, so the system does not recreate a service whose upload setting is off.
			return START_NOT_STICKY;
		}

		return START_STICKY;
	}

	public void setNotifiying(boolean isNotifiying) {
		this.isNotifiying = isNotifiying;
	}

}
