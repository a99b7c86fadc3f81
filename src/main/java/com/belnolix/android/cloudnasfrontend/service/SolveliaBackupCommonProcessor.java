package com.belnolix.android.cloudnasfrontend.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common utilities class for solvelia backup
 *
 */
public class SolveliaBackupCommonProcessor {

	/**
	 * Max number of tries if an error occurs
	 */
	private static final int MAX_ERRORS = 4;
	/**
	 * Notification code
	 */
	private static final int NOTIFICATION = 498498061;

    protected static final String EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    /**
     * Current context
     */
	private final Context mContext;
	/**
	 * Manager to perform operation from a service
	 */
	private final DaoManager mManager;
	/**
	 * Preferences used for notification settings and progress storage
	 */
	private final SharedPreferences mPrefs;
	/**
	 * The connection to Solvelia
	 */
	private final DaoConnection mConnection;
	/**
	 * Progression notification
	 */
	private final SolveliaBackupProgress mProgress;
	/**
	 * Flag to detect a global error
	 */
	private boolean isGlobalError;

    private final String solveliaContainer;

	/**
	 * Constructor
	 * 
	 * @param pManager Manager / Dao to upload
	 * @param pPrefs Preferences
	 * @param pContext Current context
	 * @param pConnection Connection parameters
	 * @param processContainer Container being backed up
	 * @param pProgress Progress listener
	 */
	public SolveliaBackupCommonProcessor(final Context pContext, final DaoManager pManager, final SharedPreferences pPrefs, final DaoConnection pConnection, String processContainer, final SolveliaBackupProgress pProgress) {
		mContext = pContext;
		mManager = pManager;
		mPrefs = pPrefs;
		mConnection = pConnection;
		mProgress = pProgress;
        solveliaContainer = processContainer;
		isGlobalError = false;
	}

    private String getOperationLabel(final int operationNum) {
        String result = null;
        switch(operationNum) {
            case 0:
                result = "Solvelia-Backup-Photos";
                break;
            case 1:
                result = "Solvelia-Backup-Videos";
                break;
            case 2:
                result = "Solvelia-Backup-Musics";
                break;
            case 3:
                result = "Solvelia-Backup-Calendars";
                break;
            case 5:
                result = "Solvelia-Backup-Contacts";
                break;
            case 6:
                result = "Solvelia-Backup-Container";
                break;
            case 7:
                result = "Solvelia-Backup-Ending";
                break;
        }
        return result;
    }

    /**
     * Get the currently used connection
     * @return the connection
     */
    public DaoConnection getConnection() {
		return mConnection;
	}

	/**
	 * Get the current context
	 * @return the context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Get the current manager
	 * @return the manager
	 */
	public DaoManager getManager() {
		return mManager;
	}

	
	/**
	 * Get the current shared preferences
	 * @return the shared preferences
	 */
	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	/**
	 * Get the current progress handler
	 * @return the progress
	 */
	public SolveliaBackupProgress getProgress() {
		return mProgress;
	}

    public String getSolveliaContainer() {
        return solveliaContainer;
    }

	/**
	 * Get the current global error status
	 * @return the isGlobalError
	 */
	public boolean isGlobalError() {
		return isGlobalError;
	}

	/**
	 * Set the current global error status
	 * @param pIsGlobalError the isGlobalError to set
	 */
	public void setGlobalError(boolean pIsGlobalError) {
		this.isGlobalError = pIsGlobalError;
	}

	/**
	 * Send a notification to tell current execution state
	 */
	public void notifyProgress(int messageCode) {

        // Nothing is shown unless the "SolveLia_Backup_Notif" preference is true, and it defaults to
        // false.
        if (mPrefs.getBoolean("SolveLia_Backup_Notif", false)) {
            // Instantiate the Notification Manager :
            NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

            // The text becomes "<message> - <error>" or "<message> - <complete>" depending on this
            // class's isGlobalError, which only setGlobalError changes.
            if (isGlobalError) {
                mBuilder.setContentIntent(null).setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.big_logo_flat)).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                        .setContentTitle(mContext.getResources().getString(R.string.parameters_separator_backup))
                        .setContentText(mContext.getResources().getString(messageCode) + " - "
                                + mContext.getResources().getString(R.string.parameters_backup_error));
                // Every call uses the same fixed id, so a new notification replaces the previous
                // one.
                mgr.notify(NOTIFICATION, mBuilder.build());

            } else {
                mBuilder.setContentIntent(null).setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.big_logo_flat)).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                        .setContentTitle(mContext.getResources().getString(R.string.parameters_separator_backup))
                        .setContentText(mContext.getResources().getString(messageCode) + " - "
                                + mContext.getResources().getString(R.string.parameters_backup_complete));
                mgr.notify(NOTIFICATION, mBuilder.build());
            }
        }
	}
	
	/**
	 * Store the current progress
     *
	 * @param operationNum
	 * @param progress
	 * @param quantity
     */
	public void persistProgress(int operationNum, int progress, int quantity) {
		
		// The local copy is written first with apply(), which returns before the disk write. It is
		// kept even if every remote attempt below fails. E.g. container "X", operation 3, progress
		// 1 of 1 stores "1/1" under key "X@3".
		final SharedPreferences.Editor prefEd = mPrefs.edit();
		prefEd.putString(this.solveliaContainer + "@" + operationNum, progress + "/" + quantity);
		prefEd.apply();
		
		Log.d("solveLia", "persistProgress - processContainer " + this.solveliaContainer);
		Log.d("solveLia", "persistProgress " + mConnection.getUri() + "/" + this.solveliaContainer);
		boolean persisted = false;
		int nbErrors = 0;
		// Up to MAX_ERRORS (4) attempts, retried on IOException. After the last failure it only
		// logs, and the caller is not told.
		while(!persisted && nbErrors < MAX_ERRORS) {
			
			try {
				List<Property> list = new ArrayList<Property>();
				// The name comes from getOperationLabel, e.g. "Solvelia-Backup-Calendars" for 3. The
				// value uses the same "progress/quantity" form as the local key.
				list.add(new Property(getOperationLabel(operationNum), progress + "/" + quantity));
				mManager.createContainer(mConnection.getUri() + "/" + this.solveliaContainer, list);
				persisted = true;
			} catch(IOException ioe) {
				Log.e("solveLia", "Error updateing the container", ioe);
				nbErrors++;
			}
		}
	}
	
    /**
     * Listener to get the progress on backup creation
     *
     */
    public interface SolveliaBackupProgress {
        /**
         * The calendar backup reports 0/1 at the start and 1/1 when done.
         */
        void onProgress(int progress, int total);

        /**
         * Receives an error code defined by the processor, such as the ERROR_* constants of
         * SolveliaBackupCalendarsProcessor.
         */
        void onError(int error);
    }
	
}
