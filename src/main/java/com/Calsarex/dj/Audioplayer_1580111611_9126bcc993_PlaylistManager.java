/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action picking the job. Each job records its progress as a PlaylistStatus in both a
 * field and private shared preferences, so other components can query it through the static
 * helpers without a running service. Results go out as local broadcasts that carry only the
 * filename and the playlist id. The loaded or expanded Playlist itself stays in a static field, so
 * an EXPAND or SAVE works on whatever the last successful load or expansion left there. A cancel
 * intent takes effect in onStartCommand on the main thread, where a job already running on the
 * worker can see it.
 */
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

public class Audioplayer_1580111611_9126bcc993_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below begins with this prefix, and getActionPrefix returns
     * it.
     */
    public final static String ACTION_PREFIX = "com.Calsarex.dj.Audioplayer_1580111611_9126bcc993.PlaylistManager.";

    public final static String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String PLAYLIST_LOADED_BROADCAST  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    public final static String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public final static String FILENAME_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.FILENAME";
    public final static String MAX_AGE_MILLISECS_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String FILES_RES_ID_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.FILES_RES_ID";
    public final static String TITLES_RES_ID_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String PLAYLIST_ID_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID";
    public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String STATUS_EXTRA = "com.Calsarex.dj.PlaylistManager.extra.STATUS";

    public final static String STATUS_PREF = "STATUS";
    private final static String PREFS_NAME = "com.Calsarex.dj.Audioplayer_1580111611_9126bcc993.PlaylistManager";

    /**
     * Static so the playlist outlives each service instance: an IntentService stops itself once
     * its queue is empty, and the next EXPAND or SAVE reads what the last load or expansion stored
     * here.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1580111611_9126bcc993_PlaylistManager()
    {
        super("Audioplayer_1580111611_9126bcc993_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580111611_9126bcc993_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opens without cancel or failure and passes the age check; each
     * null case leaves its reason in status (STALE, ERROR_LOADING or NOT_FOUND), except a
     * cancelled open, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before open, so the age is measured from the moment the load
                // began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;

                    // For example, with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
                    // ago is STALE. A negative age (a timestamp in the future) is also STALE, and
                    // a max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus, so it reflects the most recent job even after
     * the service is gone, and returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(STATUS_PREF))
            {
                String statusInString = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusInString);
            }
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Callers outside the service can supply here the playlist that a later EXPAND or SAVE will
     * use.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success the status becomes SAVED before the saved
     * broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean savingFailed = true;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    savingFailed = false;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    savingFailed = true;
                }
            }
        }

        // savingFailed starts true, so every path that does not finish the try block ends up here.
        if (savingFailed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they give an answer from
     * any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns already sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the STATUS_EXTRA of outgoing broadcasts, and the preference feeds getStatus,
     * so both are updated together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on broadcastManager, which is set here before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone; a load or expansion that is still
        // running or pending is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each of the load, expand and save branches sets its status first, so queries made while
        // the job runs see LOADING, EXPANDING or SAVING.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the limit defaults to 24*60*60*1000 = 86,400,000 ms, which is
                // one day.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a cancel that arrives mid-load wins
                // over any result, even a playlist that was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist goes into the static field, and only its id and the
                // filename travel in the broadcast.
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();

                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME_EXTRA, filename);
                    loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // Otherwise the broadcast carries the status that loadPlaylist set, so receivers
                // can tell STALE from NOT_FOUND or ERROR_LOADING.
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                // Broadcasts the Intent to receivers with a local implementation of LocalBroadcastManager.

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion starts from the playlist in the static field. With none there, the job
                // ends at once with ERROR_EXPANDING and an error broadcast that carries no ids.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = getSharedPlaylist();
                if (existingPlaylist != null)
                {
                    final String playlistId = existingPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id extra defaults to 0 when absent.
                    final int filenamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving afterwards needs the flag and a filename that is not the empty
                    // string. A missing filename still passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveTheExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this point ends the job with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (existingPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the existing id and title and copies the
                            // description, artwork, author and category. The expanded playlist
                            // therefore keeps the same identity and gains the tracks named in the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null)
                            {
                                final String[] filenamesResArray = resources.getStringArray(filenamesResId);
                                final String[] titlesResArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsResArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesResArray = resources.getStringArray(trackTypesResId);

                                expander.description = existingPlaylist.description;
                                expander.artwork = existingPlaylist.artwork;
                                expander.author = existingPlaylist.author;
                                expander.category = existingPlaylist.category;
                                playlist = expander.expand(filenamesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist, so a cancelled
                    // expansion is never broadcast or saved.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // AudioService is notified and the result replaces the shared playlist
                        // before any save. A failed save therefore still leaves the expanded
                        // playlist in place, with the status moving on to ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveTheExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // A null result without cancellation, for example when getResources
                        // returned null, is reported as ERROR_EXPANDING with the original playlist
                        // id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever is in the shared playlist; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(getSharedPlaylist(), filename);
            }
            if (ACTION_CANCEL.equals(action))
            {
                /* Cancelling is handled in onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                /* One of the actions was cancelled.
                 * Cancel both of them. */

                cancelled = true;
                if (loader != null)
                {
                     loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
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
     * Each of filename and playlistId is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The status extra carries the current field value, so receivers learn which failure or
        // cancellation took place.
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audioplayer_1580111611_9126bcc993_PlaylistManager.ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audioplayer_1580111611_9126bcc993_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expansion succeeds in this process or setSharedPlaylist is called.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }


}
