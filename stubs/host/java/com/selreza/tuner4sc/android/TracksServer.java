/*
 * Stand-in for the tracks API server, used by the tests and the start: a JDK HttpServer on
 * 127.0.0.1 (an ephemeral port) over the catalogue file tracks.tsv. GET /tracks?q=<words> answers
 * the tracks whose title or user name holds the words, as a JSON array; GET /artwork/<id>-<size>.png
 * serves a placeholder cover, one solid colour per track.
 */
package com.selreza.tuner4sc.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Runs on the loopback address with a catalogue read once from the tracks.tsv resource, so search
 * results and covers come from that fixed list rather than from the live service. Each cover is a
 * generated 500-pixel PNG in one solid colour, with the hue taken from the hash of the id. A
 * search with an empty query always returns [].
 */
public class TracksServer {

	/** One catalogue line: id, title, user name, duration in ms */
	public static class Track {
		public String id, title, username;
		public int duration;
	}

	public final List<Track> catalogue = new ArrayList<Track>();
	/** The covers served, by file name, in order */
	public final List<String> artwork_requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public TracksServer() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				TracksServer.class.getResourceAsStream("/tracks.tsv"), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] fields = line.split("\t");
			Track track = new Track();
			track.id = fields[0];
			track.title = fields[1];
			track.username = fields[2];
			track.duration = Integer.parseInt(fields[3]);
			catalogue.add(track);
		}
		reader.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tracks", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String words = "";
				if (query != null)
					for (String pair : query.split("&"))
						if (pair.startsWith("q="))
							words = URLDecoder.decode(pair.substring(2), "UTF-8");
				reply(exchange, 200, "application/json", tracks_json(words).getBytes("UTF-8"));
			}
		});
		server.createContext("/artwork/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().replace("/artwork/", "");
				artwork_requests.add(name);
				Color color = Color.getHSBColor(name.split("-")[0].hashCode() / 360f, 0.6f, 0.8f);
				reply(exchange, 200, "image/png", solid_png(color, 500));
			}
		});
		server.start();
	}

	/** A square PNG of one colour */
	static byte[] solid_png(Color color, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	String tracks_json(String words) {
		StringBuilder json = new StringBuilder("[");
		String wanted = words.toLowerCase(Locale.ROOT).trim();
		for (Track track : catalogue) {
			String text = (track.title + " " + track.username).toLowerCase(Locale.ROOT);
			// The query is trimmed and matched as one whole lowercase substring of "title
			// username", not word by word, so "a b" only matches where that exact phrase appears.
			if (wanted.isEmpty() || !text.contains(wanted))
				continue;
			if (json.length() > 1)
				json.append(",");
			json.append("{\"id\":").append(track.id)
					.append(",\"title\":").append(quote(track.title))
					.append(",\"duration\":").append(track.duration)
					.append(",\"user\":{\"username\":").append(quote(track.username)).append("}")
					.append(",\"permalink_url\":").append(quote(base() + "/" + track.username.replace(' ', '-') + "/" + track.id))
					.append(",\"stream_url\":").append(quote("https://api.soundcloud.com/tracks/" + track.id + "/stream"))
					.append(",\"artwork_url\":").append(quote(base() + "/artwork/" + track.id + "-large.png"))
					.append("}");
		}
		return json.append("]").toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
