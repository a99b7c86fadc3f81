/*
 * Receives files shared from another app through ACTION_SEND or ACTION_SEND_MULTIPLE, resolves
 * each content Uri to a local path, and starts one UploadFileTask per file toward a destination
 * folder. onCreate prepares the layout, restores state and calls dispatchOperations, which does
 * its work only while task.isInProgress is false. Every task reports back through the shared async
 * callbacks, which update the thumbnail at the task's index in task.adapter and count down
 * task.nbElementToProcess. When that counter reaches zero, the cache entry for the destination is
 * invalidated and the current screen finishes with RESULT_OK.
 */
package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskFileUpload;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.task.UploadFileTask;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.ThumbnailItem;

import java.util.ArrayList;

/*
 * Multiple upload activity
 */
public class MultipleUploadActivity extends MultipleActivity {

    /**
     * Request code multiple upload
     */
    public static final int MULTIUPLOAD_REQUESTCODE = 26;
    /**
     * Intent extra keys; within this class only MULTIUPLOAD_PATH is read, as the destination
     * folder of the uploads.
     */
    public static final String MULTIUPLOAD_INTENTORIGIN = "MultipleUploadActivity.Intent.Origin";
    public static final String MULTIUPLOAD_PATH = "MultipleUploadActivity.UploadPath";
    public static final String ITEMS_NAME = "MultipleUploadActivity.Items.Name";
    public static final String ITEMS_SIZE = "MultipleUploadActivity.Items.Size";
    public static final String ITEMS_MIME = "MultipleUploadActivity.Items.Mime";
    /**
     * Set by dispatchOperations; the cache key invalidated at the end of the uploads is this value
     * followed by an underscore.
     */
    private String currentDestination;

    /**
     * Callbacks shared by every UploadFileTask started here; the index each one receives is the
     * adapter position of its thumbnail, so indices must follow the order in which thumbnails were
     * added.
     */
    protected ASyncTaskFileUpload async = new ASyncTaskFileUpload() {

        @Override
        public void postError(int index, Exception e) {

            ThumbnailItem thumbnail = (ThumbnailItem) MultipleUploadActivity.this.task.adapter
                    .getItem(index);
            updateThumbnail(thumbnail, R.string.multiple_failed, -1);
            MultipleUploadActivity.this.task.adapter.notifyDataSetChanged();
            // Pre-decrement: with two uploads pending and this one failing, the counter goes from
            // 2 to 1 and the screen stays open.
            if (--MultipleUploadActivity.this.task.nbElementToProcess == 0) {
                MultipleActivity activity = currentScreen();
                daoManager.invalidateCache(currentDestination + "_");
                activity.setResult(RESULT_OK, activity.getIntent());
                activity.finish();
            }

        }

        @Override
        public void postExecuteUpload(int idx, FileItem fileResult) {
            // Results that arrive once task.isAlive is false are ignored, counter decrement
            // included.
            if (MultipleUploadActivity.this.task.isAlive) {
                MultipleUploadActivity.this.task.nbElementToProcess--;
                ThumbnailItem thumbnail = (ThumbnailItem) MultipleUploadActivity.this.task.adapter
                        .getItem(idx);
                updateThumbnail(thumbnail, R.string.multiple_done, -1);
                MultipleUploadActivity.this.task.adapter.notifyDataSetChanged();

                if (MultipleUploadActivity.this.task.nbElementToProcess == 0) {
                    MultipleActivity activity = currentScreen();
                    ToastMessage.toast(activity, R.string.multiple_complete);
                    // drop the cache of the destination folder
                    daoManager
                            .invalidateCache(currentDestination
                                    + "_");
                    // wait 1000ms before returning
                    try {
                        // The one-second pause runs before finish; if interrupted, the error is
                        // logged and the screen still finishes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("solveLia", "Upload interruption error", e);
                    }

                    // The incoming intent is handed back unchanged as the result data.
                    Intent intent = activity.getIntent();
                    activity.setResult(RESULT_OK, intent);
                    activity.finish();

                }
            }
        }

        @Override
        public void setProgress(int idx, long transferred, long total) {
            ThumbnailItem thumbnail = (ThumbnailItem) MultipleUploadActivity.this.task.adapter
                    .getItem(idx);
            // The percentage is computed in float before the cast: 512 of 2048 bytes gives 100.0 *
            // 512 / 2048 = 25.0, shown as 25.
            updateThumbnail(thumbnail, R.string.multiple_doing,
                    (int) (100.0F * transferred / total));
            MultipleUploadActivity.this.task.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Switch and run one of all possible multiple operations
     */
    private void dispatchOperations() {

        // The flag is set before any work, so a later call, such as the one from onActivityResult
        // through onCreate, starts nothing while it stays set.
        if (!this.task.isInProgress) {
            this.task.isInProgress = true;

            Bundle b = this.getIntent().getExtras();

            String action = this.getIntent().getAction();

            // check for upload from third party app
            if (b != null) {

                // absolute current upload path (file explorer)
                this.currentDestination = b.getString(MultipleUploadActivity.MULTIUPLOAD_PATH);
                // Without an explicit path, uploads go to the connection's default URI with a
                // trailing slash added.
                if (this.currentDestination == null) {
                    this.currentDestination = this.webDavConnection.getDefaultUri() + "/";
                }

                // Uploads start only when EXTRA_STREAM is present and the action is one of the two
                // send actions; any other intent queues nothing.
                if (b.containsKey(Intent.EXTRA_STREAM)
                        && Intent.ACTION_SEND.equals(action)) {

                    // single upload
                    this.singleUpload(b, currentDestination);
                } else if (b.containsKey(Intent.EXTRA_STREAM)
                        && Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                    // multiple upload
                    this.multipleUpload(b, currentDestination);
                }

            }
        }

    }

    /**
     * Handle multiples upload
     *
     * @param b
     */
    @SuppressWarnings("deprecation")
    private void multipleUpload(Bundle b, String currentDestination) {
        // getParcelableArrayList returns null when the value is missing or not a list; then the
        // adapter and counter are left as they were.
        ArrayList<Parcelable> currentIntentUploadList = b
                .getParcelableArrayList(Intent.EXTRA_STREAM);

        if (currentIntentUploadList != null) {

            task.adapter.clear();
            task.adapter.notifyDataSetChanged();

            // write into array adapter
            task.nbElementToProcess = currentIntentUploadList.size();
            int idx = 0;
            for (Parcelable currentParcelableUri : currentIntentUploadList) {
                Uri uri = (Uri) currentParcelableUri;
                // The MediaStore DATA column gives the path when the provider exposes it;
                // otherwise, and when the query returns null, the Uri's own path is used.
                Cursor cursor = getContentResolver().query(uri, null, null,
                        null, null);
                String picturePath;
                if (cursor != null) {
                    int idxSrc = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    // No row (moveToFirst false) or no DATA column (index -1) both fall back to
                    // uri.getPath().
                    picturePath = cursor.moveToFirst() && idxSrc >= 0
                            ? cursor.getString(idxSrc) : uri.getPath();
                    cursor.close();
                } else {
                    picturePath = uri.getPath();
                }

                // A Uri with no path gets no thumbnail and uses no index, which keeps idx equal to
                // the next thumbnail's adapter position.
                if (picturePath != null) {

                    task.adapter.add(createThumbnail(picturePath,
                            R.string.multiple_todo));

                    // Each task is recorded in task.asynctask and is passed its index as a string,
                    // the local path and the destination.
                    UploadFileTask asynctask = new UploadFileTask(
                            this.getApplicationContext(), this.daoManager,
                            this.async, false);

                    this.task.asynctask.add(asynctask);

                    asynctask.execute(Integer.toString(idx), picturePath,
                            currentDestination);

                    idx++;
                } else {
                    task.nbElementToProcess--;
                }

            }
            task.adapter.notifyDataSetChanged();
            // If every Uri was skipped, the counter is already 0 and no callback will ever close
            // the screen, so it finishes here.
            if (task.nbElementToProcess == 0) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * Handle single upload
     *
     * @param b
     */
    @SuppressWarnings("deprecation")
    private void singleUpload(Bundle b, String currentDestination) {
        // Path resolution is the same as in multipleUpload; when no path is found, nothing is
        // queued and the screen stays open.
        Uri uri = (Uri) b.getParcelable(Intent.EXTRA_STREAM);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String picturePath;
        if (cursor != null) {
            int idxSrc = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            picturePath = cursor.moveToFirst() && idxSrc >= 0
                    ? cursor.getString(idxSrc) : uri.getPath();
            cursor.close();
        } else {
            picturePath = uri.getPath();
        }

        if (picturePath != null) {

            this.task.adapter.clear();
            this.task.adapter.notifyDataSetChanged();

            this.task.adapter.add(
                    createThumbnail(picturePath, R.string.multiple_todo));
            // One item pending, so the first callback that completes it closes the screen.
            this.task.nbElementToProcess = 1;

            UploadFileTask asynctask = new UploadFileTask(this.getApplicationContext(), this.daoManager,
                    this.async, false);

            this.task.asynctask.add(asynctask);

            // Index "0" matches the only thumbnail, added right after the adapter was cleared.
            asynctask.execute("0", picturePath, currentDestination);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedData) {

        super.onActivityResult(requestCode, resultCode, returnedData);
        // onCreate is run again directly, re-preparing the layout and re-running
        // dispatchOperations, whose isInProgress check prevents a second start.
        this.onCreate(null);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prepareLayout(R.string.multipleupload_title);
        // State is restored before dispatchOperations reads task.isInProgress.
        this.restoreFromRotation();
        this.dispatchOperations();
    }
}
