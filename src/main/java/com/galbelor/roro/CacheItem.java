/*
 * A plain holder whose package-private fields AudioCacheMap writes directly under its own lock,
 * while other code reads them through the getters. A new item starts READY and unavailable, with
 * an empty path.
 */
package com.galbelor.roro;

/**
 * One web address in the audio cache: the path of its file ("" when it has none), its size, its
 * status and whether the file is available.
 */
public class CacheItem
	{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	
	String mFilePath = "";
	int mSize;
	Status mStatus = Status.READY;
	boolean mAvailable;
	
	/* Returns a fresh item with no path that is not available. */
	public static CacheItem empty()
		{
			return new CacheItem();
		}
	
	public String getFilePath()
		{
			return mFilePath;
		}
	
	public int getSize()
		{
			return mSize;
		}
	
	public Status getStatus()
		{
			return mStatus;
		}
	
	public boolean isAvailable()
		{
			return mAvailable;
		}
	}
