/*
 * Runs on the IntentService worker, one request at a time. It opens the private file, parses it
 * with AudioCacheMap.read at the default cache size, and hands the map to AudioCacheService before
 * any receiver hears LOADED.
 */
package com.galbelor.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new audio cache, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when the file is missing, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService
	{
	public AudioCacheLoader()
		{
			super("AudioCacheLoader");
		}
	
	@Override protected void onHandleIntent(final Intent intent)
		{
			if (intent == null)
				return;
			String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
			String result;
			try (InputStream in = openFileInput(fileName))
				{
					AudioCacheService.registerCacheMap(fileName,
						AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
					result = "LOADED";
				}
			catch (FileNotFoundException e)
				{
					result = "FILE_NOT_FOUND";
				}
			catch (IOException e)
				{
					result = "ERROR";
				}
			Intent broadcast = new Intent("com.example.roro.AudioCacheLoader.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.roro.extra.FILENAME", fileName);
			// Passed through unchanged, false when absent; the loader only reports the flag and
			// leaves any merge to the receiver.
			broadcast.putExtra("com.example.roro.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false));
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
