package com.Calsarex.dj;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file by key (a path or URI). It holds at most {@code size} items:
 * past that the least recently used one is pushed out, its file deleted and reported to the
 * DeleteListener. Each status change is reported to the statusListener.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String filename, boolean success);
	}

	/** Stands for no map at all. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	CacheStatusListener statusListener;
	DeleteListener deleteListener;
	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= AudioCacheMap.this.size) {
				return false;
			}
			File file = new File(getFilePath(eldest.getValue()));
			if (file.isFile()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/** The directory the cached files go in. */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/** A new file name for the file of a key. */
	String createFileName(String key) {
		return UUID.randomUUID().toString();
	}

	private String getFilePath(CacheItem item) {
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The item of the key, or an empty item when the key is not cached. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/** The path of the key's file, or "" when it has none. */
	synchronized String getFilePath(String key) {
		return getFilePath(getItem(key));
	}

	synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/** Takes in the items of another map; they replace items with the same key. */
	void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Writes the size and the items to a file. */
	synchronized void write(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(size);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName);
			}
		}
	}

	/** Reads a map that {@link #write} wrote; a missing file is a FileNotFoundException. */
	static AudioCacheMap read(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
			}
			return map;
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
