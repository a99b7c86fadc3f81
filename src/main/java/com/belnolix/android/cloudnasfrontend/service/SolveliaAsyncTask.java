/*
 * Defines an AsyncTask-like lifecycle: execute, doInBackground on a worker, publishProgress, then
 * finish with the result. SolveliaInternalHandler, bound to the main looper, receives result,
 * progress and cancel messages wrapped in SolveliaAsyncTaskResult and calls finish,
 * onProgressUpdate or onCancelled on the main thread. Subclasses supply execution, cancellation,
 * status and result retrieval.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Abstract task modelled on Android's AsyncTask

public abstract class SolveliaAsyncTask <Params, Progress, Result> {

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    /**
     * Values of Message.what understood by SolveliaInternalHandler.
     */
    protected static final int MESSAGE_POST_RESULT = 0x1;
    protected static final int MESSAGE_POST_PROGRESS = 0x2;
    protected static final int MESSAGE_POST_CANCEL = 0x3;

    /**
     * Pairs a task with its data; a result message uses only mData[0], while a progress message
     * passes the whole array.
     */
    protected static class SolveliaAsyncTaskResult<Data> {
        protected final SolveliaAsyncTask<?, ?, ?> mTask;
        protected final Data[] mData;

        protected SolveliaAsyncTaskResult(SolveliaAsyncTask<?, ?, ?> task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    /**
     * Serves the main thread, whichever thread first loads the task class, so results never wait
     * on a worker thread's loop.
     */
    static class SolveliaInternalHandler<Result> extends Handler {

        SolveliaInternalHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a SolveliaAsyncTaskResult, or this cast throws.
            SolveliaAsyncTaskResult result = (SolveliaAsyncTaskResult) msg.obj;
            // msg.what picks the callback; each runs on the main thread, on the task stored in the
            // message.
            switch (msg.what) {
            case MESSAGE_POST_RESULT:
                // Goes through finish rather than onPostExecute, so the subclass decides what
                // completing means.
                result.mTask.finish(result.mData[0]);
                break;
            case MESSAGE_POST_PROGRESS:
                result.mTask.onProgressUpdate(result.mData);
                break;
            case MESSAGE_POST_CANCEL:
                result.mTask.onCancelled();
                break;
            default:
                // Unknown codes are logged and otherwise ignored.
                Log.w("solveLia", "Warning - unknow message type " + msg.what);
                break;
            }
        }
    }

    /**
     * Carries the params to the Callable that runs the background work.
     */
    protected abstract static class SolveliaWorkerRunnable<Params, Result> implements Callable<Result>{
        protected Params[] mParams;
    }

    @SuppressWarnings("unused")
    public abstract SolveliaAsyncTask<Params, Progress, Result> execute(Params... params);

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public abstract boolean cancel(boolean mayInterruptIfRunning);

    public abstract boolean isCancelled();

    public abstract Status getStatus();

    protected abstract void publishProgress(Progress... values);

    @SuppressWarnings("unused")
    public abstract Result get() throws InterruptedException, ExecutionException;

    @SuppressWarnings("unused")
    public abstract Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException;

    /**
     * Called on the main thread by the handler with the task's result.
     */
    protected abstract void finish(Result result);
}
