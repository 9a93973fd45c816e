/*
 * Lets code outside the owning service change cache items by key, the web address, and start,
 * queue or delete downloads. Status changes reach a StatusListener, which gets the same key.
 */
package com.galbelor.roro;

import android.app.PendingIntent;

/**
 * The operations that clients of the audio cache call on the service that owns it.
 */
public interface AudioCacheHost
	{
	/* Receives every change of an item's status. */
	interface StatusListener
		{
			void onStatusChanged(String key, CacheItem.Status status);
		}
	
	void setItemSize(String key, int size);
	
	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
	
	void setItemStatus(String key, CacheItem.Status status);
	
	boolean downloadFile(String key, boolean overwrite, boolean autoplay,
		PendingIntent autoPlayIntent);
	
	boolean queueDownload(String key);
	
	boolean deleteCacheItem(String key);
	
	void setItemAvailable(String key, boolean available);
	}
