/*
 * Checks the explorer's rules against the replacement server and static helpers, without driving
 * any screen. The listing test seeds the server before signIn and picks the RACKSPACE DAO context.
 * It then walks DaoManager.getFileList from the account down to a nested folder, comparing rows
 * through the names helper. The other tests set DisplayResources.triOrder around Collections.sort,
 * call FileItem.getMimeType and the item predicates, give publication links to
 * ListViewDelegate.getPublications on an activity that holds only a connection, and run a table of
 * used and capacity pairs through OpCreateDelegate.isOverQuota.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules the explorer's jobs rest on: how the storage is listed (levels, merged folders, the
 * large-container mode, segmented items), how items sort and are typed, which items count as
 * published, and when the account is over its quota.
 */
public class FileExplorerRulesTest extends CloudTestBase {

    /**
     * Body for the folder marker objects; the tests mark folders by mime type and assert nothing
     * about these bytes.
     */
    private static final byte[] DIR = new byte[128];

    /**
     * Turns items into labels with "/" for folders and "~" for segmented items, then sorts them,
     * so an assertion checks each row's kind but not the order the listing returned; the zero-byte
     * empty.txt is expected back as "empty.txt~".
     */
    private List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName() + (item.isDir() ? "/" : "") + (item.isSegmented() ? "~" : ""));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void storageIsListedByLevelWithFoldersMergedAndOnlyTheDefaultContainer() throws Exception {
        server.putObject(EMAIL, "other", "elsewhere.txt", "text/plain", "x".getBytes());
        server.putObject(EMAIL, "default", "empty.txt", "text/plain", new byte[0]);
        server.putObject(EMAIL, "default", "big", "application/directory", DIR);
        // over 2000 objects: the container is listed one level at a time
        for (int i = 0; i <= 2000; i++) {
            // i runs from 0 to 2000 inclusive, so 2001 files; with the big/sub folder that makes
            // 2002 rows at level 2.
            server.putObject(EMAIL, "default", "big/f" + i, "text/plain", "f".getBytes());
        }
        // A second folder mime type; this marker and the object under it must merge into one row.
        server.putObject(EMAIL, "default", "big/sub", "httpd/unix-directory", DIR);
        server.putObject(EMAIL, "default", "big/sub/a.txt", "text/plain", "a".getBytes());
        signIn(PASSWORD);
        injector.getInstance(DaoContext.class).setContext(DaoContext.RACKSPACE);
        DaoManager dao = injector.getInstance(DaoFactory.class).getInstance(app);
        DaoConnection connection = injector.getInstance(DaoConnection.class);

        // level 0, the account: its only shown container, default, is opened at once
        List<FileItem> root = dao.getFileList(connection.getUri() + "/", true);
        // Listing the account root also records the opened container on the shared connection.
        assertEquals("default", connection.getContainer());
        // The root shows default's contents, and elsewhere.txt, stored in the other container, is
        // left out.
        assertEquals(List.of("big/", "empty.txt~"), names(root));
        // level 1, the container, then level 2, a folder: marker and sub-folder make one row
        assertEquals(List.of("big/", "empty.txt~"), names(dao.getFileList(connection.getUri() + "/default", true)));
        // The container path above has no trailing slash and still lists the same rows as the
        // account; this folder path keeps its slash.
        List<FileItem> big = dao.getFileList(connection.getUri() + "/default/big/", true);
        // 2001 files plus the one merged sub row; a.txt sits one level down and is not counted.
        assertEquals(2002, big.size());
        assertEquals(1, big.stream().filter(FileItem::isDir).count());
        // No trailing slash here, and only the folder's direct child comes back.
        assertEquals(List.of("a.txt"), names(dao.getFileList(connection.getUri() + "/default/big/sub", true)));
    }

    /**
     * The time is in epoch milliseconds; only its order matters to the sort test.
     */
    private static FileItem item(String name, String mime, long size, long time) {
        FileItem item = new FileItem();
        item.setName(name);
        item.setMime(mime);
        item.setSize(size);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        item.setLastModifiedDate(date);
        return item;
    }

    /**
     * triOrder is static, so it is set for one sort and restored in finally even if the sort
     * throws, which keeps other tests on their own value.
     */
    private static List<String> sorted(int order, FileItem... items) {
        int before = DisplayResources.triOrder;
        DisplayResources.triOrder = order;
        try {
            List<FileItem> list = new ArrayList<>(List.of(items));
            Collections.sort(list);
            List<String> names = new ArrayList<>();
            list.forEach(i -> names.add(i.getName()));
            return names;
        } finally {
            DisplayResources.triOrder = before;
        }
    }

    @Test
    public void sortOrdersByNameDateAndSizeWithFoldersByNameWhenBySize() {
        // The three orders disagree: a is 30 bytes at 2000, B is 10 at 3000, c is 20 at 1000, so
        // each order gives a distinct result.
        FileItem a = item("a", "text/plain", 30, 2000);
        FileItem b = item("B", "text/plain", 10, 3000);
        FileItem c = item("c", "text/plain", 20, 1000);
        // Order 0 behaves as name ascending, and B landing between a and c shows that the name
        // order ignores case.
        assertEquals(List.of("a", "B", "c"), sorted(0, c, b, a));
        assertEquals(List.of("a", "B", "c"), sorted(R.id.radio_byname_asc, c, b, a));
        assertEquals(List.of("c", "B", "a"), sorted(R.id.radio_byname_desc, a, b, c));
        // By date ascending gives B, a, c, with times 3000, 2000, 1000; by size ascending gives B,
        // c, a, with sizes 10, 20, 30.
        assertEquals(List.of("B", "a", "c"), sorted(R.id.radio_bydate_asc, a, b, c));
        assertEquals(List.of("c", "a", "B"), sorted(R.id.radio_bydate_desc, a, b, c));
        assertEquals(List.of("B", "c", "a"), sorted(R.id.radio_bysize_asc, a, b, c));
        assertEquals(List.of("a", "c", "B"), sorted(R.id.radio_bysize_desc, a, b, c));
        // Folders stay in name order under either size order: y comes before z even though their
        // sizes are 9 and 1.
        FileItem small = item("z", "application/directory", 1, 0);
        FileItem large = item("y", "application/directory", 9, 0);
        assertEquals(List.of("y", "z"), sorted(R.id.radio_bysize_asc, small, large));
        assertEquals(List.of("y", "z"), sorted(R.id.radio_bysize_desc, small, large));
    }

    @Test
    public void mimeTypesAreReadWholeThenByPrefix() {
        // A whole-type match comes first, text/html to HTML, then the prefix decides, as
        // text/plain to TEXT; "abc" and null fall to UNKNOWN.
        assertEquals(FileItem.HTML, FileItem.getMimeType("text/html"));
        assertEquals(FileItem.TEXT, FileItem.getMimeType("text/plain"));
        assertEquals(FileItem.IMAGE, FileItem.getMimeType("image/jpeg"));
        assertEquals(FileItem.VIDEO, FileItem.getMimeType("video/mp4"));
        assertEquals(FileItem.UNKNOWN, FileItem.getMimeType("abc"));
        assertEquals(FileItem.UNKNOWN, FileItem.getMimeType(null));
        assertTrue(item("d", "httpd/unix-directory", 0, 0).isDir());
        assertTrue(item("c", "application/container", 0, 0).isDir());
        assertFalse(item("f", "application/zip", 0, 0).isDir());
        assertTrue(item("v", "audio/ogg", 0, 0).isStreamable());
    }

    @Test
    public void publishedItemsAreMatchedByFullPathUntilTheyExpire() {
        // Built without running its lifecycle; the test gives it just a connection.
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class).get();
        explorer.daoConnection = new DaoConnection();
        explorer.daoConnection.setUri("http://host/v1/AUTH_u");
        long day = 24L * 3600 * 1000;
        for (String uri : new String[] { "/docs", "/old.txt", "/a.txt" }) {
            LocalPublicationUrl link = new LocalPublicationUrl();
            link.setUri(uri);
            link.setContainer("default");
            // old.txt expired a day ago and is left out. The others expire three days and one
            // second from now, and each is expected with a count of 3; the extra second keeps them
            // past three whole days while the test runs.
            link.setExpirationDate(new Date(System.currentTimeMillis() + (uri.equals("/old.txt") ? -day : 3 * day + 1000)));
            explorer.daoConnection.getPublishedItem().add(link);
        }
        // Keys join the connection URI, the link's container and the link's path.
        assertEquals(java.util.Map.of("http://host/v1/AUTH_u/default/docs", 3L, "http://host/v1/AUTH_u/default/a.txt", 3L),
                ListViewDelegate.getPublications(explorer));
    }

    @Test
    public void overQuotaOnlyWhenBothAreKnownAndUsedIsAbove() {
        DaoConnection connection = new DaoConnection();
        // Each row is used, capacity, expected. 120 over 100 is over quota; equal values are not;
        // a zero capacity or a zero used value gives not over.
        long[][] cases = { { 120, 100, 1 }, { 100, 100, 0 }, { 120, 0, 0 }, { 0, 100, 0 } };
        for (long[] c : cases) {
            connection.setDavSize(c[0]);
            connection.setDavCapacity(c[1]);
            // The message names the pair being checked, as "120/100".
            assertEquals(c[0] + "/" + c[1], c[2] == 1, OpCreateDelegate.isOverQuota(connection));
        }
    }
}
