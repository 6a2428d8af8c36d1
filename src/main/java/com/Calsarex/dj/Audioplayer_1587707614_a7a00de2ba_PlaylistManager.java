/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * Each step sets a PlaylistStatus that is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it through getStatus and the static isLoading,
 * isSaving and isExpanding checks. LOAD and EXPAND put their result in the static currentPlaylist,
 * which EXPAND and SAVE then read. Outcomes are sent as local broadcasts that carry the file name,
 * the playlist id or the status name. CANCEL is acted on in onStartCommand by flagging the running
 * loader and expander, and the worker checks those flags after each step.
 */
package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587707614_a7a00de2ba_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance. It is replaced only after a load or expand
	 * succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read in onStartCommand and
	 * onDestroy, which run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1587707614_a7a00de2ba_PlaylistManager() {
		super("Audioplayer_1587707614_a7a00de2ba_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.LOAD", null,
				context, Audioplayer_1587707614_a7a00de2ba_PlaylistManager.class);
		intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets DAY_IN_MILLIS instead.
		intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader fails or is
	 * cancelled, and records the matching status. After a cancel without a failure the status is
	 * left as the caller set it, and onHandleIntent detects the cancel itself.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			this.loader = new Playlist.PlaylistLoader();
			if (this.loader != null) {
				// The clock is read before loading. With maxAgeMillis = 86400000, a file stamped 90000000 ms
				// earlier is STALE, and so is a timestamp 5 ms ahead of now, because the
				// difference is negative.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// A positive maximum age rejects playlists saved too long ago or in the future
					if (!(maxAgeMillis <= 0
							|| ((currentTimeMillis - this.loader.timestamp) >= 0 && currentTimeMillis
									- this.loader.timestamp <= maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The loader result is turned into a Playlist only after the age check passes.
					// AudioService is told before the caller sends its broadcast.
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when there are no preferences or no STATUS key. valueOf throws
		// IllegalArgumentException for a stored string that is not a constant name, but
		// storeStatus only ever writes name().
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus
				: PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return "com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null) {
				if (!"".equals(fileName)) {
					setStatus(PlaylistStatus.SAVING);
					this.loader = new Playlist.PlaylistLoader(playlist);
					if (this.loader != null) {
						try {
							this.loader.save(this, fileName);
							setStatus(PlaylistStatus.SAVED);
							broadcastSaved(fileName);
							return;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		// The field supplies the STATUS extra of broadcasts, and the stored copy answers the
		// static queries from other contexts.
		this.status = playlistStatus;
		storeStatus("STATUS", playlistStatus);
	}

	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is already stored when the broadcast
				// that follows goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// a save.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is flagged only when it is running or pending and no save is in progress, so
		// a save under way is left to finish.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null
				|| (this.loader.isRunning() == false && this.loader.isPending() == false))) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (!(this.expander == null || (this.expander.isRunning() == false && this.expander.isPending() == false))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName;
		Playlist playlist;
		Intent broadcastIntent;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, the playlist must be at most one day old. An intent from
				// createLoadIntent passes 0, which means any age.
				long maxAgeMillis = intent.getLongExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails at once, before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load sends
				// CANCELLED_LOADING as an error and not PLAYLIST_NOT_LOADED.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers
					// tell these cases apart.
					broadcastIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} else {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if ("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					String id = current.id;
					boolean saveAfterExpanding = false;
					// Each id defaults to 0 and goes straight to getStringArray, which throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					fileName = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
					// Needs the flag and a name that is not empty. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)
							&& intent.getBooleanExtra("com.Calsarex.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false)) {
						saveAfterExpanding = true;
					}
					// This flag is checked only once, before expanding. A cancel during the expand
					// is seen through expander.isCancelled.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id, title, creator, category,
							// description and cover image.
							this.expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.creator = current.creator;
								this.expander.category = current.category;
								this.expander.description = current.description;
								this.expander.coverImage = current.coverImage;
								playlist = this.expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// The cancel check comes before the null check, so a cancelled expand reports
					// CANCELLED_EXPANDING with the old id.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast and sets SAVED or
							// ERROR_SAVING, which overwrites EXPANDED.
							savePlaylist(playlist, fileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				// Without a current playlist there is nothing to expand, so the error carries
				// neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist is read when this intent is handled, so a SAVE queued behind a
				// LOAD or EXPAND saves their result.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME"));
			} else if ("com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The worker handles intents one at a time, so a CANCEL handled there would run only after
		// the current load or expand ends. Here it reaches the live loader and expander at once.
		if (!(intent == null || !"com.Calsarex.dj.Audioplayer_1587707614_a7a00de2ba.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// Every intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
