/*
 * Gives the app's background tasks one AsyncTask base and a shared executor that runs them in
 * parallel.
 */
package com.draviria.apple1.account;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Base of the app's background work. Tasks started on executor run side by side.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * AsyncTask's shared thread pool; tasks passed to executeOnExecutor with it can overlap
	 * instead of queuing one after another.
	 */
	public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
}
