/*
 * Drives the hall's menu entries and the group's answers to intents from other apps. Each test
 * starts from openHall, then reads screens through top(), dialogs through shownDialog and started
 * intents through the activity shadows. Expected texts come from the JSON file at
 * stubs/data/platform.json, which data() parses and game() searches, so the assertions follow that
 * file rather than copied strings. Key presses go to the group's decor view through key(), which
 * idles after each press so queued work settles before the next check. pushPoll and icon() read
 * state that the settings screen changes, so the settings test can compare before and after.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydetra.v5game.service.ReportService;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 26-29 and 34: the menu's help, about, settings and exit, and the intents other apps send. */
public class ShellTest extends AccountPhoneTest {

	@Test
	public void helpReplaysGuideShowsManualPagesAndDials() throws Exception {
		// Marks the guide as already seen, so the guide opened from help is a replay, and the
		// checks below expect it to finish without starting the hall.
		SharedPreferencesUtils.setValueByKey(app(), "sysfile", "isGuide", Boolean.FALSE);
		openHall(null);
		menu(R.id.mene_item_help);
		HelpActivity help = (HelpActivity) top();
		help.findViewById(R.id.help_guide).performClick();
		WelcomeActivity guide = follow(help);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		// Jumps straight to the last page, where guide_bt is; with four pages this is index 3. The
		// idle lets the pager settle before the click.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		idle(100);
		guide.findViewById(R.id.guide_bt).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		help.findViewById(R.id.help_manual).performClick();
		HelpManualsActivity manual = (HelpManualsActivity) top();
		TextView text = (TextView) manual.findViewById(R.id.context);
		String[] page = new String[2];
		for (int i = 0; i < page.length; i++) {
			// Strips the HTML from the first two help entries and trims them, so they can be
			// matched against the TextView's rendered text.
			page[i] = Html.fromHtml(data().getJSONArray("help").getString(i)).toString().trim();
		}
		waitFor("the manual's first page", 20000, () -> text.getText().toString().contains(page[0]));
		// The second page must not be showing yet, or the swipe below would prove nothing.
		assertFalse(text.getText().toString().contains(page[1]));
		View scroll = manual.findViewById(R.id.mscroll);
		long t = SystemClock.uptimeMillis();
		// A drag upward on the scroll view: down at y 300, a move to 200, and the lift at 100, all
		// within 20 ms. This is what moves the manual on to its next page.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor("the manual's next page", 20000, () -> text.getText().toString().contains(page[1]));

		key(KeyEvent.KEYCODE_BACK);
		assertTrue(top() == help);
		help.findViewById(R.id.help_call).performClick();
		// Calling first asks in a dialog that shows the service number; only its ok leads to the
		// dial intent checked below.
		shownDialog(app().getString(R.string.service_phone)).findViewById(R.id.ok).performClick();
		Intent dial = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + app().getString(R.string.service_phone), dial.getDataString());
	}

	@Test
	public void aboutOpensTermsInTheGroup() {
		openHall(null);
		menu(R.id.mene_item_about);
		AboutActivity about = (AboutActivity) top();
		about.findViewById(R.id.terms).performClick();
		// The terms open inside the group, so back returns to the about screen instead of leaving,
		// and a second back returns to the hall's GameActivity.
		assertTrue(top() instanceof TermsOfServiceActivity);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(top() == about);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(top() instanceof GameActivity);
	}

	@Test
	public void settingsChangeWhatTheirReadersSee() throws Exception {
		openHall(null);
		ListView list = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.listView);
		// Waits until rows exist and the first icon is a loaded picture, so a later fall back to
		// icon_no can only come from the settings changed here.
		waitFor("the hall's icons", 20000, () -> list.getChildCount() > 1 && icon(list) != R.drawable.icon_no);
		// Before the settings change, a push poll produces a notice; the end of the test expects
		// none.
		assertFalse(pushPoll().isEmpty());
		// An empty file in the icon directory, which clearing the cache must delete.
		File cached = new File(Constants.CONFIG_ICONPATH, "cached.png");
		cached.getParentFile().mkdirs();
		cached.createNewFile();

		menu(R.id.mene_item_setting);
		SettingActivity setting = (SettingActivity) top();
		// Each of these rows starts ticked, and a click on the row, not on the box, turns it off.
		for (int row : new int[] {R.id.param_01, R.id.param_05, R.id.param_06}) {
			CheckBox box = (CheckBox) setting.findViewById(row).findViewById(R.id.checkBox);
			assertTrue(box.isChecked());
			setting.findViewById(row).performClick();
			assertFalse(box.isChecked());
		}
		assertFalse(SharedPreferencesUtils.getValueByKey(app(), "setting", "isUpdate", true));
		setting.findViewById(R.id.param_03).performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int[] megabytes = app().getResources().getIntArray(R.array.setting_flow_limit_arr);
		// The dialog opens with the entry worth 7 megabytes checked, which matches the default of
		// 7 read below. Picking row 1 stores megabytes[1] as flow_limit.
		assertEquals(7, megabytes[choices.getCheckedItemPosition()]);
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		assertEquals(megabytes[1], SharedPreferencesUtils.getValueByKey(app(), "setting", "flow_limit", 7));
		setting.findViewById(R.id.param_04).performClick();
		assertFalse(cached.exists());
		assertEquals(app().getString(R.string.clearsucc), ShadowToast.getTextOfLatestToast());

		key(KeyEvent.KEYCODE_BACK);
		// Leaving settings and idling lets the hall redraw its list before the icon is read.
		idle(300);
		assertEquals(R.drawable.icon_no, icon(list));
		assertTrue(pushPoll().isEmpty());
	}

	@Test
	public void exitAsksThenLeaves() {
		MainContainerActivityGroup group = openHall(null);
		String ask = app().getString(R.string.exit_content);
		// Back at the root asks before exiting, and cancel keeps the group alive.
		key(KeyEvent.KEYCODE_BACK);
		shownDialog(ask).findViewById(R.id.cancel).performClick();
		assertFalse(group.isFinishing());
		menu(R.id.mene_item_exit);
		// The exit menu item stops GameService as soon as it shows the dialog, and ok stops it
		// again. Each getNextStoppedService call takes one stop from the shadow's queue, so both
		// stops are counted.
		assertEquals(GameService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		shownDialog(ask).findViewById(R.id.ok).performClick();
		assertEquals(GameService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(group.isFinishing());
		assertFalse(TextUtils.isEmpty(SharedPreferencesUtils.getValueByKey(app(), "exitTime")));
	}

	@Test
	public void otherAppsIntentsOpenTheirScreens() throws Exception {
		Intent micro = new Intent("com.intent.action.v5game.micro").setClass(app(), MainContainerActivityGroup.class).putExtra("gameId", "3");
		// The group is first started by a micro action with gameId 3, as another app would do.
		// Later intents reach the running group through c.newIntent.
		ActivityController<MainContainerActivityGroup> c = Robolectric.buildActivity(MainContainerActivityGroup.class, micro).setup();
		gamePage(3);
		c.newIntent(new Intent("com.intent.action.v5game.user"));
		assertTrue(top() instanceof GameActivity);
		// The user action selects tab 1, and the bare v5game action selects tab 0.
		assertEquals(1, GameActivity.instance.getTabHost().getCurrentTab());
		c.newIntent(new Intent("com.intent.action.v5game"));
		assertEquals(0, GameActivity.instance.getTabHost().getCurrentTab());
		c.newIntent(new Intent("com.intent.action.v5game.micro").putExtra("gameId", "5"));
		gamePage(5);
		// a second game's page asked for over the first takes its place: back goes home
		c.newIntent(new Intent("com.intent.action.v5game.micro").putExtra("gameId", "3"));
		gamePage(3);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(top() instanceof GameActivity);
		// The container's first child being the hall's decor view shows that the game pages
		// replaced each other and did not stack over the hall.
		assertTrue(c.get().container.getChildAt(0) == GameActivity.instance.getWindow().getDecorView());
		c.newIntent(new Intent("com.intent.action.v5game.mm"));
		assertTrue(top() instanceof CustomServiceChatActivity);
		key(KeyEvent.KEYCODE_BACK);
		c.newIntent(new Intent("com.intent.action.v5notice"));
		// v5notice opens the notice panel, and the first back only closes it.
		waitFor("the notice panel", 20000, () -> c.get().notifiction.isOpen());
		key(KeyEvent.KEYCODE_BACK);
		waitFor("the notice panel to close", 20000, () -> !c.get().notifiction.isOpen());
		// called by another app, back at the root leaves without asking
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(c.get().isFinishing());
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Presses a key on the group's window. */
	private static void key(int code) {
		// The decor view of MainContainerActivityGroup.mContext receives a down and then an up, as
		// in a real press, and the idle lets the handlers run.
		View window = MainContainerActivityGroup.mContext.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	/** The drawable resource the first game row's icon was made from; a loaded picture has none. */
	private static int icon(ListView list) {
		return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imv_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Runs ReportService's push poll as a connectivity change starts it; answers the notice it shows, or "". */
	private static String pushPoll() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling id 1000123 first keeps a notice from an earlier poll from being read as this
		// poll's.
		nm.cancel(1000123);
		// The flag extra push selects the poll, and create plus startCommand run it as the system
		// would.
		ServiceController<ReportService> s = Robolectric.buildService(ReportService.class, new Intent().putExtra("flag", "push")).create().startCommand(0, 1);
		// The service stopping itself marks the poll as done.
		waitFor("the push poll", 20000, () -> shadowOf(s.get()).isStoppedBySelf());
		return shadowOf(nm).getNotification(1000123) == null ? "" : shadowOf(nm).getNotification(1000123).tickerText.toString();
	}

	private static void gamePage(int id) throws Exception {
		String name = game(id).getString("name");
		// Passes once the top screen is a MicroDetailActivity whose title equals the game's name
		// in the JSON file.
		waitFor("game " + id + "'s page", 20000, () -> top() instanceof MicroDetailActivity
				&& name.equals(((TextView) top().findViewById(R.id.tv_title)).getText().toString()));
	}

	private static JSONObject game(int id) throws Exception {
		// Searches the games array by id, in order, and returns null when no entry has that id;
		// data() parses the file again on every call.
		for (int i = 0; i < data().getJSONArray("games").length(); i++) {
			if (data().getJSONArray("games").getJSONObject(i).getInt("id") == id) {
				return data().getJSONArray("games").getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject data() throws Exception {
		// The relative path resolves against the working directory the tests run in.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/platform.json")), StandardCharsets.UTF_8));
	}
}
