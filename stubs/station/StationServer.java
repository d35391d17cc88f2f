// Stand-in for a Shoutcast-style internet radio station server. It serves the playlist the bundled
// entry names (http://localhost:8765/station.pls), the audio stream that playlist points at, and
// the Shoutcast v1 status page "/7.html" the track-info dialog reads. Not part of the app.
// Start it by hand from the project folder:
//     java stubs/station/StationServer.java [audio file]
// The default audio file is src/main/assets/Audio62994/playlist_469158_503402_62994/alarm.ogg.
package com.elnovel.choyokhe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A station on the loopback address: "/station.pls" names "/stream", "/stream" repeats the audio
 * file until the client leaves or the server stops, and "/7.html" counts the open streams.
 */
public final class StationServer {
	public static final int PORT = 8765;

	private static final String STATION_NAME = "Security Radio";
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 64;

	private final int port;
	private final File audioFile;
	/** The client address of each /stream connection open now. */
	private final List<InetAddress> listeners = new ArrayList<InetAddress>();
	private int peakListeners;
	private volatile boolean running;
	private HttpServer server;
	private ExecutorService executor;

	public StationServer(int port, File audioFile) {
		this.port = port;
		this.audioFile = audioFile;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/station.pls", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String playlist = "[playlist]\n"
					+ "NumberOfEntries=1\n"
					+ "File1=http://localhost:" + port + "/stream\n"
					+ "Title1=" + STATION_NAME + "\n"
					+ "Length1=-1\n"
					+ "Version=2\n";

				send(exchange, "audio/x-scpls", playlist);
			}
		});
		server.createContext("/stream", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stream(exchange);
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "text/html", statusPage());
			}
		});
		// One thread per exchange, so open streams do not hold up other requests.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		running = true;
		server.start();
	}

	/** Ends the streams, closes every connection and lets the threads exit. */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio;

		try {
			audio = Files.readAllBytes(audioFile.toPath());
		} catch (IOException exception) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		InetAddress client = exchange.getRemoteAddress().getAddress();

		synchronized (listeners) {
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-name", STATION_NAME);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();

			// A write fails once the client disconnects or stop() closes the connection.
			while (running) {
				out.write(audio);
				out.flush();
			}
		} catch (IOException exception) {
			// The client went away.
		} finally {
			synchronized (listeners) {
				listeners.remove(client);
			}
			exchange.close();
		}
	}

	private String statusPage() {
		int current;
		int unique;
		int peak;

		synchronized (listeners) {
			current = listeners.size();
			unique = new HashSet<InetAddress>(listeners).size();
			peak = peakListeners;
		}
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
			+ current + "," + (running ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
			+ unique + "," + BITRATE + "," + songTitle() + "</body></html>";
	}

	/** The audio file's name without its extension. */
	private String songTitle() {
		String name = audioFile.getName();
		int dot = name.lastIndexOf('.');

		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static void send(HttpExchange exchange, String contentType, String body)
			throws IOException {
		byte[] bytes = body.getBytes("UTF-8");

		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();

		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File audioFile = new File(args.length > 0 ? args[0]
			: "src/main/assets/Audio62994/playlist_469158_503402_62994/alarm.ogg");
		StationServer station = new StationServer(PORT, audioFile);

		station.start();
		System.out.println("Station on http://localhost:" + PORT + "/station.pls, playing "
			+ audioFile);
	}
}
