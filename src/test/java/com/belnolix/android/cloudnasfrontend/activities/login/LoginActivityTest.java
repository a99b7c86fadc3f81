package com.belnolix.android.cloudnasfrontend.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CloudServer;

/**
 * The login screen opens on its data-bound form with the licence on top, as on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start(0, "user@example.com:secret");
        System.setProperty("api.root", "http://127.0.0.1:" + server.port());
        System.setProperty("telemetry.root", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.root");
        System.clearProperty("telemetry.root");
    }

    @Test
    public void firstRunShowsTheLicenceAndAcceptingItKeepsTheForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence instanceof LicenceDialog);
        licence.findViewById(R.id.licenceAccept).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", prefs.getString("licenceVersion", null));
        assertFalse(licence.isShowing());
        assertFalse(login.isFinishing());
        assertTrue(login.binding.loginCommon.txtLogin.isEnabled());
    }
}
