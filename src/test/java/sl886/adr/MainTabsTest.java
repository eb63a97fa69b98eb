/*
 * Robolectric tests of the tabbed main screen: the category menu, category and search loads into
 * the "adr" list, search history, row kinds, paging, row taps, image loading, feed errors and
 * loads cut short by pausing. Each test gets a fresh FragmentTabsPager whose loads have already
 * finished, because FeedBase runs AsyncTask work inline. The helpers reach fragments by tab index
 * and find category buttons inside the menu's FlowLayout rows.
 */
package sl886.adr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends FeedBase {
	/**
	 * Field initialisers run after FeedBase's constructor, so the feed server is up and tasks run
	 * inline before this activity is built.
	 */
	FragmentTabsPager pager = Robolectric.setupActivity(FragmentTabsPager.class);

	MenuFragment menu() {
		return (MenuFragment) pager.fragments.get(0);
	}

	GroupBuyFragment list(int tab) {
		return (GroupBuyFragment) pager.fragments.get(tab);
	}

	/**
	 * Skips the header rows, which are not FlowLayouts. It returns null when no button carries the
	 * text, so a click on the result then throws NullPointerException.
	 */
	Button button(String text) {
		for (int i = 0; i < menu().catlayout.getChildCount(); i++) {
			View flow = menu().catlayout.getChildAt(i);
			for (int j = 0; flow instanceof FlowLayout && j < ((FlowLayout) flow).getChildCount(); j++)
				if (((Button) ((FlowLayout) flow).getChildAt(j)).getText().toString().equals(text))
					return (Button) ((FlowLayout) flow).getChildAt(j);
		}
		return null;
	}

	View row(GroupBuyFragment list, int position) {
		return list.itemAdapter.getView(position, null, list.gblistView);
	}

	@Test
	public void menuShowsGroupsAndCategoryButtons() {
		// The first child of catlayout is a gray header row and the second is the FlowLayout
		// holding that group's three category buttons; there are six rows in all, and the latest
		// dialog is closed once loads finish.
		LinearLayout header = (LinearLayout) menu().catlayout.getChildAt(0);
		assertEquals(Color.GRAY, background(header));
		assertEquals("股票", ((TextView) header.getChildAt(0)).getText().toString());
		assertEquals(3, ((FlowLayout) menu().catlayout.getChildAt(1)).getChildCount());
		assertEquals(6, menu().catlayout.getChildCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listCategoryLoadsIntoAdrTab() {
		// Starting from tab 2 shows that a category click switches to tab 1 and that the pager
		// follows.
		pager.tabHost.setCurrentTab(2);
		button("科技股").performClick();
		idle();
		assertEquals(1, pager.viewPager.getCurrentItem());
		assertEquals("科技 ADR 指數;晶片股;", titles(list(1).itemlist));
	}

	@Test
	public void webCategoryOpensExWeb() {
		button("港交所").performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		// ExWebActivity is started by action string, with the category code as the url extra.
		assertEquals("sl886.adr.ExWebActivity", intent.getAction());
		assertEquals("http://www.hkex.example/", intent.getStringExtra("url"));
	}

	@Test
	public void searchByButtonKeyAndHistory() {
		AutoCompleteTextView text = menu().txtSearch;
		text.setText("控股");
		menu().btnSearch.performClick();
		idle();
		assertEquals("搜索: 控股", list(1).categoryModel.catname);
		assertEquals("[主板];騰訊控股;匯豐控股;", titles(list(1).itemlist));
		text.setText("油價");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("油價下跌;", titles(list(1).itemlist));

		pager = Robolectric.setupActivity(FragmentTabsPager.class);
		text = menu().txtSearch;
		assertEquals("油價", text.getAdapter().getItem(0));
		assertEquals("控股", text.getAdapter().getItem(1));
		text.setText("控股");
		text.getOnItemClickListener().onItemClick(null, text, 1, 1);
		idle();
		assertEquals("搜索: 控股", list(1).categoryModel.catname);
		assertEquals(3, list(1).itemlist.size());
	}

	@Test
	public void listTabsShowEveryRowKind() throws Exception {
		// The adr tab starts with 47 rows, the first being a gray group header 60 pixels high.
		assertEquals(47, list(1).itemlist.size());
		View header = row(list(1), 0);
		assertEquals(Color.GRAY, background(header));
		assertEquals(60, header.getLayoutParams().height);
		assertEquals("美國ADR", ((TextView) header).getText().toString());
		assertEquals("[主板];騰訊控股;匯豐控股;[創業板];創科實業;", titles(list(3).itemlist));

		GroupBuyFragment news = list(2);
		assertEquals(9, news.itemlist.size());
		int green = Color.rgb(63, 157, 65);
		int[] colours = { green, green, Color.RED };
		// The first three news rows are plain rows whose change strip and price share one colour:
		// green for the first two and red for the third, on a white row.
		for (int i = 0; i < 3; i++) {
			View main = row(news, i);
			assertEquals(colours[i], background(main.findViewById(R.id.linearLayoutchange)));
			assertEquals(colours[i], ((TextView) main.findViewById(R.id.price)).getCurrentTextColor());
			assertEquals(Color.WHITE, background(main));
		}
		ImageView image = (ImageView) row(news, 3);
		assertEquals("http://www.marketfeed.example/img/banner.png", image.getTag());
		// Polls up to 100 times at 20 ms, about two seconds, idling the main looper so the
		// loader's posted result is applied.
		for (int i = 0; i < 100 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 64; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// Rows 4 to 6 are a text row, an ad view and a row with its own background colour.
		assertEquals("市場消息：今日休市安排", ((TextView) row(news, 4)).getText().toString());
		assertEquals("/1234567/news_banner", ((PublisherAdView) row(news, 5)).getAdUnitId());
		assertEquals(Color.rgb(238, 221, 130), background(row(news, 6)));
	}

	@Test
	public void rowTypePriority() {
		ItemModel ad = new ItemModel(), txt = new ItemModel(), group = new ItemModel(), img = new ItemModel(),
				banner = new ItemModel(), main = new ItemModel();
		ad.admobads = true;
		ad.objType = "txt";
		txt.objType = "TXT";
		txt.adsimg = true;
		group.group = new GroupModel();
		group.adsimg = true;
		img.objType = "img";
		banner.adsimg = true;
		main.objType = "gb";
		ArrayList<ItemModel> items = new ArrayList<ItemModel>();
		for (ItemModel item : new ItemModel[] { ad, txt, group, img, banner, main, new ItemModel() })
			items.add(item);
		ItemAdapter adapter = new ItemAdapter(pager, R.layout.webitems, items);
		// Worked from the flags: admobads wins over objType "txt" and gives 3. "TXT" in capitals
		// still gives a text row and beats adsimg, as a group does, giving 2. img, or adsimg
		// alone, gives 1. Any other objType, or none, gives 0.
		int[] types = { 3, 2, 2, 1, 1, 0, 0 };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], adapter.getItemViewType(i));
	}

	@Test
	public void loadMoreAppendsUntilNothingComes() {
		GroupBuyFragment adr = list(1);
		// Page 2 adds four rows, taking 47 to 51. The empty page 3 leaves 51 and hides the button,
		// while the nine-row news tab has it hidden from the start.
		assertEquals(View.VISIBLE, adr.btnLoadMore.getVisibility());
		adr.btnLoadMore.performClick();
		idle();
		assertEquals(51, adr.itemlist.size());
		assertEquals(View.VISIBLE, adr.btnLoadMore.getVisibility());
		adr.btnLoadMore.performClick();
		idle();
		assertEquals(51, adr.itemlist.size());
		assertEquals(View.GONE, adr.btnLoadMore.getVisibility());
		assertEquals(View.GONE, list(2).btnLoadMore.getVisibility());
	}

	@Test
	public void rowTapOpensExWeb() {
		GroupBuyFragment news = list(2);
		// Position 2 of the news list is the item titled 油價下跌, which is passed as a serializable
		// extra.
		news.gblistView.performItemClick(null, 2, 2);
		Intent intent = shadowOf(pager).getNextStartedActivity();
		assertEquals("sl886.adr.ExWebActivity", intent.getAction());
		assertEquals("油價下跌", ((ItemModel) intent.getSerializableExtra("itemmodel")).title);
	}

	boolean listShown(GroupBuyFragment list) {
		return ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE;
	}

	@Test
	public void feedErrorShowsDialogAndKeepsList() {
		// The failed page-2 request does not advance the page, since the next online click still
		// yields 51 rows. A failed category load keeps those rows and shows the network error
		// alert.
		offline(() -> list(1).btnLoadMore.performClick());
		assertTrue(listShown(list(1)));
		list(1).btnLoadMore.performClick();
		idle();
		assertEquals(51, list(1).itemlist.size());
		offline(() -> button("科技股").performClick());
		assertEquals(51, list(1).itemlist.size());
		assertTrue(listShown(list(1)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(alertTitle().startsWith("網絡連接出錯"));
	}

	@Test
	public void loadsCutByPauseRunAgainOnResume() {
		// Dropping every task keeps the loads unfinished and the loading dialog up. Pausing
		// dismisses it, and resuming with inline tasks reruns the loads to completion.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		ActivityController<FragmentTabsPager> controller = Robolectric.buildActivity(FragmentTabsPager.class).setup();
		pager = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.pause();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.resume();
		idle();
		assertEquals(6, menu().catlayout.getChildCount());
		assertEquals(47, list(1).itemlist.size());
		assertTrue(listShown(list(1)));
	}

	@Test
	public void imageCacheAndBitmapFetch() throws Exception {
		ItemAdapter adapter = list(2).itemAdapter;
		String url = "http://www.marketfeed.example/img/banner.png";
		// getBitmap fetches synchronously: the served picture is 64 wide, and a missing one gives
		// null.
		Bitmap served = adapter.getBitmap(url);
		assertEquals(64, served.getWidth());
		assertNull(adapter.getBitmap("http://www.marketfeed.example/img/none.png"));

		AsynImageLoader loader = new AsynImageLoader(new Handler());
		Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageView first = new ImageView(pager);
		first.setTag(url);
		loader.loadBitmap(first, placeholder);
		for (int i = 0; i < 100 && ((BitmapDrawable) first.getDrawable()).getBitmap() == placeholder; i++) {
			Thread.sleep(20);
			idle();
		}
		Bitmap loaded = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(64, loaded.getWidth());
		ImageView second = new ImageView(pager);
		second.setTag(url);
		loader.loadBitmap(second, placeholder);
		// A cached URL is served at once as the same Bitmap. Releasing the cache recycles it, so
		// the next request shows the placeholder immediately.
		assertSame(loaded, ((BitmapDrawable) second.getDrawable()).getBitmap());
		loader.releaseBitmapCache();
		assertTrue(loaded.isRecycled());
		loader.loadBitmap(second, placeholder);
		assertSame(placeholder, ((BitmapDrawable) second.getDrawable()).getBitmap());

		// While the loader waits on a picture, a row asks for url, is reused for another picture, and
		// a second row now shows url: the second row gets it.
		String none = "http://www.marketfeed.example/img/none.png";
		ImageView waiting = new ImageView(pager), reused = new ImageView(pager), shown = new ImageView(pager);
		waiting.setTag(none);
		// This socket accepts the loader's connection but never answers, holding the loader on
		// none while later requests queue. The accept waits up to 5 seconds, and the proxy port is
		// restored once the loader has connected.
		ServerSocket hold = new ServerSocket(0);
		hold.setSoTimeout(5000);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(hold.getLocalPort()));
		loader = new AsynImageLoader(new Handler());
		Socket busy;
		try {
			loader.loadBitmap(waiting, placeholder);
			busy = hold.accept();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		reused.setTag(url);
		loader.loadBitmap(reused, placeholder);
		reused.setTag(none);
		loader.loadBitmap(reused, placeholder);
		shown.setTag(url);
		loader.loadBitmap(shown, placeholder);
		// Closing both sockets fails the held fetch and lets the queued requests proceed.
		hold.close();
		busy.close();
		for (int i = 0; i < 100 && ((BitmapDrawable) shown.getDrawable()).getBitmap() == placeholder; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}
}
