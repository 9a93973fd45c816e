/*
 * Runs in the foreground under notification id 2 and handles SET_DOWNLOADED alone; any other
 * action is dropped with no broadcast. A map read from the file serves this one request and is not
 * registered, so its change persists only in the file.
 */
package com.galbelor.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a download as done in an audio cache that is not the current one: the cache registered
 * under AUDIO_CACHE_FILENAME, else the one in the app's private file of that name, gets the key
 * with PATH, available and DOWNLOADED, and is written to its file. Broadcasts SAVED with the
 * extras of the request, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
	{
	public AudioCacheUpdater()
		{
			super("AudioCacheUpdater");
		}
	
	@Override public void onCreate()
		{
			super.onCreate();
			AudioCacheSaver.startForeground(this, 2);
		}
	
	@Override protected void onHandleIntent(final Intent intent)
		{
			if (intent == null
				|| !"com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
				return;
			String fileName = intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.roro.extra.KEY");
			// Starts as SAVED and the catch switches the action, so each handled request sends one
			// broadcast.
			Intent broadcast = new Intent("com.example.roro.AudioCacheUpdater.broadcast.SAVED");
			try
				{
					AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
					// A missing file throws FileNotFoundException, an IOException, and ends in
					// ERROR.
					if (map == null)
						try (InputStream in = openFileInput(fileName))
							{
								map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
							}
					// setFilePath has to come first: it adds the key when it is absent, while
					// setAvailable and setStatus ignore unknown keys.
					map.setFilePath(key, intent.getStringExtra("com.example.roro.extra.PATH"));
					map.setAvailable(key, true);
					// A registered map with a status listener reports DOWNLOADED to it here; a
					// freshly read map has none.
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
						{
							map.write(out);
						}
					// The request's extras, KEY and PATH among them, let the receiver match the
					// reply; the error reply carries KEY only.
					broadcast.putExtras(intent);
				}
			catch (IOException e)
				{
					broadcast.setAction("com.example.roro.AudioCacheUpdater.broadcast.ERROR");
					broadcast.putExtra("com.example.roro.extra.KEY", key);
				}
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
