/*
 * Runs the home-screen widget beside a running app. The widget is created through
 * ShadowAppWidgetManager, and its views are read once the V5Widget refresh fills them. Its tap
 * intent is then followed through WelcomeActivity into MainContainerActivityGroup. Refreshing runs
 * on threads of class V5Widget$RequestInfoThread, which refreshLoops() counts, and the finally
 * block calls onDeleted so the loop does not outlive the test.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cydetra.v5game.view.V5Widget;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 32: the home-screen widget shows the platform's news and opens the app at the categories. */
public class WidgetTest extends PhoneTest {

	@Test
	public void homeScreenWidget() {
		Application app = RuntimeEnvironment.getApplication();
		// the app runs, its guide seen on an earlier start, and has its account
		app.getSharedPreferences("sysfile", Context.MODE_PRIVATE).edit().putBoolean("isGuide", false).commit();
		MainContainerActivityGroup group = openHall(null);
		// LKEY appearing in sysfile shows the account is ready before the widget asks for news.
		waitFor("the account", 20000, () -> app.getSharedPreferences("sysfile", Context.MODE_PRIVATE).getString("LKEY", null) != null);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the provider's onUpdate for the new id.
		int id = widgets.createWidget(V5Widget.class, R.layout.widget);
		try {
			waitFor("the widget's news", 20000, () -> "糖果消消乐".equals(text(widgets.getViewFor(id), R.id.widget_game_name)));
			View widget = widgets.getViewFor(id);
			assertEquals("糖果消消乐新增五十关", text(widget, R.id.widget_news_msg));
			assertEquals("街头篮球王扣篮大赛开赛", text(widget, R.id.widget_promo_msg));
			// the two notices everyone gets and the new account's welcome, all unread
			assertEquals("3", text(widget, R.id.widget_txt_message));
			// a second widget, like each periodic update, calls onUpdate again: the one refresh loop goes on alone
			long loops = refreshLoops();
			widgets.createWidget(V5Widget.class, R.layout.widget);
			assertEquals(loops, refreshLoops());
			// onUpdate also starts V5Widget.UpdateService.
			assertTrue(shadowOf(app).getAllStartedServices().stream()
					.anyMatch(i -> V5Widget.UpdateService.class.getName().equals(i.getComponent().getClassName())));
			// a tap opens the app through its welcome screen, which takes the running app to the categories
			widget.findViewById(R.id.widget_layout).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
			// The tap's intent carries index 3001, and the hall it leads to is checked to open at
			// tab 1.
			assertEquals(3001, open.getIntExtra("index", -1));
			WelcomeActivity welcome = launch(open);
			waitFor("the welcome screen's pass", 20000, () -> shadowOf(welcome).peekNextStartedActivity() != null);
			Intent main = shadowOf(welcome).getNextStartedActivity();
			assertEquals(MainContainerActivityGroup.class.getName(), main.getComponent().getClassName());
			// The welcome screen's intent is handed to the already running group as a new intent.
			group.onNewIntent(main);
			assertEquals(1, GameActivity.instance.getTabHost().getCurrentTab());
			// where the app never ran, the tap passes the guide, and the new hall opens at the categories too
			app.getSharedPreferences("sysfile", Context.MODE_PRIVATE).edit().putBoolean("isGuide", true).commit();
			WelcomeActivity guide = launch(open);
			ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
			pages.setCurrentItem(pages.getAdapter().getCount() - 1);
			idle(100);
			guide.findViewById(R.id.guide_bt).performClick();
			openHall(shadowOf(guide).getNextStartedActivity());
			assertEquals(1, GameActivity.instance.getTabHost().getCurrentTab());
		} finally {
			// the widget is removed, which ends its refresh loop
			widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[] {id});
		}
	}

	/** The widget's refresh loops now running. */
	private static long refreshLoops() {
		// Matches the thread's class name, not its thread name, across every live thread in the
		// JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(V5Widget.class.getName() + "$RequestInfoThread")).count();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
