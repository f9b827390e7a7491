/*
 * Tests CustomerHttpClient against a local HttpServer started on a free port before each test and
 * stopped after it. Three paths are served: /echo returns the request body and query, /fail
 * answers 500, and /game.apk drops the first full request after 5000 bytes but honours a Range
 * request. While tests run, the client's cached proxy is forced to direct connections and then
 * reset to null. The tests check the posted body and added query, a null result on an error
 * status, and that HttpUtil reports the failure as an exception. They also check that a dropped
 * download pauses and resumes from its saved size.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.DownloadVo;
import com.cydetra.v5game.vo.GameDataVo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of CustomerHttpClient that every request and download rests on, against a small server of the test's own. */
public class HttpClientTest extends PhoneTest {

	private HttpServer server;
	private String base;
	/**
	 * Filled from a Random seeded with 5 in startServer, so the bytes are the same on every run.
	 */
	private final byte[] game = new byte[20000];
	/**
	 * Synchronized because server threads add to it while the test thread reads it.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		new Random(5).nextBytes(game);
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the body and the query joined by "|", which shows the parameters the client adds
		// to the URL.
		server.createContext("/echo", ex -> answer(ex, 200, (text(ex.getRequestBody()) + "|" + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/fail", ex -> answer(ex, 500, "busy".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/game.apk", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Announces all 20000 bytes but sends 5000 and closes, so the client sees a short
			// body.
			if (range == null) {// the connection drops after 5000 bytes
				ex.sendResponseHeaders(200, game.length);
				ex.getResponseBody().write(game, 0, 5000);
				ex.getResponseBody().flush();
				ex.close();
				return;
			}
			// Turns "bytes=N-" into N, then answers 206 with the file from N to its end.
			int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			answer(ex, 206, Arrays.copyOfRange(game, from, game.length));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		CustomerHttpClient.cachedProxy = Proxy.NO_PROXY;
	}

	@After
	public void stopServer() {
		server.stop(0);
		CustomerHttpClient.cachedProxy = null;
	}

	@Test
	public void postSendsBodyWithKeyAndGivesNullOnErrorStatus() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesUtils.setValueByKey(app, "LKEY", "k1");
		// The stored LKEY and Constants.CH are appended as query parameters after the posted JSON
		// body.
		assertEquals("{\"id\":1}|LKEY=k1&CH=" + Constants.CH, CustomerHttpClient.postByString(base + "/echo", "{\"id\":1}"));
		// A 500 status returns null instead of the body "busy".
		assertNull(CustomerHttpClient.postByString(base + "/fail", "{}"));
		// HttpUtil hands such a failure to urlRequestException, not to urlRequestEnd
		List<String> calls = new ArrayList<String>();
		HttpUtil.getInstance().doPost(base + "/fail", "{}", new IUrlRequestCallBack() {
			@Override
			public void urlRequestStart(Object result) {
			}

			@Override
			public void urlRequestEnd(CallBackResult result) {
				calls.add("end");
			}

			@Override
			public void urlRequestException(Object result) {
				calls.add("exception");
			}
		});
		// The callback arrives on another thread, so the test polls for it.
		waitFor("the failed request", 20000, () -> !calls.isEmpty());
		assertEquals(Arrays.asList("exception"), calls);
	}

	@Test
	public void droppedDownloadPausesAndResumesWithTheRest() throws Exception {
		GameDataVo vo = new GameDataVo();
		vo._id = "9";
		vo.name = "测试游戏";
		vo.packageName = "com.example.rangetest";
		vo.versionCode = 1;
		vo.url = base + "/game.apk";
		vo.downloadVo = new DownloadVo();
		// Sets the running state a started download would have.
		vo.downloadVo.isRunning = true;
		vo.downSwitch = DownloadController.STATE_DOWNING;
		List<Integer> progress = new ArrayList<Integer>();
		CustomerHttpClient.download(RuntimeEnvironment.getApplication(), vo, progress::add);
		// After the drop, the download is paused and not running, with exactly 5000 bytes saved
		// and 100 never reported.
		assertEquals(DownloadController.STATE_PAUSE, vo.downSwitch);
		assertFalse(vo.downloadVo.isRunning);
		File apk = new File(vo.downloadVo.fileDirectory);
		assertEquals(5000, vo.downloadVo.downloadSize);
		assertEquals(5000, apk.length());
		assertFalse(progress.contains(100));

		// continued, as startDownload does
		vo.downSwitch = DownloadController.STATE_DOWNING;
		progress.clear();
		CustomerHttpClient.download(RuntimeEnvironment.getApplication(), vo, progress::add);
		// The first request had no Range header, and the second started at byte 5000.
		assertEquals(Arrays.asList(null, "bytes=5000-"), ranges);
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		// 100 is reported once, and as the last value.
		assertEquals(1, Collections.frequency(progress, 100));
		assertArrayEquals(game, Files.readAllBytes(apk.toPath()));
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		// The declared length equals the body length, so the client reads a complete body.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String text(InputStream in) throws IOException {
		// Reads once into a 4096-byte buffer, which holds the small request bodies used here, and
		// returns "" at end of stream.
		byte[] b = new byte[4096];
		int n = in.read(b);
		return n < 0 ? "" : new String(b, 0, n, StandardCharsets.UTF_8);
	}
}
