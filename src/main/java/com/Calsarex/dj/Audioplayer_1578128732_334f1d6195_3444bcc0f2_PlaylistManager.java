package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that performs the following operations according to the action
 * specified in the intent:
 * <ul>
 * <li>Loads a playlist from a specified file.</li>
 * <li>Expands the current playlist using the string array resources given in the intent.</li>
 * <li>Saves the current playlist to a specified file.</li>
 * </ul>
 */
public class Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager extends IntentService {
    // Actions that the service is listening to.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the shared prefix plus a suffix, e.g. ACTION_EXPAND is getActionPrefix() +
     * "action.EXPAND". onHandleIntent matches them with equals, so senders must use these exact
     * strings.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra data keys.
    private static final String EXTRA_FILENAME =
            "com.Calsarex.dj.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a prefix of their own, not getActionPrefix(). Receivers of the broadcasts
     * read the results under these same keys.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Calsarex.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.Calsarex.dj.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Calsarex.dj.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Calsarex.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Calsarex.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.Calsarex.dj.PlaylistManager.extra.STATUS";


    // Status values
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Nothing resets it, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus. The copy in shared preferences is what
     * readStatus and the static status checks see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Name of the shared preferences file.
    private static final String PREFS_NAME =
            "com.Calsarex.dj.Audioplayer_1578128732_334f1d6195_3444bcc0f2.PlaylistManager";

    // Keys for shared preferences.
    private static final String PREF_STATUS = "STATUS";

    // Broadcast actions.
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    // Keep track of the current values.
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that can be used to load a playlist.
     *
     * @param context                The {@link Context} that invoked this service.
     * @param playlistFileName       The name of the playlist file.
     * @return                       The Intent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist from this intent
        // loads however old it is. Intents without the extra get a one-day limit instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the specified file.  This is done synchronously.
     *
     * @param playlistFileName The file containing the playlist's definition.
     * @param maxAgeInMS       The maximum age, in milliseconds, that the playlist can be.  If
     *                         older, the playlist will not be loaded.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMS) {

        Playlist playlist = null;

        try {
            // Create a new loader.
            store = new Playlist.PlaylistLoader();

            // If the loader was created, attempt to load the playlist.
            if (store != null) {

                // Load the playlist from a local file.
                long currentTime = System.currentTimeMillis();
                // The current time is taken before loading, so age is measured from when the load
                // started, not when it finished.
                store.load(this, playlistFileName);

                // After loading, if no error occurred, and the playlist is not
                // too old, create the playlist from the store.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // A max age of zero or less accepts any timestamp. Otherwise the timestamp
                    // must not lie in the future and must be at most maxAgeInMS old. With
                    // 86,400,000 ms and a file saved 90,000,000 ms ago, the status becomes STALE
                    // and null is returned.
                    long ageInMS = currentTime - store.timestamp;
                    if (maxAgeInMS <= 0L || ageInMS >= 0L && ageInMS <= maxAgeInMS) {
                        playlist = store.createPlaylist(this);

                        // Remember the playlist as being loaded.
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one: FileNotFoundException is a
            // subclass, so a later catch would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled load leaves the status unchanged and returns null. Only the FRESH path
        // returns a playlist.
        return playlist;
    }

    /**
     * Reads the current status from the shared preferences.  It will return PlaylistStatus.UNKNOWN
     * if not stored.
     *
     * @param context The {@link Context}.
     * @return The PlaylistStatus as stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is no longer a
            // PlaylistStatus constant, so renaming a constant breaks values already stored.
            value = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * Returns the common prefix of the actions used by this service.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix. Changing it changes all of
        // them, and every receiver's filter must follow.
        return "com.Calsarex.dj.Audioplayer_1578128732_334f1d6195_3444bcc0f2.PlaylistManager.";
    }

    /**
     * Exposes the current playlist to others.
     *
     * @return Playlist or {@code null} if not set.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist - Playlist to use as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Returns whether or not the current playlist is expanding.
     *
     * @return True if the current playlist is being expanding.  Otherwise, false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the current playlist is loading or expanding.
     *
     * @return True if the current playlist is being loaded or expanded.  Otherwise, false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the current playlist is saving or expanding.
     *
     * @return True if the current playlist is being saved or expanded.  Otherwise, false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager() {
        super("Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Cancel a running load, but never interrupt a save in progress.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        // Cancel the playlist expander's execution.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // later intent waits until this one returns.
        if (intent != null) {
            final String action = intent.getAction();

            // Load the playlist.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked. A null or empty name then
                // moves it to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {

                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMS);

                    // Report the result only if nothing was cancelled.
                    if (!cancelled && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {

                            // Notify any receivers the playlist loading is complete
                            // via a broadcast event.
                            if (playlist != null) {

                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, and
                                // before the broadcast, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }

                        } else {
                            // Notify any receivers of the playlist unable to load via a broadcast event.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Also reached when this instance still holds an expander cancelled by an
                        // earlier intent, since the check above looks at the last expander too.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                // Expansion works from the playlist current at handling time. With none loaded,
                // the request ends as ERROR_EXPANDING with neither file name nor id.
                final Playlist existingPlaylist  = Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;

                    // Retrieve the parameters for expanding.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name still requests a save.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title of the current playlist, so the
                            // expanded playlist keeps its identity.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                // All four ids must name string-array resources. A missing extra
                                // leaves 0, for which getStringArray throws
                                // Resources.NotFoundException.
                                String[] tracksRef = resources.getStringArray(filesResId);
                                String[] titlesRef = resources.getStringArray(titlesResId);
                                String[] descriptionsRef = resources.getStringArray(descriptionsResId);
                                String[] trackTypesRef = resources.getStringArray(trackTypesResId);
                                // These fields carry the current playlist's creator, info,
                                // annotation and image over to the expanded one.
                                expander.creator = existingPlaylist.creator;
                                expander.info = existingPlaylist.info;
                                expander.annotation = existingPlaylist.annotation;
                                expander.image = existingPlaylist.image;
                                playlist = expander.expand(tracksRef, titlesRef, descriptionsRef, trackTypesRef)
                                        .toPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expansion never
                    // replaces currentPlaylist, even when a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // Remember the playlist as being expanded.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the AudioService know the playlist was expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify any receivers the playlist expanding is complete
                        // via a broadcast event.
                        if (playlist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on getCurrentPlaylist returns the expanded one, as
                            // AudioService was handed it.
                            Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Save the playlist if so directed.
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist and file name.
                final Playlist playlist = Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                // Try to save the playlist.
                savePlaylist(playlist, playlistFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing the intent.
        // Handling cancel here reaches the loader and expander of the intent now running; in
        // onHandleIntent it would run only after that work ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (store != null)
                store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null or empty file name, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast. The new loader replaces store, so onDestroy's check
        // then applies to this save.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader holding the playlist.
            store = new Playlist.PlaylistLoader(playlist);

            if (store == null) {
                return;
            }

            try {

                // Save the playlist to the given file.
                store.save(this, playlistFileName);

                // Remember the playlist as being saved.
                setStatus(PlaylistStatus.SAVED);

                // Notify any receivers the playlist saving is complete
                // via a broadcast event.
                broadcastPlaylistSaved(playlistFileName);
                // Returning here keeps the success path from reaching the error report below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {

        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(savedIntent);
    }


    private void broadcastError(String fileName, String playlistId) {

        // Carries the status at send time, so callers set the status before calling. File name and
        // id are added only when not null.
        Intent brIntent = new Intent();
        brIntent.setAction(BROADCAST_ERROR);
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            brIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(brIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preference feeds readStatus in other
        // components.
        this.status = status;
        writePreference(PREF_STATUS, status);
    }

    private void writePreference(String prefName, PlaylistStatus prefValue) {
        // Store the status under the given key in the shared preferences.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                // commit writes to disk before returning. Every setStatus call comes from the
                // worker thread, so this blocking write does not stall the main thread.
                editor.commit();
            }
        }
    }
}
