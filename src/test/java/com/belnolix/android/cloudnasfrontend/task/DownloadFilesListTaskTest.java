/*
 * Signs in, opens the storage manager and stores one object, then has the test server expire the
 * account's tokens before the list task's background method is called directly. In one case the
 * listing is expected to go through and the shared connection to hold a new token; in the other,
 * with the account also deleted, the task is expected to return null and the device account to be
 * removed.
 */
package com.belnolix.android.cloudnasfrontend.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import org.junit.Before;
import org.junit.Test;

/**
 * A storage 401 makes the list task refresh the tokens through the Android account and retry.
 */
public class DownloadFilesListTaskTest extends CloudTestBase {

    private DaoManager dao;
    private DaoConnection connection;

    @Before
    public void signInAndOpenStorage() throws Exception {
        signIn(PASSWORD);
        injector.getInstance(DaoContext.class).setContext(DaoContext.RACKSPACE);
        dao = injector.getInstance(DaoFactory.class).getInstance(app);
        connection = injector.getInstance(DaoConnection.class);
        // One object, so a listing that succeeds has size 1.
        server.putObject(EMAIL, "default", "a.txt", "text/plain", new byte[] {1});
    }

    @Test
    public void expiredStorageTokenIsRefreshedAndTheListingGoesThrough() {
        // The old token is kept to show that the shared connection object receives a new one.
        String oldToken = connection.getPassword();
        server.expireTokens(EMAIL);

        // doInBackground is called on this thread instead of running the task, so its result can
        // be asserted directly.
        assertEquals(1, new DownloadFilesListTask(app, dao, null).doInBackground(connection.getUri() + "/default", "true").size());
        assertNotEquals(oldToken, connection.getPassword());
    }

    @Test
    public void deletedAccountLosesItsAndroidAccount() {
        server.expireTokens(EMAIL).deleteAccount(EMAIL);

        // With the account deleted, the refresh cannot succeed: the task returns null and no
        // account of the app's type is left on the device.
        assertNull(new DownloadFilesListTask(app, dao, null).doInBackground(connection.getUri() + "/default", "true"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.solvelia.v1").length);
    }
}
