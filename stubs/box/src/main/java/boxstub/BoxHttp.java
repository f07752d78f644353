/*
 * Stands in for the box's web server and for two outside web services, all on one handler:
 * - Host api.musixmatch.com: the lyrics service (/ws/1.1/track.search, /ws/1.1/track.lyrics.get);
 * - Host gdata.youtube.com: the YouTube search (/feeds/api/videos, alt=jsonc), served over HTTPS;
 *   both answer from the catalogue file, and draw the cover / thumbnail images they name (/img/);
 * - /cgi-bin/<command>: the box's commands, each answered in the form the app parses (LF lines,
 *   no <pre>, JSON where the app reads JSON); unknown commands get 404, as gadmin does on a
 *   firmware before 1.2.0 (tmp/www/.version), which has no admin code;
 * - anything else: the box's files under tmp/ftp/SDdisk ("//SD/SDCard/Music/a%20b.mp3"), with
 *   byte ranges (206) for the players.
 * The box answers on its Wi-Fi address, or, in NAS mode, on its home network address alone (404 on
 * the other). /cgi-bin/gtest?nas=1|0 is no box command: it is the stand-in's control, for tests, that
 * switches NAS mode on or off on either address; /cgi-bin/gtest?product0=1|0, the same, makes it the
 * old box (product 0: gproduct unknown, gstorage as text, a Box folder for uploads) or the new one.
 */
package boxstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class BoxHttp {
	final BoxState box;
	/** Addresses that spoke to the box in the last ten minutes: guser's count of clients. */
	final Map<String, Long> clients = new ConcurrentHashMap<>();
	final InetAddress home;

	BoxHttp(BoxState box, InetAddress home) {
		this.box = box;
		this.home = home;
	}

	void startHttp(InetSocketAddress at) throws IOException {
		HttpServer server = HttpServer.create(at, 50);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	void startHttps(InetSocketAddress at, Path keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, "boxstub".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "boxstub".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(at, 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	void handle(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().toString();
		int qm = raw.indexOf('?');
		String rawPath = qm < 0 ? raw : raw.substring(0, qm);
		Map<String, String> q = query(qm < 0 ? "" : raw.substring(qm + 1));
		String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		clients.put(ex.getRemoteAddress().getAddress().getHostAddress(), System.currentTimeMillis());
		int code;
		try {
			if (path.startsWith("/img/") && (host.equals("api.musixmatch.com") || host.equals("gdata.youtube.com"))) {
				code = image(ex, path.substring(5));
			} else if (host.equals("api.musixmatch.com")) {
				code = lyrics(ex, path, q);
			} else if (host.equals("gdata.youtube.com")) {
				code = youtube(ex, path, q);
			} else if (path.equals("/cgi-bin/gtest") && q.containsKey("nas")) {
				box.nas = q.get("nas").equals("1");
				code = send(ex, 200, "ok\n", "text/plain");
			} else if (path.equals("/cgi-bin/gtest") && q.containsKey("product0")) {
				box.product0 = q.get("product0").equals("1");
				if (box.product0) {
					Files.createDirectories(box.sto.resolve("Box"));
				}
				code = send(ex, 200, "ok\n", "text/plain");
			} else if (box.nas != ex.getLocalAddress().getAddress().equals(home)) {
				code = send(ex, 404, "not here\n", "text/plain");
			} else if (path.startsWith("/cgi-bin/")) {
				String reply = cgi(path.substring(9), q);
				code = reply == null ? send(ex, 404, "unknown command\n", "text/plain") : send(ex, 200, reply, "text/plain");
			} else {
				code = file(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = send(ex, 500, "[E] " + e + "\n", "text/plain");
		}
		System.out.println(ex.getRequestMethod() + " " + host + " " + raw + " -> " + code);
		ex.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static int send(HttpExchange ex, int code, String body, String type) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
		return code;
	}

	// ---------------------------------------------------------------- the box's commands

	String cgi(String cmd, Map<String, String> q) throws Exception {
		switch (cmd) {
		case "gdate":
			if (q.containsKey("date")) {
				box.setClock(q.get("date"), q.getOrDefault("time", "00:00:00"));
				return "ok\n";
			}
			return box.clock() + "\n";
		case "gproduct":
			return box.product0 ? null : "a4\n";
		case "gversion":
			return box.firmware() + "\n";
		case "gstorage":
			return box.product0 ? box.storageText() : box.storage();
		case "gbattery":
			return "Battery\nOK\n100%\n";
		case "guser":
			clients.values().removeIf(t -> t < System.currentTimeMillis() - 600000);
			return box.ssid() + "\n" + box.key() + "\n" + Math.min(9, clients.size()) + "\n";
		case "cgiNK":
			if (q.containsKey("name")) {
				String name = q.get("name");
				String key = q.getOrDefault("key", "");
				if (!name.matches("[0-9A-Za-z._-]{1,32}") || !key.matches("[0-9A-Za-z]{8,64}")) {
					return "{\"cgiNK\":{\"error\":1}}\n";
				}
				box.set("ssid", name);
				box.set("key", key);
				return "{\"cgiNK\":{\"error\":0}}\n";
			}
			return "ssid=" + box.ssid() + "\nmode=ap\nkey=" + box.key() + "\nchannel=6\n";
		case "gadmin":
			if (BoxState.versionNumber(box.firmware()) < 1002000) {
				return null; // firmware before 1.2.0 has no admin code: gadmin is unknown (404)
			}
			if (q.containsKey("set")) {
				if (!q.get("set").matches("[0-9]{4}")) {
					return "[E] admin code must be 4 digits\n";
				}
				box.set("admin", q.get("set"));
				return "ok\n";
			}
			return "admin\n" + box.admin() + "\n";
		case "gdefault":
			box.factoryDefaults();
			return "ok\n";
		case "reboot":
			box.reboot();
			return "ok\n";
		case "gota":
			return "do".equals(q.get("cmd")) ? box.firmwareUpgrade(true)
					: "check".equals(q.get("cmd")) ? box.firmwareUpgrade(false) : null;
		case "gbridge":
			return box.bridge(q.getOrDefault("mode", ""), q);
		case "gfilemanage":
			return box.fileManage(q.getOrDefault("cmd", ""), q.get("src"), q.get("dest"));
		case "gscandir":
			return box.scanDir(q.get("path"), q.getOrDefault("drive", "SD"));
		case "gdirimgscale":
			Path dir = box.boxPath(q.get("path"));
			return dir != null && Files.isDirectory(dir) ? "ok\n" : "[E] no such folder\n";
		case "gdb":
			return box.dropbox(q.getOrDefault("cmd", ""), q.get("path"));
		case "gnetbios":
			if (q.containsKey("enable")) {
				box.set("netbios", q.get("enable"));
				box.set("netbios.name", q.getOrDefault("name", box.ssid()));
			}
			return "enable=" + box.get("netbios", "0") + "\nname=" + box.get("netbios.name", box.ssid()) + "\nok\n";
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- the box's files

	int file(HttpExchange ex, String path) throws IOException {
		Path f = box.sto.resolve(path.replaceAll("^/+", "")).normalize();
		if (!f.startsWith(box.sto) || !Files.isRegularFile(f)) {
			return send(ex, 404, "not found\n", "text/plain");
		}
		long len = Files.size(f);
		long start = 0;
		long end = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\s*\\d*-\\d*\\s*")) {
			String[] se = range.substring(6).trim().split("-", -1);
			if (se[0].isEmpty()) {
				start = se[1].isEmpty() ? len : Math.max(0, len - Long.parseLong(se[1]));
			} else {
				start = Long.parseLong(se[0]);
				if (!se[1].isEmpty()) {
					end = Math.min(end, Long.parseLong(se[1]));
				}
			}
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return 416;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		String type = Files.probeContentType(f);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = end - start + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(n));
			ex.sendResponseHeaders(code, -1);
			return code;
		}
		ex.sendResponseHeaders(code, n == 0 ? -1 : n);
		try (FileChannel ch = FileChannel.open(f); OutputStream out = ex.getResponseBody()) {
			ch.position(start);
			InputStream in = Channels.newInputStream(ch);
			byte[] buf = new byte[65536];
			while (n > 0) {
				int r = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (r < 0) {
					break;
				}
				out.write(buf, 0, r);
				n -= r;
			}
		} catch (IOException e) {
			// the player went away or jumped elsewhere
		}
		return code;
	}

	// ---------------------------------------------------------------- web services

	/** The catalogue entries that have the most of the query's words in the given fields (none if no word is found). */
	static List<JSONObject> search(JSONArray entries, String query, String... fields) {
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		List<JSONObject> hits = new ArrayList<>();
		int best = 1;
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			List<String> text = new ArrayList<>();
			for (String f : fields) {
				text.addAll(List.of(e.optString(f).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
			}
			int score = 0;
			for (String w : words) {
				if (!w.isEmpty() && text.contains(w)) {
					score++;
				}
			}
			if (score > best) {
				hits.clear();
				best = score;
			}
			if (score == best) {
				hits.add(e);
			}
		}
		return hits;
	}

	int lyrics(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		JSONArray tracks = box.catalogue.getJSONArray("tracks");
		JSONObject body;
		// The stub never checks an apikey parameter and ignores page and page_size, returning
		// every best-scoring track in one list. The public Musixmatch API requires a key and pages
		// its results.
		if (path.equals("/ws/1.1/track.search")) {
			List<JSONObject> hits = q.containsKey("q") ? search(tracks, q.get("q"), "track_name", "artist_name", "album_name")
					: search(tracks, q.getOrDefault("q_track", ""), "track_name");
			if (q.containsKey("q_artist")) {
				hits.retainAll(search(tracks, q.get("q_artist"), "artist_name"));
			}
			JSONArray list = new JSONArray();
			for (JSONObject t : hits) {
				JSONObject track = new JSONObject(t, JSONObject.getNames(t));
				track.remove("lyrics_body");
				long id = t.getLong("track_id");
				track.put("has_lyrics", true).put("lyrics_id", id + 1000000);
				for (String size : new String[] { "100x100", "350x350", "500x500", "800x800" }) {
					track.put("album_coverart_" + size, "http://api.musixmatch.com/img/" + id + "-" + size + ".jpg");
				}
				list.put(new JSONObject().put("track", track));
			}
			body = new JSONObject().put("track_list", list);
		} else if (path.equals("/ws/1.1/track.lyrics.get")) {
			body = null;
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				if (String.valueOf(t.getLong("track_id")).equals(q.get("track_id"))) {
					body = new JSONObject().put("lyrics", new JSONObject().put("lyrics_id", t.getLong("track_id") + 1000000)
							.put("restricted", false).put("instrumental", false).put("lyrics_body", t.getString("lyrics_body"))
							.put("lyrics_language", "en").put("lyrics_copyright", "Public domain")
							.put("updated_time", t.optString("updated_time")));
				}
			}
		} else {
			return send(ex, 404, "not found\n", "text/plain");
		}
		JSONObject header = new JSONObject().put("status_code", body == null ? 404 : 200).put("execute_time", 0.01);
		JSONObject reply = new JSONObject().put("message", new JSONObject().put("header", header)
				.put("body", body == null ? new JSONArray() : body));
		return send(ex, 200, reply.toString(), "application/json");
	}

	int youtube(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (!path.equals("/feeds/api/videos")) {
			return send(ex, 404, "not found\n", "text/plain");
		}
		List<JSONObject> hits = search(box.catalogue.getJSONArray("videos"), q.getOrDefault("q", ""), "title", "description", "uploader");
		if ("viewCount".equals(q.get("orderby"))) {
			hits.sort((a, b) -> Long.compare(b.optLong("viewCount"), a.optLong("viewCount")));
		}
		JSONArray items = new JSONArray();
		for (JSONObject v : hits) {
			String id = v.getString("id");
			items.put(new JSONObject(v, JSONObject.getNames(v)).put("thumbnail", new JSONObject()
					.put("sqDefault", "http://gdata.youtube.com/img/" + id + "-120x90.jpg")
					.put("hqDefault", "http://gdata.youtube.com/img/" + id + "-480x360.jpg")));
		}
		// Every hit is returned with startIndex 1 and itemsPerPage 25, whatever max-results or
		// start-index ask for. The public GData feed paged by those parameters.
		JSONObject data = new JSONObject().put("totalItems", items.length()).put("startIndex", 1)
				.put("itemsPerPage", 25).put("items", items);
		return send(ex, 200, new JSONObject().put("apiVersion", "2.1").put("data", data).toString(), "application/json");
	}

	/** A picture for "<name>-<w>x<h>.jpg": a square of a colour drawn from the name. */
	static int image(HttpExchange ex, String name) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)-(\\d{1,3})x(\\d{1,3})\\.jpg").matcher(name);
		if (!m.matches()) {
			return send(ex, 404, "not found\n", "text/plain");
		}
		int w = Integer.parseInt(m.group(2));
		int h = Integer.parseInt(m.group(3));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((m.group(1).hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, out.size());
		try (OutputStream o = ex.getResponseBody()) {
			out.writeTo(o);
		}
		return 200;
	}
}
