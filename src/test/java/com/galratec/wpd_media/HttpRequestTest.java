package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** The cgi-bin requests go through DefaultHttpClient with timeouts set as the app sets them. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@Test
	public void defaultHttpClientRequestGoesThrough() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/gdate", exchange -> {
			byte[] body = "2026-12-16 23:59:00".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response = client.execute(new HttpGet(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/gdate"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("2026-12-16 23:59:00", EntityUtils.toString(response.getEntity()));
		} finally {
			server.stop(0);
		}
	}
}
