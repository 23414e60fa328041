/*
 * Base AsyncTask whose ourExecute starts the task on the shared thread pool when Commun.SDK is
 * Honeycomb or later, so tasks run in parallel, and with plain execute otherwise.
 */
package com.ixdetia.africanmusic.shared;

import android.os.AsyncTask;
import android.os.Build;

/*
 * Helps us account for versions of android when executing the task
 */

public class MyAsync<R, Progress, T> extends AsyncTask<R, Progress, T> {
	
	public AsyncTask<R, Progress, T> ourExecute(R... params) {
		AsyncTask<R, Progress, T> ourAsync;
		
		if (Commun.SDK >= Build.VERSION_CODES.HONEYCOMB) {
			ourAsync = executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			ourAsync = execute(params);
		}
		
		return ourAsync;
	}

	@Override
	protected T doInBackground(R... params) {
		return null;
	}
}
