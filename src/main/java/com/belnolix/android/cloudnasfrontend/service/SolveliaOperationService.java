/*
 * Keeps an in-memory queue of operations that bound clients add, run, cancel, clear and relaunch,
 * and numbers them 0..n-1 in queue order so callbacks and lookups can find them by position.
 * Public methods first act on the shared queue under a lock on it, then renumber positions where
 * the set has changed. When any queued operation is selected, the bulk cancel, clear and relaunch
 * methods act only on selected ones; otherwise they act on all. Failure callbacks from operations
 * come back here and can raise one status-bar notification. A change of session id cancels and
 * clears everything, including the persisted operations for the connection's email.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.OperationDataSource;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import roboguice.RoboGuice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Android service which handle {@link SolveliaOperation}s
 *
 * @see SolveliaOperationServiceBinder
 */

public class SolveliaOperationService extends Service implements SolveliaOperationCallback {

    /**
     * Notification id.
     */
    private static final int NOTIFICATION = 31415926;

    /**
     * Work queue.
     */
    private ConcurrentLinkedQueue<SolveliaOperation<?, ?, ?>> operations;

    /**
     * Notification manager.
     */
    private NotificationManager mNM;

    /**
     * Notifications enabled.
     */
    private boolean isNotifiying = false;

    /**
     * Binder to the service.
     */
    private final IBinder mBinder = new SolveliaOperationServiceBinder(this);

    /**
     * The user session identifier.
     */
    private String sessionId = null;

    /**
     * The WebDAV connection.
     */
    private DaoConnection webDavConnection;


    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        // The queue, notification manager and connection are set here, so every other method
        // relies on onCreate having run before a client can reach the service through the binder.
        super.onCreate();
        Log.i("solveLia", "SolveliaService onCreate");
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        operations = new ConcurrentLinkedQueue<SolveliaOperation<?, ?, ?>>();
        webDavConnection = RoboGuice.getInjector(getApplication()).getInstance(DaoConnection.class);
    }

    /**
     * Renumbers positions 0..n-1 in queue order after removals. getSolveliaOperation and onFailure
     * find operations by this number.
     */
    private void reorderOperations() {
        synchronized (operations) {
            int i = 0;
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                operation.setPosition(i++);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("solveLia", "SolveliaService onStartCommand start id " + startId + ": " +
                intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("solveLia", "SolveliaService onBind " + intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i("solveLia", "SolveliaService onDestroy ");
        super.onDestroy();
    }

    public void add(SolveliaOperation operation) {
        // Renumbering first makes positions 0..n-1, so size() is the next free number: with three
        // queued operations numbered 0, 1 and 2, the new one gets 3.
        reorderOperations();
        operation.setPosition(operations.size());
        operation.setCreationDate(Calendar.getInstance().getTime());
        synchronized (operations) {
            operations.add(operation);
        }
    }

    public void addAndExecute(SolveliaOperation operation) {
        reorderOperations();
        operation.setPosition(operations.size());
        operation.setCreationDate(Calendar.getInstance().getTime());
        // Adding under the lock keeps the add from interleaving with a renumbering or bulk loop on
        // another thread.
        synchronized (operations) {
            operations.add(operation);
        }
        operation.setExecutionDate(Calendar.getInstance().getTime());
        // The service becomes the callback so a failure reaches onFailure with this operation's
        // position; execute receives null parameters.
        operation.setCallback(this);
        operation.execute((Object[]) null);
    }


    /**
     * Returns the first operation whose position equals the given one, or null when position is
     * null or nothing matches.
     */
    public SolveliaOperation<?, ?, ?> getSolveliaOperation(Integer position) {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> result = null;
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                if (position != null && operation.getPosition() == position.intValue()) {
                    result = operation;
                    break;
                }
            }
            return result;
        }
    }

    public void cancelOperations(SolveliaOperation<?, ?, ?> operation) {
        synchronized (operations) {
            // Only an operation that is still live is cancelled; a completed, failed or already
            // interrupted one is left in the queue untouched.
            if (!operation.isCompleted() && !operation.isFailed()
                    && !operation.isInterrputed()) {
                operation.cancel(true);
                operation.setInterrputed(true);
                // The queue is not renumbered here, so positions can have a gap until the next
                // renumbering call.
                operations.remove(operation);
            }
        }
    }

    /**
     * Cancelled operations stay in the queue marked interrupted, so a later clear can remove them
     * or a relaunch can restart them.
     */
    private void cancelSelection() {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                if (!operation.isCompleted() && !operation.isFailed()
                        && !operation.isInterrputed() && operation.isSelected()) {
                    operation.cancel(true);
                    operation.setInterrputed(true);
                }

            }
        }
    }

    /**
     * Same rule as the selection variant but for every live operation; disconnectService relies on
     * this marking to let clearAll remove them afterwards.
     */
    private void cancelAll() {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                if (!operation.isCompleted() && !operation.isFailed() && !operation.isInterrputed()) {
                    operation.cancel(true);
                    operation.setInterrputed(true);
                }

            }
        }
    }

    public void cancelOperations() {
        // If even one operation is selected, unselected live operations keep running.
        if (isOnlyOnSelected()) {
            cancelSelection();
        } else {
            cancelAll();
        }
        reorderOperations();
    }

    private boolean isOnlyOnSelected() {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            boolean ret = false;
            while (it.hasNext()) {
                operation = it.next();
                if (operation.isSelected()) {
                    ret = true;
                    break;
                }


            }
            return ret;
        }
    }

    /**
     * Matches on key equality and skips operations with a null key; a match is cancelled, marked
     * interrupted and removed whatever its state, and every matching operation is handled, not
     * only the first.
     */
    public void cancelOperations(String key) {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                Log.d("solveLia", "Operation searching for cancellation " + key + "/" +
                        operation.getKey());
                if (operation.getKey() != null && operation.getKey().equals(key)) {
                    Log.d("solveLia", "Operation found for cancellation " + key);
                    operation.cancel(true);
                    operation.setInterrputed(true);
                    // Removing from a ConcurrentLinkedQueue while iterating it is allowed because
                    // its iterator is weakly consistent and does not throw
                    // ConcurrentModificationException.
                    operations.remove(operation);
                }
            }
        }
    }

    /**
     * Cancels and removes every operation of the given type regardless of state; positions are not
     * renumbered afterwards.
     */
    public void cancelOperationsType(int type) {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();
                if (operation.getType() == type) {
                    operation.cancel(true);
                    operation.setInterrputed(true);
                    operations.remove(operation);
                }
            }
        }
    }

    public void clearOperations(SolveliaOperation<?, ?, ?> operation) {
        synchronized (operations) {
            // Only finished operations (completed, interrupted or failed) are removed; a live one
            // stays queued.
            if ((operation.isCompleted() || operation.isInterrputed() || operation.isFailed())) {
                operations.remove(operation);
            }
        }
        reorderOperations();
    }

    private void clearSelection() {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();

                if ((operation.isCompleted() || operation.isInterrputed() || operation.isFailed()) && operation.isSelected()) {
                    operations.remove(operation);
                }
            }
        }
    }

    /**
     * Removes every finished operation from memory, then deletes the stored operations for the
     * current connection's email.
     */
    private void clearAll() {
        synchronized (operations) {
            Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
            SolveliaOperation<?, ?, ?> operation;
            while (it.hasNext()) {
                operation = it.next();

                if (operation.isCompleted() || operation.isInterrputed() || operation.isFailed()) {
                    operations.remove(operation);
                }
            }
        }
        // The stored rows are only touched when a connection with an email exists; otherwise only
        // the in-memory queue is cleared.
        if (webDavConnection != null && webDavConnection.getEmail() != null) {
            OperationDataSource ops = new OperationDataSource(getApplicationContext());
            ops.open();
            ops.clearOperation(webDavConnection.getEmail());
            ops.close();
        }
    }

    public void clearOperations() {
        if (isOnlyOnSelected()) {
            clearSelection();
        } else {
            clearAll();
        }
        reorderOperations();
    }

    /**
     * Builds a new list from a queue iteration taken without the lock, so the result is a snapshot
     * that later queue changes do not alter.
     */
    public List<SolveliaOperation<?, ?, ?>> getOperationsDone() {
        List<SolveliaOperation<?, ?, ?>> ret = new ArrayList<SolveliaOperation<?, ?, ?>>();
        Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
        SolveliaOperation<?, ?, ?> operation;
        while (it.hasNext()) {
            operation = it.next();
            if (operation.isCompleted()) {
                ret.add(operation);
            }
        }
        return ret;
    }

    public List<SolveliaOperation<?, ?, ?>> getOperationsPending() {
        List<SolveliaOperation<?, ?, ?>> ret = new ArrayList<SolveliaOperation<?, ?, ?>>();
        Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
        SolveliaOperation<?, ?, ?> operation;
        while (it.hasNext()) {
            operation = it.next();
            // Pending means not completed, so failed and interrupted operations are returned here
            // too.
            if (!operation.isCompleted()) {
                ret.add(operation);
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private <T, U, V> void relaunchOperation(SolveliaOperation<T, U, V> operation, boolean orderiere) {
        // Only an operation that did not complete and either failed or was interrupted is
        // restarted.
        if (!operation.isCompleted() && (operation.isFailed() || operation.isInterrputed())) {
            try {
                operations.remove(operation);
                // A fresh duplicate is run instead of the original, because, as in
                // SolveliaOperationAsyncTask, execute throws IllegalStateException on a task that
                // is no longer pending.
                SolveliaOperation<T, U, V> op2 = operation.duplicate();
                // The duplicate goes to the tail of the queue, so its position changes once the
                // queue is renumbered.
                operations.add(op2);
                op2.setCallback(this);
                op2.setCompleted(false);
                op2.setInterrputed(false);
                // With its flags reset the duplicate is neither failed nor interrupted, so a bulk
                // loop that reaches it at the tail does not relaunch it again.
                op2.setFailed(false);
                op2.setExecutionDate(Calendar.getInstance().getTime());
                op2.execute((T[]) null);
                if (orderiere) {
                    reorderOperations();
                }
            } catch (IllegalStateException e) {
                Log.e("solveLia", "-relaunchOperations failed " + operation.getName() +
                                operation.isCompleted() + " / " + operation.isFailed() + " / " +
                                operation.isInterrputed(),
                        e);
            }
        }
    }

    public void relaunchOperations() {
        if (isOnlyOnSelected()) {
            // relaunchOperation does not lock on its own, so the bulk loops hold the queue lock
            // around each call.
            synchronized (operations) {
                Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
                SolveliaOperation<?, ?, ?> operation;

                while (it.hasNext()) {
                    operation = it.next();
                    if (operation.isSelected()) {
                        relaunchOperation(operation, false);
                    }
                }
            }
        } else {
            synchronized (operations) {
                Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
                SolveliaOperation<?, ?, ?> operation;

                while (it.hasNext()) {
                    operation = it.next();
                    relaunchOperation(operation, false);
                }
            }
        }
        reorderOperations();
    }

    public <T, U, V> void relaunchOperation(SolveliaOperation<T, U, V> operation) {
        relaunchOperation(operation, true);
    }

    /**
     * Only a change between two non-null ids disconnects: from one id to another cancels and
     * clears everything, while a first id, or null in either place, is just stored.
     */
    public void setSessionId(String sessionId) {
        if (sessionId != null && this.sessionId != null && !sessionId.equals(this.sessionId)) {
            // Diff session, cancel all operations
            disconnectService();
        }
        this.sessionId = sessionId;
    }

    public boolean isNotifiying() {
        return isNotifiying;
    }

    public void setNotifiying(boolean isNotifiying) {
        this.isNotifiying = isNotifiying;
    }

    @Override
    public void onFailure(int position) {
        // With notifications off, failures are ignored; otherwise the first operation holding the
        // reported position is used, so the renumbering elsewhere decides which one is shown.
        if (isNotifiying) {
            synchronized (operations) {
                Iterator<SolveliaOperation<?, ?, ?>> it = operations.iterator();
                SolveliaOperation<?, ?, ?> operation;
                while (it.hasNext()) {
                    operation = it.next();
                    if (operation.getPosition() == position) {
                        showNotification(operation.getName(), operation.getType(), false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(int position) {
    }

    private void showNotification(String fileName, int type, boolean success) {
        String text = "";
        String textTitle = "";
        // Long date with short time in the default locale is appended after the success or failure
        // text.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
        if (success) {
            text = getText(R.string.filetask_success) + " " + df.format(Calendar.getInstance().getTime());
        } else {
            text = getText(R.string.filetask_fail) + " " + df.format(Calendar.getInstance().getTime());
        }
        // The type is compared against string resource ids; for any other type the title stays
        // empty.
        if (R.string.operation_download == type) {
            try {
                // The last element of the file name is URL-decoded as UTF-8; on a decoding error
                // the title stays empty and the error is logged.
                textTitle = getText(R.string.filetask_download) + " " + URLDecoder.decode(StringUtils.splitToLastElement(fileName), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("solveLia", "decoding error", e);
            }

        } else if (R.string.operation_upload == type) {
            try {
                textTitle = getText(R.string.filetask_upload) + " " + URLDecoder.decode(StringUtils.splitToLastElement(fileName), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("solveLia", "decoding error", e);
            }
        }
        // The content intent wraps an empty Intent with request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                        // Set the intent that will fire when the user taps the notification
                .setSubText(textTitle)
                .setContentText(text);

        // Every notification uses the same id, so each new one replaces the previous one instead
        // of stacking.
        mNM.notify(NOTIFICATION, builder.build());
    }

    public void disconnectService() {
        // The order matters: cancelAll marks live operations interrupted, which lets clearAll
        // remove them together with the finished ones and the stored rows.
        cancelAll();
        clearAll();
    }
}
