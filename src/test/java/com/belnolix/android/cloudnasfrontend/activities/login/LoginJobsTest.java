/*
 * Walks through the app's start against the test server. Each test first sets server state or
 * stored preferences, then drives the launcher, the licence answer, the greeting dialogs and the
 * login form. The shared steps loginFromStart, startLogin, answerLicence, typeLogin, toast,
 * waitFor and explorerAfter come from AppTestBase. The helpers at the end read preferences, view
 * text and the first explorer row, type PIN digits, and wait for a greeting dialog that arrives
 * off the main thread.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.parameters.CodePickerCheckDialog;
import com.belnolix.android.cloudnasfrontend.activities.parameters.CodePickerSetDialog;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * The start of the app, as its user goes through it: launcher, licence, greeting, login, the
 * remembered account, lost password and the PIN lock. (A share from another app arriving in the
 * explorer in sharing mode: FileExplorerJobsTest.contentSharedByAnotherAppIsUploadedWhereTheUserValidates.)
 */
public class LoginJobsTest extends AppTestBase {

    @Test
    public void typedLoginOpensTheDefaultContainerAndTheNextStartNeedsNoTyping() throws Exception {
        server.putObject(EMAIL, "default", "notes.txt", "text/plain", "hello".getBytes("UTF-8"));

        FileExplorerActivity explorer = loginFromStart();

        // These four checks record what a later start relies on: a listed file, the accepted
        // licence version, an account registered under type com.solvelia.v1, and the saved
        // password.
        assertEquals("notes.txt", firstRow(explorer));
        assertEquals(app.getString(R.string.licenceVersion), prefs().getString("licenceVersion", null));
        assertEquals(EMAIL, AccountManager.get(app).getAccountsByType("com.solvelia.v1")[0].name);
        assertEquals(PASSWORD, injector.getInstance(SavedAccountManager.class).getAccount().getPassword());

        // Next start, in a new process: no session in memory, the saved account logs in.
        injector.getInstance(DaoConnection.class).cleanWebDavConnection();
        LoginActivity login = startLogin(launcherIntent());
        // The licence version stored on the first run means no licence dialog may be showing this
        // time.
        assertFalse(ShadowDialog.getLatestDialog() instanceof LicenceDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(EMAIL, text(login, R.id.txtLogin));
        assertEquals("notes.txt", firstRow(explorerAfter(login)));
    }

    @Test
    public void refusingTheLicenceLeaves() {
        LoginActivity login = startLogin(launcherIntent());

        answerLicence(R.id.licenceRefuse);

        // Refusing the licence finishes the login activity and leaves licenceVersion unset, so the
        // licence is asked again on the next start.
        assertTrue(login.isFinishing());
        assertNull(prefs().getString("licenceVersion", null));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordGiveTheirMessages() {
        LoginActivity login = startLogin(launcherIntent());
        answerLicence(R.id.licenceAccept);

        // Both missing-field toasts are read at once with no wait, unlike the wrong password
        // below, whose answer comes from the server.
        typeLogin(login, "", PASSWORD);
        assertEquals(app.getString(R.string.identification_error_missing), toast());
        typeLogin(login, EMAIL, "");
        assertEquals(app.getString(R.string.identification_error_missing), toast());

        typeLogin(login, EMAIL, "wrong");
        waitFor(() -> app.getString(R.string.identification_wrongloginpassword).equals(toast()));
        // After the refusal the password field is enabled again, so the user can retype, and no
        // activity has been started.
        assertTrue(login.findViewById(R.id.txtPassword).isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void lostPasswordSendsTheMailAndReports() {
        LoginActivity login = startLogin(launcherIntent());
        answerLicence(R.id.licenceAccept);

        ((EditText) login.findViewById(R.id.txtLogin)).setText(EMAIL);
        // The reminder uses the address in the login field: the known address gets the done toast
        // and the unknown one gets the error toast.
        login.findViewById(R.id.identification_login_password).performClick();
        waitFor(() -> app.getString(R.string.password_reminder_done).equals(toast()));

        ((EditText) login.findViewById(R.id.txtLogin)).setText("nobody@example.com");
        login.findViewById(R.id.identification_login_password).performClick();
        waitFor(() -> app.getString(R.string.password_reminder_error).equals(toast()));
    }

    @Test
    public void aSuspendedAccountResendsItsActivationMailThenLogsIn() {
        // Marking the account suspended makes the login show the suspension toast and reveal the
        // resend button. After the activation mail is sent, the same credentials log in.
        server.suspended(EMAIL);
        LoginActivity login = startLogin(launcherIntent());
        answerLicence(R.id.licenceAccept);

        typeLogin(login, EMAIL, PASSWORD);
        waitFor(() -> app.getString(R.string.identification_error_accountsuspended).equals(toast()));
        View resend = login.findViewById(R.id.identification_resend_activation);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitFor(() -> app.getString(R.string.activation_email_done).equals(toast()));

        typeLogin(login, EMAIL, PASSWORD);
        explorerAfter(login);
    }

    @Test
    public void anOutdatedVersionMustUpdate() {
        // A minimum version of 99 makes the greeting demand an update. Its neutral button finishes
        // the login and starts an activity whose data is the market address.
        server.minVersion("99");
        LoginActivity login = startLogin(launcherIntent());
        AlertDialog update = greetingDialog();
        assertEquals(app.getString(R.string.app_update_obligation), shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(login::isFinishing);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(app.getString(R.string.market_url)), market.getData());
    }

    @Test
    public void theFlashMessageShowsUntilItIsAnswered() {
        server.flashMessage("Maintenance tonight");
        startLogin(launcherIntent());
        AlertDialog flash = greetingDialog();
        assertEquals("Maintenance tonight", shadowOf(flash).getMessage().toString());
        flash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answered message is remembered as the md5 of its text under FlashMessageMD5. On the
        // next start no new alert may be shown, so the latest alert dialog is still the first one.
        waitFor(() -> StringUtils.md5("Maintenance tonight").equals(prefs().getString("FlashMessageMD5", null)));
        startLogin(launcherIntent());
        assertEquals(flash, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewerVersionIsOfferedAndTheLoginGoesOn() {
        server.latestVersion("99");
        // Storing the licence as accepted makes the update offer the first dialog. Declining it
        // with the negative button lets the typed login carry on.
        prefs().edit().putString("licenceVersion", app.getString(R.string.licenceVersion)).commit();
        LoginActivity login = startLogin(launcherIntent());
        AlertDialog update = greetingDialog();
        assertEquals(app.getString(R.string.app_update_notif), shadowOf(update).getMessage().toString());
        assertEquals(app.getString(R.string.app_update_notif_yes), update.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        typeLogin(login, EMAIL, PASSWORD);
        explorerAfter(login);
    }

    @Test
    public void aStoppedServiceClosesTheApp() {
        server.stopped();
        LoginActivity login = startLogin(launcherIntent());
        AlertDialog stop = greetingDialog();
        assertEquals(app.getString(R.string.app_can_continue_reason), shadowOf(stop).getMessage().toString());
        // The stop dialog cannot be cancelled, so only its positive button leaves, and that button
        // finishes the login.
        assertFalse(shadowOf(stop).isCancelable());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void thePinLockIsAskedAtStart() throws Exception {
        // Left by an earlier run: the licence accepted, the account saved, the lock on with 1234.
        prefs().edit().putString("licenceVersion", app.getString(R.string.licenceVersion)).commit();
        SavedAccountManager saved = injector.getInstance(SavedAccountManager.class);
        LocalAccount account = saved.getAccount();
        account.setLogin(EMAIL);
        account.setPassword(PASSWORD);
        saved.saveAccount();
        // A plain RoboActivity is built only to host the code dialog.
        Activity settings = Robolectric.buildActivity(roboguice.activity.RoboActivity.class).setup().get();
        CodePickerSetDialog set = new CodePickerSetDialog(settings, null);
        set.show();
        // The eight digits are the code 1234 typed twice.
        typePin(set, "12341234");
        prefs().edit().putBoolean("parametersCodeLock", true).commit();

        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof CodePickerCheckDialog);
        // Until the code is checked, the start activity has launched nothing.
        assertNull(shadowOf(start).peekNextStartedActivity());
        typePin(check, "1234");
        // Idling the main looper for 600 ms lets the delayed work after the correct PIN run; by
        // then the start has launched LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        LoginActivity login = next(start, LoginActivity.class);
        explorerAfter(login);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String firstRow(FileExplorerActivity explorer) {
        ListView list = explorer.getListView();
        return ((CheckableThumbnailItemView) list.getAdapter().getView(0, null, list)).getTitleView().getText().toString();
    }

    /** Types digits on the PIN dialog's keyboard field. */
    private static void typePin(Dialog dialog, String digits) {
        EditText field = (EditText) dialog.findViewById(R.id.pin_hidden_edittext);
        // Appending one digit at a time makes the field change once per character, as keyboard
        // typing would.
        for (char digit : digits.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }

    /** The greeting comes from the server on a thread of its own: waits for its dialog. */
    private static AlertDialog greetingDialog() {
        // Polls until any alert dialog exists, then returns the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
