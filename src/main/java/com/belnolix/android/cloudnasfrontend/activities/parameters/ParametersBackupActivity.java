/*
 * Shows the backup section of the preferences XML as its own screen and wires two entries in it.
 * The selection entry opens BackupActivity only when a backup directory is recorded, and
 * checkBackup sets titles and enabled states from that same preference. The start entry requires
 * at least one media type to be selected, passes through the over-quota dialog when the connection
 * is over quota, then opens BackupActivity for a result and sends a BACKUP event from a background
 * thread. A cancelled result finishes this screen with RESULT_CANCELED, while back and home finish
 * it with RESULT_OK.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.OpCreateDelegate;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Event;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;

public class ParametersBackupActivity extends RoboSherlockPreferenceActivity {

    /**
     * CONSTANTS
     **/

    protected static final String PARAMETERSBACKUP = "parametersBackupCategory";
    /**
     * These keys name entries in the preferences XML; the media selection keys also name the
     * boolean choices that isOptionsChecked reads from shared preferences.
     */
    protected static final String PARAMETERSBACKUPSTART = "parametersBackupStart";
    protected static final String PARAMETERSBACKUPSELECTION = "parametersBackupSelection";
    public static final String PARAMETERSBACKUPRESTORECONTACTS = "parametersBackupSelectionContacts";
    public static final String PARAMETERSBACKUPRESTORECALENDARS = "parametersBackupSelectionCalendars";
    public static final String PARAMETERSBACKUPRESTOREPHOTOS = "parametersBackupSelectionPhotos";
    public static final String PARAMETERSBACKUPRESTOREVIDEOS = "parametersBackupSelectionVideos";
    public static final String PARAMETERSBACKUPRESTOREMUSICS = "parametersBackupSelectionMusics";


    /**
     * PREFERENCES
     **/

    @Inject
    private SharedPreferences sharedPreferences;

    /**
     * WEBCONNECTION
     **/

    @Inject
    private ApplicationsCommonProxy applicationCommon;

    /**
     * Used only to test the quota and to build the over-quota dialog before a backup starts.
     */
    @Inject
    private DaoConnection webDavConnection;

    /**
     * OTHER
     **/

    @Inject
    private Event event;

    /**
     * CONTEXT OVERRIDEN METHODS
     **/

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both launches use request code 0, so the code is not checked; any result other than
        // RESULT_CANCELED leaves this screen open.
        super.onActivityResult(requestCode, resultCode, data);

        // if canceled
        if (resultCode == RESULT_CANCELED) {
            this.setResult(RESULT_CANCELED, this.getIntent());
            this.finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // The result is set before finish so the caller receives RESULT_OK.
        this.setResult(RESULT_OK, this.getIntent());
        this.finish();

        super.onBackPressed();
    }

    // On click home.
    public final void onClickHome(final View view) {
        // Routes home through onBackPressed so it returns the same RESULT_OK.
        this.onBackPressed();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // No Title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before any content view is set, so it comes ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().hide();
        }

        // Add parameters screen.
        this.addPreferencesFromResource(R.xml.preferences);

        // Overrides default content view.
        this.setContentView(R.layout.preferences);

        // The whole preferences XML is loaded, then the screen is narrowed to the nested
        // "parametersBackup" screen whose entries the lookups below expect.
        this.setPreferenceScreen((PreferenceScreen) this.findPreference("parametersBackup"));

        // Click listeners are attached first; checkBackup then only changes titles and enabled
        // states.
        this.addBackupSelect();
        this.addBackupStart();
        this.checkBackup();

    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean onSearchRequested() {
        // Returning false blocks the search key on this screen.
        return false;
    }


    private void checkBackup() {
        // A null value means no backup directory is recorded, which selects the first branch
        // below.
        String directory = sharedPreferences.getString("SolveLia-Backup", null);

        Preference backup_start = findPreference(PARAMETERSBACKUPSTART);
        Preference selection_photos = findPreference(PARAMETERSBACKUPRESTOREPHOTOS);
        Preference selection_videos = findPreference(PARAMETERSBACKUPRESTOREVIDEOS);
        Preference selection_musics = findPreference(PARAMETERSBACKUPRESTOREMUSICS);
        Preference selection_contacts = findPreference(PARAMETERSBACKUPRESTORECONTACTS);
        Preference selection_calendars = findPreference(PARAMETERSBACKUPRESTORECALENDARS);
        Preference selection = findPreference(PARAMETERSBACKUPSELECTION);

        // Without a directory every entry is enabled. With one, the selection entry stays enabled
        // and is retitled to open the current backup, while start and all media choices are
        // disabled.
        if (directory == null) {
            selection.setTitle(R.string.parameters_backup_selection);
            selection.setSummary(R.string.parameters_backup_selection_subtitle);
            selection.setEnabled(true);
            backup_start.setEnabled(true);
            selection_photos.setEnabled(true);
            selection_videos.setEnabled(true);
            selection_musics.setEnabled(true);
            selection_contacts.setEnabled(true);
            selection_calendars.setEnabled(true);
        } else {
            selection.setTitle(R.string.parameters_backup_current);
            selection.setSummary(R.string.parameters_backup_current_subtitle);
            selection.setEnabled(true);
            backup_start.setEnabled(false);
            selection_photos.setEnabled(false);
            selection_videos.setEnabled(false);
            selection_musics.setEnabled(false);
            selection_contacts.setEnabled(false);
            selection_calendars.setEnabled(false);
        }

        // Calendar backup is disabled up to API 14.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            PreferenceCategory category = (PreferenceCategory) findPreference(PARAMETERSBACKUP);
            category.removePreference(selection_calendars);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PARAMETERSBACKUPRESTORECALENDARS);
            editor.apply();
        }
    }

    private void addBackupSelect() {
        addParameter(PARAMETERSBACKUPSELECTION, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Read again at click time so a directory recorded after onCreate is seen; when it
                // is null the click is consumed and nothing opens.
                String directory = sharedPreferences.getString("SolveLia-Backup", null);

                if (directory != null) {
                    Intent intent = new Intent(ParametersBackupActivity.this, BackupActivity.class);
                    startActivityForResult(intent, 0);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void addBackupStart() {
        addParameter(PARAMETERSBACKUPSTART, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no media type selected only a toast is shown and nothing starts.
                if (isOptionsChecked()) {
                    if (OpCreateDelegate.isOverQuota(webDavConnection)) {
                        // When over quota, the launch and the ping happen only if the dialog's
                        // listener fires; otherwise the backup does not start.
                        OpCreateDelegate.displayOverQuotaDialog(ParametersBackupActivity.this, webDavConnection, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(ParametersBackupActivity.this, BackupActivity.class);
                                        startActivityForResult(intent, 0);
                                        // The ping runs right after the activity is started and
                                        // does not wait for its result.
                                        ping();
                                    }
                                }
                        );
                    } else {
                        Intent intent = new Intent(ParametersBackupActivity.this, BackupActivity.class);
                        startActivityForResult(intent, 0);
                        ping();
                    }
                } else {
                    ToastMessage.toast(ParametersBackupActivity.this, R.string.parameters_backup_atleastone);
                }

                return true;
            }
        });
    }

    /**
     * Adds the preference to the activity.
     *
     * @param key      key contained in preference XML file.
     * @param listener listener to management touch event.
     */
    private void addParameter(String key, Preference.OnPreferenceClickListener listener) {
        // Preference item in parameters.
        Preference preference = findPreference(key);

        // Management touch event.
        if (listener != null) preference.setOnPreferenceClickListener(listener);
    }

    protected final boolean isOptionsChecked() {
        // All five choices default to false when they were never stored.
        boolean selection_photos = sharedPreferences.getBoolean(PARAMETERSBACKUPRESTOREPHOTOS, false);
        boolean selection_videos = sharedPreferences.getBoolean(PARAMETERSBACKUPRESTOREVIDEOS, false);
        boolean selection_musics = sharedPreferences.getBoolean(PARAMETERSBACKUPRESTOREMUSICS, false);
        boolean selection_contacts = sharedPreferences.getBoolean(PARAMETERSBACKUPRESTORECONTACTS, false);
        boolean selection_calendars = sharedPreferences.getBoolean(PARAMETERSBACKUPRESTORECALENDARS, false);

        // Calendar backup is ignored up to API 14.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            selection_calendars = false;

        // True when any one choice is set; only photos checked gives true, and only calendars on
        // API 14 gives false.
        return selection_calendars || selection_photos || selection_contacts || selection_musics || selection_videos;
    }

    private void ping() {
        // Pings the server on a background thread.
        (new Thread(new Runnable() {
            public void run() {
                // setType changes the injected Event instance shared with this activity, then the
                // proxy call runs on this new thread instead of the UI thread.
                event.setType("BACKUP");
                applicationCommon.ping(event);
            }
        })).start();

    }
}
