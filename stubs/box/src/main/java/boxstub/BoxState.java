/*
 * Stands in for the Wi-Fi storage box's own state, as its cgi-bin commands read and change it: the
 * access point's SSID and key, the admin code, the clock, the firmware version, the two drives
 * (figures from the folder), the Wi-Fi bridge with its scan list, the cross-drive move/copy and the
 * Dropbox link. Settings are kept in <work>/state.properties; the drives and the firmware files are
 * the real folders under <root>; the Dropbox account is the folder <work>/dropbox.
 */
package boxstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

class BoxState {
	static final String DEFAULT_SSID = "SmartBox";
	static final String DEFAULT_KEY = "123456789";
	static final String DEFAULT_ADMIN = "0000";

	/** The drives: folder under tmp/ftp/SDdisk, device, link folder, file system, size in KiB. */
	static final String[][] DRIVES = {
		{ "SD", "sda1", "SDCard", "FAT32", "8388608" },
		{ "USB", "sdb1", "USBDisk", "NTFS", "16777216" },
	};

	final Path root;
	final Path sto;
	final Path www;
	final Path cloud;
	final Path confFile;
	final JSONObject catalogue;
	final Properties conf = new Properties();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	/**
	 * NAS mode (a stand-in control, not kept in the state file): the box sits on the home network at
	 * its home address and no longer answers on its own Wi-Fi address; set by the tests' gtest?nas=1.
	 */
	volatile boolean nas;
	/**
	 * The old box, product 0 (a stand-in control, not kept in the state file): no gproduct, gstorage
	 * in its text form, the SD drive's figures for the whole disk, uploads under tmp/ftp/SDdisk/Box;
	 * set by the tests' gtest?product0=1.
	 */
	volatile boolean product0;
	long clockOffset;
	String fileManage = "idle";
	String bridgeMode;
	String bridgeStatus = "disable";
	String bridgeAp = "";
	JSONArray scanList = new JSONArray().put(new JSONObject());
	String dropboxToken;

	BoxState(Path root, Path work, Path catalogueFile) throws IOException {
		this.root = root;
		this.sto = root.resolve("tmp/ftp/SDdisk");
		this.www = root.resolve("tmp/www");
		this.cloud = work.resolve("dropbox");
		this.confFile = work.resolve("state.properties");
		this.catalogue = new JSONObject(Files.readString(catalogueFile));
		Files.createDirectories(work);
		if (Files.exists(confFile)) {
			try (InputStream in = Files.newInputStream(confFile)) {
				conf.load(in);
			}
		}
		for (String[] d : DRIVES) {
			Path dev = sto.resolve(d[0]).resolve("." + d[1]);
			Files.createDirectories(dev);
			Path link = sto.resolve(d[0]).resolve(d[2]);
			if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
				Files.createSymbolicLink(link, dev.getFileName());
			}
		}
		Files.createDirectories(www);
		if (!Files.exists(www.resolve(".version"))) {
			Files.writeString(www.resolve(".version"), catalogue.getJSONObject("firmware").getString("installed") + "\n");
		}
		if (!Files.exists(www.resolve(".subversion"))) {
			Files.writeString(www.resolve(".subversion"), catalogue.getJSONObject("firmware").getString("build") + "\n");
		}
		if (!Files.exists(cloud)) {
			JSONObject files = catalogue.getJSONObject("dropbox").getJSONObject("files");
			for (String name : files.keySet()) {
				Path f = cloud.resolve(name);
				Files.createDirectories(f.getParent());
				Files.writeString(f, files.getString(name));
			}
		}
		bridgeBoot();
	}

	String get(String key, String def) {
		return conf.getProperty(key, def);
	}

	synchronized void set(String key, String value) {
		if (value == null) {
			conf.remove(key);
		} else {
			conf.setProperty(key, value);
		}
		try (OutputStream out = Files.newOutputStream(confFile)) {
			conf.store(out, "state of the box stand-in");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	String ssid() {
		return get("ssid", DEFAULT_SSID);
	}

	String key() {
		return get("key", DEFAULT_KEY);
	}

	String admin() {
		return get("admin", DEFAULT_ADMIN);
	}

	/** gdefault: the factory settings (the drives keep their files). */
	synchronized void factoryDefaults() {
		conf.clear();
		set("ssid", DEFAULT_SSID);
		reboot();
	}

	/** reboot: what lives only in memory starts again; the settings stay. */
	synchronized void reboot() {
		clockOffset = 0;
		fileManage = "idle";
		scanList = new JSONArray().put(new JSONObject());
		bridgeBoot();
	}

	String clock() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + clockOffset));
	}

	void setClock(String date, String time) throws java.text.ParseException {
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
		clockOffset = d.getTime() - System.currentTimeMillis();
	}

	String firmware() throws IOException {
		return Files.readAllLines(www.resolve(".version")).get(0).trim();
	}

	static long versionNumber(String v) {
		String[] p = v.replaceAll("[^0-9.]", "").split("\\.");
		return Long.parseLong(p[0]) * 1000000 + Long.parseLong(p[1]) * 1000 + Long.parseLong(p[2]);
	}

	/** gota?cmd=check / do: the newer firmware is the catalogue's "latest". */
	String firmwareUpgrade(boolean install) throws IOException {
		String latest = catalogue.getJSONObject("firmware").getString("latest");
		if (versionNumber(latest) <= versionNumber(firmware())) {
			return "[E]No new firmware\n";
		}
		if (!install) {
			return "[I] new firmware " + latest + "\n";
		}
		Files.writeString(www.resolve(".version"), latest + "\n");
		Files.writeString(www.resolve(".subversion"), new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\n");
		return "[I] upgrade to " + latest + "\n";
	}

	// ---------------------------------------------------------------- drives

	static long kib(Path p) {
		long[] sum = { 0 };
		try {
			Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
					sum[0] += (a.size() + 1023) / 1024;
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sum[0];
	}

	/** The drive (row of DRIVES) a path under tmp/ftp/SDdisk is on, or null. */
	String[] driveOf(Path p) {
		for (String[] d : DRIVES) {
			if (p.startsWith(sto.resolve(d[0]))) {
				return d;
			}
		}
		return null;
	}

	long available(String[] d) throws IOException {
		Path dev = sto.resolve(d[0]).resolve("." + d[1]);
		long size = Long.parseLong(d[4]);
		return Math.max(0, Math.min(size - kib(dev), Files.getFileStore(dev).getUsableSpace() / 1024));
	}

	/** gstorage: element 0 of each list is left empty, as the app reads from element 1 on. */
	String storage() throws IOException {
		JSONObject o = new JSONObject();
		for (String[] d : DRIVES) {
			JSONArray list = new JSONArray().put(new JSONObject());
			Path dev = sto.resolve(d[0]).resolve("." + d[1]);
			if (Files.isDirectory(dev)) {
				long size = Long.parseLong(d[4]);
				long used = kib(dev);
				list.put(new JSONObject().put("device", d[1]).put("link_folder", d[2]).put("type", d[3])
						.put("size", size).put("used", used).put("available", available(d))
						.put("use", (used * 100 + size - 1) / size + "%")
						.put("status", Files.isWritable(dev) ? "rw" : "ro"));
			}
			o.put(d[0].toLowerCase() + "_count", list.length() - 1);
			o.put(d[0].toLowerCase(), list);
		}
		return o.toString();
	}

	/**
	 * gstorage of product 0: between <pre> and </pre>, one figure a line: total, used and free
	 * shown, use, then size, used and available in KiB, use again and rw/ro; from the SD drive.
	 */
	String storageText() throws IOException {
		String[] d = DRIVES[0];
		Path dev = sto.resolve(d[0]).resolve("." + d[1]);
		long size = Long.parseLong(d[4]);
		long used = kib(dev);
		long free = available(d);
		String use = (used * 100 + size - 1) / size + "%";
		return "<html><body><pre>\n" + shown(size) + "\n" + shown(used) + "\n" + shown(free) + "\n" + use + "\n"
				+ size + "\n" + used + "\n" + free + "\n" + use + "\n" + (Files.isWritable(dev) ? "rw" : "ro")
				+ "\n</pre></body></html>\n";
	}

	static String shown(long kib) {
		return kib < 1048576 ? String.format(java.util.Locale.ROOT, "%.1fM", kib / 1024.0)
				: String.format(java.util.Locale.ROOT, "%.1fG", kib / 1048576.0);
	}

	/** A path as the cgi commands give it, relative to tmp/ftp/SDdisk ("/SD/.sda1/Music"), or null. */
	Path boxPath(String p) {
		if (p == null) {
			return null;
		}
		Path f = sto.resolve(p.replaceAll("^/+", "")).normalize();
		return f.startsWith(sto) ? f : null;
	}

	/** gfilemanage: one move or copy at a time, run in the background; its state is polled. */
	synchronized String fileManage(String cmd, String src, String dest) throws IOException {
		if (!cmd.equals("mv") && !cmd.equals("cp")) {
			return "[E] unknown command\n";
		}
		if (src == null) {
			if (fileManage.equals("error")) {
				fileManage = "idle";
				return "[E] error\n";
			}
			return "[I] " + fileManage + "\n";
		}
		if (fileManage.equals("busy")) {
			return "[E] busy\n";
		}
		Path from = boxPath(src);
		Path to = boxPath(dest);
		if (from == null || !Files.exists(from) || to == null || !Files.isDirectory(to) || driveOf(to) == null) {
			return "[E] no such file or directory\n";
		}
		long size = kib(from);
		if ((cmd.equals("cp") || driveOf(from) != driveOf(to)) && size > available(driveOf(to))) {
			return "[E] disk size too small\n";
		}
		Path target = to.resolve(from.getFileName().toString());
		fileManage = "busy";
		new Thread(() -> {
			String result = "idle";
			try {
				if (cmd.equals("mv")) {
					if (!target.equals(from)) {
						Files.move(from, target, StandardCopyOption.REPLACE_EXISTING);
					}
				} else {
					copy(from, target);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "error";
			}
			synchronized (BoxState.this) {
				fileManage = result;
			}
		}).start();
		return "[I] " + size + "KB\n";
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * gscandir: the media index. For a folder named Photo (the photo backup) it writes Photo/.list,
	 * which the app reads before the next backup: every folder under Photo as the phone's folder
	 * path, with each file's time on the box.
	 */
	String scanDir(String path, String drive) throws IOException {
		Path dir = null;
		if (path != null && path.startsWith("/")) {
			dir = root.resolve(path.substring(1)).normalize();
		} else if (path != null) {
			for (String[] d : DRIVES) {
				if (d[0].equals(drive)) {
					dir = sto.resolve(d[0]).resolve("." + d[1]).resolve(path).normalize();
				}
			}
		}
		if (dir == null || !dir.startsWith(root) || !Files.isDirectory(dir)) {
			return "[E] no such folder\n";
		}
		if (dir.getFileName().toString().equals("Photo")) {
			Map<String, List<Path>> dirs = new TreeMap<>();
			final Path photo = dir;
			try (Stream<Path> all = Files.walk(photo)) {
				all.filter(Files::isRegularFile).filter(f -> !f.getFileName().toString().startsWith("."))
						.forEach(f -> dirs.computeIfAbsent("/" + photo.relativize(f.getParent()), k -> new ArrayList<>()).add(f));
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
			for (Map.Entry<String, List<Path>> e : dirs.entrySet()) {
				xml.append("<dir name=\"").append(xml(e.getKey())).append("\">\n");
				for (Path f : e.getValue()) {
					xml.append("<file name=\"").append(xml(f.getFileName().toString())).append("\" time=\"")
							.append(Files.getLastModifiedTime(f).toMillis() / 1000).append("\"/>\n");
				}
				xml.append("</dir>\n");
			}
			Files.writeString(photo.resolve(".list"), xml.append("</list>\n"), StandardCharsets.UTF_8);
		}
		return "ok\n";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- Wi-Fi bridge

	/** After power-on: the bridge as it was left, joined again to the last access point if auto. */
	synchronized void bridgeBoot() {
		bridgeMode = get("bridge", "disable");
		bridgeStatus = "disable";
		bridgeAp = "";
		String ap = get("bridge.ap", null);
		if (bridgeMode.equals("enable") && get("bridge.auto", "0").equals("1") && ap != null) {
			bridgeStatus = "enable";
			bridgeAp = ap;
		}
	}

	void later(long ms, Runnable r) {
		timer.schedule(() -> {
			synchronized (BoxState.this) {
				r.run();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	JSONObject accessPoint(String ssid) {
		JSONArray aps = catalogue.getJSONArray("access_points");
		for (int i = 0; i < aps.length(); i++) {
			if (aps.getJSONObject(i).getString("ssid").equals(ssid)) {
				return aps.getJSONObject(i);
			}
		}
		return null;
	}

	synchronized String bridgeInfo() {
		return new JSONObject().put("Current_Mode", bridgeMode).put("CUR_status", bridgeStatus)
				.put("CUR_connected_AP", bridgeAp)
				.put("CUR_connected_STATUS", bridgeStatus.equals("enable") ? "online" : "offline")
				.put("SCAN_AP", scanList).toString();
	}

	/** gbridge?mode=...: the changes take a few seconds, as the app's polling expects. */
	synchronized String bridge(String mode, Map<String, String> q) {
		switch (mode) {
		case "auto_info":
			return get("bridge.auto", "0") + "\n";
		case "auto_on":
		case "auto_off":
			set("bridge.auto", mode.equals("auto_on") ? "1" : "0");
			break;
		case "enable":
			set("bridge", "enable");
			if (!bridgeMode.equals("disable") && !bridgeMode.equals("turning off")) {
				break;
			}
			bridgeMode = "turning on";
			later(2000, () -> {
				if (bridgeMode.equals("turning on")) {
					bridgeMode = "enable";
					String ap = get("bridge.ap", null);
					if (get("bridge.auto", "0").equals("1") && ap != null) {
						join(ap, get("bridge.key." + ap, ""));
					}
				}
			});
			break;
		case "disable":
			set("bridge", "disable");
			bridgeMode = "turning off";
			bridgeStatus = "disable";
			bridgeAp = "";
			later(2000, () -> {
				if (bridgeMode.equals("turning off")) {
					bridgeMode = "disable";
				}
			});
			break;
		case "scan":
			bridgeMode = "scan";
			later(3000, () -> {
				if (bridgeMode.equals("scan")) {
					JSONArray list = new JSONArray().put(new JSONObject());
					JSONArray aps = catalogue.getJSONArray("access_points");
					for (int i = 0; i < aps.length(); i++) {
						JSONObject ap = aps.getJSONObject(i);
						list.put(new JSONObject().put("ssid", ap.getString("ssid")).put("address", ap.getString("address"))
								.put("channel", ap.getInt("channel")).put("signal", ap.getInt("signal"))
								.put("key_mgnt", ap.getString("key_mgnt"))
								.put("password", get("bridge.key." + ap.getString("ssid"), "")));
					}
					scanList = list;
					bridgeMode = get("bridge", "disable");
				}
			});
			break;
		case "set":
			set("bridge", "enable");
			String key = q.getOrDefault("psk", "");
			join(q.getOrDefault("ssid", ""), key);
			break;
		case "info":
			break;
		default:
			return null;
		}
		return bridgeInfo();
	}

	/** Joins an upstream access point: "setting", then a wrong key gives "wpa_fail". */
	void join(String ssid, String key) {
		bridgeMode = "setting";
		bridgeStatus = "disable";
		bridgeAp = "";
		later(3000, () -> {
			if (!bridgeMode.equals("setting")) {
				return;
			}
			JSONObject ap = accessPoint(ssid);
			if (ap == null || !(ap.getString("key_mgnt").equals("NONE") || ap.getString("key").equals(key))) {
				bridgeMode = "wpa_fail";
				return;
			}
			bridgeMode = "enable";
			bridgeStatus = "Obtaining IP";
			later(2000, () -> {
				if (bridgeStatus.equals("Obtaining IP")) {
					bridgeStatus = "enable";
					bridgeAp = ssid;
					set("bridge.ap", ssid);
					set("bridge.key." + ssid, key);
				}
			});
		});
	}

	// ---------------------------------------------------------------- Dropbox

	boolean linked() {
		return get("dropbox", "").equals("linked");
	}

	/** gdb?cmd=...: the account is the folder <work>/dropbox; a sync copies folders to the SD drive. */
	synchronized String dropbox(String cmd, String path) throws IOException {
		Path sd = sto.resolve(DRIVES[0][0]).resolve("." + DRIVES[0][1]);
		switch (cmd) {
		case "setup":
			if (linked()) {
				return "[I] ready\n";
			}
			dropboxToken = Long.toHexString(System.nanoTime());
			return "url:https://www.dropbox.com/1/oauth/authorize?oauth_token=" + dropboxToken + "\n";
		case "setupcheck":
			if (dropboxToken == null && !linked()) {
				return "[E] run setup\n";
			}
			set("dropbox", "linked");
			dropboxToken = null;
			return "[I] ok\n";
		case "unlink":
			set("dropbox", null);
			set("dropbox.path", null);
			return "[I] ok\n";
		case "enable":
		case "disable":
			set("dropbox.sync", cmd);
			return "[I] ok\n";
		case "syncstat":
			return "[I] " + get("dropbox.sync", "disable") + "\n";
		default:
			break;
		}
		if (!linked()) {
			return cmd.equals("info") ? "[E] empty\n" : "[E] run setup\n";
		}
		switch (cmd) {
		case "getpath":
			// nothing synced: the box says so instead of listing an empty value
			return get("dropbox.path", "").isEmpty() ? "[I] empty\n" : "[I] source_directory=" + get("dropbox.path", "") + "\n";
		case "setpath":
			set("dropbox.path", path == null ? "" : path);
			return "[I] ok\n";
		case "info":
			JSONObject account = catalogue.getJSONObject("dropbox").getJSONObject("account");
			long quota = account.getLong("quota_mb");
			long used = (kib(cloud) + 1023) / 1024;
			return "[I] info\nDropbox\nName:" + account.getString("name") + "\nUid:" + account.getString("uid")
					+ "\nEmail:" + account.getString("email") + "\nQuota:" + quota + " MB\nUsed:" + used
					+ " MB\nFree:" + (quota - used) + " MB\n";
		case "list":
			Path dir = cloud.resolve(path == null ? "" : path.replaceAll("^/+", "")).normalize();
			if (!dir.startsWith(cloud) || !Files.isDirectory(dir)) {
				return "[E] no such folder\n";
			}
			StringBuilder out = new StringBuilder();
			try (Stream<Path> list = Files.list(dir)) {
				int n = 0;
				for (Path p : (Iterable<Path>) list.sorted()::iterator) {
					out.append(Files.isDirectory(p) ? "D" : "F").append("::").append(n++).append(":")
							.append(p.getFileName()).append("\n");
				}
			}
			return out.append("[I] end\n").toString();
		case "forcesync":
			if (!Files.isDirectory(sd)) {
				return "[E] no storage\n";
			}
			for (String p : get("dropbox.path", "").split(":")) {
				Path from = cloud.resolve(p.replaceAll("^/+", "")).normalize();
				if (!p.isEmpty() && from.startsWith(cloud) && Files.exists(from)) {
					copy(from, sd.resolve("Dropbox").resolve(cloud.relativize(from).toString()));
				}
			}
			return "[I] ok\n";
		default:
			return null;
		}
	}
}
