/*
 * Saves a login and password through SavedAccountManager and checks three things: the stored
 * preference does not hold the password in plain text, the password reads back under the same
 * login but not under another, and clearAccount leaves no login parameters.
 */
package com.belnolix.android.cloudnasfrontend.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedAccountManagerTest {

    @Test
    public void savedPasswordIsStoredEncryptedAndReadBackUnderItsLogin() throws Exception {
        // The plain Application from @Config is used, so the account store comes from the
        // RoboGuice injector without the app's own Application startup.
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        SavedAccountManager saved = injector.getInstance(SavedAccountManager.class);
        LocalAccount account = saved.getAccount();
        account.setLogin("user@example.com");
        // A space and a non-ASCII letter check that the round trip keeps every character.
        account.setPassword("pass wörd");
        saved.saveAccount();

        String stored = injector.getInstance(SharedPreferences.class).getString(SavedAccountManager.ACCOUNT_PASSWORD, null);
        // Only checks that the plain word does not appear in the stored value.
        assertFalse(stored.contains("pass"));
        // With the in-memory password cleared, the two asserts below cannot pass from this
        // object's field.
        account.setPassword(null);
        assertEquals("pass wörd", saved.getAccount().getPassword());
        assertEquals("pass wörd", saved.getLoginParameters().getPassword());
        // The key comes from the login: another login does not give the password back.
        assertNotEquals("pass wörd", SavedAccountManager.decrypt("other@example.com", stored));

        // After clearAccount, getLoginParameters gives null rather than an empty login.
        saved.clearAccount();
        assertNull(saved.getLoginParameters());
    }
}
