/*
 * Drives the settings screens reached from the file explorer's menu after a login, and checks each
 * one through the preferences it writes, the summaries it shows, the dialogs it opens and what the
 * test server receives. Small helpers open screens, read summaries, read and close the licence
 * dialog, walk the folder chooser and back out of a screen while handing its result to the screen
 * below. A @Before hook keeps the list of started activities, and the PIN tests stop and restart
 * those activities to fake the app going to the background and returning. The code dialogs are fed
 * through their hidden text field, and the main looper is idled past the check delay. The report
 * tests switch logging and the telemetry address through system properties, and they find reports
 * by matching text in what the sink got.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.CommunityActivity;
import com.belnolix.android.cloudnasfrontend.activities.ErrorReportActivity;
import com.belnolix.android.cloudnasfrontend.activities.ErrorReportPreviewActivity;
import com.belnolix.android.cloudnasfrontend.activities.HelpActivity;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.dialogs.FolderChooserDialog;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.crashreport.ErrorReporter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * The settings screens of the explorer after a login from the start: account and licences,
 * preferences, the PIN lock, help pages, and bug and crash reports reaching the telemetry sink.
 */
public class PreferencesJobsTest extends AppTestBase {

    /**
     * Tests that need the settings root all take the same path: a login, the parameters menu item,
     * then the screen that item starts.
     */
    private ParametersPreferencesActivity openParameters() {
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        return next(explorer, ParametersPreferencesActivity.class);
    }

    /**
     * Returns the summary as a String, or null when the preference has none, so assertions compare
     * plain strings; findPreference returns null for an unknown key, which would throw here.
     */
    private static String summary(PreferenceActivity screen, String key) {
        CharSequence summary = screen.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** The licence dialog shown last, once it is on screen; returns the HTML its web view shows. */
    private static String licenceShown() {
        // The tap may show the dialog only after it returns, so this waits until the newest dialog
        // is a showing licence dialog; reading earlier could pick up the previous dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LicenceDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView content = dialog.findViewById(R.id.licenceContent);
        // The shadow records what was passed to loadData, so the HTML is read without any
        // rendering.
        String html = shadowOf(content).getLastLoadData().data;
        // Closing it and checking that it is gone means the next call must wait for a fresh dialog
        // instead of finding this one still showing.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        return html;
    }

    @Test
    public void accountSpaceVersionLicenceAndAgreement() {
        // A 3 MB object gives the account some use: 3 MB of the 10 GB total is 3/10240, about
        // 0.029 %, shown rounded as 0.03 %.
        server.putObject(EMAIL, "default", "a.bin", "application/octet-stream", new byte[3 * 1024 * 1024]);
        ParametersPreferencesActivity parameters = openParameters();

        assertEquals(EMAIL, summary(parameters, "parametersUserAccount"));
        assertEquals("10.0 GB", summary(parameters, "parametersTotalSpace"));
        assertFalse(parameters.findPreference("parametersTotalSpace").isEnabled());
        // The summary is also the failure message, so a wrong percentage prints the whole text.
        assertTrue(summary(parameters, "parametersAvailableSpace"), summary(parameters, "parametersAvailableSpace").endsWith(" [0.03 %]"));
        assertEquals("1.0", summary(parameters, "parametersVersion"));

        tap(parameters, "parametersLicence");
        assertTrue(licenceShown().contains(parameters.getString(R.string.licenceContent)));

        tap(parameters, "parametersCGU");
        // The first time, the agreement comes from the test server, and its text holds "Terms of
        // use".
        assertTrue(licenceShown().contains("Terms of use"));

        // The agreement can't be fetched: the bundled text is shown.
        server.stop();
        tap(parameters, "parametersCGU");
        assertTrue(licenceShown().contains(parameters.getString(R.string.eula_emergency)));
    }

    /** Walks the folder chooser from the root to the folder, row by row, and selects it. */
    private static void chooseFolder(File folder) {
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof FolderChooserDialog);
        // The path without its leading slash, split on "/", gives one folder name per level from
        // the root; for example, /tmp/d1 gives tmp and then d1, clicked in that order.
        for (String name : folder.getAbsolutePath().substring(1).split("/")) {
            ListView rows = chooser.findViewById(R.id.listView);
            int i = 0;
            // Builds each row's view from the adapter and compares its text with the name until
            // they match; clicking that position opens the folder for the next name.
            while (!name.contentEquals(((TextView) rows.getAdapter().getView(i, null, rows)
                    .findViewById(R.id.folderchooser_listitem_text)).getText())) {
                i++;
            }
            rows.performItemClick(null, i, i);
        }
        // Select takes the folder that is open once the last name has been clicked.
        chooser.findViewById(R.id.buttonSelect).performClick();
    }

    /**
     * Adds up the bytes of a tree recursively; listFiles is null for a plain file, which ends the
     * recursion.
     */
    private static long size(File file) {
        long size = file.length();
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += size(children[i]);
        }
        // A directory's own length is taken off again, so only file contents count: a folder
        // holding files of 100 and 200 bytes gives 300.
        return file.isDirectory() ? size - file.length() : size;
    }

    /** Backs out of a screen opened for a result and hands the result to the screen below. */
    private static void back(Activity from, Activity to) {
        // Back must finish the screen, setting its result, before handResult passes that result
        // on.
        from.onBackPressed();
        handResult(from, to);
    }

    @Test
    public void preferencesDownloadFolderHiddenFilesThumbnailsAndCache() throws Exception {
        // One hidden and one visible file: the explorer lists 1 row while hidden files are off and
        // 2 once they are on.
        server.putObject(EMAIL, "default", ".hidden.txt", "text/plain", new byte[10]);
        server.putObject(EMAIL, "default", "shown.txt", "text/plain", new byte[10]);
        // A 300 KB thumbnail in the cache makes the cache summary read in KB and gives clearing a
        // file to delete.
        File cached = new File(app.getCacheDir(), "thumbs/a.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[300 * 1024]);
        FileExplorerActivity explorer = loginFromStart();
        assertEquals(1, explorer.getListView().getAdapter().getCount());
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        ParametersPreferencesActivity parameters = next(explorer, ParametersPreferencesActivity.class);
        tap(parameters, "parametersPreferencesElement");
        ParametersSubPreferencesActivity preferences = next(parameters, ParametersSubPreferencesActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        File folder = Files.createTempDirectory("downloads").toFile();
        tap(preferences, "parametersDownloadLocation");
        // Item 1 of the location dialog opens the folder chooser; item 0, used below, goes back to
        // the default and removes the stored value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        chooseFolder(folder);
        // The stored path is the chosen folder with a trailing slash added, and the summary shows
        // the same text.
        assertEquals(folder.getAbsolutePath() + "/", prefs.getString("parametersDownloadLocation", null));
        assertEquals(folder.getAbsolutePath() + "/", summary(preferences, "parametersDownloadLocation"));
        tap(preferences, "parametersDownloadLocation");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(prefs.getString("parametersDownloadLocation", null));
        assertEquals(preferences.getString(R.string.parameters_download_default), summary(preferences, "parametersDownloadLocation"));

        tap(preferences, "parametersDisplayThumbnails");
        // Thumbnails start on, so one tap stores false; the default of true in getBoolean makes a
        // missing key fail the check.
        assertFalse(prefs.getBoolean("parametersDisplayThumbnails", true));

        tap(preferences, "parametersCacheSize");
        // The first size choice stores 10 as a long and is shown as [10MB]; spaces are stripped so
        // the check does not depend on spacing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(10L, prefs.getLong("parametersCacheSize", 0));
        assertTrue(summary(preferences, "parametersCacheSize").replace(" ", "").endsWith("[10MB]"));

        String before = summary(preferences, "parametersCache");
        // The bracketed size is the cache directory's content size, formatted here with the same
        // helper; with the 300 KB file it reads in KB.
        assertTrue(before, before.endsWith("[" + StringUtils.sizeToKoMoGo(size(app.getCacheDir())) + "]"));
        assertTrue(before, before.contains(" KB]"));
        // Tapping the entry empties the cache: the thumbnail is gone and the size reads as a dash.
        tap(preferences, "parametersCache");
        assertFalse(cached.exists());
        assertTrue(summary(preferences, "parametersCache").endsWith("[ - ]"));

        // Hidden files shown: back through the settings, the explorer lists them again.
        tap(preferences, "parametersDisplayHidenfiles");
        assertTrue(prefs.getBoolean("parametersDisplayHidenfiles", false));
        // Each back passes its result down, and the explorer's list is refilled later, hence the
        // wait for two rows.
        back(preferences, parameters);
        back(parameters, explorer);
        waitFor(() -> explorer.getListView().getAdapter().getCount() == 2);
    }

    /** A preview of 600 KB written to the cache, counted and checked as a download does. */
    private File preview(String name) throws Exception {
        // Writes the file, adds its length to the app's running cache count, then runs the size
        // check; the check may delete the file just written.
        File preview = new File(app.getCacheDir(), name);
        Files.write(preview.toPath(), new byte[600 * 1024]);
        InternalFileUtils.increaseCacheSize(preview.length());
        InternalFileUtils.checkCacheSize(app);
        return preview;
    }

    @Test
    public void cacheIsEmptiedOnceWhatWasAddedPassesTheChosenSize() throws Exception {
        // The 10 → [10MB] case above shows the unit is MB, so 1 means 1 MB; the count is reset
        // afterwards so that only these previews are counted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("parametersCacheSize", 1).commit();
        InternalFileUtils.resetCacheDirSize();
        // 600 KB stays under 1 MB, so the first preview is kept.
        File first = preview("a.jpg");
        assertTrue(first.exists());
        File second = preview("b.jpg");
        // 1.2 MB added with 1 MB chosen: the cache was emptied.
        assertFalse(first.exists() || second.exists());
    }

    /** Screens started and not stopped yet, in the order they started. */
    private final List<Activity> started = new ArrayList<>();

    /**
     * Registered before each test, so started follows every activity start and stop;
     * leaveAndComeBack and the PIN test stop the screens it lists.
     */
    @Before
    public void trackScreens() {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            public void onActivityStopped(Activity activity) {
                // Removing on stop leaves only the screens that are started and still visible.
                started.remove(activity);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Every screen stops (the app goes to the background), then the screen comes back the given time later. */
    private void leaveAndComeBack(Activity screen, long millis) throws InterruptedException {
        // Iterates over a copy because onStop fires the stop callback, which removes the activity
        // from started; iterating the live list would throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(started)) {
            ReflectionHelpers.callInstanceMethod(activity, "onStop");
        }
        // The lock reads the wall clock.
        Thread.sleep(millis);
        // onRestart and then onStart is the order Android uses when a stopped activity comes back
        // to the front.
        ReflectionHelpers.callInstanceMethod(screen, "onRestart");
        ReflectionHelpers.callInstanceMethod(screen, "onStart");
        // The condition is already true, so this returns right after whatever waitFor does before
        // its first check.
        waitFor(() -> true);
    }

    /** Types the digits into the code dialog shown, as the keyboard does. */
    private static Dialog type(String digits) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText hidden = dialog.findViewById(R.id.pin_hidden_edittext);
        // Digits are appended one at a time, as separate key presses would be, so each change
        // reaches the field's listeners.
        for (char digit : digits.toCharArray()) {
            hidden.append(String.valueOf(digit));
        }
        // The check dialog compares the code half a second after the last digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return dialog;
    }

    /**
     * True only while the newest dialog is a showing check dialog; a set dialog or a dismissed one
     * gives false.
     */
    private static boolean codeAsked() {
        return ShadowDialog.getLatestDialog() instanceof CodePickerCheckDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void pinCodeIsSetTwiceThenAskedWhenTheAppComesBackAfterFiveSeconds() throws Exception {
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        ParametersPreferencesActivity parameters = next(explorer, ParametersPreferencesActivity.class);
        tap(parameters, "parametersPreferencesElement");
        ParametersSubPreferencesActivity preferences = next(parameters, ParametersSubPreferencesActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No fingerprint reader: the option says so and can't be turned on.
        Preference fingerprint = preferences.findPreference("parametersCodeLockFingerprint");
        assertFalse(fingerprint.isEnabled());
        assertEquals(app.getString(R.string.parameters_code_lock_set_fingerprint_no_scanner_subtitle), fingerprint.getSummary());

        tap(preferences, "parametersCodeLock");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CodePickerSetDialog);
        // The first entry is kept, and the instructions switch to asking for the code again.
        TextView instructions = type("1234").findViewById(R.id.instructions);
        assertEquals(app.getString(R.string.codepicker_repeat), instructions.getText().toString());
        // A second entry that differs shows the wrong-code toast and stores nothing; the next two
        // entries show that the dialog starts over from a first entry.
        type("1235");
        assertEquals(app.getString(R.string.codepicker_error_wrongcode), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("code", null));
        type("5678");
        // A matching second entry closes the dialog, stores the code and turns the lock on.
        assertFalse(type("5678").isShowing());
        assertEquals("5678", prefs.getString("code", null));
        assertTrue(prefs.getBoolean("parametersCodeLock", false));

        back(preferences, parameters);
        back(parameters, explorer);
        // Every screen finished, the process kept, reopened from the launcher past the delay: the code
        // is asked before the saved session goes on to the files, and a wrong one is refused.
        for (Activity activity : new ArrayList<>(started)) {
            // Each screen is finished and then reported stopped; the copy is needed because the
            // stop callback removes from started.
            activity.finish();
            ReflectionHelpers.callInstanceMethod(activity, "onStop");
        }
        // 5.1 s of real time, just past the five seconds named in the test.
        Thread.sleep(5100);
        // A new start screen built from the launcher intent and brought up with setup shows the
        // check dialog at once.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
        assertTrue(codeAsked());
        type("0000");
        // After a wrong code the dialog stays, and no next screen has been started.
        assertTrue(codeAsked());
        assertNull(shadowOf(start).peekNextStartedActivity());
        type("5678");
        // The right code lets the start screen go on to login, and the explorer follows from the
        // saved session.
        explorer = explorerAfter(next(start, LoginActivity.class));
        // Then a short absence asks nothing.
        leaveAndComeBack(explorer, 0);
        leaveAndComeBack(explorer, 0);
        assertFalse(codeAsked());

        leaveAndComeBack(explorer, 5100);
        assertTrue(codeAsked());
        // The fingerprint is not offered: the code is the way in.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.code_picker_fingerprint_icon).getVisibility());
        type("0000");
        // The wrong-check toast carries the tries left: one wrong code out of ten leaves 9.
        assertEquals(app.getString(R.string.codepicker_error_wrongcheck, 9), ShadowToast.getTextOfLatestToast());
        assertFalse(type("5678").isShowing());
        assertFalse(explorer.isFinishing());
    }

    @Test
    public void tenWrongCodesTurnTheLockOffAndTheCodeMustBeSetAgain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Lock on with a stored code, written before the start screen is built so that it asks
        // straight away.
        prefs.edit().putBoolean("parametersCodeLock", true).putString("code", "5678").commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
        assertTrue(codeAsked());
        // For i from 1 to 9, the i-th wrong code leaves 10 - i tries: 9 after the first, 1 after
        // the ninth.
        for (int i = 1; i < 10; i++) {
            type("1111");
            assertEquals(app.getString(R.string.codepicker_error_wrongcheck, 10 - i), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(prefs.getBoolean("parametersCodeLock", false));
        // The tenth wrong code closes the dialog, turns the lock off and removes the stored code,
        // so none is asked any more.
        assertFalse(type("1111").isShowing());
        assertFalse(prefs.getBoolean("parametersCodeLock", false));
        assertNull(prefs.getString("code", null));
        // The start screen then goes on to login as if no lock had been set.
        next(start, LoginActivity.class);
    }

    private ParametersHelpActivity openHelp() {
        ParametersPreferencesActivity parameters = openParameters();
        tap(parameters, "parametersHelpElement");
        return next(parameters, ParametersHelpActivity.class);
    }

    /**
     * The address last passed to loadUrl on the page's web view, as the shadow records it.
     */
    private static String pageOf(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void helpAndCommunityPagesOpenAtTheirAddresses() {
        ParametersHelpActivity help = openHelp();
        tap(help, "parametersNeedHelp");
        // With the default locale, the help screen loads the English FAQ and the community screen
        // loads the English site root.
        assertEquals("https://www.solvelia.com/en/faq", pageOf(next(help, HelpActivity.class)));
        tap(help, "parametersCommunity");
        assertEquals("https://www.solvelia.com/en/", pageOf(next(help, CommunityActivity.class)));

        // The page follows the language's code; a language with no help page of its own gets the English one.
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally, so a failing check still leaves later tests
        // with their own locale.
        try {
            Locale.setDefault(new Locale("nl"));
            tap(help, "parametersNeedHelp");
            assertEquals("https://www.solvelia.com/nl/faq", pageOf(next(help, HelpActivity.class)));
            // Japanese has no page of its own, so the English one is loaded.
            Locale.setDefault(Locale.JAPANESE);
            tap(help, "parametersNeedHelp");
            assertEquals("https://www.solvelia.com/en/faq", pageOf(next(help, HelpActivity.class)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The report the sink received with this text in its reference or its body. */
    private Map<String, String> received(String text) {
        // A report matches when either field holds the text; the wait covers reports that arrive
        // after the call that sends them, and then the first match is returned.
        Predicate<Map<String, String>> match = r -> r.get("reference").contains(text) || r.get("report").contains(text);
        waitFor(() -> server.telemetry("/r").stream().anyMatch(match));
        return server.telemetry("/r").stream().filter(match).findFirst().get();
    }

    @Test
    public void bugReportIsPreviewedThenSentWithItsFields() throws Exception {
        // androlog on, as in a SNAPSHOT build: the app's log lines are kept in its files, and a bug report carries them.
        Properties snapshot = new Properties();
        snapshot.setProperty("androlog.report.active", "true");
        snapshot.setProperty("androlog.report.default.level", "INFO");
        // Set up before the login in openHelp, so the login's request lines are written to the log
        // files.
        Log.init(app, snapshot);
        ParametersHelpActivity help = openHelp();
        tap(help, "parametersReportbug");
        ErrorReportActivity form = next(help, ErrorReportActivity.class);
        ((RadioButton) form.findViewById(R.id.error_report_radio_comp)).setChecked(true);
        ((Spinner) form.findViewById(R.id.error_report_category)).setSelection(1);
        ((EditText) form.findViewById(R.id.error_report_details)).setText("The list stays empty");

        // See opens a preview screen that renders the report as HTML without sending it.
        form.findViewById(R.id.error_report_button_see).performClick();
        ErrorReportPreviewActivity preview = next(form, ErrorReportPreviewActivity.class);
        WebView shown = (WebView) preview.findViewById(R.id.error_report_preview);
        // The preview fills its web view after it starts, so this waits for loadDataWithBaseURL to
        // have been called.
        waitFor(() -> shadowOf(shown).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(shown).getLastLoadDataWithBaseURL().data;
        // Each section is a bold bracketed name, a line break and its value: the type, an empty
        // report, then the comment typed in.
        assertTrue(html, html.contains("<b>[reportType]</b><br>BUG<br><b>[report]</b><br><br><b>[comments]</b><br>The list stays empty"));
        assertTrue(html, html.contains("<b>[reference]</b><br>Sharing") && html.contains("<b>[SystemInfo]</b><br><br><b>[Features]</b>"));
        // The logs section colours its lines and holds the login's request line with the server's
        // local address.
        assertTrue(html, html.contains("<b>[logs]</b><br><font color='#AA2211'>[E] [") && html.contains("] GETTING URL http://127.0.0.1:"));
        // The same line is in the app's first log file; ISO-8859-1 maps every byte to a character,
        // so any content decodes.
        byte[] kept = Files.readAllBytes(new File(app.getFilesDir(), "androlog00.log").toPath());
        assertTrue(new String(kept, StandardCharsets.ISO_8859_1).contains("GETTING URL http://127.0.0.1:"));
        back(preview, form);

        // Generate sends the report and shows the done toast.
        form.findViewById(R.id.error_report_button_generate).performClick();
        assertEquals(app.getString(R.string.error_report_done), ShadowToast.getTextOfLatestToast());
        // Found by "Sharing", the value the preview showed under reference.
        Map<String, String> sent = received("Sharing");
        assertEquals("BUG", sent.get("reportType"));
        assertEquals("The list stays empty", sent.get("customerComment"));
        // The platform field joins "Android" and the release number with no space between them.
        assertEquals("Android" + Build.VERSION.RELEASE, sent.get("plateform"));
        assertEquals(app.getPackageName(), sent.get("applicationName"));
        assertEquals("1.0", sent.get("applicationVersion"));
        assertEquals(((CloudNasFrontEndApplication) app).getDeviceId_2(), sent.get("customerUuid"));
        // The body starts with a date and time, then holds the log lines with the request, then
        // the Features and Memory sections; (?s) lets the dots match across line breaks.
        assertTrue(sent.get("report"), sent.get("report").matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:]{8} .*<br/>\n<br/>\n<font.*GETTING URL.*<br/>\n<br><b>\\[Features\\]</b>.*\\[Memory\\].*"));
        assertTrue(Long.parseLong(sent.get("reportDate")) > 0);
    }

    @Test
    public void automaticReportsSendCrashesAndReportedErrorsOnlyWhenOn() throws Exception {
        ParametersPreferencesActivity parameters = openParameters();
        tap(parameters, "parametersPreferencesElement");
        ParametersSubPreferencesActivity preferences = next(parameters, ParametersSubPreferencesActivity.class);
        // One tap turns automatic sending on.
        tap(preferences, "parametersAutoSendReport");

        // The exception goes uncaught on its own thread; join makes sure the thread has died
        // before the wait for its report.
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("crash on a thread");
        });
        crashing.start();
        crashing.join();
        Map<String, String> crash = received("crash on a thread");
        assertEquals("BUG", crash.get("reportType"));
        assertEquals("Automatic Error Report", crash.get("customerComment"));
        // The reference is the exception class, a tab and the first stack frame, which lies inside
        // this test class's lambda.
        assertTrue(crash.get("reference"), crash.get("reference").startsWith("java.lang.IllegalArgumentException\tat com.belnolix.android.cloudnasfrontend.activities.parameters.PreferencesJobsTest"));
        assertTrue(crash.get("report").contains("<b>STACK TRACE</b> : <br>\njava.lang.IllegalArgumentException: crash on a thread<br>"));

        // An exception reported directly is sent too while the option is on.
        ErrorReporter.getInstance().reportException(new IllegalStateException("reported"));
        assertTrue(received("IllegalStateException: reported").get("reference").startsWith("java.lang.IllegalStateException\tat com.belnolix"));

        // A second tap turns the option off, so this report must not be sent.
        tap(preferences, "parametersAutoSendReport");
        ErrorReporter.getInstance().reportException(new UnsupportedOperationException("not sent"));
        // Nothing is expected to arrive, so a fixed half second is waited before checking that
        // nothing did.
        Thread.sleep(500);
        assertTrue(server.telemetry("/r").stream().noneMatch(r -> r.get("report").contains("not sent")));
    }

    @Test
    public void reportThatCannotBeSentIsStoredAndSentAtTheNextStart() throws Exception {
        loginFromStart();
        // The sink address is saved so it can be put back after the failed sends.
        String sink = System.getProperty("telemetry.root");
        int closed;
        // Binding port 0 gets a free port; closing the socket at once leaves nothing listening
        // there, so sends to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("telemetry.root", "http://127.0.0.1:" + closed);
        ErrorReporter.setEnabled(true);
        // Reports asked to carry the logs keep them, however long they are.
        Properties snapshot = new Properties();
        snapshot.setProperty("androlog.report.active", "true");
        Log.init(app, snapshot);
        // Each line is 1000 copies of an accented character, and the 36 lines are prefixed with
        // their index, the last one being 35.
        String line = String.join("", Collections.nCopies(1000, "é"));
        for (int i = 0; i < 36; i++) {
            Log.w("test", i + line);
        }
        ErrorReporter.getInstance().setIncludeLogs(true);
        ErrorReporter.getInstance().reportException(new IllegalStateException("sink down"));
        // The failed send leaves exactly one stored file with the report prefix.
        waitFor(() -> app.getFilesDir().list((dir, name) -> name.startsWith("ovh_error_report_")).length == 1);
        File stored = app.getFilesDir().listFiles((dir, name) -> name.startsWith("ovh_error_report_"))[0];

        // At most 5 reports are kept: the newest names stay. A file that can't be read is dropped.
        for (int day = 1; day <= 5; day++) {
            // Five copies named with older dates, days 1 to 5, bring the store to six files.
            Files.copy(stored.toPath(), new File(app.getFilesDir(), "ovh_error_report_2020_01_0" + day + "_120000.log").toPath());
        }
        // A second failed send would make seven; five are kept, so the two oldest names go, the
        // day-1 copy among them.
        ErrorReporter.getInstance().reportException(new IllegalStateException("sink still down"));
        waitFor(() -> !new File(app.getFilesDir(), "ovh_error_report_2020_01_01_120000.log").exists());
        assertEquals(5, app.getFilesDir().list((dir, name) -> name.startsWith("ovh_error_report_")).length);
        // The day-5 copy is overwritten with three bytes that are not a report.
        Files.write(new File(app.getFilesDir(), "ovh_error_report_2020_01_05_120000.log").toPath(), new byte[] {1, 2, 3});

        // With the sink restored, a new start sends what was stored.
        System.setProperty("telemetry.root", sink);
        startLogin(launcherIntent());
        // Every stored file is gone, the unreadable one included.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("ovh_error_report_")).length);
        // Four readable files remained (the day-3 and day-4 copies and the two reports written
        // here), and each arrives with the last log line, index 35, so the logs were not cut.
        assertEquals(4, server.telemetry("/r").stream().filter(r -> r.get("report").contains("IllegalStateException: sink")
                && r.get("report").contains("35" + line)).count());
    }
}
