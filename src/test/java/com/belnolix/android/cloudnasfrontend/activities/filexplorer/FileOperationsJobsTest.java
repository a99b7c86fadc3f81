/*
 * Drives the explorer's screens under Robolectric after a login from the start, against the
 * replacement server's "default" container. Each test seeds objects with put and waits for the
 * listing with waitForRows. It then acts through a row's quick-action popup and the file name
 * dialog, or through the select menu and its operations list, and reads the server back with
 * stored. Copy and move pass through MultipleCopyMoveActivity, whose result is handed to the
 * explorer before its rows are checked. The share test resolves a send intent and runs
 * MultipleUploadActivity directly.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleCopyMoveActivity;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleUploadActivity;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * Rename, copy, move, folder delete, selection download and a share to the upload screen, done on
 * the app's screens after a login from the start, against the replacement server.
 */
public class FileOperationsJobsTest extends AppTestBase {

    /**
     * A null text puts a folder marker, an application/directory object with a 128-byte body; any
     * other text becomes a text/plain object holding its UTF-8 bytes.
     */
    private void put(String name, String text) throws Exception {
        server.putObject(EMAIL, "default", name, text == null ? "application/directory" : "text/plain",
                text == null ? new byte[128] : text.getBytes("UTF-8"));
    }

    /**
     * Returns null when the server holds no object, which lets the tests assert that a key is
     * gone.
     */
    private String stored(String name) throws Exception {
        byte[] data = server.object(EMAIL, "default", name);
        return data == null ? null : new String(data, "UTF-8");
    }

    /**
     * Waits until no explorer task is pending and the rows equal the names exactly, in the order
     * rows() reports them, so a check never reads a listing that is still loading.
     */
    private static void waitForRows(FileExplorerActivity explorer, String... names) {
        waitFor(() -> !explorer.activityTask.isWaiting && rows(explorer).equals(Arrays.asList(names)));
    }

    private static CheckableThumbnailItemView row(FileExplorerActivity explorer, String name) {
        // Position among the listed rows; the assertion stops the test at once when the name is
        // missing.
        int position = rows(explorer).indexOf(name);
        assertTrue(name + " listed", position >= 0);
        ListView list = explorer.getListView();
        // A fresh view from the adapter, with no recycled view passed in, bound to the item now at
        // that position.
        return (CheckableThumbnailItemView) list.getAdapter().getView(position, null, list);
    }

    /** Opens the row's quick actions and clicks the one with this title. */
    private static void quickAction(FileExplorerActivity explorer, String name, String action) {
        row(explorer, name).getMenuView().performClick();
        // The popup window shown last by the application holds the row's actions.
        View content = shadowOf(explorer.getApplication()).getLatestPopupWindow().getContentView();
        View button = find(content, action);
        assertNotNull(action + " offered", button);
        button.performClick();
    }

    /**
     * Searches depth first for a TextView whose text equals the title and returns the group that
     * holds it, or null; a view that is not a group is not searched.
     */
    private static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                    // The group around the label, not the label itself, is what quickAction
                    // clicks.
                    return view;
                }
                View found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types a name into the file name dialog and presses OK. */
    private static void typeName(String name) {
        // The latest dialog is taken to be the file name dialog that the previous click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileexplorer_filename)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
    }

    /** Menu "select", then the entry of the operations list with this text. */
    private static void operation(FileExplorerActivity explorer, String text) {
        shadowOf(explorer).clickMenuItem(R.id.select);
        // The select menu opens an alert whose item list is matched by exact text.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = Arrays.asList(dialog.getItems()).indexOf(text);
        assertTrue(text + " offered", item >= 0);
        dialog.clickOnItem(item);
    }

    private static void select(FileExplorerActivity explorer, String... names) {
        for (String name : names) {
            // One click on each named row's check view.
            row(explorer, name).getCheckView().performClick();
        }
    }

    @Test
    public void renameFileAndFolder() throws Exception {
        put("draft v1.txt", "a");
        put("Scans", null);
        put("Scans/page 1.txt", "p");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "Scans", "draft v1.txt");

        quickAction(explorer, "draft v1.txt", "Rename");
        typeName("final report.txt");
        // Waiting for the old key to vanish and then reading the new key shows the content was
        // moved, not copied.
        waitFor(() -> server.object(EMAIL, "default", "draft v1.txt") == null);
        assertEquals("a", stored("final report.txt"));
        waitForRows(explorer, "Scans", "final report.txt");
        // The renamed row gets its size when the rename ends, with no new listing.
        waitForSize(explorer, "final report.txt");

        quickAction(explorer, "Scans", "Rename");
        typeName("Archive 2023");
        // A folder rename moves the marker and the object under its prefix: the new marker exists,
        // the child sits under the new name, and the old child is gone.
        waitFor(() -> server.object(EMAIL, "default", "Scans") == null);
        assertNotNull(stored("Archive 2023"));
        assertEquals("p", stored("Archive 2023/page 1.txt"));
        assertNull(stored("Scans/page 1.txt"));
        waitForRows(explorer, "Archive 2023", "final report.txt");
        // Entering the renamed folder sets up a rename inside a folder whose name has a space.
        open(explorer, "Archive 2023", "page 1.txt");

        // Inside a folder whose name has a space.
        quickAction(explorer, "page 1.txt", "Rename");
        typeName("page 2.txt");
        waitFor(() -> server.object(EMAIL, "default", "Archive 2023/page 1.txt") == null);
        assertEquals("p", stored("Archive 2023/page 2.txt"));
        waitForRows(explorer, "page 2.txt");
        waitForSize(explorer, "page 2.txt");
    }

    /**
     * Each file in these tests holds one byte, so the subtitle must start with the formatted size
     * of 1 byte followed by " - ".
     */
    private static void waitForSize(FileExplorerActivity explorer, String name) {
        waitFor(() -> row(explorer, name).getSubtitleView().getText().toString()
                .startsWith(StringUtils.sizeToKoMoGo(1) + " - "));
    }

    /** Opens the folder's row and waits for the rows listed in it. */
    private static void open(FileExplorerActivity explorer, String folder, String... rowsThere) {
        // The click uses the folder's index among the current rows.
        shadowOf(explorer.getListView()).performItemClick(rows(explorer).indexOf(folder));
        waitForRows(explorer, rowsThere);
    }

    /** Pastes what was copied or moved into the folder on screen; waits for the copy screen to end and hands on its result. */
    private void pasteInto(FileExplorerActivity explorer, String folder, String... rowsThere) {
        open(explorer, folder, rowsThere);
        operation(explorer, "Paste here");
        // The explorer starts MultipleCopyMoveActivity for the paste; once it finishes, its result
        // is passed to the explorer by hand, and the rows are checked after that.
        MultipleCopyMoveActivity paste = next(explorer, MultipleCopyMoveActivity.class);
        waitFor(paste::isFinishing);
        handResult(paste, explorer);
    }

    @Test
    public void copyTwoFilesAndPasteInAnotherFolder() throws Exception {
        put("a.txt", "a");
        put("b c.txt", "b");
        put("Old Notes", null);
        put("Old Notes/a.txt", "old");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "Old Notes", "a.txt", "b c.txt");

        select(explorer, "a.txt", "b c.txt");
        operation(explorer, "Copy");
        // Before the paste, Old Notes shows only its own a.txt.
        pasteInto(explorer, "Old Notes", "a.txt");

        // A name already taken gets the first free "(n)" prefix.
        assertEquals("a", stored("Old Notes/(1)a.txt"));
        // The name clash leaves the existing file untouched.
        assertEquals("old", stored("Old Notes/a.txt"));
        assertEquals("b", stored("Old Notes/b c.txt"));
        // A copy leaves the source in place.
        assertEquals("a", stored("a.txt"));
        // The listing after the paste shows the prefixed copy beside the old file.
        waitForRows(explorer, "(1)a.txt", "a.txt", "b c.txt");
    }

    @Test
    public void moveOneFileToAnotherFolder() throws Exception {
        put("c d.txt", "c");
        put("Old Notes", null);
        put("Old Notes/x.txt", "x");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "Old Notes", "c d.txt");

        select(explorer, "c d.txt");
        operation(explorer, "Move");
        pasteInto(explorer, "Old Notes", "x.txt");

        assertEquals("c", stored("Old Notes/c d.txt"));
        // A move removes the source key.
        assertNull(stored("c d.txt"));
        waitForRows(explorer, "c d.txt", "x.txt");
    }

    @Test
    public void deleteAFolderThatHoldsAFile() throws Exception {
        put("docs", null);
        put("docs/x.txt", "x");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "docs");

        quickAction(explorer, "docs", "Delete");
        // The delete runs only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server deletes the folder's content with it; the row leaves the screen.
        waitFor(() -> server.object(EMAIL, "default", "docs") == null);
        assertNull(stored("docs/x.txt"));
        // Checked right after the server wait: by then the row has left the screen.
        assertFalse(rows(explorer).contains("docs"));
    }

    @Test
    public void downloadTwoSelectedFiles() throws Exception {
        put("a.txt", "a");
        put("b.txt", "b");
        put("c.txt", "c");
        File folder = java.nio.file.Files.createTempDirectory("downloads").toFile();
        // The download location is stored before the explorer starts, and commit writes it
        // synchronously so it is in place by login.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("parametersDownloadLocation", folder.getPath()).commit();
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "a.txt", "b.txt", "c.txt");

        select(explorer, "a.txt", "c.txt");
        operation(explorer, "Download");
        // Each downloaded file must reach its full one byte, not just exist.
        waitFor(() -> new File(folder, "a.txt").length() == 1 && new File(folder, "c.txt").length() == 1);

        // b.txt was not selected, so it must not be downloaded.
        assertArrayEquals(new String[] {"a.txt", "c.txt"}, sorted(folder.list()));
        assertEquals("c", new String(java.nio.file.Files.readAllBytes(new File(folder, "c.txt").toPath()), "UTF-8"));
    }

    /**
     * File.list gives no set order, so the names are sorted in place before they are compared.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void shareAFileToTheUploadScreen() throws Exception {
        // Logs in before the share; the returned explorer is not used.
        loginFromStart();
        File file = new File(java.nio.file.Files.createTempDirectory("shared").toFile(), "photo.txt");
        java.nio.file.Files.write(file.toPath(), "shared".getBytes("UTF-8"));
        // setPackage limits resolution to this app's own activities.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setPackage(app.getPackageName());
        boolean offered = false;
        // The app must offer MultipleUploadActivity as a target for a text/plain send with a
        // stream; one match is enough.
        for (ResolveInfo target : app.getPackageManager().queryIntentActivities(share, 0)) {
            offered |= target.activityInfo.name.equals(MultipleUploadActivity.class.getName());
        }
        assertTrue("upload screen offered as a share target", offered);

        // setClass changes share itself and returns it, so the second launch below also targets
        // MultipleUploadActivity.
        MultipleUploadActivity upload = Robolectric.buildActivity(MultipleUploadActivity.class,
                share.setClass(app, MultipleUploadActivity.class)).setup().get();
        waitFor(upload::isFinishing);

        // The upload is stored under the file's own name, and no ".part" object is left behind.
        assertEquals("shared", stored("photo.txt"));
        assertNull(stored("photo.txt.part"));

        // a shared file gone before its upload is marked failed, and the screen still closes
        file.delete();
        // The shared file no longer exists when this run starts its upload.
        MultipleUploadActivity failed = Robolectric.buildActivity(MultipleUploadActivity.class, share).setup().get();
        waitFor(failed::isFinishing);
        // The first row's subtitle ends with the failed text.
        assertTrue(((greendroid.widget.item.ThumbnailItem) failed.getListAdapter().getItem(0)).subtitle.endsWith(app.getString(R.string.multiple_failed)));
    }
}
