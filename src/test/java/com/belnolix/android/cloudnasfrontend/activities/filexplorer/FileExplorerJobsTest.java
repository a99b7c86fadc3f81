/*
 * Drives the file explorer's user jobs end to end under Robolectric. Each test seeds objects in
 * the account's default container of the replacement server, logs in from the start screen, then
 * clicks menus, rows, row quick actions, dialogs and the drawer. It checks both the screen and
 * what the server then holds. The helpers read row names, pick entries of the latest dialog and
 * idle the main looper after each click so that work posted by the handlers runs. Robolectric only
 * records the activities the explorer starts, so the tests build them by hand from those intents,
 * and handResult returns a result where one is needed.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import com.belnolix.android.cloudnasfrontend.PhoneContentProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filechooser.FileChooserActivity;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleDeleteActivity;
import com.belnolix.android.cloudnasfrontend.activities.imageviewer.ImageViewerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediachooser.MediaChooserActivity;
import com.belnolix.android.cloudnasfrontend.activities.parameters.ParametersPreferencesActivity;
import com.belnolix.android.cloudnasfrontend.activities.publications.PublicationsActivity;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dialogs.FileDownloadDialog;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishDialog;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.ThumbnailUtils;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import greendroid.widget.AsyncImageView;
import greendroid.widget.itemview.CheckableThumbnailItemView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The jobs of the file explorer, done on its screens after a login from the start, against the
 * replacement server.
 */
public class FileExplorerJobsTest extends AppTestBase {

    /**
     * The body stored for a folder when put gets no text. Its length, 128, is also what the tests
     * expect of a folder the app creates.
     */
    private static final byte[] DIR = new byte[128];

    /**
     * Stores the object in the test account's default container. A null text stores the DIR body,
     * so a folder is seeded as put(name, "application/directory", null).
     */
    private void put(String name, String type, String text) throws Exception {
        server.putObject(EMAIL, "default", name, type, text == null ? DIR : text.getBytes("UTF-8"));
    }

    /**
     * Waits until the explorer's task is no longer waiting and the row names equal names in order,
     * so a stale list seen mid-reload does not pass.
     */
    private static void waitForRows(FileExplorerActivity explorer, String... names) {
        waitFor(() -> !explorer.activityTask.isWaiting && rows(explorer).equals(Arrays.asList(names)));
    }

    /**
     * Builds the row view through the adapter rather than from the ListView's children, so a row
     * that is not laid out is still found. Returns null when the name is not listed.
     */
    private static CheckableThumbnailItemView row(FileExplorerActivity explorer, String name) {
        ListView list = explorer.getListView();
        int position = rows(explorer).indexOf(name);
        return position < 0 ? null : (CheckableThumbnailItemView) list.getAdapter().getView(position, null, list);
    }

    /**
     * Asserting first makes a missing name fail with its own message instead of clicking position
     * -1.
     */
    private static void clickRow(FileExplorerActivity explorer, String name) {
        int position = rows(explorer).indexOf(name);
        assertTrue(name + " listed", position >= 0);
        shadowOf(explorer.getListView()).performItemClick(position);
    }

    /**
     * The latest dialog shown, cast to AlertDialog. A ClassCastException here means another kind
     * of dialog is on top.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list dialog on screen. */
    private static void pick(int which) {
        // clickOnItem presses entry which of the dialog's list; idling the main looper then runs
        // whatever the click posted.
        shadowOf(alert()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * button is one of the AlertDialog.BUTTON_ constants, for example BUTTON_POSITIVE.
     */
    private static void press(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the quick actions of a row (its menu button) and clicks the action at the index. */
    private static void quickAction(FileExplorerActivity explorer, String name, int action) {
        int position = rows(explorer).indexOf(name);
        assertTrue(name + " listed", position >= 0);
        ListView list = explorer.getListView();
        // getChildAt counts from the first visible row, so position minus getFirstVisiblePosition
        // picks the row's child. Unlike row(), the row must be laid out on screen.
        CheckableThumbnailItemView row = (CheckableThumbnailItemView) list.getChildAt(position - list.getFirstVisiblePosition());
        row.getMenuView().performClick();
        // The menu button opens the quick actions as a PopupWindow, and the application's shadow
        // keeps the latest one.
        PopupWindow popup = shadowOf(explorer.getApplication()).getLatestPopupWindow();
        // The actions are the children of the content view's first child, so action is an index
        // there; the tests use 1 to publish and 2 to delete.
        ViewGroup content = (ViewGroup) popup.getContentView();
        ((ViewGroup) content.getChildAt(0)).getChildAt(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whole days from now, rounded, at 86400000 ms a day. An expiry 29.99 days ahead gives 30, so
     * the seconds between publishing and checking do not matter.
     */
    private static long daysLeft(Date date) {
        return Math.round((date.getTime() - System.currentTimeMillis()) / 86400000.0);
    }

    /** The links the server holds for the account. */
    private static List<Link> links(FileExplorerActivity explorer) {
        try {
            // Reads the links from the server through the explorer's proxy. Checked exceptions
            // become an AssertionError so lambdas passed to waitFor can call this.
            return explorer.cloudnasProxy.getLinks();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String stored(String name) {
        // Null when the server holds no object under that name, which is how the tests check
        // deletions and refused uploads.
        byte[] data = server.object(EMAIL, "default", name);
        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void createFolderRefusesBadNamesAndLandsOnTheServer() throws Exception {
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.create);
        // Entry 0 of the create list makes a folder.
        pick(0);
        Dialog names = ShadowDialog.getLatestDialog();
        EditText field = (EditText) names.findViewById(R.id.fileexplorer_filename);
        // A blank name, a name with a slash and the parent name: after each, the names dialog must
        // still be showing.
        for (String bad : new String[] { "  ", "a/b", ".." }) {
            field.setText(bad);
            names.findViewById(R.id.ok).performClick();
            assertTrue(bad + " refused", names.isShowing());
        }
        field.setText("photos");
        names.findViewById(R.id.ok).performClick();
        // The folder is created in the background, so the test waits for the server object before
        // looking at the list.
        waitFor(() -> server.object(EMAIL, "default", "photos") != null);
        // The same length as DIR, the folder body.
        assertEquals(128, server.object(EMAIL, "default", "photos").length);
        waitForRows(explorer, "photos");
    }

    @Test
    public void overQuotaIsToldBeforeCreating() throws Exception {
        // A quota of 3 plus the 4 bytes of big.txt put the account over quota before the screen
        // opens.
        server.quota(3);
        put("big.txt", "text/plain", "four");
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.create);
        // When over quota, the create menu first shows the over-quota alert instead of the create
        // list.
        assertEquals(explorer.getString(R.string.fileexplorer_overquota), shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the alert goes on to the create list, whose three entries are the folder,
        // pictures and files used by index in the other tests.
        assertEquals(3, shadowOf(alert()).getItems().length);
    }

    @Test
    public void selectAllDeselectAndDeleteTheSelection() throws Exception {
        put("a.txt", "text/plain", "a");
        put("b.txt", "text/plain", "b");
        put("c.txt", "text/plain", "c");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "a.txt", "b.txt", "c.txt");

        shadowOf(explorer).clickMenuItem(R.id.select);
        pick(0); // select all
        assertEquals(3, explorer.activityTask.nbElementSelected);
        shadowOf(explorer).clickMenuItem(R.id.select);
        pick(2); // deselect all
        assertEquals(0, explorer.activityTask.nbElementSelected);

        // a long press selects one file, its check box another
        explorer.getListView().getOnItemLongClickListener().onItemLongClick(explorer.getListView(), null, 0, 0);
        ((CheckableThumbnailItemView) explorer.getListView().getChildAt(2)).getCheckView().performClick();
        // Position 0 is a.txt and child 2 is c.txt, which is why those two are deleted below while
        // b.txt stays.
        assertEquals(2, explorer.activityTask.nbElementSelected);
        shadowOf(explorer).clickMenuItem(R.id.select);
        pick(0); // delete
        press(AlertDialog.BUTTON_POSITIVE);
        // Robolectric only records the intent given to startActivityForResult, so the deletion
        // screen is built from it and runs until it finishes itself.
        MultipleDeleteActivity deletion = (MultipleDeleteActivity) Robolectric.buildActivity(MultipleDeleteActivity.class,
                shadowOf(explorer).getNextStartedActivityForResult().intent).setup().get();
        waitFor(deletion::isFinishing);
        assertNull(server.object(EMAIL, "default", "a.txt"));
        assertNull(server.object(EMAIL, "default", "c.txt"));
        assertEquals("b", stored("b.txt"));

        // Hands the deletion screen's result back to the explorer, as the system would, before its
        // list is expected to show only b.txt.
        handResult(deletion, explorer);
        waitForRows(explorer, "b.txt");
    }

    @Test
    public void tappingAFileDownloadsItWhereThePreferenceSaysAndOpensIt() throws Exception {
        File location = new File(app.getFilesDir(), "Downloads");
        // Downloads go to the folder named by the parametersDownloadLocation preference, here
        // inside the app's files dir; commit writes it before the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("parametersDownloadLocation", location.getPath()).commit();
        put("notes.txt", "text/plain", "hello");
        FileExplorerActivity explorer = loginFromStart();

        clickRow(explorer, "notes.txt");
        Dialog progress = ShadowDialog.getLatestDialog();
        // A FileDownloadDialog shows the progress while the file is fetched.
        assertTrue(progress instanceof FileDownloadDialog && progress.isShowing());
        File local = new File(location, "notes.txt");
        waitFor(() -> !progress.isShowing());
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        // The progress bar reads 100 once the dialog has closed.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressbar)).getProgress());
        // After the download the explorer asks to view the local file, with the type the server
        // stored for it.
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(local), open.getData());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void tappingAnImageOpensTheImageViewer() throws Exception {
        // The content does not have to be a valid image for the viewer to be chosen.
        put("pic.jpg", "image/jpeg", "not really a jpeg");
        // A text file beside the image, which the viewer's list checked below must leave out.
        put("zz.txt", "text/plain", "z");
        FileExplorerActivity explorer = loginFromStart();
        clickRow(explorer, "pic.jpg");
        Intent viewer = shadowOf(explorer).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets its files through FilesParameterSingleton rather than the intent, and
        // here that is only pic.jpg's full path.
        assertEquals(Arrays.asList(explorer.currentItems.getFileItem().get(0).getFullPath()),
                FilesParameterSingleton.getInstance().getFilesItemsName());
    }

    @Test
    public void publishAFileCopyShareAndSendItsLinkThenDeleteTheFileAndItsLink() throws Exception {
        put("notes.txt", "text/plain", "hello");
        FileExplorerActivity explorer = loginFromStart();

        // Quick action 1 on a row that is not yet published opens the publish dialog.
        quickAction(explorer, "notes.txt", 1);
        PublishDialog publish = (PublishDialog) ShadowDialog.getLatestDialog();
        publish.findViewById(R.id.select).performClick();
        pick(2); // 30 days
        ((EditText) publish.findViewById(R.id.publishdialog_edittext)).setText("for you");
        // OK publishes. The same edit text that held the comment shows the link once the server
        // answers, hence the wait for an http prefix.
        publish.findViewById(R.id.ok).performClick();
        EditText link = (EditText) publish.findViewById(R.id.publishdialog_edittext);
        waitFor(() -> link.getText().toString().startsWith("http"));
        // The explorer keeps published items in daoConnection: the uri is the path from the
        // container root, and the expiry is 30 days out.
        LocalPublicationUrl published = explorer.daoConnection.getPublishedItem().get(0);
        assertEquals("/notes.txt", published.getUri());
        assertEquals(30, daysLeft(published.getExpirationDate()));
        assertEquals(link.getText().toString(), published.getIndirectUrl());
        // The comment typed in the dialog is stored with the link on the server.
        List<Link> links = links(explorer);
        assertEquals("for you", links.get(0).getComment());

        // Copy puts the indirect URL on the clipboard and closes the dialog.
        publish.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(published.getIndirectUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(publish.isShowing());
        // the row now tells it is published
        waitFor(() -> row(explorer, "notes.txt") != null && row(explorer, "notes.txt").getTitleView().getCurrentTextColor() == Color.argb(255, 30, 180, 200));

        quickAction(explorer, "notes.txt", 1); // published: the link again, to send or take back
        PublishDialog again = (PublishDialog) ShadowDialog.getLatestDialog();
        // Share wraps a text intent in a chooser, and the link sits in the wrapped intent's
        // EXTRA_TEXT.
        again.findViewById(R.id.share).performClick();
        Intent share = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(published.getIndirectUrl(), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        quickAction(explorer, "notes.txt", 1);
        // Send opens a further list dialog, so the test waits until that dialog is the latest
        // before picking from it.
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && alert().getListView() != null);
        pick(0); // by SMS
        // The SMS intent has the mms-sms type and carries the link inside sms_body.
        Intent sms = shadowOf(explorer).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains(published.getIndirectUrl()));

        quickAction(explorer, "notes.txt", 2); // delete the file, and its link with it
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the file also removes its link on the server and the explorer's local published
        // entry.
        waitFor(() -> server.object(EMAIL, "default", "notes.txt") == null);
        waitFor(() -> links(explorer).isEmpty());
        assertTrue(explorer.daoConnection.getPublishedItem().isEmpty());
    }

    /** Publishes the row with the publish dialog's defaults and waits for the link. */
    private static PublishDialog publish(FileExplorerActivity explorer, String name) {
        // Keeps the dialog's default expiry, which the folder test checks is 10 days.
        quickAction(explorer, name, 1);
        PublishDialog publish = (PublishDialog) ShadowDialog.getLatestDialog();
        publish.findViewById(R.id.ok).performClick();
        EditText link = (EditText) publish.findViewById(R.id.publishdialog_edittext);
        waitFor(() -> link.getText().toString().startsWith("http"));
        return publish;
    }

    @Test
    public void publishAFolderMailItsLinkFindItInThePublicationsAndUnpublishIt() throws Exception {
        // A folder with one file inside, seeded as a folder body plus a child path.
        put("docs", "application/directory", null);
        put("docs/a.txt", "text/plain", "a");
        FileExplorerActivity explorer = loginFromStart();

        PublishDialog publish = publish(explorer, "docs");
        String url = ((EditText) publish.findViewById(R.id.publishdialog_edittext)).getText().toString();
        // A folder link is of type DIR, keeps the path /docs and gets the default 10 days.
        assertEquals(PublicationTypeEnum.DIR, links(explorer).get(0).getType());
        assertEquals("/docs", links(explorer).get(0).getUri());
        assertEquals(10, daysLeft(links(explorer).get(0).getExpirationDate()));
        publish.findViewById(R.id.send).performClick();
        pick(1); // by e-mail
        // As with share, the mail intent arrives wrapped in a chooser.
        Intent mail = (Intent) shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));

        // drawer entry 1: the publications list; navigate to the folder, then copy its link
        explorer.mDrawerList.performItemClick(null, 1, 1);
        // The drawer asks for PublicationsActivity, which is built from that intent.
        Intent list = shadowOf(explorer).getNextStartedActivity();
        PublicationsActivity publications = Robolectric.buildActivity(PublicationsActivity.class, list).setup().get();
        // The publications list is a StickyListHeadersListView, so clicks go to the ListView it
        // wraps.
        ListView items = (ListView) ((StickyListHeadersListView) publications.findViewById(android.R.id.list)).getWrappedList();
        assertEquals(1, items.getAdapter().getCount());
        shadowOf(items).performItemClick(0);
        Dialog access = ShadowDialog.getLatestDialog();
        // Navigate to finishes the publications screen and moves the explorer into docs, whose
        // path is the default URI plus /docs/.
        access.findViewById(R.id.navigateto).performClick();
        assertTrue(publications.isFinishing());
        waitForRows(explorer, "a.txt");
        assertEquals(explorer.daoConnection.getDefaultUri() + "/docs/", explorer.currentPath);

        // A second publications screen from the same intent, this time to copy the link.
        publications = Robolectric.buildActivity(PublicationsActivity.class, list).setup().get();
        items = (ListView) ((StickyListHeadersListView) publications.findViewById(android.R.id.list)).getWrappedList();
        shadowOf(items).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back goes to the root, where docs is published, so quick action 1 opens the dialog that
        // can take the link back.
        explorer.onBackPressed();
        waitForRows(explorer, "docs");
        quickAction(explorer, "docs", 1); // published: take it back
        // Delete in the publish dialog of a published row takes the link back, and both the
        // server's links and the local list end up empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor(() -> links(explorer).isEmpty());
        assertTrue(explorer.daoConnection.getPublishedItem().isEmpty());
    }

    @Test
    public void publishingOnAnAccountNotActivatedOffersTheActivation() throws Exception {
        // The server marks the account as not activated, so the first publish is refused.
        server.inactive(EMAIL);
        put("notes.txt", "text/plain", "hello");
        FileExplorerActivity explorer = loginFromStart();

        quickAction(explorer, "notes.txt", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The refusal shows as an alert offering activation. Accepting it asks for the activation
        // e-mail, which a toast confirms.
        assertEquals(explorer.getString(R.string.fileexplorer_publish_notactivated), shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> explorer.getString(R.string.activation_email_done).equals(toast()));

        publish(explorer, "notes.txt"); // activated: publishing now works
        // Exactly one link, since the refused attempt left none on the server.
        assertEquals(1, links(explorer).size());
    }

    @Test
    public void drawerShowsAccountAndUsageAndOpensPreferencesAndUpgrade() throws Exception {
        // A 5-byte object, so getDavSize and the usage shown in the drawer have a known value.
        put("a.bin", "application/octet-stream", "12345");
        FileExplorerActivity explorer = loginFromStart();
        ListView drawer = explorer.mDrawerList;
        // Drawer entry 0 is the account: the login in text1, and used over total space in text2.
        View account = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(EMAIL, ((TextView) account.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(ParametersPreferencesActivity.getNasUsage(explorer.daoConnection, explorer.getResources()) + " / "
                + ParametersPreferencesActivity.getTotalSpace(explorer.daoConnection, explorer.getResources()),
                ((TextView) account.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(5, explorer.daoConnection.getDavSize());

        // Drawer entry 2 opens the preferences screen.
        drawer.performItemClick(null, 2, 2);
        assertEquals(ParametersPreferencesActivity.class.getName(),
                shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());

        // Drawer entry 3 and the upgrade menu item take the same path: a confirm alert, then a
        // page whose query carries action=upgrade, the e-mail and a token.
        for (Runnable open : new Runnable[] { () -> drawer.performItemClick(null, 3, 3),
                () -> shadowOf(explorer).clickMenuItem(R.id.upgrade) }) {
            open.run();
            press(AlertDialog.BUTTON_POSITIVE);
            // The page intent can come later than the click, so the test waits for it before
            // reading it.
            waitFor(() -> shadowOf(explorer).peekNextStartedActivity() != null);
            Uri page = shadowOf(explorer).getNextStartedActivity().getData();
            assertEquals("upgrade", page.getQueryParameter("action"));
            assertEquals(EMAIL, page.getQueryParameter("email"));
            assertNotNull(page.getQueryParameter("token"));
        }
    }

    @Test
    public void hiddenFilesAndThumbnailsFollowThePreferences() throws Exception {
        // A real 4x4 PNG, so a loaded thumbnail can be told from the file-type icon by its width.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putObject(EMAIL, "default", "pic.png", "image/png", png.toByteArray());
        // A dot-named file, which is not listed until the hidden-files preference is on.
        put(".hidden", "text/plain", "h");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "pic.png");
        AsyncImageView thumbnail = row(explorer, "pic.png").getThumbnailView();
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 4); // the image, not the icon

        // Turns hidden files on and thumbnails off; the list follows only after the refresh below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("parametersDisplayHidenfiles", true)
                .putBoolean("parametersDisplayThumbnails", false).commit();
        shadowOf(explorer).clickMenuItem(R.id.refresh_sure);
        waitForRows(explorer, ".hidden", "pic.png");
        AsyncImageView icon = row(explorer, "pic.png").getThumbnailView();
        assertTrue(icon.isLoaded()); // no thumbnail to fetch: the icon stays
        assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pullingTheListDownRefreshesIt() throws Exception {
        FileExplorerActivity explorer = loginFromStart();
        // Stored after the login, so the file appears only through a refresh.
        put("new.txt", "text/plain", "n");
        ListView list = explorer.getListView();
        // A drag of half the screen height down from y=10. The down, move and up events make one
        // gesture, which the list reads as a pull.
        int pull = app.getResources().getDisplayMetrics().heightPixels / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + pull, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + pull, 0));
        waitForRows(explorer, "new.txt");
    }

    @Test
    public void sortOrderAndThumbnailSizeAreChosenInTheSortDialog() throws Exception {
        // a.txt, b.txt and c.png hold 3, 1 and 2 bytes, so size descending gives a, c, b, with the
        // folder first in every order.
        put("docs", "application/directory", null);
        put("a.txt", "text/plain", "aaa");
        put("b.txt", "text/plain", "b");
        put("c.png", "image/png", "cc");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "docs", "a.txt", "b.txt", "c.png");

        shadowOf(explorer).clickMenuItem(R.id.sort);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.radio_bysize_desc).performClick();
        // Choosing a radio button applies the order and closes the dialog at once.
        assertFalse(sort.isShowing());
        waitForRows(explorer, "docs", "a.txt", "c.png", "b.txt");
        // The choice is saved as the radio button's id under OrderSelection, so the dialog reopens
        // with it checked.
        assertEquals(R.id.radio_bysize_desc, PreferenceManager.getDefaultSharedPreferences(app).getInt("OrderSelection", 0));

        shadowOf(explorer).clickMenuItem(R.id.sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_byname_desc).performClick();
        // Name descending puts c.png, b.txt, a.txt after the folder.
        waitForRows(explorer, "docs", "c.png", "b.txt", "a.txt");

        // A file in the cache dir, which choosing another thumbnail size must remove.
        File cached = new File(app.getCacheDir(), "old-thumb");
        assertTrue(cached.createNewFile());
        shadowOf(explorer).clickMenuItem(R.id.sort);
        sort = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) sort.findViewById(R.id.radio_byname_desc)).isChecked());
        sort.findViewById(R.id.radio_thumb_large).performClick();
        waitFor(() -> !cached.exists());
        waitForRows(explorer, "docs", "c.png", "b.txt", "a.txt");
        // The large size is entry 1 of SIZESWIDTHHEIGHT scaled by screen density and cut to an
        // int: an entry of 100 at density 1.5 gives 150, requested as size=150x150.
        int side = (int) (ThumbnailUtils.SIZESWIDTHHEIGHT[1] * DisplayResources.screenDensityToPixel);
        // AsyncImageView keeps the requested URL in a private field, read here through reflection.
        Field url = AsyncImageView.class.getDeclaredField("url");
        url.setAccessible(true);
        assertTrue(((String) url.get(row(explorer, "c.png").getThumbnailView())).endsWith("/c.png?size=" + side + "x" + side + "&crop=yes"));
    }

    @Test
    public void uploadLocalFilesAndFoldersFromTheFileChooser() throws Exception {
        // The local tree: one.txt, two.txt and pics/x.txt under files/upload.
        File local = new File(app.getFilesDir(), "upload");
        new File(local, "pics").mkdirs();
        Files.write(new File(local, "one.txt").toPath(), "one".getBytes("UTF-8"));
        Files.write(new File(local, "two.txt").toPath(), "two".getBytes("UTF-8"));
        Files.write(new File(local, "pics/x.txt").toPath(), "x".getBytes("UTF-8"));
        FileExplorerActivity explorer = loginFromStart();

        shadowOf(explorer).clickMenuItem(R.id.create);
        pick(2); // upload files
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        ListView files = chooser.getListView();
        // open the folders down to the local one, as a user taps through them
        for (String folder : local.getAbsolutePath().substring(1).split("/")) {
            // The chooser starts listing from /, so each segment of the absolute path is tapped in
            // turn, waiting for it to be listed first.
            waitFor(() -> rows(files).contains(folder));
            shadowOf(files).performItemClick(rows(files).indexOf(folder));
        }
        // Inside the upload folder: the pics folder and the two text files.
        waitFor(() -> rows(files).equals(Arrays.asList("pics", "one.txt", "two.txt")));
        // the check box of a row selects it (a tap on a folder row would open it)
        for (String name : new String[] { "pics", "one.txt" }) {
            ((CheckableThumbnailItemView) files.getAdapter().getView(rows(files).indexOf(name), null, files)).getCheckView().performClick();
        }
        // Validate finishes the chooser and uploads in the background: one.txt and the pics folder
        // with x.txt, but not two.txt.
        shadowOf(chooser).clickMenuItem(R.id.validate);
        assertTrue(chooser.isFinishing());
        waitFor(() -> "one".equals(stored("one.txt")) && "x".equals(stored("pics/x.txt")));
        assertNull(stored("two.txt"));
        // The uploaded folder is created on the server with the same 128-byte body as DIR.
        assertEquals(128, server.object(EMAIL, "default", "pics").length);
        waitForRows(explorer, "pics", "one.txt");
    }

    /** The phone's media store: one photo, a file of the test. */
    public static class Media extends PhoneContentProvider {
        /**
         * Set by the test before the provider is registered. It is the path of a real file, so
         * that file's length gives the size column.
         */
        static String photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row values fill the caller's projection in order, so they assume four columns in
            // that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // An images URI gets the photo, and a video URI gets a video that exists only as a
            // row; any other URI gets an empty cursor.
            if (uri.getPath().contains("images")) {
                cursor.addRow(new Object[] { photo, "image/jpeg", new File(photo).length(), 1000L });
            } else if (uri.getPath().contains("video")) {
                cursor.addRow(new Object[] { "/sdcard/DCIM/v.mp4", "video/mp4", 20L, 2000L });
            }
            return cursor;
        }
    }

    @Test
    public void uploadPhotosFromTheMediaChooser() throws Exception {
        File photo = new File(app.getFilesDir(), "DCIM/p1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "jpeg".getBytes("UTF-8"));
        Media.photo = photo.getPath();
        // Registers Media under the media authority, the one MediaStore URIs use.
        Robolectric.setupContentProvider(Media.class, "media");
        put("docs", "application/directory", null);
        FileExplorerActivity explorer = loginFromStart();
        clickRow(explorer, "docs");
        // Uploads go into the folder open in the explorer, so docs is entered first.
        waitFor(() -> explorer.isSubFolder && !explorer.activityTask.isWaiting);

        shadowOf(explorer).clickMenuItem(R.id.create);
        pick(1); // upload pictures
        MediaChooserActivity chooser = Robolectric.buildActivity(MediaChooserActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        // the phone's photos and videos, newest first
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Position 1 is the photo: the video row, with the later date 2000, comes first.
        shadowOf(chooser.getListView()).performItemClick(1);
        shadowOf(chooser).clickMenuItem(R.id.validate);
        // The photo is uploaded under docs with its own file name.
        waitFor(() -> "jpeg".equals(stored("docs/p1.jpg")));
        waitForRows(explorer, "p1.jpg");
    }

    @Test
    public void contentSharedByAnotherAppIsUploadedWhereTheUserValidates() throws Exception {
        File shared = new File(app.getFilesDir(), "shared.txt");
        Files.write(shared.toPath(), "from another app".getBytes("UTF-8"));
        put("docs", "application/directory", null);
        // An ACTION_SEND with a file stream, aimed at LoginActivity, as another app's share would
        // arrive.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .setComponent(new ComponentName(app, LoginActivity.class));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, send).setup().get();
        // Accepts the licence, then logs in by typing into the form.
        answerLicence(R.id.licenceAccept);
        typeLogin(login, EMAIL, PASSWORD);
        FileExplorerActivity explorer = explorerAfter(login);
        // The explorer opens in sharing mode and first asks, through an alert, where to upload.
        assertTrue(explorer.isSharing);
        assertEquals(explorer.getString(R.string.multipleupload_title), shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        // Picks docs as the destination; validate then uploads there and ends sharing mode.
        clickRow(explorer, "docs");
        waitFor(() -> explorer.isSubFolder && !explorer.activityTask.isWaiting);
        shadowOf(explorer).clickMenuItem(R.id.validate);
        waitFor(() -> "from another app".equals(stored("docs/shared.txt")));
        assertFalse(explorer.isSharing);
        waitForRows(explorer, "shared.txt");
    }

    @Test
    public void anUploadTheServerRefusesIsToldAndLeavesTheList() throws Exception {
        // A quota of 4 against the 9 bytes of "too large" makes the server refuse the upload.
        server.quota(4);
        File local = new File(app.getFilesDir(), "large.txt");
        Files.write(local.toPath(), "too large".getBytes("UTF-8"));
        FileExplorerActivity explorer = loginFromStart();
        // what the choosers post
        FileTaskMessage upload = new FileTaskMessage();
        // Each field is a parallel array with one entry per item, and index 0 describes the single
        // file.
        upload.setDirection(1);
        upload.setItemName(new String[] { local.getPath() });
        upload.setItemMime(new String[] { "3" });
        upload.setItemType(new String[] { String.valueOf(R.string.operation_upload) });
        upload.setItemDest(new String[] { explorer.currentPath });
        // Posting on the BusProvider bus starts the upload as if a chooser had sent it.
        BusProvider.getInstance().post(upload);
        waitFor(() -> explorer.getString(R.string.fileexplorer_error).equals(toast()));
        assertNull(stored("large.txt"));
        // The refused item leaves the pending list, so the folder shows empty again.
        assertTrue(explorer.pendingItems.getFileItem().isEmpty());
        waitForRows(explorer, "-"); // the empty folder line
    }

    @Test
    public void browseOpensFoldersGoesBackAndRefreshes() throws Exception {
        put("docs", "application/directory", null);
        put("docs/a.txt", "text/plain", "a");
        put("b.txt", "text/plain", "b");
        FileExplorerActivity explorer = loginFromStart();
        waitForRows(explorer, "docs", "b.txt");

        clickRow(explorer, "docs");
        waitForRows(explorer, "a.txt");
        // Inside docs the explorer counts as being in a sub-folder.
        assertTrue(explorer.isSubFolder);

        // The back key and, below, the action bar's home item both return to the parent list.
        explorer.onBackPressed();
        waitForRows(explorer, "docs", "b.txt");
        clickRow(explorer, "docs");
        waitForRows(explorer, "a.txt");
        shadowOf(explorer).clickMenuItem(android.R.id.home); // the action bar's back
        waitForRows(explorer, "docs", "b.txt");

        // Added after the list loaded, so only the refresh menu item brings it in.
        put("c.txt", "text/plain", "c");
        shadowOf(explorer).clickMenuItem(R.id.refresh_sure);
        waitForRows(explorer, "docs", "b.txt", "c.txt");
    }
}
