/*
 * Shows one row per backup step and, when no backup is recorded as running, starts a new one. The
 * container name in the shared preferences decides which: if it is present, the steps are rebuilt
 * and their rows start from the progress stored under "container@operation". If it is absent, a
 * timestamped name is created and stored, and one service intent is sent per step with that same
 * key as its data. The step list fixes both the row order and the intent order: container
 * creation, the categories ticked in the backup parameters, then the ending. Bus messages are
 * matched to a step by operation number and applied on the main thread.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.bus.BackupErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.BackupProgressMessage;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.DeleteAccountMessage;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.service.SolveliaBackupIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Runs a backup of the categories chosen in ParametersBackupActivity, or shows the one running.
 * A new backup gets its container, stored in the "SolveLia-Backup" preference, and
 * SolveliaBackupIntentService is given, in order, the container creation, each chosen category and
 * the ending. The progress and errors the service posts on the bus are shown per step.
 */
public class BackupActivity extends RoboSherlockActivity {

    /**
     * Operations of SolveliaBackupIntentService, also the suffix of their progress preference
     * "container@operation".
     */
    private static final int OP_PHOTOS = 0;
    private static final int OP_VIDEOS = 1;
    private static final int OP_MUSICS = 2;
    private static final int OP_CALENDARS = 3;
    private static final int OP_CONTACTS = 5;
    private static final int OP_CONTAINER = 6;
    private static final int OP_ENDING = 7;

    /**
     * Step states: waiting, in progress, done, failed.
     */
    private static final int STATUS_TODO = 0;
    /**
     * Status values set by setProgress and receiveError. STATUS_TODO rows fall to the default
     * branch of the adapter's switch.
     */
    private static final int STATUS_DOING = 3;
    private static final int STATUS_DONE = 4;
    private static final int STATUS_ERROR = 5;

    @Inject
    protected SharedPreferences sharedPreferences;
    @Inject
    protected DaoConnection daoConnection;

    /**
     * Steps in display order, which is also the order in which the service intents are sent;
     * filled once in onCreate.
     */
    private final List<BackupStep> steps = new ArrayList<BackupStep>();
    private BackupAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Going back keeps the backup screen of the parameters open.
        setResult(RESULT_OK, getIntent());
        getSupportActionBar().setTitle(R.string.parameters_separator_backup);

        ListView list = new ListView(this);
        adapter = new BackupAdapter();
        list.setAdapter(adapter);
        setContentView(list);

        // A stored container name means a backup was already started from this screen, so that
        // backup is shown instead of being started again.
        String container = sharedPreferences.getString(RestoreActivity.SOLVELIA_BACKUP, null);
        boolean running = container != null;
        if (!running) {
            // Locale.US keeps the date digits the same on every device locale.
            container = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }

        // Container creation always comes first and the ending last, so the service creates the
        // container before any category and runs the ending after all of them.
        addStep(container, OP_CONTAINER, R.string.parameters_backup_start);
        addStepIfSelected(container, ParametersBackupActivity.PARAMETERSBACKUPRESTOREPHOTOS, OP_PHOTOS,
                R.string.parameters_backup_photos_title);
        addStepIfSelected(container, ParametersBackupActivity.PARAMETERSBACKUPRESTOREVIDEOS, OP_VIDEOS,
                R.string.parameters_backup_videos_title);
        addStepIfSelected(container, ParametersBackupActivity.PARAMETERSBACKUPRESTOREMUSICS, OP_MUSICS,
                R.string.parameters_backup_musics_title);
        addStepIfSelected(container, ParametersBackupActivity.PARAMETERSBACKUPRESTORECALENDARS, OP_CALENDARS,
                R.string.parameters_backup_calendars_title);
        addStepIfSelected(container, ParametersBackupActivity.PARAMETERSBACKUPRESTORECONTACTS, OP_CONTACTS,
                R.string.parameters_backup_contacts_title);
        addStep(container, OP_ENDING, R.string.parameters_backup_complete);

        // Registering after the list is built lets every delivered message find its step, and
        // registering before the services start means their first messages can arrive.
        BusProvider.getInstance().register(this);

        if (!running) {
            // Stored before any intent is sent, so reopening the screen while the backup runs
            // finds the container and only shows it.
            sharedPreferences.edit().putString(RestoreActivity.SOLVELIA_BACKUP, container).apply();
            // The intent service runs the operations one after another, in this order.
            for (BackupStep step : steps) {
                Intent intent = new Intent(this, SolveliaBackupIntentService.class);
                // The data URI carries the same "container@operation" key as the progress
                // preference, for example container@6 for the container creation.
                intent.setData(Uri.parse(container + "@" + step.operation));
                startService(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * A category that is unticked or was never set reads as false and gets no step and no service
     * call.
     */
    private void addStepIfSelected(String container, String preference, int operation, int title) {
        if (sharedPreferences.getBoolean(preference, false)) {
            addStep(container, operation, title);
        }
    }

    /**
     * A step of a running backup starts from its stored progress "done/total".
     */
    private void addStep(String container, int operation, int title) {
        BackupStep step = new BackupStep(operation, title);
        String progress = sharedPreferences.getString(container + "@" + operation, null);
        if (progress != null) {
            // The slash separates "done/total": "3/10" gives 3 of 10, so the step is in progress,
            // and "10/10" marks it done. Both parts must parse as integers.
            String[] split = progress.split("\\/");
            setProgress(step, Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        }
        steps.add(step);
    }

    /**
     * Returns null for an operation that has no step, such as a category that was not ticked; the
     * bus handlers then ignore the message.
     */
    private BackupStep findStep(int operation) {
        for (BackupStep step : steps) {
            if (step.operation == operation) {
                return step;
            }
        }
        return null;
    }

    private static void setProgress(BackupStep step, int progress, int quantity) {
        step.progress = progress;
        step.quantity = quantity;
        // A step is done once progress reaches the total, so with a total of 0 even a progress of
        // 0 counts as done.
        step.status = progress >= quantity ? STATUS_DONE : STATUS_DOING;
    }

    @Subscribe
    public void receiveProgress(final BackupProgressMessage message) {
        // The handler may run on the thread that posted the message. The step is changed and the
        // list refreshed on the main thread so that views are touched only there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupStep step = findStep(message.getOperationType());
                if (step != null) {
                    setProgress(step, message.getProgress(), message.getQuantity());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void receiveError(final BackupErrorMessage message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupStep step = findStep(message.getOperationType());
                if (step != null) {
                    // An error keeps the step red until a later progress message for the same
                    // operation sets it back to in progress or done.
                    step.status = STATUS_ERROR;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The account was deleted on the server: back to the start screen once no account is left.
     */
    @Subscribe
    public void receiveDeletedAccount(final DeleteAccountMessage message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen is left only when the account manager holds no account of this type;
                // a deletion that leaves another account keeps the screen open.
                Account[] accounts = AccountManager.get(BackupActivity.this).getAccountsByType("com.solvelia.v1");
                if (accounts == null || accounts.length == 0) {
                    Intent intent = new Intent(BackupActivity.this, StartActivity.class);
                    daoConnection.cleanWebDavConnection();
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * One row of the screen. operation is the key that messages are matched on, title is a string
     * resource id, and progress and quantity are shown only while the step is in progress.
     */
    private static class BackupStep {

        private final int operation;
        private final int title;
        private int status = STATUS_TODO;
        private int progress;
        private int quantity;

        BackupStep(int operation, int title) {
            this.operation = operation;
            this.title = title;
        }
    }

    /**
     * Reads the outer steps list directly, so calling notifyDataSetChanged after a step change is
     * enough to redraw it.
     */
    private class BackupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int position) {
            return steps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled; every branch below sets both texts and the colour, so a reused
            // row keeps nothing from its earlier step.
            if (view == null) {
                view = LayoutInflater.from(BackupActivity.this).inflate(R.layout.backup_element, parent, false);
            }
            BackupStep step = steps.get(position);
            TextView text = (TextView) view.findViewById(R.id.grid_item_text);
            TextView subText = (TextView) view.findViewById(R.id.grid_item_subtext);
            text.setText(step.title);
            // The colours of the restore screen: yellow in progress, red on error, blue otherwise.
            switch (step.status) {
                case STATUS_DOING:
                    text.setTextColor(Color.argb(255, 200, 152, 0));
                    // For example, progress 3 of 10 shows "3/10" followed by the in-progress
                    // label.
                    subText.setText(step.progress + "/" + step.quantity + " " + getString(R.string.multiple_doing));
                    break;
                case STATUS_DONE:
                    text.setTextColor(Color.argb(255, 12, 104, 150));
                    subText.setText(R.string.multiple_done);
                    break;
                case STATUS_ERROR:
                    text.setTextColor(Color.argb(255, 200, 0, 0));
                    subText.setText(R.string.parameters_backup_error);
                    break;
                default:
                    text.setTextColor(Color.argb(255, 12, 104, 150));
                    subText.setText(R.string.multiple_todo);
                    break;
            }
            return view;
        }
    }
}
