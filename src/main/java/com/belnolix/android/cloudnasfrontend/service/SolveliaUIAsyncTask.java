/*
 * Runs doInBackground for every instance of every subclass on one shared background thread, so
 * tasks run one at a time in the order execute submits them. Each task wraps its worker in a
 * FutureTask whose done() posts to a shared SolveliaAsyncTask handler: code 1 with the result, 3
 * on cancellation, and publishProgress sends code 2. execute may be called once; finish passes the
 * result to onPostExecute, or null if cancelled, then marks the task FINISHED.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.os.Process;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a re-implementation of the SolveliaAsyncTask, running its tasks one at a time
 * on a dedicated background executor.
 *
 * @see {@link com.belnolix.android.cloudnasfrontend.service.SolveliaAsyncTask} for more details and documentation.
 */
public abstract class SolveliaUIAsyncTask<Params, Progress, Result> extends SolveliaOperation<Params, Progress, Result>
{
    private final static int CORE_POOL_SIZE = 1;
    private final static int MAXIMUM_POOL_SIZE = 1;
    private final static int KEEP_ALIVE = 1;
    /**
     * With the queue effectively unbounded, ThreadPoolExecutor never adds a thread beyond the one
     * core thread, which keeps tasks serial.
     */
    private final static BlockingQueue<Runnable> sUIWorkQueue =
            new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE);
    private final static ThreadFactory sUIThreadFactory = new ThreadFactory()
    {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r)
        {
            // Threads are named "syncTask #1", "syncTask #2" and so on, in creation order.
            return new Thread(r, "syncTask #" + mCount.getAndIncrement());
        }
    };
    private final static ThreadPoolExecutor sUIExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sUIWorkQueue, sUIThreadFactory);
    private final static SolveliaAsyncTask.SolveliaInternalHandler<?> sUIHandler = new SolveliaAsyncTask.SolveliaInternalHandler<>();
    private final SolveliaAsyncTask.SolveliaWorkerRunnable<Params, Result> mUIWorker;
    private final FutureTask<Result> mUIFuture;
    private volatile SolveliaAsyncTask.Status mUIStatus = SolveliaAsyncTask.Status.PENDING;

    public SolveliaUIAsyncTask()
    {
        mUIWorker = new SolveliaAsyncTask.SolveliaWorkerRunnable<Params, Result>()
        {
            @Override
            public Result call()
            {
                // Sets the pool thread to background priority, which stays for later tasks on the
                // same thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                return SolveliaUIAsyncTask.this.doInBackground(mParams);
            }
        };
        // done() runs on the pool thread after the worker finishes, fails or is cancelled.
        mUIFuture = new FutureTask<Result>(mUIWorker)
        {
            @Override
            protected void done()
            {
                Result result = null;
                try
                {
                    result = get();
                }
                catch (InterruptedException e)
                {
                    Log.e("solveLia", "InterruptedException Error in solvelia async task", e);
                    ErrorReporter.getInstance2().reportException(e);
                }
                catch (ExecutionException e)
                {
                    // A doInBackground exception arrives here; it is logged and reported, and
                    // result stays null but is still posted with code 1.
                    Log.e("solveLia", "ExecutionException Error in solvelia async task", e);
                    ErrorReporter.getInstance2().reportException(e);
                }
                catch (CancellationException e)
                {
                    // 3: the task was cancelled
                    sUIHandler.obtainMessage(3, new SolveliaAsyncTask.SolveliaAsyncTaskResult(SolveliaUIAsyncTask.this, (Object[]) null)).sendToTarget();
                    // Returning skips the result message, so a cancelled task posts only code 3.
                    return;
                }

                // 1: post the result
                sUIHandler.obtainMessage(1, new SolveliaAsyncTask.SolveliaAsyncTaskResult(SolveliaUIAsyncTask.this, result)).sendToTarget();
            }
        };
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        boolean cancelled = mUIFuture.cancel(mayInterruptIfRunning);
        // Removes cancelled futures still waiting in the queue so they do not hold a place there.
        SolveliaUIAsyncTask.sUIExecutor.purge();
        return cancelled;
    }

    @Override
    protected abstract Result doInBackground(Params... params);

    @Override
    public final SolveliaUIAsyncTask<Params, Progress, Result> execute(Params... params)
    {
        if (mUIStatus != SolveliaAsyncTask.Status.PENDING)
        {
            switch (mUIStatus)
            {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // Set before onPreExecute, so a second execute call fails even if onPreExecute throws.
        mUIStatus = SolveliaAsyncTask.Status.RUNNING;

        // Runs on the thread that called execute, before any background work.
        onPreExecute();

        // Assigned before submitting because the worker reads mParams when it runs.
        mUIWorker.mParams = params;
        SolveliaUIAsyncTask.sUIExecutor.execute(mUIFuture);


        return this;
    }

    @Override
    public final Result get() throws InterruptedException, ExecutionException
    {
        return mUIFuture.get();
    }

    @Override
    public final Result get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        return mUIFuture.get(timeout, unit);
    }

    @Override
    public final SolveliaAsyncTask.Status getStatus()
    {
        return mUIStatus;
    }

    @Override
    public final boolean isCancelled()
    {
        return mUIFuture.isCancelled();
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Result result) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
    }

    @Override
    protected final void publishProgress(Progress... values) {
        // 2: post a progress update
        sUIHandler.obtainMessage(2,
                new SolveliaAsyncTask.SolveliaAsyncTaskResult<Progress>(this, values)).sendToTarget();
    }

    @Override
    protected void finish(Result result)
    {
        if (isCancelled())
        {
            // A cancelled task gets onPostExecute(null) instead of its result.
            onPostExecute(null);
        }
        else
        {
            onPostExecute(result);
        }
        mUIStatus = SolveliaAsyncTask.Status.FINISHED;
    }

}
