/*
 * Exercises three notification paths end to end: the update count raised after a login, the
 * promotion and news pushes that ReportService polls for, and the news push raised after the first
 * start. Each notice is opened through its saved content intent, just as a tap would deliver it.
 * firstStart, restart and start drive MainContainerActivityGroup's lifecycle, so the first start
 * registers an account and later starts log in with it. sent counts the broadcasts the app has
 * sent, which tells the tests when a registration or a check has finished. networkChange empties
 * the queue of started services, sends a connectivity broadcast, and runs the service that
 * broadcast starts until the service stops itself. Two further tests hand pushes straight to the
 * screens or to the service.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.net.CustomerHttpClient;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.view.NotificationView;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.PushInfoVo;
import com.cydetra.v5game.vo.ResponseResultVO;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 10, 31 and 33: the "updates available", push-promotion and news-push notifications. */
public class PushTest extends PhoneTest {

	/**
	 * Robolectric's application for this test, shared by every helper below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void updatesAvailableNotification() {
		installPackage("com.example.games.starfort", 1, null);// the catalogue has version 3
		installPackage("com.example.games.threecities", 7, null);// up to date
		installPackage("com.example.notes", 1, null);// a package the catalogue doesn't know
		// the first start registers an account, the next one logs in with it
		ActivityController<MainContainerActivityGroup> second = restart(firstStart());
		waitFor("the update notification", 30000, () -> notices().getNotification(200100) != null);
		Notification n = notices().getNotification(200100);
		assertEquals(string(R.string.notification_update_title), n.tickerText.toString());
		// The detail text gives the number of outdated games. Only starfort is behind the
		// catalogue, so the count is "1".
		assertEquals(string(R.string.notification_update_detail, "1"), shown(n, R.id.tvdownnotice));
		// its tap opens the downloads tab
		MainContainerActivityGroup.mContext.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(3, GameActivity.instance.getTabHost().getCurrentTab());
		// Opening the notice also removes it.
		assertNull(notices().getNotification(200100));
		// with update notices switched off in the settings, the next login's check raises none
		app.getSharedPreferences(Constants.SETTING_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Constants.SETTING_ISSOFTUPDATE, false).commit();
		// (the app's check of the installed games ends in a broadcast)
		long checks = sent("com.cydetra.v5game.down_apk_broadcast");
		restart(second);
		// Counting from the earlier total keeps broadcasts from previous starts from satisfying
		// the wait.
		waitFor("the next update check", 30000, () -> sent("com.cydetra.v5game.down_apk_broadcast") >= checks + 2);
		// A short idle lets any notice the check might post arrive before the test asserts that
		// there is none.
		idle(300);
		assertNull(notices().getNotification(200100));
		// in the downloads tab, an update started with another row open leaves that row open
		GameActivity.instance.getTabHost().setCurrentTab(3);
		ListView downloads = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.mlist);
		// The rows are matched by package name, because the packages were installed with no label.
		waitFor("the installed games", 20000, () -> row(downloads, R.id.d_i_title, "com.example.games.threecities") != null && row(downloads, R.id.d_i_title, "com.example.games.starfort") != null);
		// Tapping threecities' ll_01 opens its ll_02 part; the update tap on starfort must then
		// leave that part visible.
		row(downloads, R.id.d_i_title, "com.example.games.threecities").findViewById(R.id.ll_01).performClick();
		row(downloads, R.id.d_i_title, "com.example.games.starfort").findViewById(R.id.down_update).performClick();
		idle(300);
		assertEquals(View.VISIBLE, row(downloads, R.id.d_i_title, "com.example.games.threecities").findViewById(R.id.ll_02).getVisibility());
	}

	@Test
	public void pushNotification() {
		// the hall's start asks for a poll some minutes later, not at once
		start();
		Intent ask = null;
		// If several starts carry this flag, the last one is kept; if none does, ask stays null.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			ask = "push_platform".equals(i.getStringExtra("flag")) ? i : ask;
		}
		// The service is created and given one start command with this intent, as the system would
		// deliver it.
		ReportService s = Robolectric.buildService(ReportService.class, ask).create().startCommand(0, 1).get();
		idle(1000);
		assertNull(notices().getNotification(1000123));
		// Moving the looper clock six minutes ahead reaches the delayed poll, which idle's small
		// steps would take much longer to reach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		// The poll is over once the service stops itself.
		waitFor("the push poll", 20000, () -> shadowOf(s).isStoppedBySelf());
		Notification n = notices().getNotification(1000123);
		assertEquals("青木剑侠传", n.tickerText.toString());
		assertEquals("新门派青木剑宗开放拜师", shown(n, R.id.tventerinto));
		GameDetailActivity game = launch(shadowOf(n.contentIntent).getSavedIntent());
		assertNull(notices().getNotification(1000123));
		assertEquals("青木剑侠传", text(game, R.id.title));
		assertEquals("角色扮演", text(game, R.id.categoryName));
		// the ranked games wait in the drawer
		((SlidingDrawer) game.findViewById(R.id.vg_handler)).open();
		ViewGroup ranks = (ViewGroup) game.findViewById(R.id.content);
		assertEquals(4, ranks.getChildCount());
		// a ranked game's tap replaces the screen with that game's
		View row = findText(ranks, "星河要塞");
		// The test climbs from the text view to the content's direct child, the row itself, so the
		// click reaches the row's handler.
		while (row.getParent() != ranks) {
			row = (View) row.getParent();
		}
		row.performClick();
		// The game screen finishes itself after starting the ranked game's screen, and follow()
		// launches that screen.
		waitFor("the ranked game", 20000, game::isFinishing);
		assertEquals("星河要塞", text(follow(game), R.id.title));
		// a network change brings the next push, a news one
		networkChange();
		// The news push reuses the promotion's notification id and replaces that notice.
		n = notices().getNotification(1000123);
		assertEquals("星河要塞第三章上线", n.tickerText.toString());
		GameNewsActivity news = launch(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("星河要塞第三章上线", text(news, R.id.title));
		assertEquals("来源：星河要塞运营团队", text(news, R.id.fm));
		assertTrue(text(news, R.id.detail).contains("冰冻塔"));
		assertEquals(4, ((ViewGroup) news.findViewById(R.id.content)).getChildCount());
		// nothing newer: the next change raises nothing
		networkChange();
		assertNull(notices().getNotification(1000123));
		// After a poll with nothing newer, the stored id stays at the last push raised, the news
		// push.
		assertEquals("2", app.getSharedPreferences("sysfile", Context.MODE_PRIVATE).getString("id", null));
	}

	@Test
	public void newsPushNotification() throws Exception {
		ActivityController<MainContainerActivityGroup> first = firstStart();
		waitFor("the news push", 30000, () -> notices().getNotification(200001) != null);
		Notification n = notices().getNotification(200001);
		assertEquals("糖果消消乐新增五十关", n.tickerText.toString());
		assertEquals("新关卡加入彩虹糖果。", shown(n, R.id.tventerinto));
		// The poll's time mark is kept in a preferences file named by the active account's code,
		// which userCode reads from the provider.
		assertEquals("20240307090000", app.getSharedPreferences(userCode(), Context.MODE_PRIVATE).getString("push_lasttime", null));
		// its tap opens the article over the hall
		MainContainerActivityGroup.mContext.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertNull(notices().getNotification(200001));
		// The article is pushed onto the group's stack under the "newspush" id.
		assertEquals("newspush", MainContainerActivityGroup.mContext.ids.get(MainContainerActivityGroup.mContext.ids.size() - 1));
		NewsDetailActivity article = (NewsDetailActivity) top();
		assertEquals("糖果消消乐新增五十关", text(article, R.id.tv_title));
		assertEquals(Constants.HOST + "/news/page/108", shadowOf((WebView) article.findViewById(R.id.wv_content)).getLastLoadedUrl());
		// the next start polls again and finds the same news: nothing is raised
		restart(first);
		Field pushTime = NotificationView.class.getDeclaredField("push_time");
		pushTime.setAccessible(true);
		// push_time is private, so reflection reads it; once it is set, the second poll has
		// answered.
		waitFor("the second poll", 20000, () -> pushTime.get(MainContainerActivityGroup.mContext.notifiction) != null);
		idle(300);
		assertNull(notices().getNotification(200001));
	}

	/** On a slow network the pushed screens open at once, their pictures coming later; a push without its game leaves its download button idle. */
	@Test
	public void pushScreensOnASlowNetwork() throws Exception {
		// the network holds each connection for five seconds, then closes it unanswered
		ServerSocket slow = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger closed = new AtomicInteger();
		Thread network = new Thread(() -> {
			try {
				while (true) {
					Socket held = slow.accept();
					// await returns early once the finally block releases the latch, so the end of
					// the test does not wait 5 s for each held connection.
					release.await(5, TimeUnit.SECONDS);
					held.close();
					closed.incrementAndGet();
				}
			} catch (Exception e) {
				// the network is gone
			}
		});
		// As a daemon, this thread never keeps the JVM running after the tests.
		network.setDaemon(true);
		network.start();
		// All the app's HTTP requests now go through the holding socket.
		CustomerHttpClient.cachedProxy = new Proxy(Proxy.Type.HTTP, slow.getLocalSocketAddress());
		PushInfoVo push = new PushInfoVo();
		push.news = new PushInfoVo.NewsVo();
		// The image tag makes showing this text ask the network for a picture.
		push.news.content = "冰冻塔<img src=\"" + Constants.HOST + "/img/news/n101.png\">";
		push.game = new GameDataVo();
		push.game.introduce = push.news.content;
		try {
			GameNewsActivity news = launch(new Intent(app, GameNewsActivity.class).putExtra("pushdata", push));
			GameDetailActivity game = launch(new Intent(app, GameDetailActivity.class).putExtra("pushdata", push));
			// No held connection has closed yet, so both screens were built and filled without
			// waiting for their pictures.
			assertEquals(0, closed.get());
			assertTrue(text(news, R.id.detail).startsWith("冰冻塔") && text(game, R.id.detail).startsWith("冰冻塔"));
		} finally {
			release.countDown();
			slow.close();
			// Later tests must not reach the closed socket through the static proxy.
			CustomerHttpClient.cachedProxy = null;
		}
		// performClick returns true only when a click listener ran. So a push with no game still
		// gives the button a listener, and clicking it throws nothing.
		assertTrue(launch(new Intent(app, GameDetailActivity.class).putExtra("pushdata", new PushInfoVo())).findViewById(R.id.gamedown).performClick());
	}

	/** A push of a kind the app has no screen for raises no notice and is not asked for again. */
	@Test
	public void pushOfAnotherKind() {
		PushInfoVo push = new PushInfoVo();
		push.id = "9";
		push.type = "3";
		ResponseResultVO reply = new ResponseResultVO();
		reply.isSuccess = true;
		reply.obj = push;
		CallBackResult r = new CallBackResult();
		r.url = Constants.URL_GAME_PUSH;
		r.obj = reply;
		// The service gets no start command. urlRequestEnd is called directly with a successful
		// reply, as if the push request had just answered.
		ReportService s = Robolectric.buildService(ReportService.class).create().get();
		s.urlRequestEnd(r);
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertNull(notices().getNotification(1000123));
		// The push's id is stored even though no notice was raised, so it counts as seen.
		assertEquals("9", app.getSharedPreferences("sysfile", Context.MODE_PRIVATE).getString("id", null));
	}

	/** The first start: it registers an account and tells the app so once the account is stored. */
	private ActivityController<MainContainerActivityGroup> firstStart() {
		ActivityController<MainContainerActivityGroup> c = start();
		// Registration is finished once the app has sent its login broadcast.
		waitFor("the registration", 20000, () -> sent("com.cydetra.v5game.user_login_broadcast") > 0);
		return c;
	}

	/** Closes the app's main screen and starts it again; this start logs in. */
	private static ActivityController<MainContainerActivityGroup> restart(ActivityController<MainContainerActivityGroup> c) {
		// The full teardown makes start() build a new group, which logs in with the stored
		// account.
		c.pause().stop().destroy();
		return start();
	}

	private static ActivityController<MainContainerActivityGroup> start() {
		ActivityController<MainContainerActivityGroup> c = Robolectric.buildActivity(MainContainerActivityGroup.class).setup();
		idle(200);
		return c;
	}

	private long sent(String action) {
		// getBroadcastIntents keeps every broadcast sent during the test, so these counts only
		// grow.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	/** A connectivity change: the app's receiver asks for the push poll, which is run to its end. */
	private void networkChange() {
		// Each call removes one recorded start. Emptying the queue makes the next call return the
		// start that the connectivity broadcast causes.
		while (shadowOf(app).getNextStartedService() != null) {
			// what was started before
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		Intent start = shadowOf(app).getNextStartedService();
		// The flag "push" is the connectivity poll's, unlike the hall's "push_platform".
		assertEquals("push", start.getStringExtra("flag"));
		ReportService s = Robolectric.buildService(ReportService.class, start).create().startCommand(0, 1).get();
		waitFor("the push poll", 20000, () -> shadowOf(s).isStoppedBySelf());
	}

	private String userCode() {
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.cydetra.v5gameprovider/user/act"), null, null, null, null);
		// This assumes an active account exists; with none, moveToFirst fails and reading the
		// column throws.
		c.moveToFirst();
		String code = c.getString(c.getColumnIndex("code"));
		c.close();
		return code;
	}

	private ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String shown(Notification n, int id) {
		// The notice's RemoteViews are inflated into a throwaway parent so their shown text can be
		// read.
		return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
	}
}
