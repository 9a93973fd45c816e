/*
 * The IntentService worker handles one request at a time. It refuses an existing target without
 * OVERWRITE, connects with the requested Accept header, checks the status code and content type,
 * then streams the body to the file. Receivers see DOWNLOADING first, a PROGRESS for each chunk,
 * and one of DOWNLOADED, CANCELLED or ERROR last. Each broadcast carries every extra of the
 * request, so it can be matched to its caller.
 */
package com.galbelor.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a web address into a file of the audio cache and reports each step as a local
 * broadcast that carries the extras of the request.
 */
public class FileDownloader extends IntentService
	{
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/* Set when the service is destroyed, so a running transfer stops. */
	private volatile boolean mCancelled;
	
	public FileDownloader()
		{
			super("FileDownloader");
		}
	
	@Override public void onCreate()
		{
			super.onCreate();
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
	@Override public void onDestroy()
		{
			// Seen by the worker's read loop, which then stops the transfer and reports CANCELLED.
			mCancelled = true;
			super.onDestroy();
		}
	
	/* Downloads FROM_URI into TO_PATH. Without OVERWRITE an existing file is kept and ends in
	   ERROR. A non-2xx answer, an unacceptable content type or an I/O failure ends in ERROR, a
	   stop in CANCELLED; neither leaves a file. */
	@Override protected void onHandleIntent(final Intent intent)
		{
			if (intent == null)
				return;
			File file = new File(intent.getStringExtra("com.example.roro.extra.TO_PATH"));
			// Sent before the overwrite check, so a refused request yields DOWNLOADING followed by
			// ERROR.
			broadcast("DOWNLOADING", intent);
			if (file.exists() && !intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", false))
				{
					broadcastError(intent, file.getPath() + " exists");
					return;
				}
			HttpURLConnection connection = null;
			try
				{
					connection = (HttpURLConnection) new URL(
						intent.getStringExtra("com.example.roro.extra.FROM_URI")).openConnection();
					connection.setRequestProperty("Accept",
						intent.getStringExtra("com.example.roro.extra.ACCEPT_HEADER"));
					int responseCode = connection.getResponseCode();
					// Integer division keeps the hundreds digit: 200 and 206 pass, while 304, 404
					// and the -1 given for a response that is not valid HTTP fail.
					if (responseCode / 100 != 2)
						throw new IOException("HTTP " + responseCode + " " + connection.getURL());
					String contentType = connection.getContentType();
					ArrayList< String > unacceptableMimeTypes = intent.getStringArrayListExtra(
						"com.example.roro.extra.UNACCEPTABLE_MIME_TYPES");
					// Only the media type before any parameters is compared, e.g. "text/html;
					// charset=UTF-8" matches "text/html"; an absent header or list lets any type
					// through.
					if (contentType != null && unacceptableMimeTypes != null
						&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
						throw new IOException("Unacceptable content type " + contentType);
					// This is -1 when the server sends no length, so receivers can get a
					// TOTAL_BYTES of -1.
					long totalBytes = connection.getContentLengthLong();
					long progressBytes = 0;
					// FileOutputStream truncates an existing file and does not create missing
					// directories, so a missing cache directory ends in ERROR.
					try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file))
						{
							byte[] buffer = new byte[8192];
							// The flag is checked before each read, so a stop takes effect within
							// one chunk of at most 8192 bytes.
							for (int count; !mCancelled && (count = in.read(buffer)) >= 0; )
								{
									out.write(buffer, 0, count);
									progressBytes += count;
									Intent progress = broadcastIntent("PROGRESS", intent);
									progress.putExtra("com.example.roro.extra.PROGRESS_BYTES", progressBytes);
									progress.putExtra("com.example.roro.extra.TOTAL_BYTES", totalBytes);
									mLocalBroadcastManager.sendBroadcast(progress);
								}
						}
					// Checked after both streams are closed, so the partial file can be deleted.
					if (mCancelled)
						{
							file.delete();
							broadcast("CANCELLED", intent);
						}
					else
						broadcast("DOWNLOADED", intent);
				}
			catch (IOException e)
				{
					file.delete();
					broadcastError(intent, e.getMessage());
				}
			finally
				{
					// Runs on every path, including the throws from the status and type checks.
					if (connection != null)
						connection.disconnect();
				}
		}
	
	/* Returns a FileDownloader broadcast that carries every extra of the request. */
	private static Intent broadcastIntent(final String name, final Intent request)
		{
			Intent intent = new Intent("com.example.roro.FileDownloader.broadcast." + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtras(request);
			return intent;
		}
	
	private void broadcast(final String name, final Intent request)
		{
			mLocalBroadcastManager.sendBroadcast(broadcastIntent(name, request));
		}
	
	private void broadcastError(final Intent request, final String message)
		{
			Intent error = broadcastIntent("ERROR", request);
			error.putExtra("com.example.roro.extra.ERROR_MESSAGE", message);
			mLocalBroadcastManager.sendBroadcast(error);
		}
	}
