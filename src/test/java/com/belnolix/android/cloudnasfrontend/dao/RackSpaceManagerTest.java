/*
 * Signs in, points the storage layer at the storage context and checks that a failing storage call
 * surfaces as an exception that carries the HTTP status.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import org.junit.Before;
import org.junit.Test;

public class RackSpaceManagerTest extends CloudTestBase {

    private DaoManager dao;
    private String root;

    /**
     * The storage context is set before the factory is asked for a manager; root is the connection
     * URI plus the default container.
     */
    @Before
    public void signInAndOpenStorage() throws Exception {
        signIn(PASSWORD);
        injector.getInstance(DaoContext.class).setContext(DaoContext.RACKSPACE);
        dao = injector.getInstance(DaoFactory.class).getInstance(app);
        root = injector.getInstance(DaoConnection.class).getUri() + "/default";
    }

    @Test
    public void anErrorStatusBecomesARackSpaceExceptionWithItsCode() throws Exception {
        try {
            // Nothing was ever stored at this path, so the test server answers 404, and that
            // status must reach the exception's code.
            dao.deleteFile(root + "/missing.txt");
            fail();
        } catch (RackSpaceException e) {
            assertEquals(404, e.getCode());
        }
    }
}
