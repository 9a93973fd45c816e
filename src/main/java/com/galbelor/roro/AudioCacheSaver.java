/*
 * The worker writes the registered map while holding that map's lock. Every request ends in
 * exactly one local broadcast, SAVED or ERROR, carrying the file name.
 */
package com.galbelor.roro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR when there is no such cache or the write fails.
 */
public class AudioCacheSaver extends IntentService
	{
	public AudioCacheSaver()
		{
			super("AudioCacheSaver");
		}
	
	/* Puts a service started with startForegroundService() in the foreground, as Android 8+
	   requires, with a notification on the channel that AudioCacheService makes. */
	static void startForeground(final Service service, final int notificationId)
		{
			// Shared with AudioCacheUpdater, which passes id 2 so that its notification does not
			// replace this service's id 1.
			service.startForeground(notificationId,
				new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
	
	@Override public void onCreate()
		{
			super.onCreate();
			// Done in onCreate, which runs before any request is handled.
			startForeground(this, 1);
		}
	
	@Override protected void onHandleIntent(final Intent intent)
		{
			if (intent == null)
				return;
			String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// Stays ERROR unless write() returns. When no map is registered, the file is never
			// opened, so the stored copy is kept.
			String result = "ERROR";
			if (map != null)
				try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
					{
						map.write(out);
						result = "SAVED";
					}
				catch (IOException e)
					{
						// Reported as ERROR
					}
			Intent broadcast = new Intent("com.example.roro.AudioCacheSaver.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.roro.extra.FILENAME", fileName);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
