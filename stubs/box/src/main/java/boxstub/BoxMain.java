/*
 * Stands in for the Wi-Fi storage box the app talks to, and for the two web services it calls:
 * FTP (port 21, root/root) over the box's folder, the box's cgi-bin commands and files over HTTP
 * (port 80), its UDP discovery answer (port 8383), the lyrics service (api.musixmatch.com, HTTP on
 * port 80, told apart by the Host header) and the YouTube search (gdata.youtube.com, HTTPS on 443).
 *
 * Arguments (all optional): --root DIR (the box's "/", default disk), --work DIR (state, keys,
 * cloud folder; default work), --catalogue FILE (default catalogue.json), --bind ADDR (default
 * 127.0.0.1), --home ADDR (the box's address on a home network in NAS mode, default 127.0.0.2;
 * FTP and HTTP answer there too), --ftp-port 21, --http-port 80, --https-port 443, --udp-port 8383.
 */
package boxstub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BoxMain {

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		Path root = Paths.get(opt.getOrDefault("root", "disk")).toAbsolutePath();
		Path work = Paths.get(opt.getOrDefault("work", "work")).toAbsolutePath();
		Path catalogue = Paths.get(opt.getOrDefault("catalogue", "catalogue.json")).toAbsolutePath();
		String bind = opt.getOrDefault("bind", "127.0.0.1");
		String home = opt.getOrDefault("home", "127.0.0.2");

		BoxState state = new BoxState(root, work, catalogue);
		BoxFtp.start(root, bind, Integer.parseInt(opt.getOrDefault("ftp-port", "21")));
		BoxFtp.start(root, home, Integer.parseInt(opt.getOrDefault("ftp-port", "21")));
		BoxHttp http = new BoxHttp(state, InetAddress.getByName(home));
		http.startHttp(new InetSocketAddress(bind, Integer.parseInt(opt.getOrDefault("http-port", "80"))));
		http.startHttp(new InetSocketAddress(home, Integer.parseInt(opt.getOrDefault("http-port", "80"))));
		http.startHttps(new InetSocketAddress(bind, Integer.parseInt(opt.getOrDefault("https-port", "443"))),
				tlsKeyStore(work));
		startDiscovery(state, Integer.parseInt(opt.getOrDefault("udp-port", "8383")), InetAddress.getByName(bind),
				InetAddress.getByName(home));
		System.out.println("box stand-in ready: root " + root + ", work " + work + ", bind " + bind);
	}

	/**
	 * The key pair for gdata.youtube.com, made once with keytool, and beside it the truststore
	 * (password "boxstub"; the JDK's own CAs plus this certificate) that a client JVM is given with
	 * -Djavax.net.ssl.trustStore.
	 */
	static Path tlsKeyStore(Path work) throws Exception {
		Path keys = work.resolve("box-tls.p12");
		Path trust = work.resolve("truststore.p12");
		Path cert = work.resolve("box-tls.crt");
		if (!Files.exists(keys) || !Files.exists(trust)) {
			Files.createDirectories(work);
			Files.deleteIfExists(keys);
			Files.deleteIfExists(trust);
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			run(keytool, "-genkeypair", "-alias", "box", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=gdata.youtube.com", "-ext", "san=dns:gdata.youtube.com,dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "boxstub");
			run(keytool, "-exportcert", "-rfc", "-alias", "box", "-keystore", keys.toString(), "-storepass", "boxstub",
					"-file", cert.toString());
			Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
			if (Files.exists(cacerts)) {
				run(keytool, "-importkeystore", "-noprompt", "-srckeystore", cacerts.toString(), "-srcstorepass", "changeit",
						"-deststoretype", "PKCS12", "-destkeystore", trust.toString(), "-deststorepass", "boxstub");
			}
			run(keytool, "-importcert", "-noprompt", "-alias", "box-stand-in", "-file", cert.toString(),
					"-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", "boxstub");
		}
		return keys;
	}

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("failed: " + String.join(" ", cmd));
		}
	}

	/**
	 * Answers "SMARTBOX_UDP" with "SMARTBOX_UDP <box address> <SSID>", sent from another port to the
	 * asker's address at the same port. The app listens on that very port right after asking, so
	 * the box lets go of it at once and takes it back only after the app's 7 x 2.5 s of listening.
	 * The answer is sent again until the asker's socket is there to take it (no ICMP "port
	 * unreachable" comes back), so the app sees it once. In NAS mode the answer comes from the home
	 * address.
	 */
	static void startDiscovery(BoxState state, int port, InetAddress wifi, InetAddress home) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (true) {
				DatagramPacket query = new DatagramPacket(buf, buf.length);
				try (DatagramSocket ds = new DatagramSocket(port)) {
					ds.receive(query);
				} catch (SocketException e) {
					sleep(1000); // the app holds the port just now
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				long asked = System.currentTimeMillis();
				String text = new String(buf, 0, query.getLength(), StandardCharsets.US_ASCII).trim();
				System.out.println("UDP " + query.getAddress().getHostAddress() + " " + text);
				if (text.equals("SMARTBOX_UDP")) {
					InetAddress bind = state.nas ? home : wifi;
					byte[] answer = ("SMARTBOX_UDP " + bind.getHostAddress() + " " + state.ssid())
							.getBytes(StandardCharsets.UTF_8);
					try (DatagramSocket out = new DatagramSocket(0, bind)) {
						out.connect(query.getAddress(), port);
						out.setSoTimeout(200);
						for (int i = 0; i < 30; i++) {
							sleep(300);
							try {
								out.send(new DatagramPacket(answer, answer.length));
								out.receive(new DatagramPacket(new byte[1], 1));
							} catch (PortUnreachableException e) {
								continue;
							} catch (SocketTimeoutException e) {
								break; // delivered
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					sleep(asked + 18000 - System.currentTimeMillis());
				}
			}
		}, "udp-discovery");
		t.setDaemon(true);
		t.start();
	}

	static void sleep(long ms) {
		try {
			if (ms > 0) {
				Thread.sleep(ms);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
