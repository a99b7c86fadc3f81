package com.belnolix.android.cloudnasfrontend.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RackSpaceManagerTest extends CloudTestBase {

    private static final byte[] DATA = "hello storage +1".getBytes();

    private DaoManager dao;
    private String root;

    @Before
    public void signInAndOpenStorage() throws Exception {
        signIn(PASSWORD);
        injector.getInstance(DaoContext.class).setContext(DaoContext.RACKSPACE);
        dao = injector.getInstance(DaoFactory.class).getInstance(app);
        root = injector.getInstance(DaoConnection.class).getUri() + "/default";
    }

    @Test
    public void filesGoUpComeBackAndAreCopiedRenamedAndDeleted() throws Exception {
        dao.createFolder(root + "/docs");
        File local = new File(app.getCacheDir(), "note.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write(DATA);
        out.close();
        final List<Exception> errors = new ArrayList<Exception>();
        dao.uploadFile(root + "/docs/", "note.txt", local, "text/plain", new ProgressListener() {
            public void error(Exception e) {
                errors.add(e);
            }

            public boolean isCancelled() {
                return false;
            }

            public void transferred(Long... value) {
            }
        }, false);
        assertTrue(errors.toString(), errors.isEmpty());

        assertEquals("[docs]", names(dao.getFileList(root, true)));
        assertEquals("[note.txt]", names(dao.getFileList(root + "/docs", true)));
        assertArrayEquals(DATA, InternalFileUtils.getBytesFromFile(dao.downloadFile(app, root + "/docs/note.txt").getInputStream()));

        dao.copy(root + "/docs/note.txt", root + "/docs/copy.txt");
        dao.rename(root + "/docs/copy.txt", root + "/docs/moved.txt");
        dao.deleteFile(root + "/docs/note.txt");
        assertNull(server.object(EMAIL, "default", "docs/note.txt"));
        assertNull(server.object(EMAIL, "default", "docs/copy.txt"));
        assertArrayEquals(DATA, server.object(EMAIL, "default", "docs/moved.txt"));
        assertTrue(dao.isFileAvailable(root + "/docs/moved.txt"));
    }

    @Test
    public void anErrorStatusBecomesARackSpaceExceptionWithItsCode() throws Exception {
        try {
            dao.deleteFile(root + "/missing.txt");
            fail();
        } catch (RackSpaceException e) {
            assertEquals(404, e.getCode());
        }
    }

    private static String names(List<FileItem> items) {
        List<String> names = new ArrayList<String>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names.toString();
    }
}
