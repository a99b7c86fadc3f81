package com.belnolix.android.cloudnasfrontend;

import android.app.Application;

import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.crashreport.ErrorReporter;
import com.google.inject.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;
import stubserver.CloudServer;

/**
 * Starts the replacement server, points the app at it (api.root, telemetry.root) and gives the
 * app's Guice injector; signIn() logs in as the app does when it starts with a saved account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class CloudTestBase {

    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "secret";

    protected CloudServer server;
    protected Application app;
    protected Injector injector;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start(0, EMAIL + ":" + PASSWORD);
        System.setProperty("api.root", "http://127.0.0.1:" + server.port());
        System.setProperty("telemetry.root", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getInjector(app);
        ErrorReporter.init(app);
        // The connection manager is a process-wide singleton: each test starts with a new one.
        java.lang.reflect.Field instance = ConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.root");
        System.clearProperty("telemetry.root");
    }

    /** Saves the login and password, then runs the session login of ConnectionManager. */
    protected void signIn(String password) throws Exception {
        SavedAccountManager saved = injector.getInstance(SavedAccountManager.class);
        LocalAccount account = saved.getAccount();
        account.setLogin(EMAIL);
        account.setPassword(password);
        saved.saveAccount();
        ConnectionManager.getInstance(app).connectSession();
    }
}
