package com.elnovel.choyokhe;

import static com.elnovel.choyokhe.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	static final String P = "com.elnovel.choyokhe.";
	static final byte[] BODY = "OggS audio".getBytes();
	final CountDownLatch gate = new CountDownLatch(1);
	Device d;
	AudioCacheService s;
	HttpServer srv;
	volatile String accept;

	@Before
	public void setUp() throws Exception {
		d = new Device();
		s = d.service(AudioCacheService.class);
		srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		srv.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			accept = x.getRequestHeaders().getFirst("Accept");
			x.getResponseHeaders().set("Content-Type", p.endsWith("html") ? "text/html; charset=utf-8" : "audio/ogg");
			x.sendResponseHeaders(p.startsWith("/404") ? 404 : 200, 0);
			var o = x.getResponseBody();
			o.write(BODY);
			o.flush();
			try {
				if (p.startsWith("/slow") && gate.await(10, TimeUnit.SECONDS)) o.write(BODY);
			} catch (InterruptedException e) {
			}
			x.close();
		});
		srv.start();
	}

	@After
	public void tearDown() {
		gate.countDown();
		srv.stop(0);
	}

	String u(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + srv.getAddress().getPort() + path;
	}

	// An extra of the last AudioCache broadcast of the action, or null
	String x(String action, String extra) {
		d.settle();
		String v = null;
		for (Intent i : new ArrayList<>(shadowOf(d.app).getBroadcastIntents())) {
			if (i.getAction().equals(P + "AudioCache.broadcast." + action)) v = String.valueOf(i.getExtras().get(P + "extra." + extra));
		}
		return v;
	}

	Intent in(String action, Object... extras) {
		Intent i = new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(P + "extra." + extras[k], (Serializable)extras[k + 1]);
		return i;
	}

	void start(String action, Object... extras) {
		d.app.startService(in("AudioCache.action." + action, extras).setClass(d.app, AudioCacheService.class));
		d.settle();
	}

	void send(String action, Object... extras) {
		d.app.sendBroadcast(in(action, extras));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void load(String name) {
		s.requestCacheFile(name);
		d.settle();
	}

	File saved(String name) {
		return new File(d.app.getFilesDir(), name);
	}

	void file(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), BODY);
	}

	void menu(Audio62994 audio, int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		audio.onContextItemSelected(item);
	}

	@Test
	public void screenBindsTheCacheAndUnbindsOnStop() throws Exception {
		var c = Robolectric.buildActivity(Audio62994.class).setup();
		d.await(() -> "Audio62994_cache.dat".equals(s.currentFile));
		assertSame(s, c.get().audioCacheService);
		c.stop();
		assertFalse(c.get().serviceBound);
		assertTrue(shadowOf(d.app).getUnboundServiceConnections().stream().anyMatch(k -> k instanceof CacheServiceConnection));
	}

	@Test
	public void serviceIntentsReachTheirMethods() throws Exception {
		String a = u("/a.ogg");
		start("START");
		start("SAVE_CACHE");
		assertTrue(saved("com.elnovel.choyokhe_cache.dat").exists());
		start("LOAD_CACHE", "FILENAME", "x.dat");
		assertEquals("x.dat", s.currentFile);
		start("DOWNLOAD", "FROM_URI", a, "AUTOPLAY", true);
		d.await(() -> s.isCached(a));
		assertEquals("true", x("DOWNLOADED", "AUTOPLAY"));
		start("DOWNLOAD", "FROM_URI", a, "OVERWRITE", true);
		assertNull(x("ALREADY_IN_CACHE", "FROM_URI"));
		start("DELETE", "FROM_URI", a);
		d.await(() -> !new File(s.getFilePath(a)).exists());
	}

	@Test
	public void downloadRunsOverHttp() throws Exception {
		String a = u("/a.ogg"), w = u("/slow.ogg"), h = u("/page.html");
		assertTrue(s.startDownload(a, false, true));
		d.await(() -> s.getStatus(a) == DOWNLOADED);
		assertEquals("audio/*", accept);
		assertArrayEquals(BODY, Files.readAllBytes(new File(s.getFilePath(a)).toPath()));
		assertEquals(s.getFilePath(a), x("DOWNLOADING", "TO_PATH"));
		assertTrue(s.startDownload(a, false, false));
		assertEquals(s.getFilePath(a), x("ALREADY_IN_CACHE", "TO_PATH"));
		s.startDownload(w, false, false);
		d.await(() -> s.getStatus(w) == DOWNLOADING && new File(s.getTempPath(w)).length() > 0);
		s.cancelDownload(w);
		d.settle();
		gate.countDown();
		d.await(() -> s.getStatus(w) == CANCELLED);
		assertFalse(new File(s.getTempPath(w)).exists() || new File(s.getFilePath(w)).exists());
		s.startDownload(h, false, false);
		d.await(() -> s.getStatus(h) == ERROR);
		assertEquals("Unacceptable type text/html", x("ERROR", "FILE"));
	}

	@Test
	public void deleteCacheDeletesTheFile() throws Exception {
		String a = u("/a.ogg"), path = s.createFilePath(a);
		file(path);
		file(path + ".part");
		s.setFilePath(a, path);
		s.setDownloaded(a, true);
		assertTrue(s.deleteCache(a));
		d.await(() -> !s.isCached(a));
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
		assertEquals(READY, s.getStatus(a));
		assertEquals(path, x("DELETED", "TO_PATH"));
		assertFalse(s.deleteCache(a));
		s.setDownloaded(a, true);
		s.setStatus(a, ERROR);
		assertTrue(s.deleteCache(a));
		assertFalse(s.isCached(a));
		assertEquals(READY, s.getStatus(a));
	}

	@Test
	public void storeTravelsAndReportsStatus() throws Exception {
		String a = u("/a.ogg");
		s.setStatus(a, QUEUED);
		assertEquals("QUEUED", x("STATUS_CHANGE", "STATUS"));
		load("a.dat");
		s.setProgressStatus(a, 40, DOWNLOADING);
		s.setFilePath(a, "/f");
		s.setDownloaded(a, true);
		s.setProgress("b", 2);
		load("b.dat");
		assertFalse(s.isTracked(a));
		load("a.dat");
		CacheItem i = s.getItem(a);
		assertEquals("/f 40 DOWNLOADING true 2", i.filePath + " " + i.progress + " " + i.status + " " + i.downloaded + " " + s.getItem("b").progress);
		s.setStatus(a, ERROR);
		assertEquals(a, x("STATUS_CHANGE", "FILE"));
		assertEquals("ERROR", x("STATUS_CHANGE", "STATUS"));
	}

	@Test
	public void screenCacheCallsReachTheService() throws Exception {
		Audio62994 audio = d.launch();
		d.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio) && s.currentFile.length() > 0);
		String a = u("/a.ogg");
		audio.playlist = new Playlist("f", "o", UpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF,
			Arrays.asList(new AudioItem("t", "t", "", "", "", a, "d", AudioSource.URL)));
		menu(audio, 12);
		d.await(() -> audio.isCached(a));
		assertEquals("false", x("DOWNLOADED", "AUTOPLAY"));
		menu(audio, 11);
		assertEquals("true", x("ALREADY_IN_CACHE", "AUTOPLAY"));
		s.setProgress(a, 7);
		menu(audio, 18);
		assertEquals(0, s.getItem(a).progress);
		s.setStatus(a, DOWNLOADING);
		menu(audio, 13);
		assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(d.app).getNextStartedService().getAction());
		menu(audio, 19);
		d.await(() -> !audio.isCached(a));
	}

	@Test
	public void fileSwitchSurvivesFailedLoadAndSave() throws Exception {
		Parcel p = Parcel.obtain();
		p.writeString("/d");
		p.writeInt(1);
		for (String v : "u /f BOGUS".split(" ")) p.writeString(v);
		Files.write(saved("bad.dat").toPath(), p.marshall());
		load("bad.dat");
		assertEquals("", x("ERROR", "FILE"));
		load("no/such.dat");
		load("b.dat");
		assertEquals("b.dat", s.currentFile);
		s.requestCacheFile("c.dat");
		load("b.dat");
		assertTrue(saved("b.dat").exists());
		assertEquals("b.dat", s.currentFile);
	}

	@Test
	public void resultsForOtherFilesAreIgnored() {
		load("a.dat");
		s.requestCacheFile("b.dat");
		int n = shadowOf(d.app).getBroadcastIntents().size();
		for (String a : "AudioCacheSaver AudioCacheLoader".split(" ")) {
			for (String r : "SAVED LOADED CANCELLED ERROR".split(" ")) send(a + ".broadcast." + r, "FILENAME", "x.dat");
		}
		assertEquals("a.dat", s.currentFile);
		assertEquals(n + 8, shadowOf(d.app).getBroadcastIntents().size());
		d.settle();
		assertEquals("b.dat", s.currentFile);
	}

	@Test
	public void downloaderBroadcastsMapOntoTheEntry() throws Exception {
		String a = u("/404.ogg");
		send("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", a);
		assertFalse(s.isTracked(a));
		s.startDownload(a, false, false);
		d.await(() -> s.getStatus(a) == ERROR);
		assertEquals("HTTP 404", x("ERROR", "FILE"));
		send("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", a, "TO_PATH", "/t");
		assertEquals(DOWNLOADING, s.getStatus(a));
		assertEquals("/t", x("DOWNLOADING", "TO_PATH"));
		send("FileDownloader.broadcast.CANCELLED", "FROM_URI", a);
		assertEquals(CANCELLED, s.getStatus(a));
		assertNull(x("CANCELLED", "FILENAME"));
		send("FileDownloader.broadcast.ERROR", "FROM_URI", a);
		assertEquals("", x("ERROR", "FILE"));
		send("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", a);
		assertTrue(s.isCached(a));
		assertEquals(DOWNLOADED, s.getStatus(a));
	}

	@Test
	public void offlineRefusesDownloadAndDelete() throws Exception {
		shadowOf(d.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String a = u("/a.ogg"), path = s.createFilePath(a);
		assertFalse(s.startDownload(a, false, false));
		assertFalse(s.isTracked(a));
		file(path);
		s.setFilePath(a, path);
		s.setDownloaded(a, true);
		assertFalse(s.deleteCache(a));
		assertTrue(s.startDownload(a, false, false));
		assertEquals(path, x("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(new File(path).exists());
	}
}
