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
 * <p/>
 * Adapted from {@link SolveliaAsyncTask}
 *
 * @param <Params>   the type of the parameters sent to the task upon execution.
 * @param <Progress> the type of the progress units published during the background
 *                   computation.
 * @param <Result>   the type of the result of the background computation.
 */
public abstract class SolveliaOperationAsyncTask<Params, Progress, Result> extends SolveliaOperation<Params, Progress, Result> {

    /**
     * A pool of one thread, so operations from every instance run one at a time, in the order they
     * were submitted.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    /**
     * Keep-alive only applies to threads above the core size. With both sizes at 1, it has no
     * effect unless core timeout is enabled.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * The capacity of Integer.MAX_VALUE means the queue never fills. So execute never rejects a
     * task, and the pool never grows past its core thread.
     */
    private static BlockingQueue<Runnable> sOperationWorkQueue =
            new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE);

    /**
     * The counter is static, so thread names keep counting across all instances, e.g. "syncTask
     * #1", "syncTask #2".
     */
    private static ThreadFactory sOperationThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "syncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Static, so every subclass shares this executor. A long operation delays all operations
     * queued behind it.
     */
    private static ThreadPoolExecutor sOperationExecutor
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sOperationWorkQueue, sOperationThreadFactory);


    /**
     * Every instance posts its result (1), progress (2) and cancellation (3) through this one
     * shared handler.
     */
    private static SolveliaAsyncTask.SolveliaInternalHandler<?> sOperationHandler = new SolveliaAsyncTask.SolveliaInternalHandler<Object>();

    /**
     * Volatile so a status written on one thread is seen by getStatus on another.
     */
    private volatile SolveliaAsyncTask.Status mOperationStatus = SolveliaAsyncTask.Status.PENDING;

    private final SolveliaAsyncTask.SolveliaWorkerRunnable<Params, Result>
            mOperationWorker = new SolveliaAsyncTask.SolveliaWorkerRunnable<Params, Result>() {
        public Result call() {
            // Background priority keeps queued operations from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // mParams is assigned in execute before the future is submitted. Handing it to the
            // executor makes it visible here.
            return SolveliaOperationAsyncTask.this.doInBackground(mParams);
        }
    };

    /**
     * Runs on the pool thread once the worker returns, throws, or is cancelled.
     */
    private final FutureTask<Result> mOperationFuture = new FutureTask<Result>(mOperationWorker) {
        @Override
        protected void done() {
            Result result = null;
            try {
                result = get();
            } catch (InterruptedException e) {
                // After an interruption or a failure, result stays null and is still posted as
                // message 1. So onPostExecute receives null for a failed run too.
                Log.e("solveLia", "InterruptedException Error in solvelia async task", e);
                ErrorReporter.getInstance().reportException(e);
            } catch (ExecutionException e) {
                Log.e("solveLia", "ExecutionException Error in solvelia async task", e);
                ErrorReporter.getInstance().reportException(e);
            } catch (CancellationException e) {
                // interrupted: message 3 reports the cancellation
                sOperationHandler.obtainMessage(3,
                        new SolveliaAsyncTask.SolveliaAsyncTaskResult(
                                SolveliaOperationAsyncTask.this, (Object[]) null)).sendToTarget();
                // A cancelled task posts only message 3 and never a result message.
                return;
            }

            // message 1 posts the result
            sOperationHandler.obtainMessage(1,
                    new SolveliaAsyncTask.SolveliaAsyncTaskResult(
                            SolveliaOperationAsyncTask.this, result)).sendToTarget();
        }
    };

    @Override
    public final SolveliaAsyncTask.Status getStatus() {
        return mOperationStatus;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * <p>Runs after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground},
     * or <tt>null</tt> if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Purges cancelled tasks from the shared executor.
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    @Override
    protected void onCancelled() {
        // A cancelled future stays in the queue until purged. This purges cancelled tasks of every
        // instance sharing the queue.
        sOperationExecutor.purge();
    }

    /**
     * Runs the task with the specified parameters.
     *
     * @param params The parameters of the task.
     * @return This instance of AsyncTask.
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *                               {@link SolveliaAsyncTask.Status#RUNNING} or {@link SolveliaAsyncTask.Status#FINISHED}.
     */
    @Override
    public final SolveliaOperationAsyncTask<Params, Progress, Result> execute(Params... params) {
        if (mOperationStatus != SolveliaAsyncTask.Status.PENDING) {
            switch (mOperationStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Status is set before onPreExecute, so a second execute call, even one made from
        // onPreExecute, throws.
        mOperationStatus = SolveliaAsyncTask.Status.RUNNING;

        // Runs on the calling thread before the task is queued.
        onPreExecute();

        mOperationWorker.mParams = params;
        // Queued behind every pending operation of every instance.
        sOperationExecutor.execute(mOperationFuture);

        return this;
    }

    /**
     * Waits if necessary for the computation to complete, and then
     * retrieves its result.
     *
     * @return The computed result.
     * @throws java.util.concurrent.CancellationException
     *                              If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException
     *                              If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted
     *                              while waiting.
     */
    @Override
    public final Result get() throws InterruptedException, ExecutionException {
        // Blocks the caller, possibly behind other instances' operations on the single worker.
        return mOperationFuture.get();
    }

    /**
     * Waits if necessary for at most the given time for the computation
     * to complete, and then retrieves its result.
     *
     * @param timeout Time to wait before cancelling the operation.
     * @param unit    The time unit for the timeout.
     * @return The computed result.
     * @throws java.util.concurrent.CancellationException
     *                              If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException
     *                              If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted
     *                              while waiting.
     * @throws TimeoutException     If the wait timed out.
     */
    @Override
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mOperationFuture.get(timeout, unit);
    }

    /**
     * Invoked after the background computation finishes. The
     * result of the background computation is passed to this step as a parameter.
     *
     * @param result The result, returned by {@link #doInBackground}.
     */
    @Override
    protected void finish(Result result) {
        // A cancellation that lands after doInBackground has returned still turns the result into
        // null.
        if (isCancelled()) {
            result = null;
        }
        onPostExecute(result);
        // Set after onPostExecute, so during that callback getStatus still reports RUNNING.
        mOperationStatus = SolveliaAsyncTask.Status.FINISHED;
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally.
     *
     * @return <tt>true</tt> if task was cancelled before it completed.
     * @see #cancel(boolean)
     */
    @Override
    public final boolean isCancelled() {
        return mOperationFuture.isCancelled();
    }

    /**
     * This method can be invoked from {@link #doInBackground} to
     * publish updates while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate}.
     *
     * @param values The progress values to update the UI with.
     * @see #onProgressUpdate
     * @see #doInBackground
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    protected final void publishProgress(Progress... values) {
        // message 2 posts the progress
        sOperationHandler.obtainMessage(2,
                new SolveliaAsyncTask.SolveliaAsyncTaskResult(
                        this, values)).sendToTarget();
    }

}
