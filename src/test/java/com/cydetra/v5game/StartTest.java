package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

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
		WelcomeActivity welcome = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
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

	/** Later launches: the widget's tap (index 3001) reaches the running hall's categories; an unticked agreement asks first. */
	@Test
	public void welcomeScreenOpensHallOrAsksForAgreement() {
		SharedPreferencesUtils.setValueByKey(RuntimeEnvironment.getApplication(), "sysfile", "isGuide", Boolean.FALSE);
		ActivityController<MainContainerActivityGroup> hall = Robolectric.buildActivity(MainContainerActivityGroup.class).setup();
		idle(200);
		assertEquals(0, GameActivity.instance.getTabHost().getCurrentTab());
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("index", 3001);
		WelcomeActivity fromWidget = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
		waitFor("the welcome timer", 20000, fromWidget::isFinishing);
		// the group is singleTask: the running one gets the intent
		hall.newIntent(shadowOf(fromWidget).getNextStartedActivity());
		assertEquals(1, GameActivity.instance.getTabHost().getCurrentTab());

		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = c.get();
		CheckBox agreement = (CheckBox) welcome.findViewById(R.id.agreement);
		Spanned text = (Spanned) agreement.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
		assertFalse(agreement.isChecked());
		c.pause();
		TermsOfServiceActivity terms = follow(welcome);
		terms.onBackPressed();
		assertTrue(terms.isFinishing());
		c.resume();
		String ask = welcome.getString(R.string.dialog_agreement_content);
		waitFor("the agreement dialog", 20000, () -> shownDialog(ask) != null);
		assertFalse(welcome.isFinishing());
		shownDialog(ask).findViewById(R.id.ok).performClick();
		assertEquals(MainContainerActivityGroup.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
