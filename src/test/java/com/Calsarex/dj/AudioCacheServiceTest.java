/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server with three paths: a
 * song, an HTML page, and a song whose second half waits on a latch. Each test either sends action
 * intents through the service controller or calls the service directly. It then runs the services
 * those requests start, such as FileDownloader and AudioCacheSaver, through Host, and checks item
 * status, files on disk and the local broadcasts recorded in setUp. The latch is shared by respond
 * and tearDown, so a held response is released when each test ends. Cache files in app storage let
 * one service save what another service later loads or merges.
 */
package com.Calsarex.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Short names are appended to these prefixes to build full extra keys and broadcast actions,
	 * e.g. EXTRA + "TO_PATH".
	 */
	private static final String EXTRA = "com.example.dj.extra.";
	private static final String BROADCAST = "com.example.dj.AudioCache.broadcast.";
	/**
	 * setUp fills this with the index cast to byte, so any truncated or shifted copy fails
	 * assertArrayEquals; its length, 150000, is also the progress maximum the download
	 * notification must show.
	 */
	private static final byte[] SONG = new byte[150000];

	private HttpServer server;
	/**
	 * Count of one, so the first countDown, from a test or from tearDown, frees every handler
	 * blocked in respond.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> broadcasts;
	/**
	 * Pre-incremented by send, so each start command carries a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Runs before record registers a receiver, so receivers left by an earlier test are
		// dropped with the old manager.
		Host.resetBroadcasts();
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
		// Port 0 lets the system choose a free port, which url reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", SONG, false));
		server.createContext("/page.html", exchange -> respond(exchange, "text/html", "<html></html>".getBytes("UTF-8"), false));
		server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", SONG, true));
		server.start();
		// Registered before the service is built, so every listed broadcast the service sends
		// during the test lands in this list.
		broadcasts = Host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING", BROADCAST + "SAVED",
				BROADCAST + "DELETED", BROADCAST + "DOWNLOADED", BROADCAST + "LOADED", BROADCAST + "CANCELLED",
				BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Sends the body; a slow response stops after its first half until the test releases it. */
	private void respond(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// The full length is declared before any body is sent, so a client can know the size
		// (150000 for the song) while the slow body is still held back.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// Half the body (75000 of 150000 bytes) is written and flushed before the slow path
			// blocks, so a download can reach DOWNLOADING and report progress while the rest is
			// withheld.
			out.write(body, 0, body.length / 2);
			out.flush();
			if (slow) {
				release.await();
			}
			out.write(body, body.length / 2, body.length - body.length / 2);
		} catch (InterruptedException e) {
			// Wrapped because the handler may only throw IOException.
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The file's path serves as a cache key in place of a URL.
	 */
	private File localSong() throws IOException {
		File file = new File(Host.app().getCacheDir(), "song.mp3");
		Files.write(file.toPath(), SONG);
		return file;
	}

	private void send(String action, String extra, String value) {
		Intent intent = new Intent("com.example.dj.AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
		controller.withIntent(intent.putExtra(EXTRA + extra, value)).startCommand(0, ++startId);
	}

	/**
	 * Collects one extra from each recorded broadcast with the given short action, in arrival
	 * order; a matching broadcast without the extra contributes null.
	 */
	private List<String> received(String name, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				values.add(intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	/**
	 * The QUEUED check runs before any started service runs, so the status is set by the start
	 * command alone. The returned path is the one the service assigns after the download has run.
	 */
	private String download(String key) throws ClassNotFoundException {
		send("DOWNLOAD", "FROM_URI", key);
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(key).status);
		Host.runStartedServices();
		return service.getFilePath(key);
	}

	/**
	 * Writes a map in which only key is marked downloaded to the app file of that name, for tests
	 * that later load or merge it.
	 */
	private static AudioCacheMap stored(String fileName, String key) throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setDownloaded(key, true);
		map.write(Host.app().getFileStreamPath(fileName));
		return map;
	}

	@Test
	public void downloadsIntoTheCache() throws Exception {
		String key = url("/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		Intent intent = new Intent("com.example.dj.AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		controller.withIntent(intent).startCommand(0, 1);
		// Checked before runStartedServices, so the foreground notification must be posted by the
		// start command itself.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		Host.runStartedServices();

		String path = service.getFilePath(key);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
		assertTrue(service.isDownloaded(key));
		assertEquals(path, received("DOWNLOADED", "TO_PATH").get(0));
		// Three status broadcasts in this order show each transition is announced once.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", received("STATUS_CHANGE", "STATUS").toString());
		assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void fileAlreadyDownloadedIsNotFetchedAgain() throws Exception {
		String key = localSong().getPath();
		// The first request downloads the local file. The second request for the same key must
		// start no service, report ALREADY_IN_CACHE with the same path, and leave the status
		// READY.
		String path = download(key);
		send("DOWNLOAD", "FROM_URI", key);
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
		assertEquals(path, received("ALREADY_IN_CACHE", "TO_PATH").get(0));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String key = url("/slow.mp3");
		send("DOWNLOAD", "FROM_URI", key);
		// Built by hand rather than through runStartedServices, because Host.start would wait for
		// the worker, and the slow response does not finish until the latch opens.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 1);
		Host.await(() -> service.getItem(key).status == CacheItem.CacheStatus.DOWNLOADING);
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A progress maximum equal to SONG.length shows the declared length was read while the
		// body is still held back.
		Host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
				.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SONG.length);

		// cancelDownload starts another FileDownloader intent, which is delivered to this same
		// controller as startId 2 so that it reaches the instance whose worker is blocked.
		service.cancelDownload(key);
		downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
		// Releasing only after the cancel intent is delivered means the worker resumes with the
		// cancel already pending.
		release.countDown();
		Host.await(() -> service.getItem(key).status == CacheItem.CacheStatus.CANCELLED);
		// The partial file must not survive the cancel.
		assertFalse(new File(service.getFilePath(key)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String key = localSong().getPath();
		String path = download(key);
		send("DELETE", "FROM_URI", key);
		// The DELETED broadcast arrives asynchronously, so the main looper is idled until it shows
		// up.
		Host.await(() -> !received("DELETED", "TO_PATH").isEmpty());
		assertEquals(path, received("DELETED", "TO_PATH").get(0));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(key));
		// The item stays in the map with downloaded cleared and status READY.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
	}

	@Test
	public void savedCacheFileLoadsInAnotherService() throws Exception {
		// changeCurrentFile starts a service that must run before items are set on the map.
		service.changeCurrentFile("saved");
		Host.runStartedServices();
		service.setItemFlag("k1", true);
		service.setItemStatus("k1", CacheItem.CacheStatus.DOWNLOADED);
		// A null FILENAME saves under the current file, which the SAVED broadcast reports as
		// "saved".
		send("SAVE_CACHE", "FILENAME", null);
		Host.runStartedServices();
		assertEquals("[saved]", received("SAVED", "FILENAME").toString());

		controller.destroy();
		// Registers null under "saved" before the second service is built, so the assertions that
		// follow rest on what the saved file holds.
		AudioCacheService.registerCache("saved", null);
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService other = second.get();
		other.changeCurrentFile("saved");
		Host.runStartedServices();
		assertTrue(other.isDownloaded("k1"));
		// k2 is added before LOAD_CACHE, so both it and k1 from the file being present afterwards
		// shows the load merges rather than replaces. The first LOADED comes from
		// changeCurrentFile, the second from this load.
		other.setItemStatus("k2", CacheItem.CacheStatus.QUEUED);
		second.withIntent(new Intent("com.example.dj.AudioCache.action.LOAD_CACHE", null, Host.app(), AudioCacheService.class))
				.startCommand(0, 1);
		Host.runStartedServices();
		assertEquals("[saved, saved]", received("LOADED", "FILENAME").toString());
		assertTrue(other.isDownloaded("k1") && other.containsItem("k2"));
	}

	@Test
	public void switchingFilesMergesOnLoadAndSavesTheOldFile() throws Exception {
		stored("setA", "k1");
		service.changeCurrentFile("setA");
		service.setItemStatus("k2", CacheItem.CacheStatus.QUEUED);
		Host.runStartedServices();
		assertTrue(service.isDownloaded("k1") && service.containsItem("k2"));

		// Switching away from setA saves it, including k2, and leaves the current map without k1.
		service.changeCurrentFile("setB");
		Host.runStartedServices();
		assertFalse(service.containsItem("k1"));
		assertEquals("[setA]", received("SAVED", "FILENAME").toString());
		assertTrue(AudioCacheMap.read(Host.app().getFileStreamPath("setA")).contains("k2"));
		// Switching back starts exactly one service, an AudioCacheSaver, yet k1 is present
		// immediately, without any load being run.
		service.changeCurrentFile("setA");
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(service.isDownloaded("k1"));
	}

	@Test
	public void olderFileIsMergedInAndDeleted() throws Exception {
		stored("old", "k1");
		service.setItemStatus("k2", CacheItem.CacheStatus.QUEUED);
		// Merges the older file into the current map, which already holds k2. The file is then
		// deleted and its registration is gone, so a second call starts nothing.
		service.loadIfNotFound("old");
		Host.runStartedServices();
		Host.await(() -> !Host.app().getFileStreamPath("old").exists());
		assertTrue(service.isDownloaded("k1") && service.containsItem("k2"));
		assertEquals("[old]", received("LOADED", "FILENAME").toString());
		assertNull(AudioCacheService.getCache("old"));
		service.loadIfNotFound("old");
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void downloadFinishedForAnotherFileIsWrittenIntoIt() throws Exception {
		String key = localSong().getPath();
		service.changeCurrentFile("first");
		Host.runStartedServices();
		send("DOWNLOAD", "FROM_URI", key);
		Intent download = shadowOf(Host.app()).getNextStartedService();
		// The download was queued while "first" was current; the switch happens before the
		// downloader runs.
		service.changeCurrentFile("second");
		Host.runStartedServices();

		// Runs only the captured download intent. Its result must be written into the stored
		// "first" map, not the current "second" map.
		Host.start(FileDownloader.class, download);
		Host.runStartedServices();
		assertFalse(service.containsItem(key));
		AudioCacheMap first = AudioCacheMap.read(Host.app().getFileStreamPath("first"));
		assertTrue(first.isDownloaded(key));
		assertTrue(new File(first.getFilePath(key)).exists());
		assertEquals(first.getFilePath(key), received("DOWNLOADED", "TO_PATH").get(0));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void itemPushedOutPastTheSizeHasItsFileDeleted() throws Exception {
		String key = localSong().getPath();
		String path = download(key);
		// Adding getDefaultCacheSize new keys pushes the downloaded key out. Its file is gone as
		// soon as the loop ends, while the DELETED broadcast is awaited separately.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setItemStatus("k" + i, CacheItem.CacheStatus.QUEUED);
		}
		assertFalse(service.containsItem(key));
		assertFalse(new File(path).exists());
		Host.await(() -> received("DELETED", "FROM_URI").contains(key));
		assertEquals(path, received("DELETED", "TO_PATH").get(0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundCallerSetsItemsAndEachStatusChangeIsBroadcast() {
		// The binder hands back the service instance itself.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);
		bound.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
		bound.setItemProgressAndStatus("k", 50, CacheItem.CacheStatus.DOWNLOADING);
		// Repeating DOWNLOADING and setting the flag add no status broadcast, so the expected list
		// is QUEUED then the single DOWNLOADING from the progress call.
		bound.setItemStatus("k", CacheItem.CacheStatus.DOWNLOADING);
		bound.setItemFlag("k", true);
		// A condition that is already true idles the main looper once, delivering pending
		// broadcasts.
		Host.await(() -> true);
		assertEquals("[QUEUED, DOWNLOADING]", received("STATUS_CHANGE", "STATUS").toString());
		assertEquals("[k, k]", received("STATUS_CHANGE", "FILE").toString());
		assertEquals(50, bound.getItem("k").progress);
		assertTrue(bound.isDownloaded("k"));
		// An unknown key yields a non-null item that is not downloaded, and an empty path.
		assertFalse(bound.getItem("absent").downloaded);
		assertEquals("", bound.getFilePath("absent"));
	}

	@Test
	public void refusedTypeUnreachableSourceAndMissingCacheFileAreErrors() throws Exception {
		String page = url("/page.html");
		// The HTML response is refused by MIME type, broadcast as ERROR with the key, and leaves
		// no file.
		download(page);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
		assertEquals("Unacceptable MIME type: text/html", received("ERROR", "ERROR_MESSAGE").get(0));
		assertEquals(page, received("ERROR", "FILE").get(0));
		assertFalse(new File(service.getFilePath(page)).exists());

		int closed;
		// The port is bound and its socket closed again, leaving an address with no listener, so
		// the connection attempt raises ConnectException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closed + "/song.mp3";
		download(unreachable);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(unreachable).status);
		assertTrue(received("ERROR", "ERROR_MESSAGE").get(1).contains("ConnectException"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Loading a cache file that does not exist broadcasts ERROR with an empty FILE extra.
		send("LOAD_CACHE", "FILENAME", "missing");
		Host.runStartedServices();
		assertEquals("", received("ERROR", "FILE").get(2));
	}
}
