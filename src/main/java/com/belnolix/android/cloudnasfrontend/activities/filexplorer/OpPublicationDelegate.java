/*
 * Manages public links for explorer items, using the publications list cached on daoConnection.
 * processPublication looks the item up in the map from ListViewDelegate.getPublications and opens
 * either the create dialog or the destroy dialog. deletePublicationIndirect is called when items
 * are deleted: it finds every publication at or below a path, starts a server delete for each, and
 * then drops them from the cached list. The send methods share a link through an email chooser or
 * an SMS intent.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.content.Intent;
import android.text.Html;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishDialog;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DeletePublishFileTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpPublicationDelegate {

    protected OpPublicationDelegate() {

    }


    /**
     * The dialog is stored on activityTask together with the isInDialog flag, so the activity can
     * find it while it is shown.
     */
    protected static void createPublication(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        CreatePublicationListener listener = new CreatePublicationListener(fileExplorerActivity, item);
        PublishDialog publishdialog = new PublishDialog(fileExplorerActivity, listener, item.getName(), true);
        fileExplorerActivity.activityTask.isInDialog = true;
        fileExplorerActivity.activityTask.operationDialog = publishdialog;
        fileExplorerActivity.activityTask.operationDialog.show();
        // The initial state is applied after show().
        publishdialog.setInitialCreateState();
    }

    protected static void deletePublicationIndirect(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        // Uses the item's full path, so files and folders are matched the same way.
        deletePublicationIndirect(fileExplorerActivity, item.getFullPath());
    }

    protected static void deletePublicationIndirect(final FileExplorerActivity fileExplorerActivity, final String containerAndPath) {

        // A null or empty publications list means there is nothing to match.
        if (fileExplorerActivity.daoConnection.getPublishedItem() != null && fileExplorerActivity.daoConnection.getPublishedItem().size() > 0) {
            List<LocalPublicationUrl> removedUrls = new ArrayList<LocalPublicationUrl>();
            for (LocalPublicationUrl url : fileExplorerActivity.daoConnection.getPublishedItem()) {
                if (url != null) {
                    try {
                        if (url.getUri() != null) {
                            // The publication's full path, built as getPublications does, both sides escaped.
                            String escapedpublicPath = StringUtils.fileSplitEncode(fileExplorerActivity.daoConnection.getUri() + "/" + url.getContainer() + url.getUri());
                            Log.d("solveLia", "Publication list checking for deletion = " + url.getUri() + " startsWith " + containerAndPath);
                            // The same path, or one below it as a folder, so deleting a folder also
                            // matches a publication of something inside it.
                            String escapedPath = StringUtils.fileSplitEncode(containerAndPath);
                            // For example, "X/docs" becomes the prefix "X/docs/". It matches
                            // "X/docs" and "X/docs/a.txt", but not "X/docsOld/a.txt".
                            if (escapedpublicPath.equals(escapedPath) || escapedpublicPath.startsWith(escapedPath.endsWith("/") ? escapedPath : escapedPath + "/")) {
                                // Delete the publication
                                new DeletePublishFileTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.cloudnasProxy, null).execute(url.getUri());
                                // Removed from the list after the loop so that every match is
                                // deleted.
                                removedUrls.add(url);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // If encoding fails, that publication is logged and skipped, and the loop
                        // goes on with the rest.
                        Log.e("solveLia", "error during encoding when removing publication ", e);
                    } catch (ParseException e) {
                        Log.e("solveLia", "error during encoding when removing publication ", e);
                    }
                }
            }
            // Removing after the loop keeps the for-each over the same list from being changed
            // while it runs.
            for (LocalPublicationUrl url : removedUrls) {
                fileExplorerActivity.daoConnection.getPublishedItem().remove(url);
            }
        }

    }

    protected static void destroyPublication(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        // Finds the first publication whose full path equals the item's path.
        LocalPublicationUrl localPublish = null;
        if (fileExplorerActivity.daoConnection.getPublishedItem() != null && fileExplorerActivity.daoConnection.getPublishedItem().size() > 0) {
            for (LocalPublicationUrl url : fileExplorerActivity.daoConnection.getPublishedItem()) {
                if (url != null) {
                    String pathToSearch = item.getFullPath();
                    // Strip the trailing '/' of folders
                    if (item.isDir() && pathToSearch.endsWith("/")) {
                        // For example, the folder "/X/docs/" is searched as "/X/docs".
                        pathToSearch = pathToSearch.substring(0, pathToSearch.length() - 1);
                    }
                    // The comparison is on raw, unescaped strings, unlike
                    // deletePublicationIndirect, which compares escaped forms.
                    if ((fileExplorerActivity.daoConnection.getUri() + "/" + url.getContainer() + url.getUri()).equals(pathToSearch)) {
                        localPublish = url;
                        break;
                    }
                }
            }
        }
        if (localPublish != null) {
            DestroyPublicationListener listener = new DestroyPublicationListener(fileExplorerActivity, item);
            PublishDialog publishdialog = new PublishDialog(fileExplorerActivity, listener, item.getName(), true);
            fileExplorerActivity.activityTask.isInDialog = true;
            fileExplorerActivity.activityTask.operationDialog = publishdialog;
            // The found publication is given to the dialog before show(), and the destroy state is
            // set after it.
            publishdialog.setPublication(localPublish);
            publishdialog.show();
            publishdialog.setInitialDestroyState();
        } else {
            // With no match, no dialog opens and only a warning is logged.
            Log.w("solveLia", "Publication for item = " + fileExplorerActivity.currentPath + item.getName() + " not found");
        }
    }

    public static void processPublication(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        // The map keys are full paths with no trailing slash; only whether a key is present
        // matters here, not its value.
        @SuppressWarnings("unchecked") HashMap<String, Long> publicFileList = (HashMap<String, Long>) ListViewDelegate.getPublications(fileExplorerActivity);
        String pathToSearch = item.getFullPath();
        // Strip the trailing '/' of folders
        if (item.isDir() && pathToSearch.endsWith("/")) {
            pathToSearch = pathToSearch.substring(0, pathToSearch.length() - 1);
        }
        // A key present means the item is already published, so the same action toggles it off.
        Object exist = publicFileList.get(pathToSearch);
        if (exist != null) {
            // Already published, destroy
            destroyPublication(fileExplorerActivity, item);
        } else {
            // Create
            createPublication(fileExplorerActivity, item);
        }
    }


    protected static void sendPublicationByEmail(final FileExplorerActivity fileExplorerActivity, final FileItem item, final String url, final String header) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The header is optional; when it is null, the message uses an empty string in its place.
        sendIntent.setType("plain/text");
        String username = fileExplorerActivity.daoConnection.getEmail();
        String itemName = item.getName();
        String title = fileExplorerActivity.getResources().getString(R.string.fileexplorer_publish_email_title, username, itemName);
        String message = fileExplorerActivity.getResources().getString(R.string.fileexplorer_publish_email_message, itemName, url, (header == null ? "" : header));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message resource is parsed as HTML, so any markup in it is turned into styled text
        // for the body.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        fileExplorerActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
    }

    protected static void sendPublicationBySms(final FileExplorerActivity fileExplorerActivity, final FileItem item, final String url, final String header) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            String username = fileExplorerActivity.daoConnection.getEmail();
            String itemName = item.getName();
            // The SMS text takes the account email, the item name, the link and the optional
            // header.
            String message = fileExplorerActivity.getResources().getString(R.string.fileexplorer_publish_sms_message, username, itemName, url, (header == null ? "" : header));
            smsIntent.putExtra("sms_body", message);
            // SMS
            smsIntent.setType("vnd.android-dir/mms-sms");
            // Any failure to start the SMS intent shows a toast and is not rethrown.
            fileExplorerActivity.startActivity(smsIntent);
        } catch (Exception e) {
            ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_cantsendsms) + item.getName(), "");
        }
    }
}
