package com.belnolix.android.cloudnasfrontend.activities.mediachooser;

import com.belnolix.android.cloudnasfrontend.PhoneContentProvider;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's photos and videos are listed; the chosen ones are posted for upload to the
 * destination folder, as the file chooser does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaChooserActivityTest {

    /** The phone's media store: one photo and one video. */
    public static class Media extends PhoneContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("images")) {
                cursor.addRow(new Object[] { "/sdcard/DCIM/a.jpg", "image/jpeg", 10L, 1000L });
            } else {
                cursor.addRow(new Object[] { "/sdcard/DCIM/b.mp4", "video/mp4", 20L, 2000L });
            }
            return cursor;
        }
    }

    public static class Uploads {
        final List<FileTaskMessage> messages = new ArrayList<FileTaskMessage>();

        @Subscribe
        public void receive(FileTaskMessage message) {
            messages.add(message);
        }
    }

    @Test
    public void chosenPhotoIsPostedForUploadToTheDestination() {
        Robolectric.setupContentProvider(Media.class, "media");
        Uploads uploads = new Uploads();
        BusProvider.getInstance().register(uploads);

        MediaChooserActivity chooser = Robolectric.buildActivity(MediaChooserActivity.class,
                new Intent().putExtra("extra.destination", "/Photos/")).setup().get();
        // Newest first: the video, then the photo.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.upload(null);
        BusProvider.getInstance().unregister(uploads);

        assertEquals(1, uploads.messages.size());
        FileTaskMessage message = uploads.messages.get(0);
        assertEquals(FileTaskMessage.UPLOAD, message.getDirection());
        assertArrayEquals(new String[] { "/sdcard/DCIM/a.jpg" }, message.getItemName());
        assertArrayEquals(new String[] { "/Photos/" }, message.getItemDest());
        assertArrayEquals(new String[] { "1" }, message.getItemMime());
        assertArrayEquals(new String[] { String.valueOf(R.string.operation_upload) }, message.getItemType());
        assertTrue(chooser.isFinishing());
    }
}
