/*
 * Shows a playlist as a two-column grid, plays a tapped track and shows a long-pressed track's
 * tags in a dialog. At creation it registers a local receiver for the playlist manager's
 * broadcasts and then starts a load of PLAYLIST_FILE. A NOT_LOADED broadcast leads to an expand
 * request built from the default resource arrays. Any other broadcast shows the manager's current
 * playlist. Tag reads run on a worker thread whose result reaches the main thread only while that
 * thread is still the current request.
 */
package com.Calsarex.dj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The player screen: the tracks of the playlist in a grid. A tap plays a track, a long press shows
 * its info. The playlist is loaded with this screen's PlaylistManager; on the first start it is
 * expanded from the default arrays and saved.
 */
public class Audioplayer_1587707614_a7a00de2ba extends Activity {
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Both the receiver's filter and the expand intent are built from this prefix, so they match
	 * the manager's actions.
	 */
	private static final String PREFIX = Audioplayer_1587707614_a7a00de2ba_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.Calsarex.dj.PlaylistManager.extra.";

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	String infoLocation;
	/**
	 * onCreateDialog builds dialog 2 only when this is true; otherwise showing it gets no dialog.
	 */
	boolean infoAvailable;
	/** The message of the last track that failed to load. */
	String trackError;
	/**
	 * The one player that owns playback; it is released before it is replaced and when the screen
	 * is destroyed.
	 */
	MediaPlayer player;

	private TextView status;
	private RecyclerView tracks;
	private TextView trackInfoView;
	/**
	 * Works as a token: deliver runs a result only if its thread is still the one stored here.
	 */
	private Thread trackInfoRequest;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandDefaultPlaylist();
			} else {
				showPlaylist(Audioplayer_1587707614_a7a00de2ba_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		status = findViewById(R.id.status);
		tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the load's broadcast can't arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1587707614_a7a00de2ba_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Clearing the request makes any tag result still in flight get dropped instead of
		// touching this finished screen.
		stopTrackInfoRequest();
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	private void expandDefaultPlaylist() {
		// The current playlist becomes an empty one with the localized default title before the
		// expand service is started.
		Audioplayer_1587707614_a7a00de2ba_PlaylistManager.setCurrentPlaylist(new Playlist("default", getString(R.string.default_playlist)));
		startService(new Intent(PREFIX + "action.EXPAND", null, this, Audioplayer_1587707614_a7a00de2ba_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist playlist) {
		status.setText(playlist.title);
		// The adapter keeps this list, so later changes to the manager's current playlist don't
		// reach the grid until showPlaylist runs again.
		final List<AudioItem> items = playlist.tracks;
		tracks.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = items.get(position);
				((TextView) holder.itemView).setText(item.title);
				holder.itemView.setOnClickListener(view -> play(item));
				holder.itemView.setOnLongClickListener(view -> {
					showTrackInfo(item);
					return true;
				});
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		});
	}

	private void play(AudioItem item) {
		// Cleared first, so only a message set during this load call is shown below.
		trackError = null;
		new TrackLoader(new TrackCallbackListener(this, item)).load(item);
		if (trackError != null) {
			status.setText(trackError);
		}
	}

	void onTrackLoaded(AudioItem item, LoadResult result) {
		// The old player is released before the field is overwritten; otherwise it would leak and
		// keep playing.
		if (player != null) {
			player.release();
		}
		player = result.player;
		player.start();
		status.setText(getString(R.string.playing, item.title));
	}

	/** Shows dialog 3 while the tags are read off the main thread, then the info in dialog 2. */
	private void showTrackInfo(final AudioItem item) {
		// Any earlier request is dropped so its late result can't show over this one.
		stopTrackInfoRequest();
		showDialog(3);
		// A location that isn't a local file is not handed to the retriever; its info is handled
		// on the main thread at once.
		if (!new File(item.location).isFile()) {
			new TrackInfoRunnable(this, item).run();
			return;
		}
		trackInfoRequest = new Thread() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(item.location);
					final TrackInfoResult result = new TrackInfoResult(
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
					// The thread itself is passed as the token that deliver checks.
					deliver(this, () -> new TrackInfoCallback(Audioplayer_1587707614_a7a00de2ba.this, item).onTrackInfo(result));
				} catch (RuntimeException e) {
					// A RuntimeException from setDataSource or extractMetadata shows the toast in
					// place of the info, under the same token check.
					deliver(this, new UnableToastRunnable(Audioplayer_1587707614_a7a00de2ba.this));
				}
			}
		};
		trackInfoRequest.start();
	}

	/** Runs the result of a track info request on the main thread, unless the request was stopped. */
	private void deliver(final Thread request, final Runnable result) {
		runOnUiThread(() -> {
			// A request that was stopped or replaced fails this identity test, so its result is
			// dropped.
			if (trackInfoRequest == request) {
				result.run();
			}
		});
	}

	/** Drops the running track info request: its result is not shown. */
	void stopTrackInfoRequest() {
		// The thread is not interrupted; it finishes, but deliver no longer runs its result.
		trackInfoRequest = null;
	}

	void updateTrackInfoView() {
		if (trackInfoView != null) {
			trackInfoView.setText(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription));
		}
	}

	/** Dialog 2 is made anew when it is next shown, with the info fields of that time. */
	void prepareTrackInfoDialog() {
		// The Activity caches created dialogs, so without this the text from the first info shown
		// would stay.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		if (id == 2 && infoAvailable) {
			trackInfoView = new TextView(this);
			// These padding values are pixels, not dp.
			trackInfoView.setPadding(48, 24, 48, 0);
			updateTrackInfoView();
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		}
		return null;
	}
}
