package com.belnolix.android.cloudnasfrontend.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.activities.parameters.CodePickerCheckDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher under the app's own Application: it hands a share on to the login screen, or asks
 * for the PIN code first when the lock is on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchHandsTheShareOnToLogin() {
        CloudNasFrontEndApplication app = (CloudNasFrontEndApplication) RuntimeEnvironment.getApplication();
        // onCreate ran whole: the device id is set after logging and before the signature.
        assertTrue(app.getDeviceId_2() != null && app.getVersionName() != null);

        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, share).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals(Uri.parse("content://media/1"), next.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(start.isFinishing());
    }

    @Test
    public void pinLockAsksForTheCodeBeforeLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("parametersCodeLock", true).putString("code", "1234").commit();

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CodePickerCheckDialog);
        assertFalse(controller.get().isFinishing());
    }
}
