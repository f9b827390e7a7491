/*
 * Walks the start-up path from the launcher: a first launch shows the guide pager, and later
 * launches show the welcome screen. On that screen a timed wait and the agreement checkbox decide
 * when MainContainerActivityGroup is started. The isGuide value in sysfile chooses between the two
 * paths, so the later-launch tests set it to false before building WelcomeActivity.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the first launch shows the guide, later launches the welcome screen and its agreement; then the main tabs. */
public class StartTest extends PhoneTest {

	@Test
	public void firstLaunchGuideLeadsToHallTabs() {
		Context app = RuntimeEnvironment.getApplication();
		// The package's launch intent, resolved by the package manager, opens WelcomeActivity with
		// the guide on a clean install.
		WelcomeActivity welcome = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.viewpager);
		// Jumps to the last guide page, where guide_bt is, and lets the pager settle.
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		idle(100);
		welcome.findViewById(R.id.guide_bt).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainContainerActivityGroup.class.getName(), next.getComponent().getClassName());
		MainContainerActivityGroup group = openHall(next);
		TabHost tabs = GameActivity.instance.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		hallList("星河要塞");
		assertTrue(group.getCurrentActivity() instanceof GameActivity);
	}

	/** Leaving the welcome screen stops its wait and coming back starts it again: the hall opens once, never from behind. */
	@Test
	public void welcomeWaitStartsAgainOnReturn() {
		SharedPreferencesUtils.setValueByKey(RuntimeEnvironment.getApplication(), "sysfile", "isGuide", Boolean.FALSE);
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		c.pause().stop();
		// Idling a full second past the delay gives time for a wait that kept running while
		// stopped to fire; if nothing started, the wait was stopped.
		idle(Constants.WELCOME_DELAY_TIME + 1000);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		c.restart().resume();
		waitFor("the hall", 20000, () -> shadowOf(c.get()).peekNextStartedActivity() != null);
		// Takes the hall's intent off the queue so the next check sees only later starts. A
		// further full delay that starts nothing shows that just one wait was running.
		shadowOf(c.get()).getNextStartedActivity();
		idle(Constants.WELCOME_DELAY_TIME);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	/** Later launches: an unticked agreement asks first (WidgetTest passes a ticked one); its link opens the terms. */
	@Test
	public void welcomeScreenOpensHallOrAsksForAgreement() {
		SharedPreferencesUtils.setValueByKey(RuntimeEnvironment.getApplication(), "sysfile", "isGuide", Boolean.FALSE);
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = c.get();
		CheckBox agreement = (CheckBox) welcome.findViewById(R.id.agreement);
		Spanned text = (Spanned) agreement.getText();
		// Clicking the link span opens the terms but leaves the box unticked.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
		assertFalse(agreement.isChecked());
		// The welcome screen is paused, as it would be while the terms cover it.
		c.pause();
		TermsOfServiceActivity terms = follow(welcome);
		terms.onBackPressed();
		assertTrue(terms.isFinishing());
		c.resume();
		String ask = welcome.getString(R.string.dialog_agreement_content);
		// On return with the box still unticked, the agreement dialog appears, and the welcome
		// screen stays open until ok.
		waitFor("the agreement dialog", 20000, () -> shownDialog(ask) != null);
		assertFalse(welcome.isFinishing());
		shownDialog(ask).findViewById(R.id.ok).performClick();
		assertEquals(MainContainerActivityGroup.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
