/*
 * Deletes each path listed in FilesParameterSingleton, one background job per path, and shows each
 * file's status in a row. Rows, counters and the screen hand-off on rotation come from
 * MultipleActivity. Each job encodes its path, marks its row as in progress, deletes the file and
 * records any exception. Its completion callback then marks the row done or failed. The last job
 * to finish shows a toast and finishes the current screen with RESULT_OK. deleteThumbnails removes
 * size-prefixed copies of a file that sit next to it.
 */
package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import android.content.Intent;
import android.os.Bundle;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ThumbnailUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.ThumbnailItem;

import java.io.IOException;
import java.util.List;

public class MultipleDeleteActivity extends MultipleActivity{
    
    public final static String ITEMS= "MultipleDeleteActivity.Items";
    
    
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        prepareLayout(R.string.multipledeletion_title);
        restoreFromRotation();
        
        if(!task.isInProgress){
            if(FilesParameterSingleton.getInstance().getFilesItemsName() != null){
            	final List<String> items = FilesParameterSingleton.getInstance().getFilesItemsName();
                if(items!=null && !items.isEmpty()){
                    task.nbElementToProcess = items.size(); 
                    task.isInProgress=true;
                    // onCreate already runs on the main thread, so this Runnable runs at once; the
                    // rows exist before notifyDataSetChanged below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i=0; i<items.size();i++){
                                task.adapter.add(createThumbnail(items.get(i),R.string.multiple_todo));
                                // The index string is parsed back into the row position in
                                // doInBackground.
                                new MultipleDeleteAsyncTask().execute(items.get(i), Integer.toString(i));
                            }
                        }
                    });
                    task.adapter.notifyDataSetChanged();
                    
                }
            }
        }
    }
    
    /**
     * For each size prefix p, inserts p before the last path segment: "dir/pic.jpg" gives
     * "dir/ppic.jpg", and a path without a slash gets p in front of the whole path. Only files
     * that exist are deleted.
     */
    private void deleteThumbnails(final String src) throws IOException {
        for(String sizeName: ThumbnailUtils.SIZESNAME){
            String currentPath = src.substring(0, src.lastIndexOf('/') +1) + sizeName + src.substring(src.lastIndexOf('/') +1);
            if(daoManager.isFileAvailable(currentPath)){
                daoManager.deleteFile(currentPath);
            }
        }
    }
    
    private class MultipleDeleteAsyncTask extends SolveliaOperationAsyncTask<String, Integer, Boolean>{
        private String currentName;
        private int currentPosition;
        private Exception error;
        
   
        @Override
        public String getName() {
            return null;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public SolveliaOperation<String, Integer, Boolean> duplicate() {
            return null;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            error=null;
            try {
            	Log.d("solveLia", "Multiple Delete currentName " + currentName);
                // The list's paths are encoded here, where they reach the DAO.
                currentName= StringUtils.fileSplitEncode(params[0]);
                currentPosition= Integer.parseInt(params[1]);
                Log.d("solveLia", "Multiple Delete currentName " + currentName);
                // Published before the delete, so the row shows in progress while the deletion
                // runs.
                publishProgress(currentPosition);
                daoManager.deleteFile(currentName);
            } catch (Exception e) {
                error=e;
                Log.e("solveLia", "Error when multi deleting", e);
            }
            // Always returns false; success or failure is carried by the error field instead.
            return false;
        }
        
        
        @Override
        protected void onProgressUpdate (Integer... values){
            super.onProgressUpdate(values);
            if(values!=null && task.isAlive){
                final ThumbnailItem item = (ThumbnailItem) task.adapter.getItem(values[0]);
                updateThumbnail(item, R.string.multiple_doing);
                // onProgressUpdate already runs on the main thread, so the posted Runnable runs at
                // once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        task.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if(task.isAlive){
                // Counted only while the batch is alive, so after a back press the final step
                // never runs.
                task.nbElementToProcess-=1;
                if(error == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // currentPosition was set in doInBackground and selects this job's
                            // row.
                            ThumbnailItem item = (ThumbnailItem) task.adapter.getItem(currentPosition);
                            updateThumbnail(item, R.string.multiple_done);
                            task.adapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ThumbnailItem item = (ThumbnailItem) task.adapter.getItem(currentPosition);
                            updateThumbnail(item, R.string.multiple_failed);
                            task.adapter.notifyDataSetChanged();
                        }
                    });
                }
    
                if(task.nbElementToProcess==0){
                    // The screen that launched this job may already be destroyed, so the toast and
                    // the finish go to the one registered now.
                    final MultipleActivity activity = currentScreen();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastMessage.toast(activity, R.string.multiple_complete);
                        }
                    });
                    // Only the encoded path of the last job to finish is invalidated.
                    daoManager.invalidateCache(currentName);
                    try {
                        // This runs on the main thread, so the screen is held for one second
                        // before it finishes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("solveLia", "Error when interrupting sleep", e);
                    }
                    Intent intent = activity.getIntent();
                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                }
            }
        }
    }
    
}
