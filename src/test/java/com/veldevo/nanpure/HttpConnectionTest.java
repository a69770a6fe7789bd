/*
 * Tests HttpConnection against a local HttpServer that echoes the POST body, using the status code
 * taken from the path. Results are delivered only when update runs, so pollUntil calls it in a
 * loop. The listener appends "id:body", "id:failed" or "id:timeout" to one list, which lets the
 * tests check both the outcome and the delivery order.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * HttpConnection: 使い捨ての HTTP サーバーに送り、update() で結果を受ける。
 */
public class HttpConnectionTest {
	HttpServer m_server;
	String m_strBase;
	HttpConnection m_conn = new HttpConnection();
	List<String> m_results = new ArrayList<String>();

	OnConnectionFinishedListener m_listener = new OnConnectionFinishedListener() {
		public void onSucceeded(int id, byte[] response) {
			m_results.add(id + ":" + new String(response));
		}
		public void onFailed(int id) {
			m_results.add(id + ":failed");
		}
		public void onTimeOut(int id) {
			m_results.add(id + ":timeout");
		}
	};

	// パス /<状態コード>[/slow] で応答し、本文は受け取った POST データ
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start to build
		// m_strBase.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("/slow")) {
				try {
					// A 300 ms delay on "/slow" makes the first request finish after the second
					// one.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
			// path.substring(1, 4) reads the three digits after the leading slash, so "/408/..."
			// gives 408; the echoed body length is sent as the content length.
			ex.sendResponseHeaders(Integer.parseInt(path.substring(1, 4)), body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		// A cached pool serves the slow and fast requests at the same time, so the second one
		// really does finish first.
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.start();
		m_strBase = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	void send(int id, String url, String data) {
		m_conn.execute(url, data, id, HttpConnection.ConnectionProtocol.POST, m_listener);
	}

	// 結果が n 件そろうまで update() を回す（最長 10 秒）
	void pollUntil(int n) throws Exception {
		for (int i = 0; i < 1000 && m_results.size() < n; i++) {
			// update runs on the test thread, so the listener callbacks happen here and m_results
			// needs no locking.
			m_conn.update();
			Thread.sleep(10);
		}
	}

	@Test
	public void bodiesArriveInSubmissionOrder() throws Exception {
		send(1, m_strBase + "200/slow", "a=1");
		send(2, m_strBase + "200", "b=2");
		pollUntil(2);
		// Request 2's response comes back first, yet the expected list puts request 1 first:
		// results are delivered in submission order.
		assertEquals(Arrays.asList("1:a=1", "2:b=2"), m_results);
	}

	@Test
	public void errorStatusesAndBadUrl() throws Exception {
		send(3, m_strBase + "500", "x");
		send(4, m_strBase + "408", "x");
		send(5, m_strBase + "504", "x");
		send(6, "nota url", "x");
		pollUntil(4);
		// The expected mapping is: 500 is a failure, 408 and 504 count as timeouts, and an
		// unparsable URL is a failure. There are four results because each request yields exactly
		// one.
		assertEquals(Arrays.asList("3:failed", "4:timeout", "5:timeout", "6:failed"), m_results);
	}
}
