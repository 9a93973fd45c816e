/*
 * Keeps items in a LinkedHashMap in access order, so each get or put moves a key to the young end.
 * A put that goes past mMaxItems evicts the eldest entry and starts an asynchronous delete of its
 * file. Status changes go out through statusListener after the lock is released. write() and
 * read() round-trip the map as UTF-8 JSON, eldest first, so reading restores the eviction order.
 */
package com.galbelor.roro;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by web address, at most maxItems of them, in least recently used
 * order. When an item is added past that size, the eldest is dropped and its file deleted.
 * Methods are synchronized because savers and updaters use a map on their own threads.
 */
public class AudioCacheMap
	{
	/* Hears whether the file of an evicted item was deleted. */
	public interface DeleteListener
		{
			void onDeleted(String key, String path, boolean success);
		}
	
	/**
	 * Built with maxItems 0, so any put evicts the new entry at once and the map stays empty.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
	
	/**
	 * Set after construction and may stay null, in which case no status change is reported.
	 */
	AudioCacheHost.StatusListener statusListener;
	DeleteListener deleteListener;
	
	private final int mMaxItems;
	private final Map< String, CacheItem > mItems;
	private String mDirectory = new File(Environment.getExternalStoragePublicDirectory(
		Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	
	public AudioCacheMap(final int maxItems, final DeleteListener listener)
		{
			mMaxItems = maxItems;
			deleteListener = listener;
			// 16 and 0.75f are LinkedHashMap's usual capacity and load factor; true selects access
			// order, which makes get() a structural change and is why even reads take the lock.
			mItems = new LinkedHashMap< String, CacheItem >(16, 0.75f, true)
				{
					@Override
					protected boolean removeEldestEntry(final Map.Entry< String, CacheItem > eldest)
						{
							// Runs after every put that adds a new key: with mMaxItems 3, a fourth
							// distinct key makes size 4 and the least recently used entry goes.
							if (size() <= mMaxItems)
								return false;
							// The delete runs on a worker, so the file may still exist when put
							// returns.
							deleteFile(eldest.getKey(), eldest.getValue().mFilePath);
							return true;
						}
				};
		}
	
	/* Deletes the file of an evicted item and tells the delete listener. */
	private void deleteFile(final String key, final String path)
		{
			// An item that never got a file has an empty path and nothing to delete.
			if (path.isEmpty())
				return;
			// Captured now, so a listener swapped in later does not get this eviction's result.
			final DeleteListener listener = deleteListener;
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override public void onDeleted(boolean success)
						{
							if (listener != null)
								listener.onDeleted(key, path, success);
						}
				}).execute(path);
		}
	
	/**
	 * containsKey does not count as an access, so unlike getItem it leaves the eviction order
	 * alone.
	 */
	public synchronized boolean contains(final String key)
		{
			return mItems.containsKey(key);
		}
	
	/* Returns true if the item is present and its file is available. */
	public synchronized boolean isCached(final String key)
		{
			CacheItem item = mItems.get(key);
			return item != null && item.mAvailable;
		}
	
	public synchronized CacheItem getItem(final String key)
		{
			CacheItem item = mItems.get(key);
			// Never returns null: an unknown key gives a fresh item that is not added, so changes
			// to it are lost.
			return item != null ? item : CacheItem.empty();
		}
	
	public synchronized String getFilePath(final String key)
		{
			return getItem(key).mFilePath;
		}
	
	/* Returns the last segment of the item's path, e.g. "/abc/def/ghi.mp3" --> "ghi.mp3" */
	public synchronized String getFileName(final String key)
		{
			String path = getFilePath(key);
			// An item without a file gives "": lastIndexOf returns -1 and substring(0) keeps the
			// empty path.
			return path.substring(path.lastIndexOf('/') + 1);
		}
	
	/* Sets the status of an existing item and tells the status listener. */
	public void setStatus(final String key, final CacheItem.Status status)
		{
			AudioCacheHost.StatusListener listener;
			synchronized (this)
				{
					CacheItem item = mItems.get(key);
					if (item == null)
						return;
					item.mStatus = status;
					listener = statusListener;
				}
			// Called outside the lock, because the listener broadcasts
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	
	/**
	 * Unknown keys are ignored here and in setAvailable; setFilePath is what adds an item.
	 */
	public synchronized void setSize(final String key, final int size)
		{
			CacheItem item = mItems.get(key);
			if (item != null)
				item.mSize = size;
		}
	
	public void setSizeAndStatus(final String key, final int size, final CacheItem.Status status)
		{
			// Two separate locks: between them another thread can see the new size with the old
			// status.
			setSize(key, size);
			setStatus(key, status);
		}
	
	public synchronized void setAvailable(final String key, final boolean available)
		{
			CacheItem item = mItems.get(key);
			if (item != null)
				item.mAvailable = available;
		}
	
	/* Sets the path of the item, adding the key to the cache if it is new. */
	public synchronized void setFilePath(final String key, final String path)
		{
			CacheItem item = mItems.get(key);
			if (item == null)
				{
					item = CacheItem.empty();
					// Adding a new key may evict the eldest item once the map is full.
					mItems.put(key, item);
				}
			item.mFilePath = path;
		}
	
	public synchronized String getDirectory()
		{
			return mDirectory;
		}
	
	/* Returns the item's path if it has one, so that an overwriting download replaces its file.
	   Otherwise returns a path in the cache directory named after the last segment of the web
	   address, e.g. "http://host/a/song.mp3" --> ".../song.mp3", or ".../song-1.mp3" if that is
	   taken by a file or by another item. */
	public synchronized String createFileName(final String key)
		{
			// The lookup counts as an access and moves the key to the young end.
			String path = getFilePath(key);
			if (path != null && !path.isEmpty())
				return path;
			String name = Uri.parse(key).getLastPathSegment();
			if (name == null || name.isEmpty())
				name = "audio";
			// dot > 0 keeps a leading dot in the base, so ".mp3" has no extension and its next
			// choice is ".mp3-1".
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String extension = dot > 0 ? name.substring(dot) : "";
			File file = new File(mDirectory, name);
			// The chosen path is not recorded; until setFilePath stores it, a second call can
			// return the same one.
			for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
				file = new File(mDirectory, base + "-" + i + extension);
			return file.getPath();
		}
	
	/* Returns true if an item has the path. */
	private boolean isPathTaken(final String path)
		{
			for (CacheItem item : mItems.values())
				if (item.mFilePath.equals(path))
					return true;
			return false;
		}
	
	/* Puts the other map's items into this one; for a key in both, the other's item wins. */
	public void mergeFrom(final AudioCacheMap other)
		{
			Map< String, CacheItem > items;
			synchronized (other)
				{
					// The other map is copied under its own lock and released before this one is
					// taken, so two maps merging into each other never hold both locks.
					items = new LinkedHashMap<>(other.mItems);
				}
			synchronized (this)
				{
					// The copy keeps the other map's access order, and its items become the
					// youngest here. putAll may evict this map's eldest items and delete their
					// files. CacheItem objects are shared, so later changes through either map
					// show in both.
					mItems.putAll(items);
				}
		}
	
	/* Writes the map as JSON, eldest item first. */
	synchronized void write(final OutputStream out) throws IOException
		{
			try
				{
					JSONArray items = new JSONArray();
					// Iterating entrySet does not reorder, and read() puts entries in file order,
					// so a round trip keeps the eviction order.
					for (Map.Entry< String, CacheItem > entry : mItems.entrySet())
						{
							CacheItem item = entry.getValue();
							items.put(new JSONObject()
								.put("key", entry.getKey())
								.put("path", item.mFilePath)
								.put("size", item.mSize)
								.put("status", item.mStatus.name())
								.put("available", item.mAvailable));
						}
					JSONObject json = new JSONObject()
						.put("directory", mDirectory)
						.put("items", items);
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			catch (JSONException e)
				{
					throw new IOException(e);
				}
		}
	
	/* Reads a map that write() wrote. */
	static AudioCacheMap read(final InputStream in, final int maxItems) throws IOException
		{
			// Reads to the end into memory before parsing; in is left open for the caller to
			// close.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) >= 0; )
				bytes.write(buffer, 0, count);
			try
				{
					JSONObject json = new JSONObject(bytes.toString("UTF-8"));
					AudioCacheMap map = new AudioCacheMap(maxItems, null);
					map.mDirectory = json.getString("directory");
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++)
						{
							JSONObject object = items.getJSONObject(i);
							CacheItem item = CacheItem.empty();
							item.mFilePath = object.getString("path");
							item.mSize = object.getInt("size");
							// An unknown status name throws IllegalArgumentException, which is
							// reported as an IOException, like a missing field.
							item.mStatus = CacheItem.Status.valueOf(object.getString("status"));
							item.mAvailable = object.getBoolean("available");
							// A stored map with more items than maxItems loses its eldest ones
							// here, and their files are deleted with no listener told.
							map.mItems.put(object.getString("key"), item);
						}
					return map;
				}
			catch (JSONException | IllegalArgumentException e)
				{
					throw new IOException(e);
				}
		}
	}
