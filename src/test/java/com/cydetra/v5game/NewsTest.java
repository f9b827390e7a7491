/*
 * Opens a game's guides list from the hall and checks the list, the empty case, and an article
 * screen with paging and flower votes. openNewsList walks from the hall to the game page and its
 * guides tile, then waits for a known title. newsArticle taps a row, votes on the article, and
 * pages with arrow buttons that a touch on the WebView shows. Counts and vote results arrive
 * asynchronously, so each check waits on the visible text or on the shared list item.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.vo.news.NewsDataVo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-7: a game's news list from its page, and an article with paging and flower votes. */
public class NewsTest extends PhoneTest {

	@Test
	public void gameNewsList() {
		ListView list = openNewsList();
		MicroNewsActivity news = (MicroNewsActivity) top();
		assertEquals("攻略", text(news, R.id.tv_title));
		// the game's two guides are the whole list: the "loading more" footer is gone
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(findText(list, "第二章第五关三星打法") != null);
		assertTrue(findText(list, "【新手攻略】先建能源塔，再沿航道布置激光炮。") != null);
	}

	/** A kind of news the game has none of yet: the error layer offers its refresh. */
	@Test
	public void emptyNewsList() {
		openHall(null);
		// A hand-built NewsDataVo with type 9 picks a category this game has no news in; it is
		// passed under EXTRA_NAME for the activity to read.
		NewsDataVo none = new NewsDataVo();
		none.gameId = 1;
		none.type = 9;
		none.childTypeCn = "视频";
		MainContainerActivityGroup.mContext.startActivity("MicroNewsActivity",
				new Intent(MainContainerActivityGroup.mContext, MicroNewsActivity.class).putExtra(MicroNewsActivity.EXTRA_NAME, none));
		// The loading layer hiding shows the answer came back, and only then is the error layer
		// checked.
		waitFor("the list's answer", 20000, () -> top().findViewById(R.id.lay_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, top().findViewById(R.id.lay_net_err).getVisibility());
	}

	@Test
	public void newsArticle() {
		ListView list = openNewsList();
		row(findText(list, "星河要塞新手布防指南")).performClick();
		NewsDetailActivity article = (NewsDetailActivity) top();
		WebView page = (WebView) article.findViewById(R.id.wv_content);
		assertEquals("攻略", text(article, R.id.tv_title));
		// An article page's URL is HOST plus /news/page/ plus the article's id.
		assertEquals(Constants.HOST + "/news/page/102", shadowOf(page).getLastLoadedUrl());
		// the article's counts arrive (the list item shown is the one the article counts on) before the reader votes
		NewsDataVo shown = (NewsDataVo) list.getAdapter().getItem(0);
		waitFor("the first article's counts", 20000, () -> shown.populor == 1);
		article.findViewById(R.id.tv_angel).performClick();
		// The flower count reads 1 once the vote is accepted.
		waitFor("the vote", 20000, () -> "1".equals(text(article, R.id.tv_angel)));
		assertEquals("送花成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.cydetra.v5game.user_update_info".equals(i.getAction())));
		// a second vote on the same article is refused and changes no count
		article.findViewById(R.id.tv_pirate).performClick();
		waitFor("the refusal", 20000, () -> "您已经评论过这篇文章了".equals(ShadowToast.getTextOfLatestToast()));
		// Neither count changes after the refused second vote.
		assertEquals("1", text(article, R.id.tv_angel));
		assertEquals("0", text(article, R.id.tv_pirate));
		// a touch shows the way on; the next article has its own counts
		touch(page);
		// The first article has no previous one, so only the right arrow shows.
		assertEquals(View.GONE, article.findViewById(R.id.imv_arrow_left).getVisibility());
		assertEquals(View.VISIBLE, article.findViewById(R.id.imv_arrow_right).getVisibility());
		article.findViewById(R.id.imv_arrow_right).performClick();
		assertEquals(Constants.HOST + "/news/page/103", shadowOf(page).getLastLoadedUrl());
		// Paging fetches the new article's own counts, which are zero.
		waitFor("the counts of the second article", 20000, () -> "0".equals(text(article, R.id.tv_angel)));
		// The page is touched again so the arrows show before the left one is tapped.
		touch(page);
		article.findViewById(R.id.imv_arrow_left).performClick();
		assertEquals(Constants.HOST + "/news/page/102", shadowOf(page).getLastLoadedUrl());
		// Going back re-reads the first article's counts, which still hold the earlier vote.
		waitFor("the first article's counts", 20000, () -> "1".equals(text(article, R.id.tv_angel)));
	}

	/** From the hall, the page of 星河要塞 and its guides tile. */
	private static ListView openNewsList() {
		MicroDetailActivity detail = HallTest.openGame("星河要塞");
		detail.findViewById(R.id.item_lay2).performClick();
		assertTrue(top() instanceof MicroNewsActivity);
		return HallTest.shownList(top().findViewById(R.id.listview), "星河要塞新手布防指南");
	}

	private static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is sent, at (10, 10) with both times set to now; no ACTION_UP
		// follows.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private static View row(View v) {
		// Climbs parents from the matched text view to the enclosing row with id lay_item, which
		// is the view clicked to open the article.
		while (v.getId() != R.id.lay_item) {
			v = (View) v.getParent();
		}
		return v;
	}
}
