/*
 * Sets up process-wide state once the application is created: HTTPS socket defaults, logging, a
 * device UUID, the package version name, crash reporting, the photo upload service, display
 * resources, and a PIN-code check tied to every activity's start and stop. onCreate fixes the
 * order of these steps: logging must be ready before the Log.d calls, and deviceId must be set
 * before initApplicationSignature reads it. Crash reporting and the upload service start on their
 * own threads, so onCreate returns without waiting for them. The greeting and the update-popup
 * flag live only in memory on this one instance and start empty with each new process.
 */
package com.belnolix.android.cloudnasfrontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.WindowManager;

import com.github.ajalt.reprint.core.Reprint;
import com.google.inject.Injector;
import com.solvelia.api.model.solvelia.SolveliaGreeting;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.parameters.PinCodeListener;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadServiceBinder;
import com.belnolix.android.cloudnasfrontend.utils.DeviceUuidFactory;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.crashreport.ErrorReporter;

import greendroid.app.GDApplication;

import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import roboguice.RoboGuice;

public class CloudNasFrontEndApplication extends GDApplication {

	/**
	 * Builds the application around the target context of the given Instrumentation instead of
	 * waiting for the system to attach one; attachBaseContext below then also runs
	 * MultiDex.install.
	 */
	public CloudNasFrontEndApplication(Instrumentation instr) {
		super();
		attachBaseContext(instr.getTargetContext());
	}

	/**
	 * Same as above, with the base context given directly.
	 */
	public CloudNasFrontEndApplication(Context baseContext) {
		super();
		attachBaseContext(baseContext);
	}

	/**
	 * Used when the system creates the application; the system then calls attachBaseContext
	 * itself.
	 */
	public CloudNasFrontEndApplication() {
		super();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install reads the application info through this context, so it has to come
		// after super.attachBaseContext has set the base.
		MultiDex.install(this);
	}

    public static final String I = "G7G4mdtSnWDmXnFW3OzZ7npsPQvtWCjGv1uK8XHCu4g+gj/p6uequeH4Bf+qm8kU";
    public static final String E = "A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038";
    public static final String S = "CBMJuLpA2Eh9Y1FBvuc6X7NPW05PuUSzBITs1P7MshQGYYaUL4DZa4U+ttv0naU00CmLTjE0YEvbI9FPNlg8+L4kBsG1hG30VGd77RIn8zU=";

	/**
	 * Maximum Duration before sending a connection error
	 */
	public static final int SO_TIMEOUT = 30000;
    public static final int ID_NOTIFICATION = 54968749;
    public static final String HUBICDOTCOM = "https://solvelia.com/";
    /**
     * Built by appending the upgrade path and query to HUBICDOTCOM, so a change to the base
     * address carries over here.
     */
    public static final String COMMANDE = HUBICDOTCOM + "home/logcheck.php?action=upgrade";
	/**
	 * The trailing space matters: GuiceConfigurationModule appends the versionName directly,
	 * giving "Android OVH solveLia " followed by the version.
	 */
	public static final String USER_AGENT = "Android OVH solveLia ";
    public static final String PLATFORM = "Android";
    public static final String APP_PATH = "solveLia";
    public static final String DEFAULT_PATH = "default";
    /**
     * Log tag used by the app
     */
    public static final String TAG = "solveLia";
    public static final String ITK = "itk";

    public static final String SOLVELIA_SESSION_CONTEXT = "solvelia";

	/**
	 * Null until initDeviceId runs in onCreate; getDeviceId_2 returns whatever is here, so callers
	 * before that see null.
	 */
	private String deviceId = null;
	/**
	 * Set only when the package lookup in initApplicationSignature succeeds; otherwise it stays
	 * null.
	 */
	private String versionName = null;
	/**
	 * Null until setGreeting is called; nothing here stores it beyond this instance.
	 */
	private SolveliaGreeting greeting = null;

	public String getDeviceId_2() {
		return deviceId;
	}

	public String getVersionName() {
		return versionName;
	}

    /**
     * A plain in-memory flag, so it starts false again whenever a new process creates the
     * application.
     */
    private boolean hasUpdatePopupBeenShown = false;

    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Reprint.initialize(this);
		// Runs first so the default HTTPS socket factory and the system properties are in place
		// before any later step may open a connection.
		initSystemSettings();
        // Log.init takes the properties built for this package; the Log.d lines that follow rely
        // on it having run.
        Log.init(this, getLogProperties());
        Log.d(TAG, "Logging Initialized -----------------------------------------------");
        // Must come before initApplicationSignature, which writes deviceId into its signature
        // text; swapping the two would put null there.
        initDeviceId();
        Log.d(TAG, "initDeviceId Initialized -----------------------------------------------");
        initApplicationSignature();
        Log.d(TAG, "initApplicationSignature Initialized -----------------------------------------------");
		// Both calls only start a thread and return, so their work can still be running when
		// onCreate finishes.
		initErrorReporting();
		initServices();
        DisplayResources.initialize(getApplicationContext());
        // From here on, every activity start and stop in this process passes through PinCodeLock.
        registerActivityLifecycleCallbacks(new PinCodeLock());
	}

	/**
	 * Joins PinCodeManager to every screen: the time the last started screen stops is kept, and
	 * when a screen starts again with none other started (the app comes back), the code is asked
	 * if that was more than 5 s before. StartActivity asks at start itself. Failing the code closes
	 * the app's screens; once too many wrong codes turned the lock off, the saved password goes too.
	 */
	private static class PinCodeLock implements ActivityLifecycleCallbacks {
		/**
		 * Number of activities started and not yet stopped. When activity A opens B, B's onStart
		 * runs before A's onStop, so the count goes 1, 2, 1 and never touches 0; only leaving the
		 * app brings it back to 0.
		 */
		private int started;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(final Activity activity) {
			final Injector injector = RoboGuice.getInjector(activity);
			PinCodeManager pinCodeManager = injector.getInstance(PinCodeManager.class);
			// The post-increment tests the count as it was before this start, so only the first
			// visible screen triggers checkPinCode, while the count still rises for StartActivity
			// too.
			if (started++ == 0 && !(activity instanceof StartActivity)) {
				pinCodeManager.checkPinCode(activity, new PinCodeListener() {
					public void success() {
					}

					public void cancel() {
					}

					public void failure() {
						// getBoolean defaults to false, so a missing parametersCodeLock entry also
						// leads to forgetting the saved password.
						if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("parametersCodeLock", false)) {
							StartActivity.forgetPassword(injector.getInstance(SavedAccountManager.class),
									injector.getInstance(DaoConnection.class));
						}
						// finishAffinity closes this activity and those below it in the task that
						// share its affinity.
						activity.finishAffinity();
					}
				});
			}
			// Called for every start, including the one that just triggered the check, so
			// PinCodeManager sees each screen begin.
			pinCodeManager.startTime(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Decremented before stopTime, so the count already reflects this stop; the matching
			// start raised it in onActivityStarted.
			started--;
			RoboGuice.getInjector(activity).getInstance(PinCodeManager.class).stopTime(activity);
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * Initializes error reporting in a background thread.
	 */
	private void initErrorReporting() {
		// A new thread on each call; nothing joins it, so reporting may not be ready right after
		// onCreate.
		Thread t = new Thread() {
            /*
             * (non-Javadoc)
             * @see java.lang.Thread#run()
             */
            public void run() {
                super.run();
                try {
                    // Asking for the injector here lets RoboGuice build it, if it is not built
                    // yet, before ErrorReporter.init runs.
                    RoboGuice.getInjector((Context) CloudNasFrontEndApplication.this);
                    Log.d(TAG, "ErrorReporting.init Initialized -----------------------------------------------");
                    ErrorReporter.init(CloudNasFrontEndApplication.this);
                    ErrorReporter.getInstance().setIncludeLogs(false);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CloudNasFrontEndApplication.this);
                    // Reporting stays off unless parametersAutoSendReport is stored as true, since
                    // the default is false.
                    ErrorReporter.setEnabled(prefs.getBoolean("parametersAutoSendReport", false));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not start preferences settings", e);
                }
            }
        };
        t.start();
	}

    /**
     * Starts the photo upload service in a background thread if it is not running yet.
     */
    private void initServices() {
        // Same pattern as initErrorReporting: a background thread whose failures are logged, not
        // thrown.
        Thread t = new Thread() {
            /*
             * (non-Javadoc)
             * @see java.lang.Thread#run()
             */
            public void run() {
                super.run();
                try {
                    // Synchro service.
                    if (SolveliaPhotoUploadServiceBinder.getInstance().getSolveliaPhotoUploadServiceCallback() == null) {
                        // An explicit component in this package, so the intent reaches
                        // SolveliaPhotoUploadService only.
                        ComponentName componentName = new ComponentName(getPackageName(), SolveliaPhotoUploadService.class.getName());
                        Intent serviceIntent = new Intent().setComponent(componentName);
                        startService(serviceIntent);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not start synchro service", e);
                }
            }
        };
        t.start();
    }

	/**
     * Initialize system settings (JSSE protocol and connection timeout)
	 */
    @SuppressLint("NewApi")
    private void initSystemSettings() {
        // On API 8 and below, keep-alive is turned off and HTTPS is limited to TLSv1 through
        // system properties.
        if (android.os.Build.VERSION.SDK_INT <= 8) {
            System.setProperty("http.keepAlive", "false");
            System.setProperty("https.protocols", "TLSv1");
        }
        // The exact complement of the test above, so exactly one branch runs for any SDK level.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            // The factory uses SO_TIMEOUT, 30000 ms, as the handshake timeout and keeps sessions
            // in a cache held in the app's storage, so later connections can resume them.
            SSLSocketFactory socketFactory = SSLCertificateSocketFactory.getDefault(
                    SO_TIMEOUT, new SSLSessionCache(getApplicationContext()));
            // Applies to each HttpsURLConnection opened after this call in the process, not to
            // ones already open.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        }
    }

	/**
	 * Fixed answers with no state behind them: rating and tracking report false, and isContinuable
	 * reports true.
	 */
	public boolean isRatingEnabled() {
		return false;
	}

    public boolean isContinuable() {
        return true;
    }

	public boolean isTrackingEnabled() {
		return false;
	}

    @Override
    public Class<?> getHomeActivityClass() {
        return StartActivity.class;
    }

    @Override
    public Intent getMainApplicationIntent() {
        Uri uri = Uri.parse(getString(R.string.app_name));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Get the specified log properties.
     *
     * @return the specified log properties
     */
    private Properties getLogProperties() {
        // Stays empty unless the version is a snapshot; in that case androlog is switched on at
        // VERBOSE and reports go to NoopReporter.
        Properties properties = new Properties();

        // Check if we are in SNAPSHOT mode.
        // If yes, we activate extended mode with information such as class name, line number, etc...
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            // A substring test: a versionName such as 2.3-SNAPSHOT enables the extended settings,
            // while 2.3 does not.
            if (info.versionName.contains("SNAPSHOT")) {
                properties.setProperty("androlog.active", "true");
                properties.setProperty("androlog.default.level", "VERBOSE");
                properties.setProperty("androlog.report.reporters", "com.belnolix.android.androlog.reporter.NoopReporter");
                properties.setProperty("androlog.report.default.level", "INFO");
                properties.setProperty("androlog.report.active", "true");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the empty properties are still returned.
            Log.e(TAG, "Could not get package info", e);
        }

        return properties;
    }

	/**
	 * Get the Android release.
	 * 
	 * @return Android release
	 */
	public static String getRelease() {
		String release;
		try {
			release = android.os.Build.VERSION.RELEASE;
		} catch (SecurityException e) {
			release = android.os.Build.VERSION.RELEASE;
		} catch (IllegalArgumentException e) {
			release = android.os.Build.VERSION.RELEASE;
		}
		return release;
	}

    /**
     * Initialize the device ID.
     */
    private void initDeviceId() {
        // DeviceUuidFactory is given this application as its context; toString yields the usual
        // 36-character hyphenated form.
        UUID uuid = DeviceUuidFactory.getDeviceUuid(this);
        deviceId = uuid.toString();
    }

    /**
     * Initialize Signature 
     */
    public void initApplicationSignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            String screenSize = null;
            WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowService.getDefaultDisplay();
            // Without a display, screenSize stays null and the signature shows devsize: null.
            if (display != null) {
                int heightX;
                int heightY;
                // API 13 and above fill a Point through getSize; older levels use getWidth and
                // getHeight.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    /* In API 13 and above:
                     * display.getWidth() and display.getHeight() have been deprecated. But, there
                     * are two new methods to take their place.
                     */
                    Point size = new Point();
                    display.getSize(size);
                    heightX = size.x;
                    heightY = size.y;
                } else {
                    /* 
                     * In lesser APIs:
                     * - use the getWidth() and getHeight() methods to determine width and height
                     * - getWidth and getHeight are being deprecated, but we still need them here
                     */
                    heightX = display.getWidth();
                    heightY = display.getHeight();
                }
                // Larger dimension first
                if (heightX <= heightY) {
                    int temp = heightY;
                    heightY = heightX;
                    heightX = temp;
                }
                screenSize = heightX + "x" + heightY;
            }

            StringBuilder signature = new StringBuilder();
            // Produces text such as ( v: v2.3; devuid: followed by the device UUID; lang: fr_FR;
            // devsize: 1280x720; ), with a literal v placed before the version.
            signature.append("(")
            .append(" v: ").append("v").append(info.versionName).append("; ")
            .append("devuid: ").append(deviceId).append("; ")
            .append("lang: ").append(Locale.getDefault()).append("; ")
            .append("devsize: ").append(screenSize).append("; ")
            .append(")");
            // Reached only when the lookup succeeded, so versionName stays null on
            // NameNotFoundException.
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get package info", e);
        }
    }

    public SolveliaGreeting getGreeting() {
        return greeting;
    }

    public void setGreeting(SolveliaGreeting greeting) {
        this.greeting = greeting;
    }

    public boolean isHasUpdatePopupBeenShown() {
        return hasUpdatePopupBeenShown;
    }

    public void setHasUpdatePopupBeenShown(boolean hasUpdatePopupBeenShown) {
        this.hasUpdatePopupBeenShown = hasUpdatePopupBeenShown;
    }
}
