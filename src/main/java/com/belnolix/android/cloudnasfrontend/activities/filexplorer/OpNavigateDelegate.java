/*
 * Handles moving to a folder. A running listing task is cancelled, currentPath and isSubFolder are
 * updated, the subtitle is set, and the list is refreshed. changeTitle must run before the
 * refresh, because it is the step that stores the new currentPath.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.service.SolveliaAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

public class OpNavigateDelegate {

    protected OpNavigateDelegate() {

    }

    protected static void changePath(final FileExplorerActivity fileExplorerActivity, final String path) {
        // Cancel running task
        if (fileExplorerActivity.activityTask.currentTask != null && fileExplorerActivity.activityTask.currentTask.getStatus().equals(SolveliaAsyncTask.Status.RUNNING)) {
            // Passing true lets the cancel interrupt the task's thread, so a slow listing of the
            // old folder cannot overwrite the new one.
            fileExplorerActivity.activityTask.currentTask.cancel(true);
        }
        changeTitle(fileExplorerActivity, path);
        // The refresh reads the currentPath that changeTitle has just stored.
        ListViewDelegate.refreshPath(fileExplorerActivity, false);
    }

    protected static void changeTitle(final FileExplorerActivity fileExplorerActivity, final String path) {
        String title = null;
        String modifiedPath = path.trim();
        // The path is trimmed and given a trailing slash, so " /a/b" becomes "/a/b/". This keeps
        // the comparison with the root consistent.
        if (!modifiedPath.endsWith("/")) {
            modifiedPath += "/";
        }
        fileExplorerActivity.currentPath = modifiedPath;
        String rootPath = fileExplorerActivity.daoConnection.getDefaultUri();
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        // Any path other than the normalized default URI counts as a subfolder, and its last path
        // element becomes the title.
        if (!fileExplorerActivity.currentPath.equals(rootPath)) {
            title = StringUtils.splitToLastElement(fileExplorerActivity.currentPath);
            fileExplorerActivity.isSubFolder = true;
        } else {
            fileExplorerActivity.isSubFolder = false;
            // At the root, a null or blank account name makes the title the email address;
            // otherwise the localized root label is used.
            if (fileExplorerActivity.daoConnection.getAccountName() == null || "".equals(fileExplorerActivity.daoConnection.getAccountName().trim())) {
                // No account name, use the email
                title = fileExplorerActivity.daoConnection.getEmail();
            } else {
                title = fileExplorerActivity.getString(R.string.fileexplorer_root);
            }
        }
        ActivityUtils.setSubtitle(fileExplorerActivity, title);
    }
}
