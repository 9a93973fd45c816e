package com.galbelor.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service owns the active audio cache, starts downloaders, savers, loaders and updaters, and
 * relays their broadcasts as AudioCache broadcasts. It stays in the foreground while downloads are
 * active.
 */
public class AudioCacheService extends Service
	implements AudioCacheHost
	{
		
	/*
	  ---------------------------------------------------------------------------------------
		Global variables
	  ---------------------------------------------------------------------------------------
	*/
	
	private static Map< String, AudioCacheMap > sCacheMaps;
		// Map of audio cache file names to AudioCacheMaps
		// Access to the map through the methods registerCacheMap() and getCacheMap()
	
	private static int sDefaultCacheSize = 1024; // Default number of items in an audio cache
	
	/**
	 * This is the number of downloads counted since the service last left the foreground. It is
	 * never below zero after a completion is handled.
	 */
	private int mActiveDownloads;
	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;
	private Set< String > mPendingDownloads; // of String (web addresses) or null
		// Set of web addresses that are queued for download or being downloaded
		// Use methods addPendingDownload(), etc. to access and modify.
	
	private String loadingFileName = "";
		// The file name passed to the current loader or empty
	
	private String savingFileName = "";
		// The file name passed to a saver or empty
	
	private long lastSaveTime;
		// When the audio cache was last saved
	
	private long saveStartTime;
		// When the running saver was started
	
	private long lastChangeTime;
		// Last time the cache was changed
		
	String currentFileName = "";
		// The file name that identifies the current cache
	
	private String mPendingLoadFileName = "";
		// The file name of a cache to load after the current saver completes

	LocalBroadcastManager mLocalBroadcastManager;
		// Used to broadcast events and to receive file downloader broadcasts
	
	private FileDownloaderReceiver mDownloaderReceiver;
		// Receives broadcasts from a FileDownloader
		// Registered in onCreate(); unregistered in onDestroy()
	
	private AudioCacheSaverReceiver mSaverReceiver;
		// Receives broadcasts from an AudioCacheSaver
		// Registered in onCreate(); unregistered in onDestroy()
	
	private AudioCacheLoaderReceiver mLoaderReceiver;
		// Receives broadcasts from an AudioCacheLoader
		// Registered in onCreate(); unregistered in onDestroy()
	
	private AudioCacheUpdaterReceiver mUpdaterReceiver;
		// Receives broadcasts from an AudioCacheUpdater
		// Registered in onCreate(); unregistered in onDestroy()
	
	/* Broadcasts the result of deleting a cached file. */
	private AudioCacheMap.DeleteListener mCacheListener = new AudioCacheMap.DeleteListener()
		{
			@Override public final void onDeleted(final String key,
				final String path, final boolean success)
				{
					// On failure, the error broadcast carries a message that includes the path.
					if (success)
						broadcastDeleted(key, path);
					else
						broadcastErrorWithMessage(key,
							getString(R.string.unable_to_delete_file, path));
				}
		};
				
	/**
	 * The status listener is attached in onCreate(), not here, so changes made before onCreate()
	 * are not reported.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(sDefaultCacheSize, mCacheListener);
		// The cache that is currently active or null
	
	private AudioCacheHost.StatusListener mInternalStatusListener =
		new AudioCacheHost.StatusListener()
		{
			@Override
			public final void onStatusChanged(final String key, final CacheItem.Status status)
				{
					// Every status change makes the cache dirty, because lastChangeTime moves past
					// lastSaveTime.
					lastChangeTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setAction("com.example.roro.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.roro.extra.STATUS", status.name());
					intent.putExtra("com.example.roro.extra.FILE", key);
					mLocalBroadcastManager.sendBroadcast(intent);
					// The external listener is optional and is called after the local broadcast.
					if (statusListener != null)
						statusListener.onStatusChanged(key, status);
				}
		};
	
	/**
	 * This is the listener that receives status changes after the local broadcast; it may be null.
	 */
	private AudioCacheHost.StatusListener statusListener;

	/*
	  ---------------------------------------------------------------------------------------
		Constructors
	  ---------------------------------------------------------------------------------------
	*/
	
	/* Constructor */
	public AudioCacheService()
		{
			
		}

	/*
	  ---------------------------------------------------------------------------------------
		Public methods
	  ---------------------------------------------------------------------------------------
	*/
	
	/* Returns the default audio cache size */
	static int getDefaultCacheSize()
		{
			return sDefaultCacheSize;
		}
	
	/* Registers an AudioCacheMap with a file name. */
	@SuppressWarnings("WeakerAccess")
	static public void registerCacheMap(final String fileName, final AudioCacheMap map)
		{
			// Null or empty file names are ignored. A null map removes the name instead of storing
			// null, which ConcurrentHashMap would reject.
			if (fileName != null && !fileName.isEmpty())
				{
					// The registry is static and created on first use, so maps outlive a single
					// service instance.
					if (sCacheMaps == null)
						sCacheMaps = new ConcurrentHashMap<>();
					if (map != null)
						sCacheMaps.put(fileName, map);
					else
						sCacheMaps.remove(fileName);
				}
		}
	
	private static void markNotFound(Context context, String key)
		{
			// The flag is stored as "notfound_" plus the key in the "AudioCacheService"
			// preferences. apply() writes it to disk in the background.
			if (key != null && key.length() > 0)
				{
					SharedPreferences sharedPref =
						context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
					if (sharedPref != null)
						{
							SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
							if (sharedPrefEdit != null)
								{
									sharedPrefEdit.putBoolean("notfound_" + key, true);
									sharedPrefEdit.apply();
								}
						}
				}
		}
	
	/* If the file specified by fileName is not already being saved, starts an
	   AudioCacheSaver to save the specified AudioCacheMap to the file. */
	private void startSaver(final String fileName, final AudioCacheMap cacheMap)
		{
			// Only one saver runs per file name at a time. savingFileName is cleared by the
			// matching SAVED, CANCELLED or ERROR broadcast, or when the receiver is registered or
			// unregistered.
			if (fileName != null && !fileName.isEmpty() && cacheMap != null
				&& !fileName.equals(savingFileName))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is registered under the file name before the saver starts, so the
					// name in the intent resolves through getCacheMap().
					registerCacheMap(fileName, cacheMap);
					intent.putExtra("com.example.roro.extra.FILENAME", fileName);
					savingFileName = fileName;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
		}
	
	/* Returns the audio cache map with the specified file name. If there is none, returns
	   null. */
	static public AudioCacheMap getCacheMap(final String fileName)
		{
			return fileName != null && !fileName.isEmpty() && sCacheMaps != null
				? sCacheMaps.get(fileName) : null;
		}
	
	/* If the current cache is marked as having changed, starts an AudioCacheSaver to save
	   it. */
	private void flushIfChanged()
		{
			if (isDirty())
				saveCache(currentFileName);
		}
	
	/* Sends an intent that tells the activity the web address is already in the cache. */
	private void broadcastAlreadyInCache(final String key, final String path)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FROM_URI", key);
			intent.putExtra("com.example.roro.extra.TO_PATH", path);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	/* Returns true if the cache has changed since it was last saved. */
	private boolean isDirty()
		{
			// Both times start at 0, so a new service is clean until the first status change.
			// Example: a change at 1000 and a save at 1500 is clean; a further change at 2000
			// makes it dirty again.
			return lastChangeTime > lastSaveTime;
		}
	
	/* If necessary, creates and returns a notification builder object. Returns the object. */
	@SuppressWarnings("deprecation")
	private NotificationCompat.Builder getNotificationBuilder()
		{
			// The builder is created once and reused, so progress updates change the same
			// notification. setOnlyAlertOnce() keeps each update from alerting again.
			if (mNotificationBuilder == null)
				mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
						"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			return mNotificationBuilder;
		}
	
	/**
	 * The set is created on first use and set back to null when it empties. ArraySet ignores
	 * duplicate keys.
	 */
	private void addPendingDownload(String key)
		{
			if (mPendingDownloads == null)
				mPendingDownloads = new ArraySet<>();
			mPendingDownloads.add(key);
		}

	/*
	  ---------------------------------------------------------------------------------------
		Implementation of AudioCacheHost
	  ---------------------------------------------------------------------------------------
	*/
	
	/* Starts saving the current cache to the specified file. */
	final void saveCache(final String fileName)
		{
			startSaver(fileName, cacheMap);
		}
	
	/* If the audio cache contains the specified key, sets the size of the item. */
	@SuppressWarnings("SameParameterValue")
	@Override public final void setItemSize(final String key, final int size)
		{
			if (cacheMap != null)
				cacheMap.setSize(key, size);
		}
	
	/* If the audio cache contains the specified key, sets the size and status of the item.
	*/
	@Override public final void setItemSizeAndStatus(
		final String key, final int size, final CacheItem.Status status)
		{
			if (cacheMap != null)
				cacheMap.setSizeAndStatus(key, size, status);
		}
	
	/* Sets the status of the cache item for the specified key if it exists. */
	@Override@SuppressWarnings("WeakerAccess")
	public final void setItemStatus(final String key, final CacheItem.Status status)
		{
			if (cacheMap != null)
				cacheMap.setStatus(key, status);
		}
	
	/* Broadcasts that the file has been downloaded. */
	@SuppressWarnings("SameParameterValue")
	final void broadcastDownloaded(final String key, final String path)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.DOWNLOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FROM_URI", key);
			intent.putExtra("com.example.roro.extra.TO_PATH", path);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	/* If the specified cache has already been loaded, sets the audio cache. Otherwise
	   starts a load of the specified file. */
	@SuppressWarnings("SameParameterValue")
	final void switchCache(final String fileName, final boolean deleteAfterLoad)
		{
				AudioCacheMap localCacheMap = getCacheMap(fileName);
				if (localCacheMap == null)
					{
						// switchCache() finds no loaded map for this file, so an empty map is
						// registered under the name first and made current. Downloads and status
						// changes then have a target until the loader's LOADED broadcast arrives.
						cacheMap = new AudioCacheMap(getDefaultCacheSize(), mCacheListener);
						cacheMap.statusListener = mInternalStatusListener;
							// Register the new cache right away, then start loading the
							// saved one
						registerCacheMap(fileName, cacheMap);
						loadCache(fileName);
					}
				else
					{
						// Use the loaded cache, merging the current cache into it if
						// requested
						localCacheMap.deleteListener = mCacheListener;
						localCacheMap.statusListener = mInternalStatusListener;
						// Merging happens only on request and never from a map into itself.
						if (deleteAfterLoad && cacheMap != null && localCacheMap != cacheMap)
							localCacheMap.mergeFrom(cacheMap);
						cacheMap = localCacheMap;
					}
				currentFileName = fileName;
		}
	
	/* If the web address is already in the cache, returns true. Otherwise, if the network
	   is available, starts a download of the web address to the audio cache and returns
	   true. Returns false if the network is not available or the key is empty. */
	@Override@SuppressWarnings("SameParameterValue")
	public final boolean downloadFile(final String key,
		final boolean overwrite, final boolean autoplay, final PendingIntent autoPlayIntent)
		{
			if (isPendingDownload(key))
				return true;

			if (cacheMap == null || key == null || key.isEmpty())
				return false;
			else if (!overwrite && cacheMap.isCached(key))
				{
					// Confirm that the item is really in the cache.
					
					String path = cacheMap.getFilePath(key);
					File file = new File(path);
					// A cache entry whose file is gone falls through and is downloaded again.
					if (file.exists())
						{
							cacheMap.setStatus(key, CacheItem.Status.READY);
							broadcastAlreadyInCache(key, path);
							return true;
						}
				}
			
			// The network is checked only after the cache, so items already stored are reported
			// without a connection.
			if (!NetworkChecker.isAvailable())
				return false;
			
			// Get ready to start a foreground notification
			
			startForegroundNotification(getNotificationBuilder()
				.setContentText("") // Clear any previous text
				.build());
				
			cacheMap.setStatus(key, CacheItem.Status.QUEUED);

			// Make sure the cache directory exists and that there is a file name
			
			File cacheDir = new File(cacheMap.getDirectory());
			// The result of mkdirs() is ignored; an existing directory is fine.
			cacheDir.mkdirs();
			String fileName = cacheMap.createFileName(key);
			// The path is stored in the map before the intent is built, because TO_PATH is read
			// back from the map.
			cacheMap.setFilePath(key, fileName);
			
			// Start a FileDownloader to download the entry into the cache directory
			
			Intent serviceIntent = new Intent(this, FileDownloader.class);
			serviceIntent.putExtra("com.example.roro.extra.FROM_URI", key);
			serviceIntent.putExtra("com.example.roro.extra.TO_PATH", cacheMap.getFilePath(key));
			serviceIntent.putExtra("com.example.roro.extra.ACCEPT_HEADER", "audio/*");
			serviceIntent.putExtra("com.example.roro.extra.AUTOPLAY", autoplay);
			// The current cache name travels with the download so the receiver can tell whether
			// the cache was switched meanwhile.
			serviceIntent.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME", currentFileName);
			serviceIntent.putExtra("com.example.roro.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
				serviceIntent.putExtra("com.example.roro.extra.AUTOPLAY_INTENT", autoPlayIntent);
			serviceIntent.putExtra("com.example.roro.extra.OVERWRITE", overwrite);
			// Do not allow the file to be downloaded if it is identified in the HTTP header
			// as text/html
			ArrayList< String > unacceptableMimeTypes = new ArrayList<>();
			// The downloader is asked to reject text/html responses.
			unacceptableMimeTypes.add("text/html");
			serviceIntent.putStringArrayListExtra(
				"com.example.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(serviceIntent);
			addPendingDownload(key);
			
			return true;
		}
	
	/* Queues a download. Returns true if successful. */
	@Override public final boolean queueDownload(final String key)
		{
			return downloadFile(key, false, false, null);
		}
	
	/* Returns the directory of the current cache or an empty string. */
	public final String getCacheDirectory()
		{
			if (cacheMap != null)
				return cacheMap.getDirectory();
			return "";
		}
	
	/* If the audio cache item for the specified key is cached, deletes its file (if it
	   exists), marks the item as not available and returns true. Otherwise returns
	   false. */
	@Override public final boolean deleteCacheItem(final String key)
		{
			// This returns false when the key is empty or not cached.
			if (cacheMap != null && key != null && !key.isEmpty()
				&& cacheMap.isCached(key))
				{
					final String path = cacheMap.getFilePath(key);
					if (path != null && !path.isEmpty())
						{
							File file = new File(path);
							// If the file is already gone, the item is marked unavailable at once
							// and no DELETED broadcast is sent.
							if (!file.exists())
								{
									cacheMap.setAvailable(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
								}
							else
								{
									// The map is updated and the result broadcast only from the
									// callback, once the delete reports success or failure.
									FileDeleteTask deleteTask =
										new FileDeleteTask(new FileDeleteTask.DeleteCallback()
											{
												@Override public void onDeleted(boolean success)
													{
														if (success)
															{
																cacheMap.setAvailable(key, false);
																cacheMap.setStatus(key,
																	CacheItem.Status.READY);
																broadcastDeleted(key, path);
															}
														else
															broadcastErrorWithMessage(key,
																getString(R.string
																	.unable_to_delete_file,
																	path));
													}
											});

									deleteTask.execute(path);
								}
						}
					// True means the delete was accepted, not that it has finished. It is also
					// returned when the item has no path.
					return true;
				}
			else
				return false;
		}
	
	/* Returns the cache item for the specified key if it is in the cache or an empty cache
	   item. */
	@SuppressWarnings("WeakerAccess")
	public final CacheItem getCacheItem(final String key)
		{
			// Without a map, an empty item is returned instead of null.
			return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
		}
	
	/* Returns true if the audio cache contains the specified key. */
	@SuppressWarnings("WeakerAccess")
	public final boolean hasCacheItem(final String key)
		{
			return cacheMap != null && cacheMap.contains(key);
		}
	
	/* Returns true if the specified key is available. */
	@SuppressWarnings("WeakerAccess")
	public final boolean isCached(final String key)
		{
			return cacheMap != null && cacheMap.isCached(key);
		}
	
	/* Returns the path to the item if it has been assigned one. */
	public final String getItemPath(String key)
		{
			return cacheMap != null ? cacheMap.getFilePath(key) : "";
		}
	
	/* Returns the file name of the item. */
	public final String getItemFileName(String key)
		{
			return cacheMap != null ? cacheMap.getFileName(key) : "";
		}
	
	
	final void broadcastLoaded(String fileName)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FILENAME", fileName);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	/* Sets the audio cache map with the specified key available */
	@Override
	public final void setItemAvailable(final String key, final boolean available)
		{
			if (cacheMap != null)
				cacheMap.setAvailable(key, available);
		}
	
	final void broadcastCancelled(String fileName)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.CANCELLED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FILENAME", fileName);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	final void broadcastError()
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FILE", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	final void broadcastErrorWithMessage(String key, String message)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.ERROR_MESSAGE", message);
			intent.putExtra("com.example.roro.extra.FILE", key);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	final void broadcastDeleted(String key, String path)
		{
			Intent deletedIntent = new Intent();
			deletedIntent.setAction("com.example.roro.AudioCache.broadcast.DELETED");
			deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			deletedIntent.putExtra("com.example.roro.extra.FROM_URI", key);
			deletedIntent.putExtra("com.example.roro.extra.TO_PATH", path);
			mLocalBroadcastManager.sendBroadcast(deletedIntent);
		}

	/*
	  ---------------------------------------------------------------------------------------
		Inherited methods
	  ---------------------------------------------------------------------------------------
	*/
	
	/* Called when the service is being created. */
	@Override public void onCreate()
		{
			super.onCreate();
			
			// Get the local broadcast manager
			
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
			
			mNotificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
			
			// Notification channels exist only from Android O on. The id "audio_cache" must match
			// the one the builder uses.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationChannel channel =
						new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
					channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
					channel.setShowBadge(false);
					channel.enableLights(false);
					channel.enableVibration(false);
					mNotificationManager.createNotificationChannel(channel);
				}
			
			// The shared EMPTY_MAP is replaced with a fresh map so its listeners are never
			// changed.
			if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
				cacheMap = new AudioCacheMap(sDefaultCacheSize, mCacheListener);
			cacheMap.statusListener = mInternalStatusListener;
			
			if (mDownloaderReceiver == null)
				{
					IntentFilter downloaderFilter =
						new IntentFilter("com.example.roro.FileDownloader.broadcast.DOWNLOADED");
					downloaderFilter.addAction("com.example.roro.FileDownloader.broadcast.DOWNLOADING");
					downloaderFilter.addAction("com.example.roro.FileDownloader.broadcast.PROGRESS");
					downloaderFilter.addAction("com.example.roro.FileDownloader.broadcast.CANCELLED");
					downloaderFilter.addAction("com.example.roro.FileDownloader.broadcast.ERROR");
					downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Receive broadcasts from FileDownloader
					mDownloaderReceiver = new FileDownloaderReceiver();
					mLocalBroadcastManager.registerReceiver(
						mDownloaderReceiver, downloaderFilter);
				}
			if (mSaverReceiver == null)
				{
					IntentFilter saverFilter =
						new IntentFilter("com.example.roro.AudioCacheSaver.broadcast.SAVED");
					saverFilter.addAction("com.example.roro.AudioCacheSaver.broadcast.CANCELLED");
					saverFilter.addAction("com.example.roro.AudioCacheSaver.broadcast.ERROR");
					saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Create and register a receiver for the custom broadcast from
					// AudioCacheSaver
					mSaverReceiver = new AudioCacheSaverReceiver();
					mLocalBroadcastManager.registerReceiver(
						mSaverReceiver, saverFilter);
					savingFileName = "";
				}
			if (mLoaderReceiver == null)
				{
					IntentFilter loaderFilter =
						new IntentFilter("com.example.roro.AudioCacheLoader.broadcast.LOADED");
					loaderFilter.addAction("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
					loaderFilter.addAction("com.example.roro.AudioCacheLoader.broadcast.CANCELLED");
					loaderFilter.addAction("com.example.roro.AudioCacheLoader.broadcast.ERROR");
					loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Create and register a receiver for the custom broadcast from
					// AudioCacheLoader
					mLoaderReceiver = new AudioCacheLoaderReceiver();
					mLocalBroadcastManager.registerReceiver(
						mLoaderReceiver, loaderFilter);
					loadingFileName = "";
				}
			if (mUpdaterReceiver == null)
				{
					IntentFilter updaterFilter =
						new IntentFilter("com.example.roro.AudioCacheUpdater.broadcast.SAVED");
					updaterFilter.addAction("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED");
					updaterFilter.addAction("com.example.roro.AudioCacheUpdater.broadcast.ERROR");
					updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Create and register a receiver for the custom broadcast from
					// AudioCacheUpdater
					mUpdaterReceiver = new AudioCacheUpdaterReceiver();
					mLocalBroadcastManager.registerReceiver(
						mUpdaterReceiver, updaterFilter);
				}
		}
	
	/* Called when the service is being destroyed. */
	@Override public void onDestroy()
		{
			// Unregister the broadcast receivers
			
			if (mDownloaderReceiver != null)
				{
					mLocalBroadcastManager.unregisterReceiver(mDownloaderReceiver);
					mDownloaderReceiver = null;
				}
			
			if (mSaverReceiver != null)
				{
					mLocalBroadcastManager.unregisterReceiver(mSaverReceiver);
					mSaverReceiver = null;
					savingFileName = "";
				}
			
			if (mLoaderReceiver != null)
				{
					mLocalBroadcastManager.unregisterReceiver(mLoaderReceiver);
					mLoaderReceiver = null;
					loadingFileName = "";
				}
			
			if (mUpdaterReceiver != null)
				{
					mLocalBroadcastManager.unregisterReceiver(mUpdaterReceiver);
					mUpdaterReceiver = null;
				}
			
			// Save the cache if it has changed

			flushIfChanged();
			
			// Release the audio cache
			
			if (cacheMap != null)
				{
					// The map may still be held in the static registry, so its listeners are
					// cleared to stop callbacks into a destroyed service.
					cacheMap.statusListener = null;
					cacheMap.deleteListener = null;
					cacheMap = null;
					
				}
			
			// Invoke the superclass
			
			super.onDestroy();
		}
	
	/* Called when memory is low. */
	@Override public void onLowMemory()
		{
			super.onLowMemory();
		}
	
	@Override
	public IBinder onBind(Intent intent)
		{
			// Each bind returns a new binder that wraps this service.
			return new ServiceBinder<>(this);
		}
	
	/* Returns true so that clients may rebind. */
	@Override public boolean onUnbind(Intent intent)
		{
			// Returning true means onRebind() is called when clients bind again.
			return true;
		}
	
	/* Handles the save cache, load cache, download and delete commands. A save cache
	   command saves the current cache, optionally only if it has changed. A load cache
	   command starts a load of the specified cache file. */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
		{
			String action = intent.getAction();
			if (action.equals("com.example.roro.AudioCache.action.START"))
				{
					//  Nothing to do
				}
			else if (action.equals("com.example.roro.AudioCache.action.SAVE_CACHE"))
				{
					String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
					// A missing or empty file name falls back to the current cache name when there
					// is one.
					if ((fileName == null || fileName.isEmpty())
						&& currentFileName != null && !currentFileName.isEmpty())
						fileName = currentFileName;
					// Without ONLY_IF_CHANGED the cache is saved unconditionally.
					if (!intent.getBooleanExtra("com.example.roro.extra.ONLY_IF_CHANGED", false)
						|| isDirty())
						saveCache(fileName);
				}
			else if (action.equals("com.example.roro.AudioCache.action.LOAD_CACHE"))
				{
					String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
					if ((fileName == null || fileName.isEmpty())
						&& currentFileName != null && !currentFileName.isEmpty())
						fileName = currentFileName;
					loadCache(fileName);
				}
			else if (action.equals("com.example.roro.AudioCache.action.SET_ITEM"))
				{
					//  Nothing to do
				}
			else if (action.equals("com.example.roro.AudioCache.action.DOWNLOAD"))
				{
					downloadFile(intent.getStringExtra("com.example.roro.extra.FROM_URI"),
						intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT"));
				}
			else if (action.equals("com.example.roro.AudioCache.action.DELETE"))
				{
					deleteCacheItem(intent.getStringExtra("com.example.roro.extra.FROM_URI"));
				}
			// START_NOT_STICKY means the system does not recreate the service after killing it
			// unless start requests are still pending.
			return START_NOT_STICKY;
		}
	
	/* Called if the Service is running and the user removes a task that this Service
	   is a part of. */
	@Override public void onTaskRemoved(Intent rootIntent)
		{
			super.onTaskRemoved(rootIntent);
		}
	
	/*
	  ---------------------------------------------------------------------------------------
		Receivers
	  ---------------------------------------------------------------------------------------
	*/

	/* Receives messages from FileDownloader. */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
			@Override public void onReceive(Context context, Intent intent)
				{
					final String action = intent.getAction();
					// The audio cache file name passed with the download request identifies
					// the cache the download belongs to.
					String fileName = intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
					// A download belongs to the current cache only if the cache file name it was
					// started with still matches. After switchCache() the same key can arrive
					// tagged with another cache.
					boolean inCurrentCache = fileName != null && fileName.equals(currentFileName);
					if ("com.example.roro.FileDownloader.broadcast.DOWNLOADING".equals(action))
						{
							final String key = intent.getStringExtra("com.example.roro.extra.FROM_URI");
							if (key != null && !key.isEmpty()
								&& (inCurrentCache || cacheMap.contains(key)))
								{
									String path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
									cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
									// Track the key as a pending download
									addPendingDownload(key);
									broadcastDownloading(key, path);
								}
						}
					if ("com.example.roro.FileDownloader.broadcast.DOWNLOADED".equals(action))
						{
							// Broadcast that the file has been downloaded and stop the
							// foreground notification if there are no more active
							// file downloads.
							final String key = intent.getStringExtra("com.example.roro.extra.FROM_URI");
							if (key != null && !key.isEmpty())
								{
									if (inCurrentCache || cacheMap.contains(key))
										{
											// Update the audio cache item
											String path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
											cacheMap.setAvailable(key, true);
											cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
											if (intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false))
												{
													PendingIntent autoPlayIntent = intent
														.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
													if (autoPlayIntent != null)
														try
															{
																autoPlayIntent.send();
															}
														catch (PendingIntent.CanceledException e)
															{
															// Ignore
															}
												}

											// Update the download tracking information
											boolean updateDownloadTracker = inCurrentCache
												|| isPendingDownload(key);
											if (mPendingDownloads != null)
												{
													// The set is dropped once empty, matching the null
													// state isPendingDownload() checks.
													mPendingDownloads.remove(key);
													if (mPendingDownloads.isEmpty())
														mPendingDownloads = null;
												}

											// Let the activity know the file has been
											// downloaded.
											broadcastDownloaded(key, path);

											// Stop the foreground notification and save
											// the cache if no more downloads are in
											// progress
											if (updateDownloadTracker)
												{
													mActiveDownloads--;

													// Clamping at zero keeps the counter from going
													// negative when more completions arrive than starts
													// were counted. The cache is flushed before the
													// foreground state is dropped, so a pending save
													// starts while the service is still in the
													// foreground.
													if (mActiveDownloads <= 0)
														{
															mActiveDownloads = 0;
															flushIfChanged();
															stopForeground(true);
														}
												}
										}

									// If the file belongs to another audio cache, update
									// that cache
									if (!inCurrentCache)
										{
											String path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
											if (fileName != null && !fileName.isEmpty()
												&& key != null && !key.isEmpty()
												&& path != null && !path.isEmpty())
												{
													Intent updaterIntent =
														new Intent("com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED",
															null, getApplicationContext(),
															AudioCacheUpdater.class);
													updaterIntent.putExtras(intent.getExtras());
													updaterIntent.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME", fileName);
													updaterIntent.putExtra("com.example.roro.extra.KEY", key);
													updaterIntent.putExtra("com.example.roro.extra.PATH", path);
													ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
												}
										}
							}
					}
					if ("com.example.roro.FileDownloader.broadcast.PROGRESS".equals(action))
						{
							final String key = intent.getStringExtra("com.example.roro.extra.FROM_URI");
							if (key != null && !key.isEmpty()
								&& (inCurrentCache || cacheMap.contains(key)))
								{
									long bytesWritten =
										intent.getLongExtra("com.example.roro.extra.PROGRESS_BYTES", 0l);
									long totalBytes =
										intent.getLongExtra("com.example.roro.extra.TOTAL_BYTES", 0l);
									String toPath = intent.getStringExtra("com.example.roro.extra.TO_PATH");
									String file = "";
									if (toPath != null)
										{
											// If there is no '/', a backslash is tried. With
											// neither, separator stays -1 and the whole path is
											// kept.
											int separator = toPath.lastIndexOf('/');
											if (separator < 0)
												separator = toPath.lastIndexOf('\\');
											file = toPath.substring(separator + 1);
										}
										// e.g. "/abc/def/ghi.mp3" --> "ghi.mp3"
									// Update the progress bar shown in the notification
									Notification notification = getNotificationBuilder()
										.setContentText(file)
										.setProgress((int) totalBytes, (int) bytesWritten, false)
										.build();
									// This updates the notification shown by startForeground()
									// because the id is the same.
									mNotificationManager.notify(R.id.audio_download_notification, notification);
								}
						}
					if ("com.example.roro.FileDownloader.broadcast.CANCELLED".equals(action))
						{
							// Remove the web address from the set of addresses being
							// downloaded. If there are no more active downloads, stop
							// the foreground notification.
							String key = intent.getStringExtra("com.example.roro.extra.FROM_URI");
							if (key != null && !key.isEmpty()
								&& (inCurrentCache || cacheMap.contains(key)))
								{
									cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
									if (inCurrentCache || isPendingDownload(key))
										{
											if (mPendingDownloads != null)
												{
													mPendingDownloads.remove(key);
													if (mPendingDownloads.isEmpty())
														mPendingDownloads = null;
												}

											mActiveDownloads--;
											if (mActiveDownloads <= 0)
												{
													mActiveDownloads = 0;
													flushIfChanged();
													stopForeground(true);
												}
										}
								}
					}
					if ("com.example.roro.FileDownloader.broadcast.ERROR".equals(action))
						{
							// Remove the web address from the set of addresses being
							// downloaded. If there are no more active downloads, stop
							// the foreground notification.
							String key = intent.getStringExtra("com.example.roro.extra.FROM_URI");
							if (key != null && !key.isEmpty()
								&& (inCurrentCache || cacheMap.contains(key)))
								{
									cacheMap.setStatus(key, CacheItem.Status.ERROR);
									String message = intent.getStringExtra(
										"com.example.roro.extra.ERROR_MESSAGE");
									if (message != null && !message.isEmpty())
										broadcastErrorWithMessage(key, message);
									else
										broadcastError();
									if (inCurrentCache || isPendingDownload(key))
										{
											if (mPendingDownloads != null)
												{
													mPendingDownloads.remove(key);
													if (mPendingDownloads.isEmpty())
														mPendingDownloads = null;
												}

											mActiveDownloads--;
											if (mActiveDownloads <= 0)
												{
													mActiveDownloads = 0;
													flushIfChanged();
													stopForeground(true);
												}
										}
								}
					}
				}
		}
	
	/* Receives messages from AudioCacheSaver. */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
			@Override public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if ("com.example.roro.AudioCacheSaver.broadcast.SAVED".equals(action))
						{
							final String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (fileName != null && fileName.equals(savingFileName))
								{
									// lastSaveTime moves only when the SAVED broadcast names the
									// file this service asked to save. Saves started by anyone
									// else leave the dirty state alone. Changes made while the
									// saver ran keep the cache dirty.
									lastSaveTime = saveStartTime;
									Intent savedIntent = new Intent();
									savedIntent.setAction("com.example.roro.AudioCache.broadcast.SAVED");
									savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									savedIntent.putExtra("com.example.roro.extra.FILENAME", fileName);
									mLocalBroadcastManager.sendBroadcast(savedIntent);
									savingFileName = "";
									// A load that was deferred behind this save starts now,
									// whether the save succeeded, was cancelled or failed.
									if (mPendingLoadFileName != null && !mPendingLoadFileName.isEmpty())
										{
											loadCache(mPendingLoadFileName);
											mPendingLoadFileName = "";
										}
								}
						}
					if ("com.example.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action))
						{
							final String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (fileName != null && fileName.equals(savingFileName))
								{
									broadcastCancelled(fileName);
									savingFileName = "";
									if (mPendingLoadFileName != null && !mPendingLoadFileName.isEmpty())
										{
											loadCache(mPendingLoadFileName);
											mPendingLoadFileName = "";
										}
								}
						}
					if ("com.example.roro.AudioCacheSaver.broadcast.ERROR".equals(action))
						{
							final String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (fileName != null && fileName.equals(savingFileName))
								{
									broadcastError();
									savingFileName = "";
									if (mPendingLoadFileName != null && !mPendingLoadFileName.isEmpty())
										{
											loadCache(mPendingLoadFileName);
											mPendingLoadFileName = "";
										}
								}
						}
				}
		}
	
	/* Receives messages from AudioCacheLoader. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
			@Override public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if ("com.example.roro.AudioCacheLoader.broadcast.LOADED".equals(action))
						{
							String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (fileName != null && !fileName.isEmpty())
								{
									if (intent.getBooleanExtra(
										"com.example.roro.extra.MERGE_AND_DELETE", false))
										{
											// The merge-and-delete path applies only to a file
											// other than the current one. It folds the current
											// cache's entries into the loaded map and makes that
											// map current under the current file name.
											if (!fileName.equals(currentFileName))
												{
													AudioCacheMap localCacheMap = getCacheMap(fileName);
													if (localCacheMap != null)
														{
															// Switch to the loaded cache, merge it
															// with the unsaved changes from the
															// current cache, and delete the loaded
															// cache from memory and storage.
															localCacheMap.deleteListener = mCacheListener;
															localCacheMap.statusListener =
																mInternalStatusListener;
															if (localCacheMap != cacheMap
																&& cacheMap != null)
																localCacheMap.mergeFrom(cacheMap);
															cacheMap = localCacheMap;
															// The merged map replaces the old one under
															// currentFileName, so later saves write the merged
															// contents.
															registerCacheMap(currentFileName, cacheMap);
															// Delete the saved cache
															File file = getFileStreamPath(fileName);
															if (file.exists())
																{
																	FileDeleteTask deleteTask =
																		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
																			{
																				@Override public void onDeleted(boolean success)
																					{
																					}
																			});
																	deleteTask.execute(file.getAbsolutePath());
																}
															markNotFound(AudioCacheService.this, fileName);
															// The merged file's map is dropped from the registry
															// so getCacheMap() no longer returns it by that
															// name.
															if (sCacheMaps != null)
																sCacheMaps.remove(fileName);
															// The merge is marked as a change so the next flush
															// saves the combined cache.
															lastChangeTime = System.currentTimeMillis();
															broadcastLoaded(fileName);
														}
												}
										}
									else
										{
											// A load result for a cache that is no longer current
											// is not applied, but it ends that file's load.
											boolean inCurrentCache = fileName.equals(currentFileName);
											if (inCurrentCache)
												{
													// Passing true merges any unsaved entries of the
													// in-memory cache into the loaded map before it
													// becomes current.
													switchCache(fileName, true);
														// Merge the saved and unsaved caches
												}
											if (inCurrentCache)
												{
													if (fileName.equals(mPendingLoadFileName))
														mPendingLoadFileName = "";
													// The merged cache counts as changed, so it is saved
													// on the next flush even if the load itself altered
													// nothing.
													lastChangeTime = System.currentTimeMillis();
													broadcastLoaded(fileName);
													loadingFileName = "";
												}
											else if (fileName.equals(loadingFileName))
												loadingFileName = "";
										}
								}
						}
					if ("com.example.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action))
						{
							String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (fileName != null && fileName.equals(loadingFileName))
								{
									broadcastCancelled(fileName);
									loadingFileName = "";
								}
						}
					if ("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
						{
							// The audio cache file is missing. Report an error for the
							// current load or mark a merged file as not found.
							String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							// For a merge, a missing file is only recorded as not found. No error
							// is broadcast and loadingFileName is not touched.
							if (!intent.getBooleanExtra(
								"com.example.roro.extra.MERGE_AND_DELETE", false))
								{
									if (fileName != null && fileName.equals(loadingFileName))
										{
											broadcastError();
											loadingFileName = "";
										}
								}
							else
								markNotFound(AudioCacheService.this, fileName);
						}
					if ("com.example.roro.AudioCacheLoader.broadcast.ERROR".equals(action))
						{
							String fileName = intent.getStringExtra("com.example.roro.extra.FILENAME");
							if (!intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false))
								{
									if (fileName != null && fileName.equals(loadingFileName))
										{
											broadcastError();
											loadingFileName = "";
										}
								}
						}
				}
		}
	
	/* Receives messages from AudioCacheUpdater. */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
			@Override public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if ("com.example.roro.AudioCacheUpdater.broadcast.SAVED".equals(action))
						{
							final String key = intent.getStringExtra("com.example.roro.extra.KEY");
							if (key != null && !key.isEmpty())
								{
									final String path = intent.getStringExtra("com.example.roro.extra.PATH");

									// Send the autoplay intent if requested
									if (intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false))
										{
											PendingIntent autoPlayIntent = intent
												.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
											if (autoPlayIntent != null)
												try
													{
														autoPlayIntent.send();
													}
												catch (PendingIntent.CanceledException e)
													{
														// Ignore
													}
										}
									// Update the download tracking information
									if (isPendingDownload(key))
										{
											if (mPendingDownloads != null)
												{
													mPendingDownloads.remove(key);
													if (mPendingDownloads.isEmpty())
														mPendingDownloads = null;
												}

											// Let the activity know the file has been
											// downloaded.
											broadcastDownloaded(key, path);

											// Stop the foreground notification and save
											// the cache if no more downloads are in
											// progress
											mActiveDownloads--;

											if (mActiveDownloads <= 0)
												{
													mActiveDownloads = 0;
													flushIfChanged();
													stopForeground(true);
												}
										}
									else
										broadcastDownloaded(key, path);
								}
						}
					if ("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
						{
							final String key = intent.getStringExtra("com.example.roro.extra.KEY");
							// Cancellations and errors for keys that are not pending are ignored,
							// so the active count is not lowered twice.
							if (key != null && !key.isEmpty() && isPendingDownload(key))
								{
									if (mPendingDownloads != null)
										{
											mPendingDownloads.remove(key);
											if (mPendingDownloads.isEmpty())
												mPendingDownloads = null;
										}
									mActiveDownloads--;
									if (mActiveDownloads <= 0)
										{
											mActiveDownloads = 0;
											flushIfChanged();
											stopForeground(true);
										}
								}
						}
					if ("com.example.roro.AudioCacheUpdater.broadcast.ERROR".equals(action))
						{
							final String key = intent.getStringExtra("com.example.roro.extra.KEY");
							if (key != null && !key.isEmpty() && isPendingDownload(key))
								{
									if (mPendingDownloads != null)
										{
											mPendingDownloads.remove(key);
											if (mPendingDownloads.isEmpty())
												mPendingDownloads = null;
										}
									mActiveDownloads--;
									if (mActiveDownloads <= 0)
										{
											mActiveDownloads = 0;
											flushIfChanged();
											stopForeground(true);
										}
								}
						}
				}
		}

	/*
	  ---------------------------------------------------------------------------------------
		Private methods
	  ---------------------------------------------------------------------------------------
	*/
	
	/* Counts an active download, puts the service in the foreground and displays a
	   notification. */
	private void startForegroundNotification(final Notification notification)
		{
			// Every call counts one more active download. Each completion, cancellation or error
			// path counts one down and leaves the foreground once the count reaches zero.
			mActiveDownloads++;
			// The same id is used when progress is posted, so progress updates replace the
			// foreground notification.
			startForeground(R.id.audio_download_notification, notification);
		}
	
	/* Sends an intent that lets the activity know the file has started downloading. */
	private void broadcastDownloading(final String key, final String path)
		{
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.FROM_URI", key);
			intent.putExtra("com.example.roro.extra.TO_PATH", path);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	
	/* If the specified file is not already being loaded, starts an AudioCacheLoader to
	   load it. */
	final void loadCache(final String fileName)
		{
			// A repeated request for the file already loading is ignored until loadingFileName is
			// cleared by a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
			if (fileName != null && !fileName.isEmpty()
				&& !fileName.equals(loadingFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.example.roro.extra.FILENAME", fileName);
					loadingFileName = fileName;
					startService(intent);
					// A deferred load for this file is now running, so it must not be started
					// again after the next save.
					if (fileName.equals(mPendingLoadFileName))
						mPendingLoadFileName = "";
				}
		}
	
	/* Returns true if the specified key is associated with a pending download. */
	final boolean isPendingDownload(String key)
		{
			// Null keys and a missing set both count as not pending.
			return mPendingDownloads != null && key != null
				&& mPendingDownloads.contains(key);
		}
	
	}
