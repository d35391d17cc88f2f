/*
 * Robolectric tests of AudioCacheService against a loopback HttpServer on a free port. They cover
 * intents reaching the service's methods, downloads with cancel and content-type errors, deletion,
 * switching and saving the cache file, Audio62994's context menu calling the service, relayed
 * downloader broadcasts and offline behaviour. Helpers build actions and extras under the package
 * prefix, start services explicitly and read back the extras of the last matching broadcast.
 * Device supplies a single instance of each service and runs the looper and started intents
 * between steps.
 */
package com.elnovel.choyokhe;

import static com.elnovel.choyokhe.CacheStatus.CANCELLED;
import static com.elnovel.choyokhe.CacheStatus.DOWNLOADED;
import static com.elnovel.choyokhe.CacheStatus.DOWNLOADING;
import static com.elnovel.choyokhe.CacheStatus.ERROR;
import static com.elnovel.choyokhe.CacheStatus.QUEUED;
import static com.elnovel.choyokhe.CacheStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Actions take the form PACKAGE + "AudioCache.action.X" and extras the form PACKAGE +
	 * "extra.X"; a broadcast is PACKAGE + "AudioCache.broadcast.X".
	 */
	static final String PACKAGE = "com.elnovel.choyokhe.";
	static final byte[] BODY = "OggS audio".getBytes();
	/**
	 * Holds the second chunk of each /slow response until counted down, or for at most 10 s.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	Device device;
	AudioCacheService service;
	HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread.
	 */
	volatile String accept;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		service = device.service(AudioCacheService.class);
		// Port 0 picks any free port; url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// Paths ending in html are served as text/html so the service can reject them; all
			// others are served as audio/ogg.
			exchange.getResponseHeaders().set("Content-Type",
				path.endsWith("html") ? "text/html; charset=utf-8" : "audio/ogg");
			// A length of 0 makes HttpServer send a chunked body of open length, which lets the
			// /slow path add a second chunk later. Paths starting with /404 still get a body, only
			// with status 404.
			exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(BODY);
			out.flush();
			try {
				// The first chunk is already flushed, so the temp file grows before the handler
				// blocks. The test can then see DOWNLOADING with a non-empty .part file and cancel
				// mid-download.
				if (path.startsWith("/slow") && gate.await(10, TimeUnit.SECONDS)) {
					out.write(BODY);
				}
			}
			catch (InterruptedException exception) {
				// The test is over: the response ends here.
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releasing the gate before stopping lets any held /slow handler finish instead of waiting
		// out its 10 s.
		gate.countDown();
		server.stop(0);
	}

	String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	// An extra of the last AudioCache broadcast of the action, or null
	String lastExtra(String action, String extra) {
		// The settle call sends any pending broadcasts first. If no broadcast matches, the method
		// returns null; a matching broadcast that lacks the extra gives the string "null", because
		// String.valueOf turns a null extra into that text.
		device.settle();
		String value = null;
		for (Intent intent : new ArrayList<Intent>(shadowOf(device.app).getBroadcastIntents())) {
			if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)) {
				value = String.valueOf(intent.getExtras().get(PACKAGE + "extra." + extra));
			}
		}
		return value;
	}

	/**
	 * Extras are name/value pairs, so intent("X", "FROM_URI", u, "AUTOPLAY", true) puts u under
	 * PACKAGE + "extra.FROM_URI" and true under PACKAGE + "extra.AUTOPLAY".
	 */
	Intent intent(String action, Object... extras) {
		Intent intent = new Intent(PACKAGE + action).addCategory(Intent.CATEGORY_DEFAULT);
		for (int index = 0; index < extras.length; index += 2) {
			intent.putExtra(PACKAGE + "extra." + extras[index], (Serializable)extras[index + 1]);
		}
		return intent;
	}

	void start(String action, Object... extras) {
		// setClass makes the intent explicit, and settle hands it to the service's onStartCommand
		// through Device.
		device.app.startService(intent("AudioCache.action." + action, extras).setClass(device.app, AudioCacheService.class));
		device.settle();
	}

	/**
	 * Only the main looper is idled, so broadcasts reach their receivers but newly started service
	 * intents wait for the next settle.
	 */
	void send(String action, Object... extras) {
		device.app.sendBroadcast(intent(action, extras));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Settling lets the load started by the request finish before the caller checks the result.
	 */
	void load(String name) {
		service.requestCacheFile(name);
		device.settle();
	}

	File saved(String name) {
		return new File(device.app.getFilesDir(), name);
	}

	void writeFile(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), BODY);
	}

	/**
	 * onContextItemSelected chooses its action from the group id alone. In these tests 12
	 * downloads, 11 reports the track already cached, 18 resets progress, 13 cancels and 19
	 * deletes.
	 */
	void menu(Audio62994 audio, int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		audio.onContextItemSelected(item);
	}

	@Test
	public void screenBindsTheCacheAndUnbindsOnStop() throws Exception {
		// setup runs create, start and resume. The screen binds the cache service and has it load
		// Audio62994_cache.dat.
		ActivityController<Audio62994> controller = Robolectric.buildActivity(Audio62994.class).setup();
		device.await(() -> "Audio62994_cache.dat".equals(service.currentFile));
		assertSame(service, controller.get().audioCacheService);
		// Stopping must unbind the CacheServiceConnection and clear serviceBound.
		controller.stop();
		assertFalse(controller.get().serviceBound);
		boolean cacheUnbound = false;
		for (ServiceConnection connection : shadowOf(device.app).getUnboundServiceConnections()) {
			if (connection instanceof CacheServiceConnection) {
				cacheUnbound = true;
			}
		}
		assertTrue(cacheUnbound);
	}

	@Test
	public void serviceIntentsReachTheirMethods() throws Exception {
		String audioUrl = url("/a.ogg");
		start("START");
		start("SAVE_CACHE");
		// SAVE_CACHE writes com.elnovel.choyokhe_cache.dat under the app's files directory.
		assertTrue(saved("com.elnovel.choyokhe_cache.dat").exists());
		start("LOAD_CACHE", "FILENAME", "x.dat");
		assertEquals("x.dat", service.currentFile);
		// The AUTOPLAY extra travels through the download and comes back on the DOWNLOADED
		// broadcast.
		start("DOWNLOAD", "FROM_URI", audioUrl, "AUTOPLAY", true);
		device.await(() -> service.isCached(audioUrl));
		assertEquals("true", lastExtra("DOWNLOADED", "AUTOPLAY"));
		// With OVERWRITE on a cached URL, the service downloads again and sends no
		// ALREADY_IN_CACHE broadcast, hence null.
		start("DOWNLOAD", "FROM_URI", audioUrl, "OVERWRITE", true);
		assertNull(lastExtra("ALREADY_IN_CACHE", "FROM_URI"));
		start("DELETE", "FROM_URI", audioUrl);
		// Deletion finishes off the main thread, hence the wait for the file to disappear.
		device.await(() -> !new File(service.getFilePath(audioUrl)).exists());
	}

	@Test
	public void downloadRunsOverHttp() throws Exception {
		String audioUrl = url("/a.ogg");
		String slowUrl = url("/slow.ogg");
		String pageUrl = url("/page.html");
		assertTrue(service.startDownload(audioUrl, false, true));
		device.await(() -> service.getStatus(audioUrl) == DOWNLOADED);
		// The download asks for any audio type.
		assertEquals("audio/*", accept);
		assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(audioUrl)).toPath()));
		assertEquals(service.getFilePath(audioUrl), lastExtra("DOWNLOADING", "TO_PATH"));
		// A second request for a cached URL is accepted without downloading and reports the
		// existing path.
		assertTrue(service.startDownload(audioUrl, false, false));
		assertEquals(service.getFilePath(audioUrl), lastExtra("ALREADY_IN_CACHE", "TO_PATH"));
		service.startDownload(slowUrl, false, false);
		// Cancelling only once the first chunk is on disk proves a partial .part file is removed.
		device.await(() -> service.getStatus(slowUrl) == DOWNLOADING && new File(service.getTempPath(slowUrl)).length() > 0);
		service.cancelDownload(slowUrl);
		device.settle();
		// The gate is released after the cancel so the blocked connection can end. The status must
		// then reach CANCELLED with neither file left behind.
		gate.countDown();
		device.await(() -> service.getStatus(slowUrl) == CANCELLED);
		assertFalse(new File(service.getTempPath(slowUrl)).exists() || new File(service.getFilePath(slowUrl)).exists());
		service.startDownload(pageUrl, false, false);
		device.await(() -> service.getStatus(pageUrl) == ERROR);
		// A text/html reply fails the download, and the FILE extra carries the reason.
		assertEquals("Unacceptable type text/html", lastExtra("ERROR", "FILE"));
	}

	@Test
	public void deleteCacheDeletesTheFile() throws Exception {
		String audioUrl = url("/a.ogg");
		String path = service.createFilePath(audioUrl);
		// Both the final file and its ".part" companion are written by hand, so deleteCache must
		// remove both.
		writeFile(path);
		writeFile(path + ".part");
		service.setFilePath(audioUrl, path);
		service.setDownloaded(audioUrl, true);
		assertTrue(service.deleteCache(audioUrl));
		device.await(() -> !service.isCached(audioUrl));
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
		assertEquals(READY, service.getStatus(audioUrl));
		assertEquals(path, lastExtra("DELETED", "TO_PATH"));
		// Nothing is cached any more, so a second delete refuses.
		assertFalse(service.deleteCache(audioUrl));
		service.setDownloaded(audioUrl, true);
		service.setStatus(audioUrl, ERROR);
		// A downloaded entry whose status is ERROR can still be deleted, and its status returns to
		// READY.
		assertTrue(service.deleteCache(audioUrl));
		assertFalse(service.isCached(audioUrl));
		assertEquals(READY, service.getStatus(audioUrl));
	}

	@Test
	public void storeTravelsAndReportsStatus() throws Exception {
		String audioUrl = url("/a.ogg");
		service.setStatus(audioUrl, QUEUED);
		// setStatus broadcasts STATUS_CHANGE at once, with the status's name as text.
		assertEquals("QUEUED", lastExtra("STATUS_CHANGE", "STATUS"));
		load("a.dat");
		service.setProgressStatus(audioUrl, 40, DOWNLOADING);
		service.setFilePath(audioUrl, "/f");
		service.setDownloaded(audioUrl, true);
		// An entry keyed "b" also lives in a.dat, which lets the test check that more than one
		// entry survives the round trip.
		service.setProgress("b", 2);
		// Switching to b.dat writes a.dat's entries out first; b.dat knows nothing of audioUrl,
		// and reloading a.dat restores everything.
		load("b.dat");
		assertFalse(service.isTracked(audioUrl));
		load("a.dat");
		CacheItem item = service.getItem(audioUrl);
		// All fields are joined into one string so a single assertion shows every restored value:
		// "/f 40 DOWNLOADING true 2".
		assertEquals("/f 40 DOWNLOADING true 2", item.filePath + " " + item.progress + " " + item.status + " "
			+ item.downloaded + " " + service.getItem("b").progress);
		service.setStatus(audioUrl, ERROR);
		assertEquals(audioUrl, lastExtra("STATUS_CHANGE", "FILE"));
		assertEquals("ERROR", lastExtra("STATUS_CHANGE", "STATUS"));
	}

	@Test
	public void screenCacheCallsReachTheService() throws Exception {
		Audio62994 audio = device.launch();
		// The menu calls need the screen's playlist work finished and a cache file loaded, shown
		// by a non-empty currentFile.
		device.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio)
			&& service.currentFile.length() > 0);
		String audioUrl = url("/a.ogg");
		// A one-track playlist with a URL source gives the menu actions a single download URL,
		// audioUrl, to act on.
		audio.playlist = new Playlist("f", "o", UpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF,
			Arrays.asList(new AudioItem("t", "t", "", "", "", audioUrl, "d", AudioSource.URL)));
		menu(audio, 12);
		device.await(() -> audio.isCached(audioUrl));
		assertEquals("false", lastExtra("DOWNLOADED", "AUTOPLAY"));
		menu(audio, 11);
		assertEquals("true", lastExtra("ALREADY_IN_CACHE", "AUTOPLAY"));
		service.setProgress(audioUrl, 7);
		menu(audio, 18);
		assertEquals(0, service.getItem(audioUrl).progress);
		service.setStatus(audioUrl, DOWNLOADING);
		menu(audio, 13);
		// Cancel is passed on as a FileDownloader CANCEL service intent, read here without being
		// run.
		assertEquals(PACKAGE + "FileDownloader.action.CANCEL", shadowOf(device.app).getNextStartedService().getAction());
		menu(audio, 19);
		device.await(() -> !audio.isCached(audioUrl));
	}

	@Test
	public void fileSwitchSurvivesFailedLoadAndSave() throws Exception {
		// A hand-built parcel with one entry ending in BOGUS makes the load fail, which is
		// reported as ERROR with an empty FILE extra.
		Parcel parcel = Parcel.obtain();
		parcel.writeString("/d");
		parcel.writeInt(1);
		for (String field : "u /f BOGUS".split(" ")) {
			parcel.writeString(field);
		}
		Files.write(saved("bad.dat").toPath(), parcel.marshall());
		load("bad.dat");
		assertEquals("", lastExtra("ERROR", "FILE"));
		load("no/such.dat");
		// After a failed load and a missing file, a valid file still becomes current.
		load("b.dat");
		assertEquals("b.dat", service.currentFile);
		// Without a settle, the c.dat request is overtaken by the b.dat load. b.dat stays current
		// and has been written to disk by the switch.
		service.requestCacheFile("c.dat");
		load("b.dat");
		assertTrue(saved("b.dat").exists());
		assertEquals("b.dat", service.currentFile);
	}

	@Test
	public void resultsForOtherFilesAreIgnored() {
		load("a.dat");
		// The b.dat load is requested but not run, so a load is pending when the foreign results
		// arrive.
		service.requestCacheFile("b.dat");
		int broadcasts = shadowOf(device.app).getBroadcastIntents().size();
		for (String sender : "AudioCacheSaver AudioCacheLoader".split(" ")) {
			for (String result : "SAVED LOADED CANCELLED ERROR".split(" ")) {
				send(sender + ".broadcast." + result, "FILENAME", "x.dat");
			}
		}
		// Results naming x.dat change nothing, and the only new broadcasts are the eight sent
		// here.
		assertEquals("a.dat", service.currentFile);
		assertEquals(broadcasts + 8, shadowOf(device.app).getBroadcastIntents().size());
		device.settle();
		// The pending b.dat load still completes once its intent runs.
		assertEquals("b.dat", service.currentFile);
	}

	@Test
	public void downloaderBroadcastsMapOntoTheEntry() throws Exception {
		String missingUrl = url("/404.ogg");
		// A downloader broadcast for a URL the service does not track creates no entry.
		send("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", missingUrl);
		assertFalse(service.isTracked(missingUrl));
		service.startDownload(missingUrl, false, false);
		device.await(() -> service.getStatus(missingUrl) == ERROR);
		// A 404 reply fails the download, and the reason in the FILE extra is "HTTP 404".
		assertEquals("HTTP 404", lastExtra("ERROR", "FILE"));
		// Now that the URL is tracked, each downloader broadcast maps onto its entry. DOWNLOADING
		// relays TO_PATH, CANCELLED sets the status without a CANCELLED broadcast of its own,
		// ERROR relays an empty FILE, and DOWNLOADED marks the URL cached.
		send("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", missingUrl, "TO_PATH", "/t");
		assertEquals(DOWNLOADING, service.getStatus(missingUrl));
		assertEquals("/t", lastExtra("DOWNLOADING", "TO_PATH"));
		send("FileDownloader.broadcast.CANCELLED", "FROM_URI", missingUrl);
		assertEquals(CANCELLED, service.getStatus(missingUrl));
		assertNull(lastExtra("CANCELLED", "FILENAME"));
		send("FileDownloader.broadcast.ERROR", "FROM_URI", missingUrl);
		assertEquals("", lastExtra("ERROR", "FILE"));
		send("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", missingUrl);
		assertTrue(service.isCached(missingUrl));
		assertEquals(DOWNLOADED, service.getStatus(missingUrl));
	}

	@Test
	public void offlineRefusesDownloadAndDelete() throws Exception {
		// Without an active network, a new download is refused and leaves no entry, and deleting a
		// cached file is refused too. A request for an already-cached URL still succeeds with
		// ALREADY_IN_CACHE, and the file stays.
		shadowOf(device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String audioUrl = url("/a.ogg");
		String path = service.createFilePath(audioUrl);
		assertFalse(service.startDownload(audioUrl, false, false));
		assertFalse(service.isTracked(audioUrl));
		writeFile(path);
		service.setFilePath(audioUrl, path);
		service.setDownloaded(audioUrl, true);
		assertFalse(service.deleteCache(audioUrl));
		assertTrue(service.startDownload(audioUrl, false, false));
		assertEquals(path, lastExtra("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(new File(path).exists());
	}
}
