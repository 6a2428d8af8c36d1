/*
 * Keeps the audio cache map for the current cache file, runs downloads into it through
 * FileDownloader, and saves or loads it through the AudioCacheSaver and AudioCacheLoader services.
 * Those helpers report back by local broadcasts, and four receivers registered in onCreate turn
 * them into status changes on the map and into the service's own AudioCache broadcasts.
 * pendingDownloads and activeDownloads track downloads that count against this cache and decide
 * when the foreground notification is dropped and a save is requested. savingFile, loadingFile and
 * pendingLoadFile keep one save and one load per file name in flight, while lastChangeTime against
 * lastSaveTime decides whether saveIfChanged writes at all. A static registry maps file names to
 * maps, so switching files can reuse a map already in memory.
 */
package com.Calsarex.dj;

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
 * Service with minimalist background loading/saving
 * - When the user switches to another cache file, a previously registered instance is reused from the registry, else:
 * - AudioCacheService starts an {@link AudioCacheLoader} instance to load the cache from a file
 * - AudioCacheLoader posts an intent containing the file name to AudioCacheService when done.
 */
public class AudioCacheService extends Service implements CacheManager {
	/**
	 * Keys (source paths or URIs) of downloads started for this cache or reported DOWNLOADING for
	 * it. The set is null instead of empty: each place that removes a key sets it back to null
	 * after the last one, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per started download by showForeground and lowered by each terminal broadcast
	 * that counts against this cache. It is clamped at zero, and reaching zero is what requests a
	 * save and removes the foreground notification.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file whose map is held in cache. It starts empty and is set only by
	 * openCache. Receivers compare the AUDIO_CACHE_FILENAME extra with it to decide whether a
	 * broadcast belongs to the current cache.
	 */
	private String currentFileName = "";
	/**
	 * Given to every map this service uses, including maps taken from the registry. Deletions done
	 * inside a map are reported as DELETED, or as ERROR with a localized message naming the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String filename, boolean success) {
			if (success) {
				broadcastDeleted(key, filename);
			} else {
				String message = getString(R.string.unable_to_delete_file, filename);
				broadcastErrorMessage(key, message);
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteListener above is already set when this
	 * map is built; declaring it below this line would pass null. onCreate replaces this map only
	 * if it is null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Broadcasts status changes with the local LocalBroadcastManager
	 */
	private CacheStatusListener broadcastingListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Every status change stamps the time, so hasUnsavedChanges stays true until a save
			// started after this moment reports SAVED.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * File whose load waits for the running save to finish. Any saver result (saved, cancelled or
	 * error) starts it, and it is cleared once a loader for it starts or its LOADED broadcast
	 * arrives.
	 */
	private String pendingLoadFile = "";
	private long lastChangeTime;
	/**
	 * Copied from saveStartTime only when SAVED arrives for savingFile, so a change made while a
	 * save is running still counts as unsaved afterwards.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * File an AudioCacheSaver is writing, or empty when none is running. saveCache skips a second
	 * save of the same name while this is set, and saver broadcasts for any other name are
	 * ignored.
	 */
	private String savingFile;
	/**
	 * File the loader is reading, or empty when none. startLoader skips the same name while it is
	 * set, and CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for other names are ignored.
	 */
	private String loadingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate; every receiver registration and every broadcast goes through it, so both
	 * stay inside this app's process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Called after the STATUS_CHANGE broadcast for each status change, when set.
	 */
	private CacheStatusListener externalStatusListener;
	/**
	 * Registry of cache instances by file name
	 */
	private static Map<String, AudioCacheMap> caches;

	// region Service start/stop lifecycle

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again after all of them unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id must match the one used in
		// getNotificationBuilder, and the channel is low importance, hidden on the lock screen and
		// has no badge, lights or vibration, so frequent progress updates stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has usually built a map already, so this only covers a null map or
		// the EMPTY map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Attaching the listener is what turns map status changes into STATUS_CHANGE broadcasts.
		cache.statusListener = broadcastingListener;
		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field again, so registrations and unregistrations stay paired.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.dj.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.dj.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.dj.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.dj.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.dj.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.dj.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.dj.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.dj.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// No save is in progress when the service starts.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.dj.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.dj.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.dj.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// No load is in progress when the service starts.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.dj.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.dj.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.dj.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An action is acted on only when its FROM_URI key is
	 * non-empty and the broadcast either names the current cache file or the key is already in the
	 * current map; sameCache is false when the file name extra is missing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.example.dj.extra.AUDIO_CACHE_FILENAME");
			boolean sameCache = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			if ("com.example.dj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.example.dj.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// DOWNLOADING also records the key as pending, so the later DOWNLOADED,
					// CANCELLED or ERROR for it lowers the active count. It is then rebroadcast as
					// the service's own DOWNLOADING with the target path.
					if (sameCache || cache.contains(from)) {
						String to = intent.getStringExtra("com.example.dj.extra.TO_PATH");
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
						addPending(from);
						broadcastStatusDownloading(from, to);
					}
				}
			}
			if ("com.example.dj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String path = intent.getStringExtra("com.example.dj.extra.FROM_URI");
				if (path != null && path.length() > 0) {
					boolean addedToCurrentCache = false;
					if (sameCache || cache.contains(path)) {
						String savedFile = intent.getStringExtra("com.example.dj.extra.TO_PATH");
						// The downloaded flag is set before the status, so anything reacting to
						// the DOWNLOADED status already sees the item as downloaded.
						cache.setDownloaded(path, true);
						cache.setStatus(path, CacheItem.CacheStatus.DOWNLOADED);
						// Autoplay is fired only when both the AUTOPLAY flag and its PendingIntent
						// are present; a PendingIntent cancelled by its creator is ignored.
						if (intent.getBooleanExtra("com.example.dj.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dj.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();

								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Decides whether this completion lowers the active count: it does for the
						// current cache file or for a key started here. A key found in the current
						// map but started for another cache and never pending leaves the count
						// alone.
						if (sameCache) {
							addedToCurrentCache = true;
						} else if (isPending(path)) {
							addedToCurrentCache = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(path);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(path, savedFile);
						// With three active downloads, the first two completions only lower the
						// count; the third takes it from 1 to 0, which saves the map if it changed
						// and removes the notification with stopForeground(true).
						if (addedToCurrentCache) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above already handled the key because it was in the
					// current map. The file is also handed to AudioCacheUpdater, so the map stored
					// under the download's own cache file gets it as well.
					if (!sameCache) {
						String savedFile = intent.getStringExtra("com.example.dj.extra.TO_PATH");
						// download to a cache other than the current one
						if (audioCacheFilename != null && audioCacheFilename.length() > 0
								&& path != null && path.length() > 0
								&& savedFile != null && savedFile.length() > 0) {
							// start a cache updater service to add the file to the respective cachemap
							Intent updaterIntent = new Intent("com.example.dj.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras are copied, including AUTOPLAY and its
								// PendingIntent. The three putExtra calls after this overwrite the
								// copied values of the same names.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.dj.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.example.dj.extra.KEY", path);
							updaterIntent.putExtra("com.example.dj.extra.PATH", savedFile);
							// The updater is started as a foreground service.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}

					}
				}
			}
			// PROGRESS only updates the notification; cache status and counts are left unchanged.
			if ("com.example.dj.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.example.dj.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameCache || cache.contains(from)) {
						long progress = intent.getLongExtra("com.example.dj.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.dj.extra.TOTAL_BYTES", 0);
						String filename = null;
						String file = intent.getStringExtra("com.example.dj.extra.TO_PATH");
						if (file != null) {
							// Keeps the last path segment: "/music/a.mp3" gives "a.mp3",
							// "x\\b.mp3" with no '/' gives "b.mp3", and "c.mp3" stays as it is. A
							// path holding both separators is split at the last '/'.
							int pos = file.lastIndexOf('/');
							if (pos < 0) {
								pos = file.lastIndexOf('\\');
							}
							if (pos < 0) {
								filename = file;
							} else {
								filename = file.substring(pos + 1);
							}
						}
						if (filename == null) {
							filename = "";
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(filename);
						// Both byte counts are narrowed to int for setProgress, so only sizes up
						// to Integer.MAX_VALUE fit.
						builder.setProgress((int) total, (int) progress, false);
						Notification notification = builder.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place instead of a second one being added.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Cancellation sets the status and counts down exactly like a completion, but leaves
			// the downloaded flag as it is and sends no DOWNLOADED broadcast.
			if ("com.example.dj.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.example.dj.extra.FROM_URI");
				if (path != null && path.length() > 0) {
					if (sameCache || cache.contains(path)) {
						cache.setStatus(path, CacheItem.CacheStatus.CANCELLED);
						boolean isPendingDownload = isPending(path);
						if (sameCache || isPendingDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(path);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.example.dj.FileDownloader.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.example.dj.extra.FROM_URI");
				if (path != null && path.length() > 0) {
					if (sameCache || cache.contains(path)) {
						cache.setStatus(path, CacheItem.CacheStatus.ERROR);
						String errorMsg = intent.getStringExtra("com.example.dj.extra.ERROR_MESSAGE");
						// A download error with a message reports it together with the key;
						// without a message only the generic ERROR broadcast is sent.
						if (errorMsg != null && errorMsg.length() > 0) {
							// The message goes in ERROR_MESSAGE and the key in FILE.
							broadcastErrorMessage(path, errorMsg);
						} else {
							broadcastError();
						}
						if (sameCache || isPending(path)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(path);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Handles AudioCacheLoader broadcasts in two modes: MERGE_AND_DELETE loads come from
	 * loadIfNotFound and fold another file into the current cache, while plain loads come from
	 * startLoader for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.example.dj.extra.MERGE_AND_DELETE", false)) {
						// merge a finished cache file into the current cache, then delete it
						boolean mergeAndDelete = false;
						// A merge is never done from the current file into itself.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap loadedCache = getCache(fileName);
							// The merge goes ahead only if a map for the loaded file is in the
							// registry; otherwise nothing changes and no LOADED is broadcast.
							if (loadedCache != null) {
								mergeAndDelete = true;
								if (loadedCache != null) {
									loadedCache.deleteListener = deleteListener;
									loadedCache.statusListener = broadcastingListener;
									if (loadedCache != cache && cache != null) {
										// Items of the map in use are merged into the loaded map,
										// which then becomes the current map and is registered
										// under the current file name. The next save therefore
										// writes the combined items to the current file.
										loadedCache.mergeFrom(cache);
									}
									cache = loadedCache;
									registerCache(currentFileName, cache);
								}
								// After merging, the source file is deleted in the background,
								// flagged as not found so loadIfNotFound skips it from now on, and
								// dropped from the registry. The delete result is not checked.
								File cacheFile = getFileStreamPath(fileName);
								String filePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									task.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0 && caches != null) {
									caches.remove(fileName);
								}
							}
						}
						if (mergeAndDelete) {
							// Stamping the change time makes the next saveIfChanged write the
							// merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// A plain load for the current file goes through openCache with isLoader
						// true, which merges the map in use into the loaded one when they differ
						// and makes it current.
						openCache(fileName, true);
						if (fileName.equals(pendingLoadFile)) {
							pendingLoadFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
			}
			if ("com.example.dj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
				// Only the file being loaded counts; a cancellation reported for any other name is
				// ignored.
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}

			}
			if ("com.example.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// file not found
				String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
				// A missing file in merge mode is only flagged so it is not tried again; for a
				// plain load of the file being loaded it is reported as ERROR.
				if (intent.getBooleanExtra("com.example.dj.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			if ("com.example.dj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
				// Merge-mode loads are best effort, so their errors produce no broadcast and leave
				// loadingFile unchanged.
				boolean successOnly = intent.getBooleanExtra("com.example.dj.extra.MERGE_AND_DELETE", false);
				// ignore errors if using merge and delete
				if (!successOnly) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}

		}
	}

	/**
	 * Handles AudioCacheSaver results for savingFile. Each of the three outcomes clears savingFile
	 * and starts a waiting load, but only SAVED moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// For example, a save started at 2000, a change at 2100 and SAVED at 2300
					// leave lastSaveTime at 2000, so the change at 2100 still counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						// The waiting load is started only after the save of the previous file has
						// ended.
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}

			}
			if ("com.example.dj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			if ("com.example.dj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}

				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for files that were downloaded for another cache and added
	 * to that cache's map. Only keys still pending here lower the active count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// file added to cache
				String key = intent.getStringExtra("com.example.dj.extra.KEY");
				if (key != null && key.length() > 0) {
					String savedAsFile = intent.getStringExtra("com.example.dj.extra.PATH");
					boolean handledPending = false;
					// The copied AUTOPLAY extras arrive here as well, so autoplay fires once the
					// file has been added to its own cache.
					if (intent.getBooleanExtra("com.example.dj.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dj.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();

							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						handledPending = true;
					}
					// DOWNLOADED is broadcast in both branches; only a pending key also lowers the
					// count and may save the map and stop the foreground state.
					if (handledPending) {
						broadcastDownloaded(key, savedAsFile);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// not a pending download
						broadcastDownloaded(key, savedAsFile);
					}
				}
			}
			// A cancelled or failed update sends no broadcast and only releases a pending key, so
			// the active count can still reach zero.
			if ("com.example.dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.dj.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.dj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.dj.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each call must be matched by one terminal broadcast for the download, or the count never
	 * reaches zero. startForeground with the same id replaces the notification already shown.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so results that arrive while the service shuts down are
		// ignored.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before saveIfChanged below lets the final save go out even if a
			// save of the same file was still running.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			// The map may stay in the static registry after the service is gone, so its listeners
			// are detached to stop it calling back into this instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action. START_NOT_STICKY keeps the system from recreating the
	 * service with no intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startMode = START_NOT_STICKY;
		String action = intent.getAction();
		if (action.equals("com.example.dj.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.dj.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean saveIfChanged = intent.getBooleanExtra("com.example.dj.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
			// successful save.
			if (!saveIfChanged || hasUnsavedChanges()) {
				// use current cache as source for the save location
				requestSave(fileName);
			}
		} else if (action.equals("com.example.dj.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// startLoader ignores an empty name and a file that is already loading.
			startLoader(fileName);
		} else if (action.equals("com.example.dj.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.dj.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.example.dj.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.dj.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.dj.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dj.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.dj.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.example.dj.extra.FROM_URI");
			// Deletes the downloaded copy for the key; the key stays in the map.
			deleteCache(uri);
		}
		return startMode;
	}

	//endregion

	private void requestSave(String fileName) {
		// Writes the current map under the given name, which may differ from currentFileName.
		saveCache(fileName, this.cache);
	}

	/**
	 * Returns true if the cache changed since the last save
	 */
	private boolean hasUnsavedChanges() {
		// Both values are wall-clock milliseconds, and lastSaveTime is the time the last save that
		// succeeded was started. For example, lastChangeTime 1000 and lastSaveTime 1500 give false;
		// a change at 1600 makes it true, and so does a change at 1200 during a save started at
		// 1100.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. download() and PROGRESS both change this one builder, so content text
	 * and progress set by one call remain until the next call sets them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// region Save/Load

	/**
	 * Starts an {@link AudioCacheLoader} for the given file, unless it is already loading.
	 *
	 * @param loadingFile The file to load
	 */
	final void startLoader(String loadingFile) {
		// The parameter hides the field, so this.loadingFile is the load in progress. The loader
		// gets only the file name and is started as an ordinary service.
		if (loadingFile != null && loadingFile.length() > 0 && !loadingFile.equals(this.loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.dj.extra.FILENAME", loadingFile);
			this.loadingFile = loadingFile;
			startService(loaderIntent);
			// A load started directly no longer needs to wait for a save.
			if (loadingFile.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	static int getDefaultCacheSize() {
		// Capacity passed to every new map this service creates.
		return 1024;
	}

	/**
	 * Makes fileName's map current. With no registered map, a fresh empty map is made current,
	 * registered and filled by a loader; the LOADED broadcast for that file later calls this again
	 * with isLoader true. currentFileName is set in both branches.
	 */
	private void openCache(String fileName, boolean isLoader) {
		AudioCacheMap currentCache = getCache(fileName);
		if (currentCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = broadcastingListener;
			registerCache(fileName, cache);
			startLoader(fileName);
		} else {
			currentCache.deleteListener = deleteListener;
			currentCache.statusListener = broadcastingListener;
			// Only a loader result folds the items of the map in use into the registered map; a
			// plain file switch does not.
			if (isLoader) {
				// merge items from the previous cache map
				if (currentCache != cache && cache != null) {
					currentCache.mergeFrom(cache);
				}
			}
			cache = currentCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Saves under the current file name when something changed since the last successful save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFileName, cache);
		}
	}

	private void saveCache(String filename, AudioCacheMap cache) {
		// An empty name, no map, or a save already running for the same name does nothing.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The saver receives only the file name, so the map is put into the registry under
			// that name before it starts.
			registerCache(filename, cache);
			saverIntent.putExtra("com.example.dj.extra.FILENAME", filename);
			savingFile = filename;
			// The start time, not the finish time, later becomes lastSaveTime, so changes made
			// during the save still count as unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	// endregion

	// region Downloading

	private void addPending(String uri) {
		// The set is created lazily; adding a key that is already present changes nothing.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(uri);
	}

	//region Public cache management

	/**
	 * Convenience method to download a file without overwriting it and without autoplay.
	 */
	public final boolean downloadFile(String pathOrUri) {
		// Same result as download with no overwrite and no autoplay.
		return download(pathOrUri, false, false, null);
	}

	/**
	 * Downloads the file specified by a path or URI to the current cache if it's not already cached
	 * (returns true if the cache file already exists, and marks it as ready)
	 */
	public final boolean download(String pathOrUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending returns true at once, so a second request neither starts another
		// download nor raises the count.
		if (isPending(pathOrUri)) {
			return true;
		}
		if (cache != null && pathOrUri != null && pathOrUri.length() > 0) {
			// The downloaded flag alone is not enough: if its file is gone from disk, the code
			// falls through and downloads it again.
			if (!overwrite && cache.isDownloaded(pathOrUri)) {
				// already completed download
				String savePath = cache.getFilePath(pathOrUri);
				if (new File(savePath).exists()) {
					cache.setStatus(pathOrUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(pathOrUri, savePath);
					return true;
				}
			}
			// With no network, nothing is changed and false is returned, the same as for an empty
			// key or no map.
			if (NetworkUtils.isAvailable()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The foreground notification and count are raised only for a download that starts;
				// its DOWNLOADED, CANCELLED or ERROR broadcast lowers the count again.
				showForeground(notification);
				cache.setStatus(pathOrUri, CacheItem.CacheStatus.QUEUED);
				// create the audio cache dir if it doesn't exist (mkdirs will return false if it exists)
				new File(cache.getDirectory()).mkdirs();
				// The storage name is stored in the item first, so getFilePath below returns the
				// path the downloader must write to.
				String storageFile = cache.createFileName(pathOrUri);
				cache.setFileName(pathOrUri, storageFile);
				Intent downloadService = new Intent(this, FileDownloader.class);
				downloadService.putExtra("com.example.dj.extra.FROM_URI", pathOrUri);
				downloadService.putExtra("com.example.dj.extra.TO_PATH", cache.getFilePath(pathOrUri));
				// accept audio files only
				downloadService.putExtra("com.example.dj.extra.ACCEPT_HEADER", "audio/*");
				downloadService.putExtra("com.example.dj.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file, so its broadcasts can still be
				// matched after the user switches to another file.
				downloadService.putExtra("com.example.dj.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadService.putExtra("com.example.dj.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadService.putExtra("com.example.dj.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadService.putExtra("com.example.dj.extra.OVERWRITE", false);
				// Responses typed text/html are marked unacceptable for the downloader.
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				downloadService.putStringArrayListExtra("com.example.dj.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(downloadService);
				// The key is marked pending after the downloader starts.
				addPending(pathOrUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only queued or downloading items are cancelled; the CANCELLED broadcast that follows does
	 * the status change and count-down.
	 */
	public final void cancelDownload(String pathOrUri) {
		if (cache != null && pathOrUri != null && pathOrUri.length() > 0) {
			// cancel a running/queued download
			CacheItem.CacheStatus status = cache.getStatus(pathOrUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.example.dj.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.dj.extra.FROM_URI", pathOrUri);
				intent.putExtra("com.example.dj.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.dj.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final boolean deleteCache(String pathOrUri) {
		// Nothing is done, and false is returned, unless the item is marked downloaded.
		if (cache != null && pathOrUri != null && pathOrUri.length() > 0 && cache.isDownloaded(pathOrUri)) {
			String savePath = cache.getFilePath(pathOrUri);
			// With no stored path, true is still returned but the item is left unchanged.
			if (savePath != null && savePath.length() > 0) {
				File saveFile = new File(savePath);
				if (saveFile.exists()) {
					// The delete runs in the background; on success the item is reset to not
					// downloaded and READY and DELETED is broadcast, and on failure an ERROR with
					// a localized message is sent.
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cache.setDownloaded(pathOrUri, false);
								cache.setStatus(pathOrUri, CacheItem.CacheStatus.READY);
								broadcastDeleted(pathOrUri, savePath);
							} else {
								String message = getString(R.string.unable_to_delete_file, savePath);
								broadcastErrorMessage(pathOrUri, message);
							}
						}
					});
					task.execute(savePath);
				} else {
					// the file is already gone: only reset the cache item
					cache.setDownloaded(pathOrUri, false);
					cache.setStatus(pathOrUri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final void changeCurrentFile(String fileName) {
		// An empty name is ignored and the current name is a no-op. When no file was current yet,
		// the map in use is merged into the new file's map, so its items are kept. Otherwise the
		// old map is registered and saved under its own name before the new file is opened without
		// merging.
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				} else if (currentFileName == null || currentFileName.length() <= 0) {
					openCache(fileName, true);
					return;
				}
				registerCache(currentFileName, cache);
				requestSave(currentFileName);
			}
			openCache(fileName, false);
		}
	}

	/**
	 * Starts a merge-and-delete load of the file unless it is the current file or was flagged not
	 * found by markNotFound under the key "notfound_" plus the file name.
	 */
	public final void loadIfNotFound(String file) {
		if (file.length() > 0) {
			boolean markedNotFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				markedNotFound = prefs.getBoolean("notfound_" + file, false);
			}
			if (!markedNotFound && !file.equals(currentFileName)) {
				startService(new Intent(this, AudioCacheLoader.class).putExtra("com.example.dj.extra.FILENAME", file).putExtra("com.example.dj.extra.MERGE_AND_DELETE", true));
			}
		}
	}

	/**
	 * These item setters forward to the current map and do nothing when there is none, as after
	 * onDestroy.
	 */
	public final void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setItemFlag(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	/**
	 * These item getters return an empty string, false or CacheItem.empty() when no map is
	 * current.
	 */
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}

	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	/**
	 * The registry is static, so it is shared by all service instances and lives as long as the
	 * process. A null map removes the entry, a second map for the same name replaces the first,
	 * and an empty name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (map != null) {
					caches.put(filename, map);
					return;
				}
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or for a name not in the
	 * registry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * The flag is written with apply, which returns before it reaches disk; the key format must
	 * match the one read in loadIfNotFound.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// remember that the file was not found
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}
	// endregion

	// region Cache management callbacks

	final boolean isPending(String key) {
		// A null key or a null set both give false.
		return pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
	}

	/**
	 * Every broadcast below is sent through broadcastManager with CATEGORY_DEFAULT, which all
	 * receivers registered in onCreate also add to their filters.
	 */
	private void broadcastAlreadyInCache(String fromPath, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.extra.FROM_URI", fromPath);
		intent.putExtra("com.example.dj.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusDownloading(String path, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.extra.FROM_URI", path);
		intent.putExtra("com.example.dj.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String path, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.extra.FROM_URI", path);
		intent.putExtra("com.example.dj.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String path, String fileName) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction("com.example.dj.AudioCache.broadcast.DOWNLOADED");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra("com.example.dj.extra.FROM_URI", path);
		finishedIntent.putExtra("com.example.dj.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(finishedIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.dj.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.dj.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.dj.AudioCache.broadcast.CANCELLED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.dj.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.dj.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries neither a key nor a message, so listeners cannot tell which
		// item failed.
		errorIntent.putExtra("com.example.dj.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String path, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.dj.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.dj.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.example.dj.extra.FILE", path);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * This form puts the message itself into FILE and adds no ERROR_MESSAGE extra.
	 */
	private void broadcastErrorMessage(String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.dj.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.dj.extra.FILE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastStatusChange(String path, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so a receiver needs CacheStatus.valueOf to
		// read it back.
		intent.putExtra("com.example.dj.extra.STATUS", status.name());
		intent.putExtra("com.example.dj.extra.FILE", path);
		broadcastManager.sendBroadcast(intent);
	}
	// endregion

	//endregion

}
