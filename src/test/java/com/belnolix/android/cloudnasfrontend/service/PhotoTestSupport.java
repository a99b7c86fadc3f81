package com.belnolix.android.cloudnasfrontend.service;

import com.belnolix.android.cloudnasfrontend.PhoneContentProvider;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.belnolix.android.cloudnasfrontend.dao.EventsDataSource;
import com.belnolix.android.cloudnasfrontend.dao.PhotosUploadDataSource;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone around the photo upload tests: a camera (MediaStore's images, which notify their
 * observers as MediaStore does, and the files in the camera folder) and the Wi-Fi.
 */
public final class PhotoTestSupport {

    /** Stands for MediaStore's images table: rows kept in a list, newest first. */
    public static class Images extends PhoneContentProvider {
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean one = !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (!one || i + 1 == ContentUris.parseId(uri)) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        values[c] = rows.get(i).get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item;
            synchronized (this) {
                values.put(MediaStore.Images.ImageColumns._ID, rows.size() + 1);
                rows.add(values);
                item = ContentUris.withAppendedId(uri, rows.size());
            }
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }
    }

    private PhotoTestSupport() {
    }

    /**
     * A new phone: the camera's MediaStore, and none of the process-wide state the photo upload
     * keeps (databases opened by an earlier test, executor, service callback).
     */
    public static void newPhone() {
        ReflectionHelpers.setStaticField(PhotosUploadDataSource.class, "database", null);
        ReflectionHelpers.setStaticField(PhotosUploadDataSource.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(EventsDataSource.class, "database", null);
        ReflectionHelpers.setStaticField(EventsDataSource.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(SolveliaPhotoUploadExecutor.class, "instance", null);
        SolveliaPhotoUploadServiceBinder.getInstance().unregisterCallBack();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
    }

    /** Takes a photo: the file in the folder of the external storage, then its MediaStore row. */
    public static File takePhoto(Context context, String folder, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(("pixels of " + name).getBytes("UTF-8"));
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static void wifi(Context context, boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Whether the service is done with the look it takes at the images when it starts. */
    public static boolean lookedAtStart(Context context) {
        return log(context).contains("Executor init solvelia connection process pending photos false");
    }

    /** The messages of the photo log (events.db), newest first. */
    public static List<String> log(Context context) {
        List<String> messages = new ArrayList<String>();
        for (EventItem event : new EventsDataSource(context).getAllEventItems()) {
            messages.add(event.getEventMessage());
        }
        return messages;
    }
}
