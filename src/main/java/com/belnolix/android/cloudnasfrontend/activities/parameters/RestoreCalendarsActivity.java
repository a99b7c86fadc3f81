/*
 * Lists a backup's Calendars folder on the server, downloads the iCalendar files found there into
 * the app cache, parses them into one selectable item per calendar, and writes the chosen ones to
 * a single local .ics file that is handed to an external calendar app. The listing runs through
 * DownloadFilesListTask, whose callback reaches onCompleteList, and the downloads are queued on
 * the inherited service. Their completions arrive over the Otto bus in receiveComplete, which
 * reads the cached text and passes it to onComplete to fill the adapter. The fields
 * downloadedCalendars and resultingCalendars carry state from the listing to the completion
 * messages, so the bus registration made in onCreate must be in place before downloads finish.
 * Validation then builds the output file on a worker thread.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.property.RawProperty;
import biweekly.property.ICalProperty;

import com.squareup.otto.Subscribe;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileDownloadBusOperation;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Restore Calendars Activity
 */
public class RestoreCalendarsActivity extends RestoreCommonActivity implements AdapterView.OnItemClickListener {
    /**
     * Number of download completion messages received since the last multi-file listing; reset to
     * zero in onCompleteList and compared with the size of resultingCalendars.
     */
    private int downloadedCalendars;
    /**
     * Cache paths of the per-calendar files in listing order, which is also the order their text
     * is joined; null selects the single calendars.ics mode in receiveComplete.
     */
    private List<String> resultingCalendars;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initializeContent() {
        // Lists the Calendars folder under the backup path; the result comes back through the
        // async callbacks, where postExecuteFileList forwards it to onCompleteList and a failure
        // shows the error view.
        new DownloadFilesListTask(getApplicationContext(), daoManager, async).execute(backupItem.getPath() + "/Calendars", Boolean.toString(true), Boolean.toString(true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onValidate() {
        // Does nothing unless at least one item is checked, so no dialog or thread is started for
        // an empty selection.
        if (getAdapter() != null && getAdapter().getSelectedCount() > 0) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.parameters_backup_calendars_title);
            progressDialog.setMessage(getResources().getString(R.string.parameters_separator_restore_subtitle));
            progressDialog.show();
            // The file is written off the UI thread while the progress dialog is shown; the intent
            // is launched only after the dialog is dismissed, and only when a file path came back.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // This runs on a worker thread, and the toast and dialog calls reached
                            // from here need a Looper on it. loop() then keeps the thread alive to
                            // serve them until onDestroy, so it must stay the last call.
                            Looper.prepare();
                            workerLoopers.add(Looper.myLooper());
                            // Null here means nothing checked was written, or opening, writing or
                            // closing the file failed.
                            String calendarPath = generateCalendarFromSelection();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (calendarPath != null) {
                                launchCalendarIntent(calendarPath);
                            }
                            Looper.loop();
                        }
                    }
            ).start();
        }
    }

    /**
     * Launch external app to import calendar
     */
    protected void launchCalendarIntent(String calendarPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + calendarPath), "text/calendar");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent, a dialog reports it with the saved file
            // path in its message; its single button only closes it.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.download_title)
                    .setMessage(getResources().getString(R.string.parameters_restore_calendaractivitynotfound, calendarPath))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ignore, just dismiss
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        }
    }

    /**
     * Joins the serialized text of every checked item, in adapter order, into one .ics file and
     * returns its path. Each value is a complete calendar written by Biweekly in onComplete, so
     * three checked calendars give three calendar blocks one after another in the file. Returns
     * null when nothing is checked, or when opening, writing or closing fails, after a toast and a
     * log line.
     */
    private String generateCalendarFromSelection() {
        // Create a selected stringbuilder
        StringBuilder selectedCalendar = new StringBuilder();
        for (int j = 0; j < getAdapter().getCount(); j++) {
            RestoreItem restoreItem = (RestoreItem) getAdapter().getItem(j);
            if (restoreItem.status) {
                selectedCalendar.append(restoreItem.value);
            }
        }
        if (selectedCalendar.length() > 0) {
            // create local directory
            String outDir = InternalFileUtils.getDestinationPath(6, this);
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // stream below fails and the FileNotFoundException branch reports it.
            new File(outDir).mkdirs();
            // Save calendar
            String outFilename = outDir + "calendars.ics";
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(new File(outFilename));
                // getBytes uses the platform default charset, the same one readCalendar uses to
                // turn the cached bytes into text.
                fOut.write(selectedCalendar.toString().getBytes());
                // If close then fails, the null returned in the finally block replaces this
                // pending return value, as a return in finally always does.
                return outFilename;
            } catch (FileNotFoundException e) {
                ToastMessage.toast(this, getResources().getString(R.string.parameters_restore_error), "Export file not found...");
                Log.d("solveLia", "FileNotfound when trying to save the contact selected file ", e);
            } catch (IOException e) {
                ErrorReporter.getInstance().reportException(e);
                ToastMessage.toast(this, getResources().getString(R.string.parameters_restore_error), "IO Error when saving export file ...");
                Log.d("solveLia", "IOEx when trying to save the contact selected file ", e);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        ErrorReporter.getInstance().reportException(e);
                        ToastMessage.toast(this, getResources().getString(R.string.parameters_restore_error), "Error when closing export file ...");
                        Log.d("solveLia", "Could not close the generated contact selected file ", e);
                        return null;
                    }
                }
            }
        }
        // may be null if an error occured
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the bus deliver FileCompleteMessage and FileErrorMessage to the
        // subscribing methods below; it is paired with the unregister in onDestroy.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps completions of downloads that are still running from reaching the
        // destroyed activity.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Receive complete notification
     *
     * @param msg : Complete Message
     */
    @Subscribe
    public void receiveComplete(final FileCompleteMessage msg) {
        Log.d("solveLia", "Received completion of file download " + msg.getFullPath());
        // resultingCalendars is non-null only in the one-file-per-calendar mode. Each completion
        // message adds one to the counter whatever file it names, and the merge runs when the
        // count reaches the list size: with three files listed, the third completion reads all
        // three cached files in listing order and hands the joined text to onComplete.
        if (resultingCalendars != null) {
            downloadedCalendars++;
            if (downloadedCalendars == resultingCalendars.size()) {
                StringBuffer calendar = new StringBuffer();
                for (String calName : resultingCalendars) {
                    calendar.append(readCalendar(calName));
                }
                onComplete(calendar);
            }
        } else {
            // Single-file mode: the one download went to calendars.ics in the cache, the same path
            // onCompleteList gave it.
            onComplete(readCalendar(getCacheDir().getAbsolutePath() + "/calendars.ics"));
        }
    }

    /**
     * Receive error notification
     *
     * @param msg : Error message
     */
    @Override
    @Subscribe
    public void receiveError(final FileErrorMessage msg) {
        // Otto looks for subscribing methods only on the registered class itself, so this
        // annotated override is what routes error messages to the inherited handling.
        super.receiveError(msg);
    }

    /**
     * Reads a whole cached file as text in the platform default charset. Returns null for a null
     * path, a missing file or an empty file; on a read error it returns the buffer as far as it
     * was filled, which may be empty, after reporting the exception.
     */
    private StringBuffer readCalendar(String fileLocation) {
        Log.d("solveLia", "Reading calendar at location " + fileLocation);
        if (fileLocation != null) {
            File calendarFile = new File(fileLocation);
            if (calendarFile.exists() && calendarFile.length() > 0) {
                StringBuffer result = new StringBuffer();
                FileInputStream fis = null;
                try {
                    // read the calendar
                    fis = new FileInputStream(calendarFile);
                    result.append(new String(InternalFileUtils.getBytesFromFile(fis)));
                } catch (FileNotFoundException e) {
                    ErrorReporter.getInstance().reportException(e);
                    Log.e("solveLia", "Error reading contact file for restoration ", e);
                } catch (IOException e) {
                    ErrorReporter.getInstance().reportException(e);
                    Log.e("solveLia", "Error reading contact file for restoration ", e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            ErrorReporter.getInstance().reportException(e);
                            Log.e("solveLia", "Error reading contact file for restoration ", e);
                        }
                    }
                }
                return result;
            }
        }
        return null;
    }


    /**
     * Parses the joined iCalendar text into one adapter item per calendar, then refreshes the list
     * views on the UI thread. Null or empty input leaves the adapter empty and counts as an empty
     * result, not as a parse error.
     */
    private void onComplete(StringBuffer calendarFile) {
        getAdapter().clear();
        boolean parseFailed = false;
        if (calendarFile == null || calendarFile.length() <= 0) {
            Log.e("solveLia", "Error reading contact file for restoration : file not found");
        } else {
            try {
                // Biweekly reads every calendar in the string, so text joined from several files
                // yields several ICalendar objects.
                Biweekly.ParserChainTextString calendarParser = Biweekly.parse(calendarFile.toString());
                List<ICalendar> calendars = calendarParser.all();
                if (calendars != null && calendars.size() > 0) {
                    getAdapter().clear();
                    for (ICalendar calendar : calendars) {
                        RestoreItem restoreCalendar = new RestoreItem();
                        String calName = "";
                        String accountName = "";
                        String ownerName = "";
                        // Retrieve calendar name
                        Iterator iterator = calendar.getProperties().iterator();
                        while (iterator.hasNext()) {
                            List<ICalProperty> values = (List<ICalProperty>) ((Map.Entry) iterator.next()).getValue();
                            for (ICalProperty property : values) {
                                if (property instanceof RawProperty) {
                                    String key = ((RawProperty) property).getName();
                                    String value = ((RawProperty) property).getValue();
                                    if ("X-WR-ACCOUNT-NAME".equals(key)) {
                                        accountName = value;
                                    } else if ("X-WR-CALNAME".equals(key)) {
                                        calName = value;
                                    } else if ("X-WR-OWNER-ACCOUNT".equals(key)) {
                                        ownerName = value;
                                    }
                                }
                            }
                        }
                        restoreCalendar.name = calName;
                        // infos always contains the separator, so an item with account a and no
                        // owner reads "a - ".
                        restoreCalendar.infos = accountName + " - " + ownerName;
                        // Each calendar is written back to text on its own; this is the text
                        // generateCalendarFromSelection later joins and saves.
                        restoreCalendar.value = Biweekly.write(calendar).go();
                        // Calendars without an X-WR-CALNAME keep an empty name and are left out;
                        // because infos always holds " - ", that check never excludes an item by
                        // itself.
                        if (!"".equals(restoreCalendar.name) && !"".equals(restoreCalendar.infos) && !"".equals(restoreCalendar.value)) {
                            getAdapter().addRestoreItems(restoreCalendar);
                        }
                    }
                    getAdapter().sort();
                }
            } catch (IllegalArgumentException iae) {
                parseFailed = true;
                Log.e("solveLia", "Error parsing calendar file for restoration", iae);
            } catch (RuntimeException re) {
                parseFailed = true;
                Log.e("solveLia", "Error parsing calendar file for restoration", re);
            }
        }
        // Copied into a final local so the anonymous Runnable can read it.
        final boolean parseError = parseFailed;
        // View updates go through runOnUiThread so they work whichever thread delivered the
        // completion message.
        runOnUiThread(new Runnable() {
            public void run() {
                getSherlock().setProgressBarIndeterminateVisibility(false);
                // An empty result shows the "really empty" view, or the error view when parsing failed.
                if (getAdapter().isEmpty()) {
                    findViewById(R.id.error_empty).setVisibility(parseError ? View.VISIBLE : View.GONE);
                    findViewById(R.id.really_empty).setVisibility(parseError ? View.GONE : View.VISIBLE);
                }
                findViewById(R.id.just_loading).setVisibility(View.GONE);
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Callback target for DownloadFilesListTask; only the file-list and error callbacks act, and
     * isCancelled always answers false.
     */
    protected ASyncTaskExplorer<FileItem> async = new ASyncTaskExplorer<FileItem>() {
        @Override
        public void postExecutePublish(LocalPublicationUrl localPublication) {
            // Nothing to do
        }

        @Override
        public void postExecuteFileList(List<FileItem> data) {
            onCompleteList(data);
        }

        @Override
        public void postExecuteDownload(String path) {
            // Nothing to do
        }

        @Override
        public void postExecuteActivate() {
            // Nothing to do
        }

        @Override
        public void postError(Exception e) {
            // The error view is shown through runOnUiThread so it works from whichever thread
            // reports the error.
            runOnUiThread(new Runnable() {
                public void run() {
                    showErrorView();
                }
            });
        }

        @Override
        public void setProgress(Integer currentProgress, Integer total) {
            // Nothing to do
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Chooses between two layouts of the Calendars folder. A single entry named calendars.ics is
     * downloaded to calendars.ics in the cache, and resultingCalendars is set to null; any other
     * non-empty list downloads every entry under its last path element into the cache and records
     * each cache path, so a folder holding work.ics and home.ics queues two downloads and waits
     * for two completions. A null or empty list queues nothing and changes nothing.
     */
    private void onCompleteList(List<FileItem> dataList) {
        if (dataList != null && dataList.size() == 1 && "calendars.ics".equals(dataList.get(0).getName())) {
            // single calendars file
            String downloadPath = backupItem.getPath() + "/Calendars/calendars.ics";
            String cachePath = getCacheDir().getAbsolutePath() + "/calendars.ics";
            FileDownloadBusOperation downloadAction = new FileDownloadBusOperation(daoManager, getApplicationContext(), cachePath, downloadPath, cachePath, 0, 0L, daoConnection.getEmail());
            service.addAndExecute(downloadAction);
            // receiveComplete takes a null list as the single-file mode.
            resultingCalendars = null;
        } else if (dataList != null && dataList.size() > 0) {
            // one file per calendar, each downloaded to the cache
            resultingCalendars = new ArrayList<String>();
            // Reset so counts from an earlier listing do not carry over into this batch.
            downloadedCalendars = 0;
            for (FileItem file : dataList) {
                String downloadPath = backupItem.getPath() + "/Calendars/" + StringUtils.splitToLastElement(file.getFullPath());
                Log.d("solveLia", "Restore Calendar item found " + downloadPath);
                String cachePath = getCacheDir().getAbsolutePath() + "/" + StringUtils.splitToLastElement(file.getFullPath());
                FileDownloadBusOperation downloadAction = new FileDownloadBusOperation(daoManager, getApplicationContext(), cachePath, downloadPath, cachePath, 0, 0L, daoConnection.getEmail());
                service.addAndExecute(downloadAction);
                resultingCalendars.add(cachePath);
            }
        }
    }

    /**
     * Relists the folder. Downloads already running are not stopped.
     */
    public void refreshPath(View view) {
        // Relisting calls onCompleteList again, which replaces resultingCalendars and resets the
        // counter for the new batch.
        initializeContent();
    }
}
