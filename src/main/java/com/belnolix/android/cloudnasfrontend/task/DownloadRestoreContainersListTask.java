/*
 * Builds the list of restorable backups by listing the storage containers under a given account
 * path and reading each container's backup metadata headers. Only containers whose end-date header
 * is non-blank become RestoreContainer entries. Each entry gets device, OS and item-count values
 * and a display name made from the end date and device name. The scan runs inside a retry loop of
 * up to four attempts: any failure discards the partial list, records the error, sleeps and starts
 * again from the first container. onPostExecute delivers either the list or the last error.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dao.RackSpaceManager;
import com.belnolix.android.cloudnasfrontend.dao.ResponseMetadata;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.RackSpaceContainer;
import com.belnolix.android.cloudnasfrontend.pojo.RestoreContainer;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaUIAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Task for download the list of backup containers that can be restored
 *
 */
public class DownloadRestoreContainersListTask extends SolveliaUIAsyncTask<String, Void, List<RestoreContainer>> {

    private final DaoManager daoManager;
    private final ASyncTaskExplorer<RestoreContainer> async;
    private Exception error;
    private static final int ATTEMPTS_MAX = 4;
    private static final int ATTEMPTS_DELAY = 1500;
    private final Context context;

    public DownloadRestoreContainersListTask(Context context, DaoManager daoManager, ASyncTaskExplorer<RestoreContainer> async) {
        this.daoManager = daoManager;
        this.async = async;
        this.context = context;
    }

    protected List<RestoreContainer> doInBackground(String... args) {
        int attemps = 0;
        // Checked once before the loop; it is not repeated between attempts.
        ConnectionManager.getInstance(context).checkConnection();
        while (attemps < ATTEMPTS_MAX) {
            attemps++;
            try {
                error = null;
                // Created fresh inside each attempt, so containers collected before a failure
                // never mix into a later attempt's result.
                List<RestoreContainer> restoreContainers = new ArrayList<RestoreContainer>();
                // The cast requires the DAO to be a RackSpaceManager. Any other implementation
                // throws ClassCastException, which is caught below as a RuntimeException and
                // retried like other failures.
                RackSpaceManager rackSpaceManager = (RackSpaceManager) daoManager;
                List<RackSpaceContainer> rackSpaceContainersList = rackSpaceManager.getContainers(args[0]);
                for (RackSpaceContainer rackSpaceContainer : rackSpaceContainersList) {
                    // The container name is percent-encoded only for the HEAD request path; the
                    // stored restore path below keeps the raw name.
                    String encodedFileName = StringUtils.encode(rackSpaceContainer.getName(), StringUtils.ALLOWED_WITHIN_PATH, "UTF-8");
                    ResponseMetadata responseMetadata = rackSpaceManager.getContainerHead(args[0] + "/" + encodedFileName);
                    String solveliaContainerMeta = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Enddate");
                    Log.d("solveLia", "RackSpaceContainer Meta " + solveliaContainerMeta);
                    // Containers without this header, or with only whitespace in it, are skipped,
                    // so ordinary containers do not appear in the list.
                    if (null != solveliaContainerMeta && solveliaContainerMeta.trim().length() > 0) {
                        RestoreContainer restoreContainer = new RestoreContainer();
                        restoreContainer.setPath(args[0] + "/" + rackSpaceContainer.getName());
                        restoreContainer.setType(2131231006L);
                        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat tempDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        tempDateFormat.setTimeZone(utcTimeZone);
                        // The end date is parsed in UTC with a literal Z suffix. A value in any
                        // other format throws ParseException and aborts the whole attempt, not
                        // just this container.
                        restoreContainer.setEndDate(tempDateFormat.parse((String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Enddate")));
                        restoreContainer.setDeviceName((String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Devicename"));
                        restoreContainer.setDeviceId((String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Deviceid"));
                        restoreContainer.setOsId((String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Osname"));
                        restoreContainer.setOsVersion((String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Osversion"));

                        String numPhotos = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Photos");
                        // A count header may hold a plain number or two numbers separated by a
                        // slash, and only the second is kept: "12/40" sets 40, and so does "40". A
                        // missing header leaves the count unset. A leading slash such as "/40"
                        // falls to the plain parse and throws NumberFormatException, as does any
                        // non-numeric value, which fails the whole attempt.
                        if (null != numPhotos && numPhotos.indexOf('/') > 0) {
                            restoreContainer.setPhotos(Integer.parseInt(numPhotos.split("/")[1]));
                        } else if (null != numPhotos) {
                            restoreContainer.setPhotos(Integer.parseInt(numPhotos));
                        }
                        // Videos, and the calendar, music and contact counts that follow, use the
                        // same slash rule as photos.
                        String numVideos = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Videos");
                        if (null != numVideos && numVideos.indexOf('/') > 0) {
                            restoreContainer.setVideos(Integer.parseInt(numVideos.split("/")[1]));
                        } else if (null != numVideos) {
                            restoreContainer.setVideos(Integer.parseInt(numVideos));
                        }
                        String numCals = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Calendars");
                        if (null != numCals && numCals.indexOf('/') > 0) {
                            restoreContainer.setCalendars(Integer.parseInt(numCals.split("/")[1]));
                        } else if (null != numCals) {
                            restoreContainer.setCalendars(Integer.parseInt(numCals));
                        }
                        String numMusics = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Musics");
                        if (null != numMusics && numMusics.indexOf('/') > 0) {
                            restoreContainer.setMusics(Integer.parseInt(numMusics.split("/")[1]));
                        } else if (null != numMusics) {
                            restoreContainer.setMusics(Integer.parseInt(numMusics));
                        }
                        String numContacts = (String) responseMetadata.getMap().get("X-Container-Meta-Solvelia-Backup-Contacts");
                        if (null != numContacts && numContacts.indexOf('/') > 0) {
                            restoreContainer.setContacts(Integer.parseInt(numContacts.split("/")[1]));
                        } else if (null != numContacts) {
                            restoreContainer.setContacts(Integer.parseInt(numContacts));
                        }
                        // The display name uses the device's default locale and time zone, unlike
                        // the UTC parse above. The name shows the end time in local time, followed
                        // by a space and the device name.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.getDefault());
                        restoreContainer.setName(simpleDateFormat.format(restoreContainer.getEndDate()) + " " + restoreContainer.getDeviceName());
                        restoreContainers.add(restoreContainer);
                    }
                }
                return restoreContainers;
            } catch (RackSpaceException e) {
                Log.e("solveLia", "Error getting filelist", e);
                try {
                    if (ConnectionManager.getInstance(context).checkUnauthorized(e)) {
                        daoManager.initialize(context);
                    }
                    // An unauthorized failure re-initializes the DAO before retrying.
                    error = e;
                } catch (DeletedAccountException ex) {
                    // Here the deleted-account exception itself becomes the error, not the
                    // original storage failure.
                    error = ex;
                    Log.e("solveLia", "Error getting filelist", e);
                }
            } catch (IOException e) {
                // IOException, ParseException and RuntimeException are each reported to the crash
                // reporter, logged and retried.
                ErrorReporter.getInstance().reportException(e);
                Log.e("solveLia", "Error getting filelist", e);
                error = e;
            } catch (ParseException e) {
                ErrorReporter.getInstance().reportException(e);
                Log.e("solveLia", "Error getting filelist", e);
                error = e;
            } catch (RuntimeException e) {
                ErrorReporter.getInstance().reportException(e);
                Log.e("solveLia", "Error getting filelist", e);
                error = e;
            }
            // error is non-null here only when the attempt failed, because success returns from
            // inside the try.
            if (null != error) {
                try {
                    Thread.sleep(ATTEMPTS_DELAY);
                } catch (InterruptedException e) {
                    Log.e("solveLia", "Login Sleep interrupted", e);
                }
            }
        }
        // Reached only after four failed attempts, with the last exception left in error.
        return null;
    }

    protected void onPostExecute(List<RestoreContainer> restoreContainers) {
        super.onPostExecute(restoreContainers);
        if (async != null) {
            if (error == null && !isCancelled()) {
                // The list may be empty when no container carries the backup end-date header.
                async.postExecuteFileList(restoreContainers);
            } else {
                async.postError(error);
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public SolveliaOperation<String, Void, List<RestoreContainer>> duplicate() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }
}
