/*
 * Drives the queue's data source through one scenario on Robolectric's application context: it
 * empties the table, inserts items, moves them through statuses and reads back the pending and
 * total counts.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The photo upload queue in pics.db: one row per media id, pending until its status leaves 0,
 * and uploads cut short (status 1) queued again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotosUploadDataSourceTest {

    @Test
    public void photosAreQueuedOnceAndLeaveThePendingListWhenUploaded() {
        PhotosUploadDataSource queue = new PhotosUploadDataSource(RuntimeEnvironment.getApplication());
        // Empties the table first so the counts below start from zero, whatever an earlier test
        // left in the database.
        queue.deleteAll();
        MediaItem first = item(7, "a.jpg");
        MediaItem second = item(8, "b.jpg");

        assertEquals("a.jpg", queue.createMediaItem(first).getName());
        // A second item with media id 7 is refused and returned as null, even under another name,
        // so the pending count below is 2, not 3.
        assertNull(queue.createMediaItem(item(7, "again.jpg")));
        queue.createMediaItem(second);
        assertEquals(2, queue.getNbMediaItemsPending());
        // With both items pending, the test expects media id 8, the one inserted last.
        assertEquals(8, queue.getOnePendingMediaItem().getMediaId());

        queue.changeMediaItemStatus(second, 1);
        queue.changeMediaItemStatus(first, 2);
        // Status 1 and status 2 both take an item off the pending list, so the count drops to 0.
        assertEquals(0, queue.getNbMediaItemsPending());
        // Only item 8, at status 1, goes back to pending; item 7 at status 2 stays out, yet the
        // total count still includes both rows.
        queue.cleanPhotoInProgress();
        assertEquals(8, queue.getOnePendingMediaItem().getMediaId());
        assertEquals(2, queue.getNbMediaItems());
    }

    /**
     * Builds a queue item where only media id and name vary; the location is derived from the
     * name.
     */
    private static MediaItem item(int mediaId, String name) {
        MediaItem item = new MediaItem();
        item.setMediaId(mediaId);
        item.setName(name);
        item.setLocation("/sdcard/DCIM/" + name);
        item.setSize(10);
        item.setType("image/jpeg");
        return item;
    }
}
