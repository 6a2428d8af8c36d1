/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this process by local broadcast. Each step records a
 * PlaylistStatus in a volatile field and under the STATUS key of private shared preferences, so
 * static helpers such as isLoading can query it from other components without binding to the
 * service. The current playlist lives in a static field: a successful load writes it, expand reads
 * and replaces it, and save writes it out. A cancel request is acted on in onStartCommand on the
 * main thread, which flags the service and signals any active loader or expander; the queued
 * cancel intent does nothing once it reaches onHandleIntent.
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

public class Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager
        extends IntentService
{
    /**
     * Shared root of the request action names and the broadcast action names; extras use the
     * separate EXTRA_PREFIX root.
     */
    private static final String ACTION_PREFIX =
            "com.Calsarex.dj.Audioplayer_1578129473_48724c6b55_6e61405ddd.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String SERVICE_ACTION_PREFIX =
            ACTION_PREFIX + "action.";

    private static final String EXTRA_PREFIX =
            "com.Calsarex.dj.PlaylistManager.extra.";

    private static final String PREFS_NAME =
            "com.Calsarex.dj.Audioplayer_1578129473_48724c6b55_6e61405ddd.PlaylistManager";

    /**
     * Static, so it outlives any one service instance: a later expand or save acts on whatever the
     * last successful load or expand left here, or on a playlist installed through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written in onStartCommand on the main thread and read on the worker thread, hence volatile;
     * only ever set to true, so it stays true for the life of this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The loader of the current load or save, held in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander of the current expand, held in a field so onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Lets callers match every request and broadcast action of this service by its common prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the status last persisted by any instance, giving UNKNOWN when nothing has been stored
     * yet. Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus
                    .valueOf(prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist supplies a playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here and not in the constructor, because the service has no usable context
        // until it is attached, which happens before onCreate.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Branches on the action of each queued intent; null intents and unknown actions fall through
     * and do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so a rejected request passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null filename gives an error broadcast with no filename extra; an empty one
                // puts the empty string in the extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // The load counts as cancelled when the service flag, the loader or the
                    // expander reports it; the expander may be left over from an earlier expand
                    // request on this instance. A cancelled load discards any playlist read and
                    // broadcasts CANCELLED_LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored statically before the broadcast so receivers can fetch it
                                // through getLoadedPlaylist; only its id travels in the intent.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.
                                        putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without a cancel; the status
                            // extra carries the reason it set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set first, so isLoading and isSaving both report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the id, name and copied fields all come from the same
                // playlist.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null)
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent; Resources.getStringArray throws
                    // NotFoundException for 0, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,false);

                    // A cancel that arrived before this point ends the request with
                    // CANCELLED_EXPANDING before any resource is read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The expander starts from the loaded playlist's id and name, takes
                            // its details, options, settings and extras by reference, then appends
                            // the four parallel resource arrays as tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (expander != null)
                            {
                                String[] audioFiles =
                                        res.getStringArray(filesResId);

                                String[] titles =
                                        res.getStringArray(titlesResId);

                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);

                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                expander.details =
                                        playlist.details;

                                expander.options =
                                        playlist.options;

                                expander.settings =
                                        playlist.settings;

                                expander.extras =
                                        playlist.extras;

                                expandedPlaylist =
                                        expander.addTracks(audioFiles, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that reached the expander mid-run
                    // discards the result even when build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told of the expansion before receivers get the
                            // broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory
                                        (Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist, so a later ACTION_SAVE writes the
                                // expanded version.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread and overwrites EXPANDED
                            // with SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfter)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // Nothing has been loaded, so the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here as well as in savePlaylist, so it is recorded even when the
                // playlist or filename is rejected before any write.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel takes
     * effect while an earlier request is still being processed. The cancel intent is still passed
     * to super, which queues it for onHandleIntent where it is a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader still reading or writing is cancelled unless the status is SAVING, so a save in
     * progress is left to finish; a running or queued expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() ||
                loader.isWriting()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() ||
                 expander.isQueued()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the header first and reads the body only when the header's timestamp is within maxage
     * of the start time. Example: maxage 86400000 with a header written 90000000 ms before
     * startTime gives age 90000000, which exceeds maxage, so the status becomes STALE and null is
     * returned. A negative age, meaning the timestamp is later than startTime, also counts as
     * stale, and a maxage of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxage)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                loader.readHeader(this, filename);

                // A loader that is cancelled without failing returns null and leaves the status at
                // LOADING; the caller's cancel check then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = startTime - loader.timestamp;

                    if (maxage > 0 && (age < 0 || age > maxage))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set and AudioService is notified with whatever readPlaylist
                        // returns, including null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename, and catches IOException from the
     * write; either path ends in ERROR_SAVING and an error broadcast, with the filename included
     * when it is not null. Success sets SAVED and broadcasts ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a writer, so onDestroy sees it; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated before persisting, so broadcasts sent next on this thread carry the
        // new status.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is read from the field, so callers set the error status first; a null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same literal that readStatus uses directly.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions dispatched by onHandleIntent; CANCEL takes effect in onStartCommand instead.
     */
    public static final String ACTION_LOAD =
            SERVICE_ACTION_PREFIX + "LOAD";

    public static final String ACTION_SAVE =
            SERVICE_ACTION_PREFIX + "SAVE";

    public static final String ACTION_EXPAND =
            SERVICE_ACTION_PREFIX + "EXPAND";

    public static final String ACTION_CANCEL =
            SERVICE_ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Builds an explicit ACTION_LOAD intent for this service with a max age of 0, so the file is
     * loaded however old its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager
                .class);

        loadIntent.putExtra(EXTRA_FILENAME,
                filename);

        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Installs a playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
}
