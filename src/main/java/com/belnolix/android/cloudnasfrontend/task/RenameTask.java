package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.IOException;
import java.util.Calendar;

/**
 * Rename asynchronous task
 */
public class RenameTask extends AsyncTask<String, Void, Integer> {

    private int mimeType;

    private final DaoManager webDavManager;

    private Exception error;
    private String sourceUrl;
    private String destinationUrl;
    private long size;
    private final Context context;

    private static final int ATTEMPTS_MAX = 20;
    private static final int ATTEMPTS_DELAY = 1000;

    public RenameTask(Context context, DaoManager webDavManager) {
        super();
        this.webDavManager = webDavManager;
        this.context = context;
    }

    /**
     * Helper to instantiate and post a new bus message (as we can send multiple similar)
     */
    private void postErrorBusMessage(Exception ex){
        Calendar cal = Calendar.getInstance();
        FileErrorMessage msg = new FileErrorMessage(R.string.operation_move, sourceUrl,
                destinationUrl, size, mimeType, cal.getTime(), ex, sourceUrl);
        BusProvider.getInstance().post(msg);
    }

    /**
     * Helper to instantiate and post a new bus message (as we can send multiple similar)
     *
     */
    private void postExecuteBusMessage(){
        Calendar cal = Calendar.getInstance();
        FileCompleteMessage msg = new FileCompleteMessage(R.string.operation_move, sourceUrl,
                destinationUrl, size, mimeType, cal.getTime(), sourceUrl);
        BusProvider.getInstance().post(msg);
    }


    /**
     * Params are [0] source URL (not encoded), [1] destination URL (last element encoded), [2] MIME type code, [3] size. Always returns
     * 1; the outcome is carried by error.
     */
    @Override
    protected Integer doInBackground(String... params) {
        try {
            error = null;
            sourceUrl = params[0];
            destinationUrl = params[1];
            mimeType = Integer.parseInt(params[2]);
            size = Long.parseLong(params[3]);

            ConnectionManager.getInstance(context).checkConnection();
            // The source comes as the list holds it, the destination with only its last element
            // encoded; the rest is encoded here.
            String parent = destinationUrl.substring(0, StringUtils.stripLastSlash(destinationUrl).lastIndexOf('/'));
            String destination = StringUtils.fileSplitEncode(parent) + destinationUrl.substring(parent.length());
            webDavManager.rename(StringUtils.fileSplitEncode(sourceUrl), destination);


            //Wait for rename to be over
            int attempts = 0;
            // Polls until the destination exists, with up to 20 sleeps of 1000 ms (about 20 s).
            // After that the loop gives up without setting an error, so completion is still
            // reported.
            while(!webDavManager.isFileAvailable(destination)){
                if(attempts++ < ATTEMPTS_MAX){
                    Log.d("solveLia", "Waiting for file to be available "+destinationUrl+" -- attemp "+attempts);
                    try {
                        Thread.sleep(ATTEMPTS_DELAY);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged, and polling continues.
                        Log.e("solveLia", "Login Sleep interrupted", e);
                    }
                }
                else{
                    break;
                }
            }

        } catch (IOException e) {
            Log.e("solveLia", "Error renaming things ", e);
            error = e;
        }
        catch (Exception e){
            Log.e("solveLia", "Error renaming things ", e);
            error = e;
        }
        Log.d("solveLia", "Finished waiting for file to be available ");

        return 1;
    }

    @Override
    protected void onPostExecute(Integer i) {
        super.onPostExecute(i);
        // The outcome is sent as a bus message, not a callback. A failure in any step, including
        // the connection check, yields the error message.
        if (error == null) {
            postExecuteBusMessage();
        } else {
            postErrorBusMessage(error);
        }
    }
}
