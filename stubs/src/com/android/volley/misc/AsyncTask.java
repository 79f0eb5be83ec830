/*
 * Stand-in for com.android.volley.misc.AsyncTask (library not served). Written for this project
 * from its callers: onPreExecute runs on the calling thread, doInBackground on a background
 * executor, and onPostExecute is posted to the main looper.
 */
package com.android.volley.misc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "volley-misc-task-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * Runs onPreExecute now, then doInBackground off the calling thread, then onPostExecute with
     * its result on the main thread.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // There is no status check, so a second execute runs the task again; android.os.AsyncTask,
        // which the library task follows, throws IllegalStateException instead. There is also no
        // cancel or progress.
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
