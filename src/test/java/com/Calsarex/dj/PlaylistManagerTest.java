/*
 * Runs one set of checks against five playlist manager IntentServices. Each is described by a
 * Version record holding its class, action prefix, current-playlist accessors, status reader,
 * load-intent factory, and the name of a Playlist field that must survive a save and load. Every
 * request goes through Host.start, which waits until the intent is handled. The tests then read
 * the manager's status and current playlist and inspect broadcasts recorded under that manager's
 * prefix. Extra keys share one fixed prefix across all five, while actions use each manager's own.
 */
package com.Calsarex.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Unlike actions, extra keys use this one prefix for every manager.
	 */
	private static final String EXTRA = "com.Calsarex.dj.PlaylistManager.extra.";

	/** One playlist manager: how a caller reaches it, and the metadata field it copies. */
	private static final class Version {
		final Class<? extends IntentService> service;
		final String prefix;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		final Function<ContextWrapper, PlaylistStatus> status;
		final BiFunction<Context, String, Intent> loadIntent;
		/**
		 * A Playlist field read and written by reflection; expandSaveAndLoad checks that its value
		 * survives the round trip.
		 */
		final String metadata;

		Version(Class<? extends IntentService> service, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
				Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent, String metadata) {
			this.service = service;
			this.prefix = prefix;
			this.setCurrent = setCurrent;
			this.current = current;
			this.status = status;
			this.loadIntent = loadIntent;
			this.metadata = metadata;
		}

		Intent intent(String action, String fileName) {
			// Action name is prefix + "action." + name; FILENAME is put even when null, as for
			// CANCEL.
			return new Intent(prefix + "action." + action, null, Host.app(), service).putExtra(EXTRA + "FILENAME", fileName);
		}

		PlaylistStatus status() {
			return status.apply(Host.app());
		}
	}

	/**
	 * Each manager names its accessors differently; the record lets one test body drive all five.
	 */
	private static final Version V1 = new Version(Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.class,
			Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager.getActionPrefix(),
			Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager::readStatus,
			Audioplayer_1578128732_334f1d6195_3444bcc0f2_PlaylistManager::createLoadIntent, "annotation");
	private static final Version V2 = new Version(Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager.class,
			Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager.getActionPrefix(),
			Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager::setLoadedPlaylist,
			Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager::getLoadedPlaylist,
			Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager::readStatus,
			Audioplayer_1578129473_48724c6b55_6e61405ddd_PlaylistManager::createLoadIntent, "details");
	private static final Version V3 = new Version(Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager.class,
			Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager.getActionPrefix(),
			Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager::readStatus,
			Audioplayer_1578130681_f887df3d97_cde412503c_PlaylistManager::buildLoadIntent, "artist");
	private static final Version V4 = new Version(Audioplayer_1580111611_9126bcc993_PlaylistManager.class,
			Audioplayer_1580111611_9126bcc993_PlaylistManager.getActionPrefix(),
			Audioplayer_1580111611_9126bcc993_PlaylistManager::setSharedPlaylist,
			Audioplayer_1580111611_9126bcc993_PlaylistManager::getSharedPlaylist,
			Audioplayer_1580111611_9126bcc993_PlaylistManager::getStatus,
			Audioplayer_1580111611_9126bcc993_PlaylistManager::createLoadIntent, "author");
	private static final Version V5 = new Version(Audioplayer_1587707614_a7a00de2ba_PlaylistManager.class,
			Audioplayer_1587707614_a7a00de2ba_PlaylistManager.getActionPrefix(),
			Audioplayer_1587707614_a7a00de2ba_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1587707614_a7a00de2ba_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1587707614_a7a00de2ba_PlaylistManager::getStatus,
			Audioplayer_1587707614_a7a00de2ba_PlaylistManager::createLoadIntent, "coverImage");
	/**
	 * Loops run the managers in this order on shared app files, and each iteration registers a new
	 * receiver list, so indexes into got count only that iteration's broadcasts.
	 */
	private static final Version[] VERSIONS = {V1, V2, V3, V4, V5};

	@Before
	public void setUp() throws ReflectiveOperationException {
		Host.resetBroadcasts();
	}

	/**
	 * Names four resource arrays (files, titles, descriptions, types) and asks for a save
	 * afterwards; expanding these yields the three default tracks.
	 */
	private static Intent expand(Version v, String fileName) {
		return v.intent("EXPAND", fileName)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Turns short names into prefix + "broadcast." + name for this manager.
	 */
	private static List<Intent> record(Version v, String... broadcasts) {
		String[] actions = new String[broadcasts.length];
		for (int i = 0; i < broadcasts.length; i++) {
			actions[i] = v.prefix + "broadcast." + broadcasts[i];
		}
		return Host.record(actions);
	}

	/** Expands a playlist from the default arrays, saves it after, then loads the saved file. */
	private static void expandSaveAndLoad(Version v) throws Exception {
		Playlist mix = new Playlist("p1", "Mix");
		// Set on a fresh playlist so the later read shows the field was written and restored. With
		// no setAccessible, the field must be reachable from this package.
		Playlist.class.getDeclaredField(v.metadata).set(mix, "kept");
		v.setCurrent.accept(mix);
		List<Intent> got = record(v, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");

		// Expands into the current playlist, keeping its id p1, then saves it as "mix".
		Host.start(v.service, expand(v, "mix"));
		assertEquals(PlaylistStatus.SAVED, v.status());
		assertEquals(3, v.current.get().tracks.size());
		// The manager hands the same playlist object to AudioService.
		assertSame(v.current.get(), AudioService.playlist);

		// Cleared so the playlist found afterwards can only have come from the file.
		v.setCurrent.accept(null);
		Host.start(v.service, v.loadIntent.apply(Host.app(), "mix"));
		assertEquals(PlaylistStatus.FRESH, v.status());
		Playlist loaded = v.current.get();
		assertEquals("p1", loaded.id);
		assertEquals("kept", Playlist.class.getDeclaredField(v.metadata).get(loaded));
		AudioItem second = loaded.tracks.get(1);
		assertEquals("/sdcard/Music/track2.mp3 Track 2 Second track audio/mpeg",
				second.location + " " + second.title + " " + second.description + " " + second.type);
		assertSame(loaded, AudioService.playlist);
		// The three broadcasts are expanded, saved and loaded in that order, and the load names
		// p1.
		assertEquals(3, got.size());
		assertEquals(v.prefix + "broadcast.PLAYLIST_LOADED", got.get(2).getAction());
		assertEquals("p1", got.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void firstManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(V1);
	}

	@Test
	public void secondManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(V2);
	}

	@Test
	public void thirdManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(V3);
	}

	@Test
	public void fourthManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(V4);
	}

	@Test
	public void fifthManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(V5);
	}

	@Test
	public void savedPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
		for (Version v : VERSIONS) {
			Playlist mix = new Playlist("p1", "Mix");
			v.setCurrent.accept(mix);
			Host.start(v.service, v.intent("SAVE", "old"));
			assertEquals(PlaylistStatus.SAVED, v.status());
			// The 20 ms sleep exceeds the 10 ms maximum age given below, so the file counts as
			// STALE and no playlist becomes current.
			Thread.sleep(20);
			v.setCurrent.accept(null);
			List<Intent> got = record(v, "PLAYLIST_NOT_LOADED");
			Host.start(v.service, v.intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
			assertEquals(PlaylistStatus.STALE, v.status());
			assertEquals("STALE", got.get(0).getStringExtra(EXTRA + "STATUS"));
			assertNull(v.current.get());
		}
	}

	@Test
	public void missingOrUnreadableFileIsNotLoaded() throws Exception {
		// "broken" is plain text. "other" holds a long followed by a String rather than a
		// Playlist. Both must give ERROR_LOADING.
		try (FileOutputStream out = Host.app().openFileOutput("broken", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		try (ObjectOutputStream out = new ObjectOutputStream(Host.app().openFileOutput("other", Context.MODE_PRIVATE))) {
			out.writeLong(System.currentTimeMillis());
			out.writeObject("not a playlist");
		}
		for (Version v : VERSIONS) {
			List<Intent> got = record(v, "PLAYLIST_NOT_LOADED");
			// A name with no file gives NOT_FOUND rather than an error, yet it is still broadcast
			// as PLAYLIST_NOT_LOADED.
			Host.start(v.service, v.loadIntent.apply(Host.app(), "absent"));
			assertEquals(PlaylistStatus.NOT_FOUND, v.status());
			Host.start(v.service, v.loadIntent.apply(Host.app(), "broken"));
			assertEquals(PlaylistStatus.ERROR_LOADING, v.status());
			assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_LOADING", got.get(1).getStringExtra(EXTRA + "STATUS"));
			assertEquals("broken", got.get(1).getStringExtra(EXTRA + "FILENAME"));
			Host.start(v.service, v.loadIntent.apply(Host.app(), "other"));
			assertEquals(PlaylistStatus.ERROR_LOADING, v.status());
			assertEquals("ERROR_LOADING", got.get(2).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void emptyFileNameFailsToLoadAndToSave() {
		for (Version v : VERSIONS) {
			v.setCurrent.accept(new Playlist("p1", "Mix"));
			List<Intent> got = record(v, "ERROR");
			// An empty name makes both load and save fail; the failures are broadcast as ERROR
			// with the matching status.
			Host.start(v.service, v.loadIntent.apply(Host.app(), ""));
			assertEquals(PlaylistStatus.ERROR_LOADING, v.status());
			Host.start(v.service, v.intent("SAVE", ""));
			assertEquals(PlaylistStatus.ERROR_SAVING, v.status());
			assertEquals("ERROR_LOADING", got.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_SAVING", got.get(1).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandingWithoutACurrentPlaylistFails() {
		for (Version v : VERSIONS) {
			// Expanding with no current playlist fails without a PLAYLIST_ID extra and without
			// creating a playlist.
			v.setCurrent.accept(null);
			List<Intent> got = record(v, "ERROR");
			Host.start(v.service, expand(v, "mix"));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, v.status());
			assertFalse(got.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
			assertNull(v.current.get());
		}
	}

	@Test
	public void cancelStopsLaterLoadsAndExpansions() {
		for (Version v : VERSIONS) {
			Playlist mix = new Playlist("p1", "Mix");
			v.setCurrent.accept(mix);
			Host.start(v.service, v.intent("SAVE", "mix"));
			List<Intent> got = record(v, "ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
			// One controller takes all three intents, at ids 1 to 3, so the CANCEL reaches the
			// same instance that later handles the load and the expansion.
			ServiceController<? extends IntentService> controller = Robolectric.buildService(v.service).create();
			Host.start(controller, v.intent("CANCEL", null), 1);
			Host.start(controller, v.loadIntent.apply(Host.app(), "mix"), 2);
			assertEquals(PlaylistStatus.CANCELLED_LOADING, v.status());
			Host.start(controller, expand(v, "mix"), 3);
			// Both requests after the cancel end as ERROR broadcasts, not as LOADED or EXPANDED.
			// The cancelled expansion still names p1, and the current playlist stays the same
			// object.
			assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_EXPANDING", got.get(1).getStringExtra(EXTRA + "STATUS"));
			assertEquals("p1", got.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
			for (Intent intent : got) {
				assertEquals(v.prefix + "broadcast.ERROR", intent.getAction());
			}
			assertSame(mix, v.current.get());
		}
	}
}
