package com.belnolix.android.cloudnasfrontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;

import greendroid.widget.itemview.CheckableThumbnailItemView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its user does, under its own Application against the replacement server:
 * loginFromStart() goes from the launcher through the licence and the typed login to the files.
 */
@Config(application = CloudNasFrontEndApplication.class)
public abstract class AppTestBase extends CloudTestBase {

    /**
     * Screens of other tests are never destroyed, so they stay registered on the app's bus and would
     * receive this test's messages: every registration is dropped before and after each test.
     */
    @Before
    @After
    public void emptyBus() throws Exception {
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            java.lang.reflect.Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(com.belnolix.android.cloudnasfrontend.bus.BusProvider.getInstance())).clear();
        }
    }

    /** The intent the launcher sends. */
    protected Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Launches StartActivity with the intent and opens the login screen it hands on to. */
    protected LoginActivity startLogin(Intent launch) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        return next(start, LoginActivity.class);
    }

    /** Hands the finished screen's result to the screen that opened it, as the system does. */
    protected static void handResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Opens the screen the activity started last, which must be of the type, with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (type == FileExplorerActivity.class) {
            // Robolectric binds a service only to a binder it is given.
            SolveliaOperationService service = Robolectric.buildService(SolveliaOperationService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SolveliaOperationService.class), service.onBind(new Intent()));
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses a button of the licence dialog on screen (R.id.licenceAccept or R.id.licenceRefuse). */
    protected static void answerLicence(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("licence shown", dialog instanceof LicenceDialog && dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    /** Types the e-mail and password into the login form and presses the login button. */
    protected static void typeLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txtLogin)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.identification_login_button).performClick();
    }

    /** Launcher, licence accepted, typed login; returns the explorer once it lists the `default` container. */
    protected FileExplorerActivity loginFromStart() {
        LoginActivity login = startLogin(launcherIntent());
        answerLicence(R.id.licenceAccept);
        typeLogin(login, EMAIL, PASSWORD);
        return explorerAfter(login);
    }

    /** Waits until the activity starts the explorer, opens it and waits until its list is loaded. */
    protected FileExplorerActivity explorerAfter(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        FileExplorerActivity explorer = next(from, FileExplorerActivity.class);
        ListView list = explorer.getListView();
        // A loaded folder has at least one row: its files, or the "empty folder" line.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return explorer;
    }

    /** The titles of the rows on screen ("-" for a row that is no file or folder). */
    protected static List<String> rows(FileExplorerActivity explorer) {
        return rows(explorer.getListView());
    }

    protected static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(row instanceof CheckableThumbnailItemView
                    ? ((CheckableThumbnailItemView) row).getTitleView().getText().toString() : "-");
        }
        return names;
    }

    /** The text of the app's latest toast, or null. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.error_title)).getText().toString();
    }

    /** Clicks a preference of the settings screen shown, as a tap on its row does. */
    protected static void tap(PreferenceActivity screen, String key) {
        waitFor(() -> true);
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The threads running code of the type's inner classes, such as the workers it starts. */
    protected static long threadsRunning(Class<?> type) {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$"))).count();
    }

    /** Runs the main looper, waiting for background work, until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
