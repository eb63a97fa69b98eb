/*
 * Robolectric tests of GroupBuyActivity, which pairs the category menu with a list or web pane
 * inside MyHorizontalScrollView, plus a FlowLayout wrapping check. shown() joins the header text
 * and the row titles, so one string captures what the list shows. Each test starts from a fresh
 * activity whose first load has finished.
 */
package sl886.adr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.Application;

import java.lang.reflect.Proxy;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SlidingScreenTest extends FeedBase {
	GroupBuyActivity screen = Robolectric.setupActivity(GroupBuyActivity.class);

	String shown() {
		return screen.txtHeader.getText() + ":" + titles(screen.itemlist);
	}

	@Test
	public void startShowsMenuAndFirstPage() {
		// The nine menu entries match ParseXmlTest's list: position 0 is a gray header and
		// position 1 a white category row.
		assertEquals(9, screen.menulistView.getAdapter().getCount());
		TextView group = (TextView) screen.categoryAdapter.getView(0, null, screen.menulistView);
		assertEquals(Color.GRAY, background(group));
		assertEquals("股票", group.getText().toString());
		TextView category = (TextView) screen.categoryAdapter.getView(1, null, screen.menulistView);
		assertEquals(Color.WHITE, background(category));
		assertEquals("科技股", category.getText().toString());
		assertEquals(":海鮮自助餐;按摩套票;電影換票證;", shown());
		// The menu pane is hidden and both panes are as wide as the scroll view. The view is
		// scrolled one menu width to the right, so the app pane fills it.
		assertEquals(View.INVISIBLE, screen.menu.getVisibility());
		assertEquals(screen.scrollView.getWidth(), screen.menu.getWidth());
		assertEquals(screen.scrollView.getWidth(), screen.app.getWidth());
		assertEquals(screen.menu.getWidth(), screen.scrollView.getScrollX());
		assertEquals("YOUR_HOTMOB_ADCODE", ((PublisherAdView) screen.bannerLayout.getChildAt(0)).getAdUnitId());
	}

	@Test
	public void listAndWebCategories() {
		// Positions 2 and 3 are list categories and 7 is a web one. The web category swaps the
		// list for the web view, and a list category swaps it back.
		screen.menulistView.performItemClick(screen.menulistView, 2, 2);
		idle();
		assertEquals("銀行股:銀行 ADR 指數;", shown());
		screen.menulistView.performItemClick(screen.menulistView, 7, 7);
		assertEquals(View.VISIBLE, screen.gbwebView.getVisibility());
		assertEquals(View.INVISIBLE, screen.gblistView.getVisibility());
		assertEquals("http://www.hkex.example/", shadowOf(screen.gbwebView).getLastLoadedUrl());
		screen.menulistView.performItemClick(screen.menulistView, 3, 3);
		idle();
		assertEquals("熱門股:升幅最大;成交最多;", shown());
		assertEquals(View.VISIBLE, screen.gblistView.getVisibility());
	}

	@Test
	public void searchByEnterAndButton() {
		screen.txtSearch.setText("控股");
		// Pressing Enter in the search field searches just as the button does, and the header
		// becomes "搜索: " followed by the text.
		screen.txtSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("搜索: 控股:[主板];騰訊控股;匯豐控股;", shown());
		screen.txtSearch.setText("晶片");
		screen.btnSearch.performClick();
		idle();
		assertEquals("搜索: 晶片:晶片股;", shown());
	}

	@Test
	public void newJetsoAndHotButtons() {
		// Each button reloads the list in its own order under its own header.
		screen.app.findViewById(R.id.btnJetso).performClick();
		idle();
		assertEquals("著數:信用卡迎新禮;超市折扣;", shown());
		screen.app.findViewById(R.id.btnHot).performClick();
		idle();
		assertEquals("熱門:按摩套票;電影換票證;海鮮自助餐;", shown());
		screen.app.findViewById(R.id.btnNew).performClick();
		idle();
		assertEquals("最新:海鮮自助餐;按摩套票;電影換票證;", shown());
	}

	@Test
	public void slideButtonAndBack() {
		// The button toggles the menu: opening shows it at scroll 0, and closing returns to one
		// menu width. Back first hides an open menu, and only a second Back finishes the activity.
		screen.btnSlide.performClick();
		idle();
		assertEquals(View.VISIBLE, screen.menu.getVisibility());
		assertEquals(0, screen.scrollView.getScrollX());
		screen.btnSlide.performClick();
		idle();
		assertEquals(screen.menu.getWidth(), screen.scrollView.getScrollX());
		screen.btnSlide.performClick();
		screen.onBackPressed();
		assertEquals(View.INVISIBLE, screen.menu.getVisibility());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loadMoreAndRowTap() {
		screen.txtSearch.setText("ADR");
		screen.btnSearch.performClick();
		idle();
		assertEquals(View.VISIBLE, screen.btnLoadMore.getVisibility());
		// Searching ADR gives 47 rows, and one more page adds 6 for 53; the next page is empty and
		// hides the button.
		screen.btnLoadMore.performClick();
		idle();
		assertEquals(53, screen.itemlist.size());
		screen.btnLoadMore.performClick();
		idle();
		assertEquals(53, screen.itemlist.size());
		assertEquals(View.GONE, screen.btnLoadMore.getVisibility());
		// Position 1 carries ADR 01 into ExWebActivity's itemmodel extra.
		screen.gblistView.performItemClick(screen.gblistView, 1, 1);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("sl886.adr.ExWebActivity", intent.getAction());
		assertEquals("ADR 01", ((ItemModel) intent.getSerializableExtra("itemmodel")).title);
	}

	@Test
	public void feedErrorShowsDialogAndKeepsList() {
		screen.txtSearch.setText("ADR");
		screen.btnSearch.performClick();
		idle();
		// The offline click keeps 47 rows and shows the error alert. The next click still fetches
		// the page that failed, reaching 53.
		offline(() -> screen.btnLoadMore.performClick());
		assertEquals(47, screen.itemlist.size());
		assertTrue(alertTitle().startsWith("網絡連接出錯"));
		screen.btnLoadMore.performClick();
		idle();
		assertEquals(53, screen.itemlist.size());
	}

	@Test
	public void stopReachesTheFramework() {
		ActivityController<GroupBuyActivity> controller = Robolectric.buildActivity(GroupBuyActivity.class).setup();
		final StringBuilder events = new StringBuilder();
		// The dynamic proxy logs each lifecycle callback's name and returns null, which suits
		// their void methods. The exact sequence shows that pause and stop reach Activity's
		// dispatch.
		controller.get().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> {
					events.append(method.getName()).append(';');
					return null;
				}));
		controller.pause().stop();
		assertEquals("onActivityPrePaused;onActivityPaused;onActivityPostPaused;"
				+ "onActivityPreStopped;onActivityStopped;onActivityPostStopped;", events.toString());
	}

	@Test
	public void updateCheck() {
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Setting feed.version to 2 during setup brings up the update alert. It is cleared in
		// finally so later activities see no update.
		System.setProperty("feed.version", "2");
		try {
			screen = Robolectric.setupActivity(GroupBuyActivity.class);
		} finally {
			System.clearProperty("feed.version");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("發現新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("我們己發佈了新版本，加入了更多行情，請更新吧！", shadowOf(dialog).getMessage().toString());
		// The negative button starts nothing; the positive one opens the store page with
		// ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=example.appvendor", store.getDataString());
	}

	@Test
	public void ipopupLinkOpensExWeb() {
		// Only a link carrying gbapi=ipopup is taken over, opening ExWebActivity with that
		// parameter removed; other links load in place.
		assertFalse(shadowOf(screen.gbwebView).getWebViewClient().shouldOverrideUrlLoading(screen.gbwebView,
				"http://www.deals.example/gb?id=2"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(shadowOf(screen.gbwebView).getWebViewClient().shouldOverrideUrlLoading(screen.gbwebView,
				"http://www.deals.example/gb?id=1&gbapi=ipopup"));
		assertEquals("http://www.deals.example/gb?id=1", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void flowLayoutWrapsRows() {
		FlowLayout flow = new FlowLayout(screen);
		for (int i = 0; i < 3; i++) {
			View child = new View(screen);
			child.setMinimumWidth(100);
			child.setMinimumHeight(40);
			flow.addView(child);
		}
		flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, 250, flow.getMeasuredHeight());
		// Three 100×40 children in 250 pixels: the second starts at 100. The third would end at
		// 300, past 250, so it wraps to left 0 and top 40, making the height 80.
		assertEquals(80, flow.getMeasuredHeight());
		assertEquals(100, flow.getChildAt(1).getLeft());
		assertEquals(0, flow.getChildAt(2).getLeft());
		assertEquals(40, flow.getChildAt(2).getTop());
	}
}
