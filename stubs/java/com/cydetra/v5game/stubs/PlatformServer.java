// Stand-in for the app's platform server, which can't be had; used by the tests and the start (see the class comment).
package com.cydetra.v5game.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's platform server (Constants.HOST, which can't be had): answers only the URLs the app calls,
 * computed from each request, its in-memory state and the catalogue in stubs/data/platform.json. The app reaches it
 * through the JVM proxy settings, so requests arrive with absolute URIs; /platform/validate is always refused.
 */
public class PlatformServer {

	interface Route {
		void answer(JSONObject q, JSONObject a, JSONObject r) throws Exception;
	}

	interface Fn {
		Object of(JSONObject o) throws Exception;
	}

	private static final String HOST = "http://m.appservice.example/service";
	private static final String[] ACCOUNT_KEYS = {"id", "code", "name", "sex", "age", "cityName", "provinceName", "lcd", "address", "realName", "phone", "email", "type", "accountState", "priorityId"};
	private static final Map<String, int[]> SIZES = new HashMap<String, int[]>();
	private static final Map<String, Route> ROUTES = new HashMap<String, Route>();
	private static HttpServer server;
	private static JSONObject data;
	private static String ckey;
	private static final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();// code -> account
	private static final Map<String, String> sessions = new HashMap<String, String>();// LKEY -> code
	private static final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();// code ("" without login) -> messages
	private static final Map<String, Integer> counts = new HashMap<String, Integer>();// flowers, views, statistics reports
	private static final Set<String> votes = new HashSet<String>();
	private static long lastTime, nextId;

	/** Starts the server once on 127.0.0.1 and points the JVM's HTTP proxy at it; returns its port. */
	public static synchronized int start() {
		if (server == null) {
			try {
				data = new JSONObject(read("stubs/data/platform.json"));
				Matcher m = Pattern.compile("<string name=\"ckey\">([^<]*)</string>").matcher(read("src/main/res/values/strings.xml"));
				ckey = m.find() ? m.group(1) : "";
				routes();
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", PlatformServer::serve);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}));
				// started from a daemon thread, so the dispatcher thread is a daemon too and never keeps the JVM alive
				Thread t = new Thread(server::start);
				t.setDaemon(true);
				t.start();
				t.join();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		return server.getAddress().getPort();
	}

	/** Forgets accounts, sessions, messages, flowers and reports. */
	public static synchronized void reset() {
		accounts.clear();
		sessions.clear();
		messages.clear();
		counts.clear();
		votes.clear();
	}

	private static void routes() {
		SIZES.put("logo", new int[] {72, 72});
		SIZES.put("icon", new int[] {48, 48});
		SIZES.put("bg", new int[] {480, 240});
		SIZES.put("shot", new int[] {240, 400});
		SIZES.put("banner", new int[] {480, 160});
		SIZES.put("news", new int[] {160, 90});
		SIZES.put("pay", new int[] {72, 72});
		// games and news
		ROUTES.put("/game/recommend_list", (q, a, r) -> page(r, filter(arr("games"), g -> g.optBoolean("recommend")), q));
		ROUTES.put("/game/category_list", (q, a, r) -> page(r, filter(arr("games"), g -> g.optInt("categoryId") == q.optInt("categoryId")), q));
		ROUTES.put("/game/top_popular_list", (q, a, r) -> r.put("gameList", map(top(arr("games"), q.optInt("threshold", 10)), PlatformServer::gameJson)));
		ROUTES.put("/game/top_paid_list", (q, a, r) -> r.put("gameList", map(top(filter(arr("games"), g -> g.optBoolean("paid")), q.optInt("threshold", 10)), PlatformServer::gameJson)));
		ROUTES.put("/game/upgrade_list", (q, a, r) -> {
			JSONArray in = q.optJSONArray("upgradeList"), out = new JSONArray();
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject p = in.getJSONObject(i);
				for (JSONObject g : filter(arr("games"), g -> g.optString("packageName").equals(p.optString("packageName")))) {
					JSONObject o = gameJson(g);
					if (g.getInt("versionCode") > p.optInt("versionCode")) {
						o.put("needUpgrade", true).put("updateGame", gameJson(g));
					}
					out.put(o);
				}
			}
			r.put("upgradeList", out);
		});
		ROUTES.put("/game/statistics", (q, a, r) -> {
			int type = q.optInt("statisticsType");
			inc("stat:" + q.optInt("id") + ":" + type);
			if (a != null && (type == 1 || type == 2) && game(q.optInt("id")) != null) {
				remember(a, "played", q.optInt("id"));
			}
		});
		ROUTES.put("/pageAdv/list", (q, a, r) -> r.put("advList", map(filter(arr("advs"), v -> v.optInt("advPostionId") == q.optInt("advPostionId", 1)),
				v -> new JSONObject().put("id", v.getString("id")).put("title", v.getString("title")).put("icon", img("banner", "adv" + v.getInt("id")))
						.put("gameData", gameJson(game(v.getInt("gameId")))))));
		ROUTES.put("/news/news_site_sample", (q, a, r) -> {
			JSONObject g = game(q.optInt("id"));
			if (g == null) {
				fail(r, "游戏不存在");
				return;
			}
			// the game's newest news of each kind, at most four
			List<JSONObject> news = new ArrayList<JSONObject>();
			Set<Integer> types = new HashSet<Integer>();
			for (JSONObject n : news(n -> n.optInt("gameId") == g.optInt("id"))) {
				if (news.size() < 4 && types.add(n.optInt("type"))) {
					news.add(n);
				}
			}
			JSONArray shots = new JSONArray();
			for (int i = 1; i <= g.optInt("shots"); i++) {
				shots.put(img("shot", g.getInt("id") + "_" + i));
			}
			// games of the same category first, then the most downloaded, at most four
			List<JSONObject> similar = filter(arr("games"), o -> o != g && o.optInt("categoryId") == g.optInt("categoryId"));
			for (JSONObject o : top(filter(arr("games"), o -> o != g), 4)) {
				if (similar.size() < 4 && !similar.contains(o)) {
					similar.add(o);
				}
			}
			r.put("gameData", gameJson(g)).put("newsList", map(news, PlatformServer::newsJson)).put("snapshotList", shots)
					.put("popularList", map(similar, PlatformServer::gameJson));
		});
		ROUTES.put("/news/list", (q, a, r) -> {
			String t = q.optString("requestTime", "-1");
			List<JSONObject> all = news(n -> n.optLong("gameId") == q.optLong("gameId") && n.optInt("type") == q.optInt("type") && n.optInt("childType") == q.optInt("childType"));
			List<JSONObject> older = filter(all, n -> "-1".equals(t) || n.optString("createTime").compareTo(t) < 0);
			r.put("totalCnt", all.size()).put("newsList", map(older.subList(0, Math.min(q.optInt("ps", 16), older.size())), PlatformServer::newsJson));
		});
		ROUTES.put("/news/add_flower", (q, a, r) -> {
			long id = q.optLong("newsId");
			int type = q.optInt("type");
			List<JSONObject> n = news(o -> o.optLong("id") == id);
			if (n.isEmpty() || type < 1 || type > 2) {
				fail(r, "文章不存在");
				return;
			}
			if (votes.add(bucket(a) + ":" + id)) {
				inc("flower:" + id + ":" + type);
				if (a != null) {
					inc("given:" + bucket(a) + ":" + type);
					if (type == 1) {
						remember(a, "liked", n.get(0).getInt("gameId"));
					}
				}
				r.put("result", 1).put("msg", type == 1 ? "送花成功" : "扔鞋成功");
			} else {
				r.put("result", 0).put("msg", "您已经评论过这篇文章了");
			}
			flowers(r, id);
		});
		ROUTES.put("/news/get_flower", (q, a, r) -> {
			inc("populor:" + q.optLong("newsId"));
			flowers(r.put("result", 1), q.optLong("newsId"));
		});
		ROUTES.put("/news/get_widget", (q, a, r) -> {
			JSONObject g = gameJson(top(arr("games"), 1).get(0));
			List<JSONObject> news = news(n -> n.optInt("type") == 5), topics = news(n -> n.optInt("type") == 3);
			r.put("gameIcons", g.getString("logo")).put("gameName", g.getString("name")).put("topNews", news.isEmpty() ? "" : news.get(0).getString("title"))
					.put("topTopic", topics.isEmpty() ? "" : topics.get(0).getString("title"))
					.put("unReadMsg", filter(msgs(bucket(a)), m -> "0".equals(m.optString("state"))).size());
		});
		ROUTES.put("/help/get", (q, a, r) -> {
			JSONArray pages = data.getJSONArray("help");
			int pn = q.optInt("pn", 1);
			r.put("totalCnt", pages.length());
			if (pn >= 1 && pn <= pages.length()) {
				r.put("content", pages.getString(pn - 1));
			}
		});
		ROUTES.put("/push/sdklist", (q, a, r) -> {
			List<JSONObject> next = filter(arr("pushes"), p -> p.optInt("id") > q.optInt("id", -1));
			if (!next.isEmpty()) {
				JSONObject p = next.get(0);
				r.put("id", p.getString("id")).put("type", p.getString("type")).put("pushTitle", p.getString("pushTitle")).put("pushAD", p.getString("pushAD"));
				if (p.has("gameId")) {
					gamePush(r, game(p.getInt("gameId")));
				} else {
					r.put("news", p.getJSONObject("news")).put("gameList", map(top(arr("games"), 4), PlatformServer::gameJson));
				}
			}
		});
		ROUTES.put("/push/sdkgame", (q, a, r) -> {
			JSONObject g = game(q.optInt("refId"));
			if (g == null) {
				fail(r, "游戏不存在");
				return;
			}
			gamePush(r.put("type", "2").put("pushTitle", g.getString("name")).put("pushAD", g.getString("description")), g);
		});
		ROUTES.put("/platform/upgrade", (q, a, r) -> {
			JSONObject p = data.getJSONObject("platform");
			if (p.getString("packageName").equals(q.optString("packageName")) && p.getInt("versionCode") > q.optInt("versionCode")) {
				r.put("platform", copy(p).put("url", HOST + "/file/platform.apk"));
			}
		});
		// accounts
		ROUTES.put("/auth/reg", (q, a, r) -> {
			String code = String.valueOf(800001 + accounts.size());
			// six digits, never a leading zero: the app keeps stored passwords in an INTEGER column
			JSONObject u = new JSONObject().put("id", String.valueOf(accounts.size() + 1)).put("code", code).put("name", "玩家" + code)
					.put("password", String.valueOf(100000 + new Random().nextInt(900000))).put("sex", 0).put("type", 0).put("accountState", 0).put("priorityId", 0);
			for (String k : new String[] {"age", "cityName", "provinceName", "lcd", "address", "realName", "phone", "email"}) {
				u.put(k, "");
			}
			accounts.put(code, u);
			addMsg(u, "102", "欢迎加入，您的账号是 " + code + "，请在用户中心设置登录密码。");
			r.put("msg", "注册成功").put("LKEY", session(u)).put("account", accountJson(u).put("password", u.getString("password")));
			chat(code);
		});
		ROUTES.put("/auth/login", (q, a, r) -> {
			JSONObject u = accounts.get(q.optString("code"));
			if (u == null || !u.getString("password").equals(des(q.optString("password")))) {
				fail(r, "账号或密码错误");
				return;
			}
			r.put("msg", "登录成功").put("LKEY", session(u)).put("account", accountJson(u));
		});
		ROUTES.put("/account/info", (q, a, r) -> {
			if (login(a, r)) {
				int nice = count("given:" + bucket(a) + ":1"), bad = count("given:" + bucket(a) + ":2");
				r.put("account", accountJson(a)).put("accountStat", new JSONObject().put("nicePriority", Math.min(5, 1 + nice / 5)).put("badPriority", Math.min(5, 1 + bad / 5))
						.put("badComment", bad).put("vSpecie", 0).put("lottery", 0))
						.put("enjoyGames", map(games(a, "liked"), PlatformServer::gameJson)).put("playGames", map(games(a, "played"), PlatformServer::gameJson))
						.put("newses", map(news(n -> true).subList(0, 5), PlatformServer::newsJson));
				if (a.getInt("accountState") == 0) {
					r.put("msg", "您还未设置登录密码，请尽快设置");
				} else if (a.getString("phone").isEmpty() && a.getInt("type") == 0) {
					r.put("msg", "绑定手机或邮箱可以保护您的账号安全");
				}
			}
		});
		ROUTES.put("/account/resetInfo", (q, a, r) -> {
			if (login(a, r)) {
				for (String k : new String[] {"name", "age", "cityName", "provinceName", "lcd", "address", "realName"}) {
					if (q.optString(k).length() > 0) {
						a.put(k, q.getString(k));
					}
				}
				a.put("sex", q.optInt("sex", a.getInt("sex")));
				r.put("msg", "资料已保存");
			}
		});
		ROUTES.put("/account/resetPassword", (q, a, r) -> {
			if (!login(a, r)) {
				return;
			}
			int act = q.optInt("act");
			if (q.has("password") && !q.getString("password").equals(a.getString("password"))) {
				fail(r, "登录密码错误");
			} else if (act == 12 && q.has("dealPassword") && !q.getString("dealPassword").equals(a.optString("dealPassword"))) {
				fail(r, "原交易密码错误");
			} else if (act == 11 && q.optString("newPassword").length() > 0) {
				a.put("password", q.getString("newPassword")).put("accountState", 1);
				addMsg(a, "102", "您的登录密码已修改。");
				r.put("msg", "登录密码已修改").put("code", a.getString("code"));
			} else if (act == 12 && q.optString("newDealPassword").length() > 0) {
				a.put("dealPassword", q.getString("newDealPassword")).put("priorityId", Math.max(1, a.getInt("priorityId")));
				addMsg(a, "104", "您的交易密码已设置。");
				r.put("msg", "交易密码已设置").put("code", a.getString("code"));
			} else if (act == 131 && q.optString("email").contains("@")) {
				// bound, not yet verified: type 0 until the verification mail is asked for again
				a.put("email", q.getString("email")).put("type", 0);
				addMsg(a, "102", "您的账号已绑定邮箱 " + q.getString("email") + "。");
				r.put("msg", "验证邮件已发送").put("code", "0");
			} else if (act == 132 && q.optString("phone").length() > 0) {
				a.put("phone", q.getString("phone"));
				addMsg(a, "102", "您的账号已绑定手机 " + q.getString("phone") + "。");
				r.put("msg", "手机已绑定").put("code", a.getString("code"));
			} else {
				fail(r, "参数错误");
			}
		});
		ROUTES.put("/account/validateMail", (q, a, r) -> {
			if (login(a, r)) {
				// there is no mailbox here: a verification request for the account's own e-mail counts as confirmed
				boolean bound = a.getString("email").length() > 0 && a.getString("email").equalsIgnoreCase(q.optString("email"));
				if (bound) {
					a.put("type", 1);
				}
				r.put("msg", bound ? "邮箱已验证" : "邮箱未绑定").put("code", bound ? "1" : "0");
			}
		});
		ROUTES.put("/account/validateDealPassword", (q, a, r) -> {
			if (!login(a, r)) {
				return;
			}
			if (!a.has("dealPassword")) {
				fail(r, "请先设置交易密码");
			} else if (!a.getString("dealPassword").equals(des(q.optString("dealPassword")))) {
				fail(r, "交易密码错误");
			} else {
				r.put("msg", "验证通过");
			}
		});
		Route byEmail = (q, a, r) -> {
			if (filter(accounts.values(), u -> u.optInt("type") == 1 && u.optString("email").equalsIgnoreCase(q.optString("email"))).isEmpty()) {
				fail(r, "该邮箱未绑定任何账号");
			} else {
				// No mail is sent from here. The reply only says that one was sent, so a caller
				// can check the answer but never receives a message.
				r.put("msg", "已发送到您的邮箱");
			}
		};
		ROUTES.put("/account/getBackCode", byEmail);
		ROUTES.put("/account/getBackDealPassword", byEmail);
		ROUTES.put("/account/getBackPassword", (q, a, r) -> {
			JSONObject u = accounts.get(q.optString("code"));
			if (u == null) {
				fail(r, "账号不存在");
			} else if (q.has("phone") ? u.getString("phone").isEmpty() : u.getInt("type") != 1) {
				fail(r, q.has("phone") ? "该账号未绑定手机" : "该账号未绑定邮箱");
			} else {
				// Nothing is sent to a phone or a mailbox here either. The reply depends only on
				// whether the account has a phone bound, or a verified e-mail (type 1).
				r.put("msg", q.has("phone") ? "密码已发送到您的手机" : "密码已发送到您的邮箱");
			}
		});
		ROUTES.put("/account/myDroit", (q, a, r) -> {
			if (login(a, r)) {
				r.put("accountPriorityVo", data.getJSONArray("priorities").getJSONObject(a.getInt("priorityId")));
			}
		});
		ROUTES.put("/trans/charge_reward", (q, a, r) -> {
			JSONObject c = data.getJSONObject("chargeReward");
			r.put("vSpeciePrice", c.getInt("vSpeciePrice")).put("chargeRewardList", map(filter(arr(c.getJSONArray("chargeRewardList")), x -> true),
					x -> copy(x).put("showIcon", img("pay", x.getString("money")))));
		});
		// messages
		ROUTES.put("/message/message_list", (q, a, r) -> {
			String t = q.optString("lastTime", "-1");
			List<JSONObject> l = filter(msgs(bucket(a)), m -> m.optString("type").equals(q.optString("type", "1")) && ("-1".equals(t) || m.optString("createTime").compareTo(t) < 0));
			l.sort((x, y) -> y.optString("createTime").compareTo(x.optString("createTime")));
			r.put("totalCnt", l.size()).put("list", new JSONArray(l.subList(0, Math.min(q.optInt("ps", 15), l.size()))));
		});
		ROUTES.put("/message/new_message", (q, a, r) -> {
			List<JSONObject> l = filter(msgs(bucket(a)), m -> m.optString("createTime").compareTo(q.optString("lastTime")) > 0);
			l.sort((x, y) -> x.optString("createTime").compareTo(y.optString("createTime")));
			r.put("totalCnt", l.size()).put("list", new JSONArray(l.subList(0, Math.min(q.optInt("ps", 15), l.size()))));
		});
		ROUTES.put("/message/message_delete", (q, a, r) -> {
			Set<Long> ids = ids(q);
			if (!msgs(bucket(a)).removeIf(m -> ids.contains(m.optLong("id")))) {
				fail(r, "消息不存在");
			}
		});
		ROUTES.put("/message/message_updateState", (q, a, r) -> {
			Set<Long> ids = ids(q);
			for (JSONObject m : filter(msgs(bucket(a)), m -> ids.contains(m.optLong("id")))) {
				m.put("state", "1");
			}
		});
		ROUTES.put("/message/message_notice", (q, a, r) -> {
			String t = q.optString("lastTime", "-1");
			List<JSONObject> news = news(n -> "-1".equals(t) || n.optString("createTime").compareTo(t) > 0);
			List<JSONObject> notices = filter(msgs(bucket(a)), m -> "0".equals(m.optString("state")) && ("-1".equals(t) || m.optString("createTime").compareTo(t) > 0));
			notices.sort((x, y) -> y.optString("createTime").compareTo(x.optString("createTime")));
			if (!news.isEmpty()) {
				r.put("news", newsJson(news.get(0)));
			}
			if (!notices.isEmpty()) {
				r.put("notice", notices.get(0));
			}
		});
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String uri = ex.getRequestURI().getPath(), path = uri.startsWith("/service/") ? uri.substring(8) : uri;
			byte[] body = readAll(ex.getRequestBody());
			if (path.equals("/platform/validate")) {
				// the app's check on its own copy stays in force: never a verdict
				ex.sendResponseHeaders(403, -1);
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path));
			} else if (path.startsWith("/file/")) {
				file(ex, path.substring(6, path.lastIndexOf('.')));
			} else if (path.startsWith("/news/page/")) {
				List<JSONObject> n = news(o -> o.optString("id").equals(path.substring(11)));
				send(ex, n.isEmpty() ? 404 : 200, "text/html; charset=UTF-8", (n.isEmpty() ? "" : "<html><body><h2>" + n.get(0).getString("title") + "</h2><p>"
						+ n.get(0).getString("tips") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (ROUTES.containsKey(path)) {
				JSONObject q;
				try {
					q = new JSONObject(new String(body, StandardCharsets.UTF_8));
				} catch (JSONException e) {
					q = new JSONObject();
				}
				JSONObject r = new JSONObject().put("success", true);
				synchronized (PlatformServer.class) {
					ROUTES.get(path).answer(q, account(ex.getRequestURI().getRawQuery()), r);
				}
				send(ex, 200, "application/json; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	/** A game's (or the platform's) download: size bytes generated from its id, honouring Range, at platform.rate if set. */
	private static void file(HttpExchange ex, String id) throws Exception {
		JSONObject g = id.equals("platform") ? data.getJSONObject("platform") : game(Integer.parseInt(id));
		if (g == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] all = new byte[g.getInt("size")];
		new Random(id.hashCode()).nextBytes(all);
		int from = 0, to = all.length - 1;
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		boolean partial = m.find();
		if (partial) {
			from = Integer.parseInt(m.group(1));
			to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		if (partial) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		}
		byte[] body = Arrays.copyOfRange(all, from, to + 1);
		long rate = Long.getLong("platform.rate", 0);// bytes per second, as a phone's network; unset, at once
		if (rate <= 0) {
			send(ex, partial ? 206 : 200, "application/vnd.android.package-archive", body);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(partial ? 206 : 200, body.length);
		int piece = (int) Math.max(1, Math.min(1024, rate / 10));
		try {
			for (int at = 0; at < body.length; at += piece) {
				ex.getResponseBody().write(body, at, Math.min(piece, body.length - at));
				ex.getResponseBody().flush();
				Thread.sleep(piece * 1000L / rate);
			}
		} catch (IOException e) {
			// the app closed the connection: a paused or removed download
		}
	}

	/** A solid-colour PNG: its size by kind, its colour from its name. */
	private static byte[] png(String path) throws IOException {
		String[] p = path.split("/");
		int[] wh = SIZES.containsKey(p[2]) ? SIZES.get(p[2]) : new int[] {64, 64};
		int[] px = new int[wh[0] * wh[1]];
		Arrays.fill(px, Color.HSBtoRGB((p[p.length - 1].hashCode() & 0xff) / 256f, 0.6f, 0.85f));
		BufferedImage img = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, wh[0], wh[1], px, 0, wh[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String img(String kind, String name) {
		return HOST + "/img/" + kind + "/" + name + ".png";
	}

	private static JSONObject gameJson(JSONObject g) throws JSONException {
		String id = g.getString("id");
		return copy(g).put("logo", img("logo", id)).put("backgroundPic", img("bg", id)).put("url", HOST + "/file/" + id + ".apk");
	}

	private static JSONObject newsJson(JSONObject n) throws JSONException {
		long id = n.getLong("id");
		JSONObject o = copy(n).put("imgs", img("news", "n" + id)).put("icons", img("icon", "n" + id)).put("contentURL", HOST + "/news/page/" + id);
		flowers(o, id);
		// 2 hot (five flowers or more), 1 new (its game's newest news)
		return o.put("wrapType", o.getInt("flower") >= 5 ? 2 : news(x -> x.optLong("gameId") == n.optLong("gameId")).get(0) == n ? 1 : 0);
	}

	private static void flowers(JSONObject o, long id) throws JSONException {
		o.put("flower", count("flower:" + id + ":1")).put("shoes", count("flower:" + id + ":2")).put("populor", count("populor:" + id));
	}

	private static void gamePush(JSONObject r, JSONObject g) throws Exception {
		r.put("game", gameJson(g)).put("gameBannerIcon", img("banner", "game" + g.getInt("id"))).put("identifyIcon", img("icon", "game" + g.getInt("id")))
				.put("gameList", map(top(filter(arr("games"), o -> o != g), 4), PlatformServer::gameJson));
	}

	private static JSONObject accountJson(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : ACCOUNT_KEYS) {
			o.put(k, u.get(k));
		}
		return o;
	}

	private static String session(JSONObject u) throws JSONException {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, u.getString("code"));
		return key;
	}

	/** The account whose LKEY the query carries, or null. */
	private static JSONObject account(String query) {
		Matcher m = Pattern.compile("LKEY=([^&?]*)").matcher(query == null ? "" : query);
		while (m.find()) {
			if (sessions.containsKey(m.group(1))) {
				return accounts.get(sessions.get(m.group(1)));
			}
		}
		return null;
	}

	private static boolean login(JSONObject a, JSONObject r) throws JSONException {
		if (a == null) {
			fail(r, "登录已失效");
		}
		return a != null;
	}

	private static void fail(JSONObject r, String msg) throws JSONException {
		r.put("success", false).put("msg", msg);
	}

	/** Chat login for a new user: account code, password "1", registered in-band; nothing happens when no chat server runs. */
	private static void chat(String code) {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(System.getProperty("xmpp.host", "127.0.0.1"), 5222, "chat.example"));
		try {
			c.connect();
			c.getAccountManager().createAccount(code, "1");
		} catch (Exception e) {
			// no chat server
		} finally {
			c.disconnect();
		}
	}

	/** utils/DESUtil's text (DES/ECB/PKCS5Padding with ckey, Base64) back to the plain password, or null. */
	private static String des(String s) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(ckey.getBytes(StandardCharsets.UTF_8))));
			return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String bucket(JSONObject a) {
		return a == null ? "" : a.optString("code");
	}

	/** A user's messages (without login, the guest's), seeded with the catalogue's notices. */
	private static List<JSONObject> msgs(String bucket) throws JSONException {
		if (!messages.containsKey(bucket)) {
			messages.put(bucket, new ArrayList<JSONObject>());
			for (JSONObject m : arr("messages")) {
				messages.get(bucket).add(message(bucket, m.getString("childType"), m.getString("text"), m.getString("createTime")));
			}
		}
		return messages.get(bucket);
	}

	private static void addMsg(JSONObject a, String childType, String text) throws JSONException {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1000);
		msgs(bucket(a)).add(message(bucket(a), childType, text, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lastTime))));
	}

	private static JSONObject message(String bucket, String childType, String text, String time) throws JSONException {
		return new JSONObject().put("id", ++nextId).put("type", "1").put("childType", childType).put("text", text).put("createTime", time).put("state", "0")
				.put("accountId", bucket).put("sendId", "0");
	}

	private static Set<Long> ids(JSONObject q) {
		Set<Long> ids = new HashSet<Long>();
		JSONArray l = q.optJSONArray("list");
		for (int i = 0; l != null && i < l.length(); i++) {
			ids.add(l.optLong(i));
		}
		return ids;
	}

	/** Moves a game id to the front of one of the account's game lists. */
	private static void remember(JSONObject a, String key, int id) throws JSONException {
		JSONArray l = new JSONArray().put(id), old = a.optJSONArray(key);
		for (int i = 0; old != null && i < old.length(); i++) {
			if (old.getInt(i) != id) {
				l.put(old.getInt(i));
			}
		}
		a.put(key, l);
	}

	private static List<JSONObject> games(JSONObject a, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray ids = a.optJSONArray(key);
		for (int i = 0; ids != null && i < ids.length(); i++) {
			l.add(game(ids.getInt(i)));
		}
		return l;
	}

	private static JSONObject game(int id) throws JSONException {
		List<JSONObject> l = filter(arr("games"), g -> g.optInt("id") == id);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The catalogue's news that match, newest first. */
	private static List<JSONObject> news(Predicate<JSONObject> p) throws JSONException {
		List<JSONObject> l = filter(arr("news"), p);
		l.sort((x, y) -> y.optString("createTime").compareTo(x.optString("createTime")));
		return l;
	}

	/** The n most downloaded: the catalogue's count plus the download reports. */
	private static List<JSONObject> top(List<JSONObject> l, int n) {
		List<JSONObject> s = new ArrayList<JSONObject>(l);
		s.sort((x, y) -> downloads(y) - downloads(x));
		return s.subList(0, Math.min(n, s.size()));
	}

	private static int downloads(JSONObject g) {
		return g.optInt("downloads") + count("stat:" + g.optInt("id") + ":1");
	}

	/** Page pn of ps games, with the total count. */
	private static void page(JSONObject r, List<JSONObject> l, JSONObject q) throws Exception {
		int ps = q.optInt("ps", 20), from = Math.min(l.size(), Math.max(0, (q.optInt("pn", 1) - 1) * ps));
		r.put("totalCnt", l.size()).put("gameList", map(l.subList(from, Math.min(l.size(), from + ps)), PlatformServer::gameJson));
	}

	private static JSONArray map(List<JSONObject> l, Fn f) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : l) {
			a.put(f.of(o));
		}
		return a;
	}

	private static List<JSONObject> filter(Collection<JSONObject> c, Predicate<JSONObject> p) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : c) {
			if (p.test(o)) {
				l.add(o);
			}
		}
		return l;
	}

	private static List<JSONObject> arr(String key) throws JSONException {
		return arr(data.getJSONArray(key));
	}

	private static List<JSONObject> arr(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static void inc(String key) {
		counts.put(key, count(key) + 1);
	}

	private static int count(String key) {
		return counts.containsKey(key) ? counts.get(key) : 0;
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
