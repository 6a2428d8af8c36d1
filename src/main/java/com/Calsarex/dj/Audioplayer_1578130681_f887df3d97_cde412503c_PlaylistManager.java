package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * handled in onStartCommand instead. Status lives in a field and in shared preferences, so static
 * helpers can read it without an instance.
 */
public class Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it before they
     * broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker reads
     * and replaces these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    private volatile boolean cancelled;
    private volatile com.Calsarex.dj.PlaylistStatus status;

    public Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager() {
        super("Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager");
        status = com.Calsarex.dj.PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * read.
     */
    static Intent buildLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.LOAD", null, context, Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager.class);
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the loader was
     * cancelled or hit an error. A cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        if (loader != null) {
            try {
                long l1 = System.currentTimeMillis();
                playlistLoader.open(this, s);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // Age in milliseconds. It is negative if the stored timestamp is ahead of the
                    // clock, which a positive max age also rejects. For example, max age 1000 with
                    // age 1500 gives STALE, while age 800 is read.
                    long l2 = l1 - playlistLoader.timestamp;
                    // A positive max age rejects a stored playlist that is older than it
                    if (l <= 0L || l2 >= 0L && l2 <= l) {
                        playlist = playlistLoader.read(this);
                        setStatus(com.Calsarex.dj.PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(com.Calsarex.dj.PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(com.Calsarex.dj.PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by setStatus from any context, or UNKNOWN when none is stored.
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static com.Calsarex.dj.PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        com.Calsarex.dj.PlaylistStatus result = com.Calsarex.dj.PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
            result = com.Calsarex.dj.PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", com.Calsarex.dj.PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if(playlist != null && s != null && !"".equals(s))
            try {
                setStatus(com.Calsarex.dj.PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if(playlistLoader == null)
                    return;
                playlistLoader.write(this, s);
                setStatus(com.Calsarex.dj.PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_SAVING);
        broadcastError(s, ((String) (null)));
    }

    /**
     * Keeps the field and the stored copy in step. broadcastError and the NOT_LOADED broadcast
     * read the field, so status must be set before broadcasting.
     */
    private void setStatus(com.Calsarex.dj.PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String s) {
        Intent intent = new Intent();
        intent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", s);
        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String s, com.Calsarex.dj.PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager", 0);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString(s, playliststatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Each of the two extras is left out when its argument is null.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.ERROR").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", s1);
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        com.Calsarex.dj.PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == com.Calsarex.dj.PlaylistStatus.LOADING || playliststatus == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        com.Calsarex.dj.PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == com.Calsarex.dj.PlaylistStatus.SAVING || playliststatus == com.Calsarex.dj.PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must exist before the first intent is handled.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and expands are cancelled.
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
            setStatus(com.Calsarex.dj.PlaylistStatus.LOADING);
            String s = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
            long l = intent.getLongExtra("com.Calsarex.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(s != null && !"".equals(s)) {
                Playlist playlist = loadPlaylist(s, l);
                // This check comes before the result check, so a playlist loaded just as a cancel
                // arrived is dropped. cancelled is never cleared in this class, so once it is set
                // every later LOAD on this instance ends here.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, ((String) (null)));
                    return;
                }
                if(playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", s);
                    intent1.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcaster.sendBroadcast(intent1);
                    return;
                }
                Intent intent1 = new Intent();
                intent1.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
                intent1.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
                // can tell why nothing was loaded.
                intent1.putExtra("com.Calsarex.dj.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME", s);
                localBroadcaster.sendBroadcast(intent1);
                return;
            } else {
                // A null or empty filename fails without touching the file system.
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_LOADING);
            }
            broadcastError(s, ((String) (null)));
            return;
        }
        if(("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.EXPAND").equals(action)) {
            // Expands the current playlist. Without one it fails and the broadcast has no filename
            // or id.
            setStatus(com.Calsarex.dj.PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source == null) {
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_EXPANDING);
                broadcastError(((String) (null)), ((String) (null)));
                return;
            }
            String playlistId = source.id;
            // Each id must name a string-array resource. An absent extra defaults to 0, which
            // getStringArray rejects with Resources.NotFoundException.
            int j = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.FILES_RES_ID", 0);
            int k = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TITLES_RES_ID", 0);
            int l1 = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i2 = intent.getIntExtra("com.Calsarex.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s2 = intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME");
            boolean flag;
            // Saving needs the flag set and a non-empty filename. A null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(s2) && intent.getBooleanExtra("com.Calsarex.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                flag = true;
            else
                flag = false;
            Playlist expanded = null;
            if(cancelled) {
                setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), source.id);
                return;
            } else if(source != null) {
                Resources resources = getResources();
                if(resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                    if(playlistExpander != null) {
                        String as[] = resources.getStringArray(j);
                        String as1[] = resources.getStringArray(k);
                        String as2[] = resources.getStringArray(l1);
                        String as3[] = resources.getStringArray(i2);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.title = source.title;
                        expander.artist = source.artist;
                        expander.description = source.description;
                        expander.artwork = source.artwork;
                        expanded = expander.addTracks(as, as1, as2, as3).build();
                    }
                }
            }
            // Checked after building, so a result finished after a cancel is discarded.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(com.Calsarex.dj.PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), playlistId);
                return;
            }
            if(expanded != null) {
                setStatus(com.Calsarex.dj.PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    intent1.putExtra("com.Calsarex.dj.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcaster.sendBroadcast(intent1);
                }
                // Runs after the EXPANDED broadcast, so the stored status moves on to SAVED or
                // ERROR_SAVING.
                if(flag)
                    savePlaylist(expanded, s2);
                return;
            } else {
                setStatus(com.Calsarex.dj.PlaylistStatus.ERROR_EXPANDING);
            }
            broadcastError(((String) (null)), playlistId);
            return;
        }
        if(("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.SAVE").equals(action)) {
            setStatus(com.Calsarex.dj.PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Calsarex.dj.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // CANCEL is handled here, outside the worker queue, so it reaches a load or expand that is
        // still running. If it were queued, it would only run after that work ended.
        if(intent != null && ("com.Calsarex.dj.Audioplayer_1578130681_f887df3d97_cde412503c.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // CANCEL is still queued, but onHandleIntent matches no action for it and does nothing.
        return super.onStartCommand(intent, i, j);
    }
}
