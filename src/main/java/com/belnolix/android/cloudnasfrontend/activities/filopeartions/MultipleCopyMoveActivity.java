/*
 * Copies or moves each path listed in FilesParameterSingleton into one destination folder, one
 * background job per path. On a fresh batch, onCreate adds a row for each path and starts a job
 * with the path, the row index as a string, the destination and the operation. Each job picks a
 * free target name, calls the DAO, then marks its row. As jobs complete, rows become done or
 * failed and the retained counter drops. The last job to finish shows a toast, clears a cache
 * entry and finishes the current screen with RESULT_OK.
 */
package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import android.content.Intent;
import android.os.Bundle;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.ThumbnailItem;

import java.util.List;

public class MultipleCopyMoveActivity extends MultipleActivity{

    
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        prepareLayout(R.string.multiplecopy_title);
        restoreFromRotation();
        
        // isInProgress lives in the retained task, so a screen recreated after rotation does not
        // start the batch again.
        if(!task.isInProgress){
            if(FilesParameterSingleton.getInstance().getFilesItemsName() != null){
            	List<String> items = FilesParameterSingleton.getInstance().getFilesItemsName();
                // Only the first destination entry is used.
                String destination = (String) FilesParameterSingleton.getInstance().getFilesItemsDestination().get(0);
                String operation = FilesParameterSingleton.getInstance().getFilesItemsOperation();
                if(items!=null && !items.isEmpty()){
                    task.nbElementToProcess = items.size(); 
                    task.isInProgress=true;
                    for(int i=0; i<items.size();i++){
                        task.adapter.add(createThumbnail(items.get(i),R.string.multiple_todo));
                        // The row is added before its job starts, and the index passed along is
                        // that row's position, since rows are added in list order.
                        new MultipleCopyMoveAsyncTask().execute(items.get(i), Integer.toString(i),destination,operation);
                    }
                    task.adapter.notifyDataSetChanged();
                    
                }
            }
        }
    }
    
    /**
     * Move is carried out as a DAO rename.
     */
    public void renameFile(final String srcFilePath, final String dstFilePath) throws RackSpaceException {
		daoManager.rename(srcFilePath, dstFilePath);
	}

    public void copyFile(final String srcFilePath, final String dstFilePath) throws RackSpaceException {
		daoManager.copy(srcFilePath, dstFilePath);	
	}

    
    private class MultipleCopyMoveAsyncTask extends SolveliaOperationAsyncTask<String, Integer, Boolean>{
        private String currentName;
        private int currentPosition;
        private String currentDestination;
        private String currentOperation;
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

        /**
         * Overridden to return false without cancelling the task.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            error=null;
            try {
                currentName= params[0];
                currentPosition= Integer.parseInt(params[1]);
                currentDestination=params[2];
                currentOperation=params[3];
                // The list's paths are encoded here, where they reach the DAO.
                String source = StringUtils.fileSplitEncode(currentName);
                // The trailing slash lets the file name be appended straight to the folder path.
                String destination = StringUtils.fileSplitEncode(currentDestination) + "/";
                String filename = StringUtils.splitToLastElementUndecoded(source);

                // If "dst/a.txt" and "dst/(1)a.txt" both exist, the loop stops at i = 2 and the
                // target becomes "dst/(2)a.txt".
                if(daoManager.isFileAvailable(destination+filename)){
                    // Find the first free "(n)" prefix for the destination name
                    int i = 1;
                    while(daoManager.isFileAvailable(destination + "(" + i + ")" + filename)){
                        i++;
                    }
                    // An operation other than copy or move makes no DAO call, and the row is still
                    // marked done because no error is recorded.
                    if (ITEMS_OPERATION_COPY.equals(currentOperation)){
                        copyFile(source, destination + "(" + i + ")" + filename);
                    } else if (ITEMS_OPERATION_MOVE.equals(currentOperation)){
                        renameFile(source, destination + "(" + i + ")" + filename);
                    }
                }else{
                    if (ITEMS_OPERATION_COPY.equals(currentOperation)){
                        copyFile(source, destination + filename);
                    } else if (ITEMS_OPERATION_MOVE.equals(currentOperation)){
                        renameFile(source, destination + filename);
                    }
                }
                // Progress is published only after the DAO call returns, and not at all when it
                // throws.
                publishProgress(currentPosition);
            } catch (Exception e) {
                error=e;
                Log.e("solveLia", "Error when multi copying", e);
            }
            // Always returns false; success or failure is carried by the error field instead.
            return false;
        }
        
        
        @Override
        protected void onProgressUpdate (Integer... values){
            super.onProgressUpdate(values);
            if(values!=null && task.isAlive){
                // Writes through the retained adapter, so the change reaches whichever screen now
                // shows the batch.
                ThumbnailItem item = (ThumbnailItem) task.adapter.getItem(values[0]);
                updateThumbnail(item, R.string.multiple_doing);
                task.adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if(task.isAlive){
                // Counted only while the batch is alive, so after a back press the final step
                // never runs.
                task.nbElementToProcess-=1;
                ThumbnailItem item;
                if(error == null){
                    item = (ThumbnailItem) task.adapter.getItem(currentPosition);
                    updateThumbnail(item, R.string.multiple_done);
                    task.adapter.notifyDataSetChanged();
                }else{
                    item = (ThumbnailItem) task.adapter.getItem(currentPosition);
                    updateThumbnail(item, R.string.multiple_failed);
                    task.adapter.notifyDataSetChanged();
                }
    
                if(task.nbElementToProcess==0){
                    // The screen that launched this job may already be destroyed, so the finish
                    // goes to the one registered now.
                    MultipleActivity activity = currentScreen();
                    ToastMessage.toast(activity, R.string.multiple_complete);
                    // Only the path handled by the last job to finish is invalidated.
                    daoManager.invalidateCache(currentName);
                    try {
                        // onPostExecute runs on the main thread, so this pause holds the screen
                        // for one second before it finishes.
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
