/*
 * Runs File.delete on an AsyncTask worker and passes the outcome to a callback on the main thread;
 * AudioCacheMap uses it for the files of evicted items.
 */
package com.galbelor.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask< String, Void, Boolean >
	{
	public interface DeleteCallback
		{
			void onDeleted(boolean success);
		}
	
	private final DeleteCallback mCallback;
	
	public FileDeleteTask(final DeleteCallback callback)
		{
			mCallback = callback;
		}
	
	/* Success means the path no longer exists. */
	@Override protected Boolean doInBackground(final String... paths)
		{
			File file = new File(paths[0]);
			// delete() returns false for a path that is already gone, so the exists check counts
			// that as success.
			return file.delete() || !file.exists();
		}
	
	@Override protected void onPostExecute(final Boolean success)
		{
			if (mCallback != null)
				mCallback.onDeleted(success);
		}
	}
