package com.ixdetia.africanmusic.shared;

import android.os.AsyncTask;
import android.os.Build;

/*
 * Helps us account for versions of android when executing the task
 */

public class MyAsync<R, Void, T> extends AsyncTask<R, Void, T> {
	
	public AsyncTask<R, Void, T> ourExecute(R... params) {
		AsyncTask<R, Void, T> ourAsync;
		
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
