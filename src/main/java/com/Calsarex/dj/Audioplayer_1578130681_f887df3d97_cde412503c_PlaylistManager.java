/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as an in-process broadcast whose action
 * starts with getActionPrefix(). Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * answer without a service instance. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read, so they only have input after a successful load or a call to
 * setCurrentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand, which flags
 * the running loader or expander.
 */
package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Only a CANCEL intent sets this, and nothing resets it in this instance, so any later LOAD
     * with a file name ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile com.Calsarex.dj.PlaylistStatus status;

    public Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager() {
        super("Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager");
        // Only the field is set here; the persisted status keeps its old value until the first
        // setStatus call.
        status = com.Calsarex.dj.PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, so the stored file is read whatever its
     * timestamp.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.LOAD", null, context, Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager.class);
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the loader was
     * cancelled or hit an error. A cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before opening, so age measures the stored timestamp
                // against the moment this load began.
                long startTime = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // Example: with the default one-day limit of 86,400,000 ms, a file stamped two
                    // hours earlier gives age 7,200,000 and is read, while a timestamp later than
                    // startTime gives a negative age and is marked STALE.
                    long age = startTime - playlistLoader.timestamp;
                    // A positive max age rejects a stored playlist that is older than it
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = playlistLoader.read(this);
                        setStatus(com.Calsarex.dj.PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts, so it sees the new playlist first.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(com.Calsarex.dj.PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(com.Calsarex.dj.PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; valueOf needs the stored string to be an
     * exact PlaylistStatus name.
     */
    static com.Calsarex.dj.PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        com.Calsarex.dj.PlaylistStatus result = com.Calsarex.dj.PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = com.Calsarex.dj.PlaylistStatus.valueOf(prefs.getString("STATUS", com.Calsarex.dj.PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every broadcast action is this prefix plus "broadcast." and a name, so receivers can build
     * their filters from it.
     */
    public static String getActionPrefix() {
        return "com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name skips the try and goes straight to ERROR_SAVING with an error
     * broadcast; an IOException from the write ends the same way after printing the stack trace.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName))
            try {
                setStatus(com.Calsarex.dj.PlaylistStatus.SAVING);
                // Stored in the shared field so onDestroy can see it; while the status is SAVING,
                // onDestroy leaves it running.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if(playlistLoader == null)
                    return;
                playlistLoader.write(this, fileName);
                setStatus(com.Calsarex.dj.PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each status change is written through with commit, which writes synchronously, so readStatus
     * in another component sees it as soon as this returns.
     */
    private void setStatus(com.Calsarex.dj.PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, com.Calsarex.dj.PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status along with whichever identifiers are non-null: callers pass the
     * file name for load and save failures and the playlist id for expand failures.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this.
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service but report the last value written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        com.Calsarex.dj.PlaylistStatus status = readStatus(contextWrapper);
        return status == com.Calsarex.dj.PlaylistStatus.LOADING || status == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        com.Calsarex.dj.PlaylistStatus status = readStatus(contextWrapper);
        return status == com.Calsarex.dj.PlaylistStatus.SAVING || status == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast helper can use it; LocalBroadcastManager delivers only
        // to receivers in this process.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is flagged cancelled unless a save is in progress, which
        // lets a save finish writing; an active expander is always cancelled.
        if(status != com.Calsarex.dj.PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.LOAD").equals(action)) {
            // LOADING is persisted before the file name is checked, so an empty name still passes
            // through LOADING before ERROR_LOADING.
            setStatus(com.Calsarex.dj.PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit is one day; buildLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation from any source wins over a result, so a playlist read just before
                // a cancel is dropped and currentPlaylist stays unchanged.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcaster.sendBroadcast(loadedIntent);
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; the STATUS extra tells
                // receivers the cause, for example NOT_FOUND, STALE or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", fileName);
                localBroadcaster.sendBroadcast(notLoadedIntent);
                return;
            } else {
                // Only the null or empty file name path reaches the shared error broadcast below.
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
            }
            broadcastError(fileName, null);
            return;
        }
        if(("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.EXPAND").equals(action)) {
            setStatus(com.Calsarex.dj.PlaylistStatus.EXPANDING);
            // Works on the playlist held from the last load or setCurrentPlaylist; without one it
            // fails at once and broadcasts no identifiers.
            Playlist source = currentPlaylist;
            if(source == null) {
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each extra names a string-array resource; the four arrays are read together and
            // passed to addTracks.
            int filesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Saving needs this flag and a file name that is not empty; a null name passes this
            // check but is then rejected by savePlaylist with ERROR_SAVING.
            if(!"".equals(fileName) && intent.getBooleanExtra("com.Calsarex.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            Playlist expanded = null;
            // A CANCEL that arrived earlier stops the expansion before any resources are read.
            if(cancelled) {
                setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if(source != null) {
                Resources resources = getResources();
                if(resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                    if(playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the source's metadata so the expanded playlist keeps it; the id
                        // and name come in through the constructor.
                        playlistExpander.title = source.title;
                        playlistExpander.artist = source.artist;
                        playlistExpander.description = source.description;
                        playlistExpander.artwork = source.artwork;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This check runs after build, so a cancel during addTracks or build throws away
            // whatever was built.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null) {
                setStatus(com.Calsarex.dj.PlaylistStatus.EXPANDED);
                // AudioService is notified first, then currentPlaylist is replaced and the
                // broadcast sent.
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcaster.sendBroadcast(expandedIntent);
                }
                // The save runs on the same worker thread after the expanded broadcast, so
                // receivers get PLAYLIST_EXPANDED before the saved or error broadcast.
                if(saveAfterExpanding)
                    savePlaylist(expanded, fileName);
                return;
            } else {
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_EXPANDING);
            }
            broadcastError(null, playlistId);
            return;
        }
        if(("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again itself, and takes the file name only from this
            // intent.
            setStatus(com.Calsarex.dj.PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag a loader or
        // expander that onHandleIntent is running at that moment.
        if(intent != null && ("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent matches no action
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
