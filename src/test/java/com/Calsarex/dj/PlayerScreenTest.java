/*
 * Builds the Audioplayer_1587707614_a7a00de2ba activity under Robolectric, runs the services it
 * starts, and checks the track grid, the status text, playback and the track-info dialog. The
 * current playlist is held statically, so setUp clears it and the local broadcast manager before
 * each test. Tests needing their own tracks call saveOwnPlaylist before start so the activity
 * loads that file instead of the default playlist. Robolectric's media shadows supply playback
 * info, tags and read failures keyed by path.
 */
package com.Calsarex.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	@Before
	public void setUp() throws ReflectiveOperationException {
		Host.resetBroadcasts();
		// Without this, a playlist set by an earlier test would still be current when the activity
		// starts.
		Audioplayer_1587707614_a7a00de2ba_PlaylistManager.setCurrentPlaylist(null);
	}

	private static Audioplayer_1587707614_a7a00de2ba start() throws ClassNotFoundException {
		// setup() only starts services; runStartedServices runs them before the test reads the
		// screen.
		Audioplayer_1587707614_a7a00de2ba activity = Robolectric.buildActivity(Audioplayer_1587707614_a7a00de2ba.class).setup().get();
		Host.runStartedServices();
		return activity;
	}

	private static TextView track(Audioplayer_1587707614_a7a00de2ba activity, int position) {
		// getChildAt returns laid-out children only, so position counts from the first visible
		// track.
		return (TextView) ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
	}

	private static String status(Audioplayer_1587707614_a7a00de2ba activity) {
		return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	}

	/** Saves a playlist of a tagged file, a location with no file, and a file that can't be read. */
	private static void saveOwnPlaylist() throws Exception {
		File tagged = new File(Host.app().getFilesDir(), "tagged.mp3");
		File broken = new File(Host.app().getFilesDir(), "broken.mp3");
		// Sixteen bytes suffice since only the file's existence matters; tags and the read failure
		// come from the shadow, keyed by path. The second track has no file at all.
		Files.write(tagged.toPath(), new byte[16]);
		Files.write(broken.toPath(), new byte[16]);
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("unreadable"));
		Playlist mine = new Playlist("mine", "Mine");
		mine.tracks.add(new AudioItem(tagged.getPath(), "Tagged", "With tags", "audio/mpeg"));
		mine.tracks.add(new AudioItem("/nowhere/missing.mp3", "Missing", "Not here", "audio/mpeg"));
		mine.tracks.add(new AudioItem(broken.getPath(), "Broken", "Unreadable", "audio/mpeg"));
		// Written under the activity's own PLAYLIST_FILE, so start loads it instead of expanding
		// the default playlist.
		new Playlist.PlaylistLoader(mine).save(Host.app(), Audioplayer_1587707614_a7a00de2ba.PLAYLIST_FILE);
	}

	private static String infoDialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) shadowOf(dialog).getView()).getText().toString();
	}

	@Test
	public void firstStartExpandsTheDefaultPlaylistAndSavesIt() throws Exception {
		Audioplayer_1587707614_a7a00de2ba activity = start();
		// With no saved file, start expands the three default tracks, saves them, and sets the
		// manager status to SAVED.
		assertEquals("Default playlist", status(activity));
		assertEquals("Track 1", track(activity, 0).getText().toString());
		assertEquals("Track 3", track(activity, 2).getText().toString());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1587707614_a7a00de2ba_PlaylistManager.getStatus(Host.app()));
		assertTrue(Host.app().getFileStreamPath(Audioplayer_1587707614_a7a00de2ba.PLAYLIST_FILE).isFile());
	}

	@Test
	public void laterStartLoadsTheSavedPlaylist() throws Exception {
		saveOwnPlaylist();
		Audioplayer_1587707614_a7a00de2ba activity = start();
		// Loading an existing file leaves the status FRESH, with the saved title and tracks shown.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1587707614_a7a00de2ba_PlaylistManager.getStatus(Host.app()));
		assertEquals("Mine", status(activity));
		assertEquals("Missing", track(activity, 1).getText().toString());
	}

	@Test
	public void tapPlaysTheTrack() throws Exception {
		// The shadow player can prepare only data sources that have media info added; here
		// duration 1000 and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/track1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audioplayer_1587707614_a7a00de2ba activity = start();
		track(activity, 0).performClick();
		assertTrue(activity.player.isPlaying());
		assertEquals("Playing: Track 1", status(activity));
	}

	@Test
	public void trackThatFailsToLoadShowsItsError() throws Exception {
		Audioplayer_1587707614_a7a00de2ba activity = start();
		// The second default track has no media info, so loading fails: the error becomes the
		// status text and no player is kept.
		track(activity, 1).performClick();
		assertNotNull(activity.trackError);
		assertEquals(activity.trackError, status(activity));
		assertNull(activity.player);
	}

	@Test
	public void longPressShowsTheTrackTags() throws Exception {
		saveOwnPlaylist();
		Audioplayer_1587707614_a7a00de2ba activity = start();
		track(activity, 0).performLongClick();
		// The progress dialog shows first; the wait lasts until a later dialog replaces it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Host.await(() -> ShadowDialog.getLatestDialog() != progress);
		assertNull(shadowOf(activity).getDialogById(3));
		// Each tag line is present even when empty, followed by the description.
		assertEquals("Tagged\nArtist: The Artist\nAlbum: The Album\nGenre: House\nComment: \nWith tags", infoDialogText());
	}

	@Test
	public void longPressOnALocationWithNoFileShowsTitleAndDescription() throws Exception {
		saveOwnPlaylist();
		Audioplayer_1587707614_a7a00de2ba activity = start();
		track(activity, 1).performLongClick();
		// With no file at the location, only title and description are filled in.
		assertEquals("Missing\nArtist: \nAlbum: \nGenre: \nComment: \nNot here", infoDialogText());
	}

	@Test
	public void longPressOnAnUnreadableFileShowsAToast() throws Exception {
		saveOwnPlaylist();
		Audioplayer_1587707614_a7a00de2ba activity = start();
		track(activity, 2).performLongClick();
		// The toast is awaited because it comes after work the long press starts.
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertFalse(activity.infoAvailable);
	}

	@Test
	@Config(qualifiers = "land")
	public void gridTakesMoreColumnsWhenWiderThanTheReferenceWidth() throws Exception {
		Audioplayer_1587707614_a7a00de2ba activity = start();
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		assertTrue(tracks.getWidth() > ScreenUtils.getReferenceWidth(activity));
		assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
		ViewGroup parent = (ViewGroup) tracks.getParent();
		parent.removeView(tracks);
		parent.addView(tracks);
		assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
	}
}
