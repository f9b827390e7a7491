package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the first launch shows the guide, its last page opens the main tabs with the hall's games. */
public class StartTest extends PhoneTest {

	@Test
	public void firstLaunchGuideLeadsToHallTabs() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.viewpager);
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		idle(100);
		welcome.findViewById(R.id.guide_bt).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainContainerActivityGroup.class.getName(), next.getComponent().getClassName());
		MainContainerActivityGroup group = openHall(next);
		TabHost tabs = GameActivity.instance.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		waitFor("the hall's games", 20000, () -> {
			ListView list = (ListView) GameActivity.instance.getCurrentActivity().findViewById(R.id.listView);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		assertTrue(group.getCurrentActivity() instanceof GameActivity);
	}
}
