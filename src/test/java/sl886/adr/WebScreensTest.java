/*
 * Robolectric tests of ExWebActivity, of HomeTabActivity with its HomeActivity tabs, and of
 * CustomAd. open builds ExWebActivity from an intent carrying an item, a url or both. menu lists
 * the option titles the activity creates, and select triggers one option and reduces the intent it
 * starts to a comparable string.
 */
package sl886.adr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends FeedBase {
	static final String LINK = "http://www.deals.example/mobile/groupbuy/301?layout=mobile";

	static ItemModel item(String objType) {
		ItemModel item = new ItemModel();
		item.iid = 301;
		item.title = "海鮮自助餐";
		item.objType = objType;
		item.link = LINK;
		return item;
	}

	static ExWebActivity open(ItemModel item, String url) {
		// The action string names ExWebActivity, the same way the tests expect the app's screens
		// to start it.
		Intent intent = new Intent("sl886.adr.ExWebActivity").putExtra("itemmodel", item).putExtra("url", url);
		return Robolectric.buildActivity(ExWebActivity.class, intent).setup().get();
	}

	static String menu(ExWebActivity web) {
		RoboMenu menu = new RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += menu.getItem(i).getTitle() + ";";
		return titles;
	}

	/** The intent a menu item starts; a chooser gives the text it shares. */
	static String select(ExWebActivity web, int id) {
		web.onOptionsItemSelected(new RoboMenuItem(id));
		Intent intent = shadowOf(web).getNextStartedActivity();
		// Other intents are reduced to their action plus the URL, taken from the data or from the
		// url extra when there is no data.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			return ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		return intent.getAction() + " " + (intent.getData() != null ? intent.getDataString() : intent.getStringExtra("url"));
	}

	@Test
	public void opensItemOrUrl() {
		ItemModel report = item("news");
		report.link = "http://www.marketfeed.example/report/q3.pdf";
		ExWebActivity web = open(report, null);
		// A .pdf link is loaded through the embedded document viewer with the link appended, and
		// the item title becomes the screen title.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + report.link, shadowOf(web.webview).getLastLoadedUrl());
		assertEquals("海鮮自助餐", web.getTitle());
		web = open(null, "http://www.deals.example/page");
		assertEquals("http://www.deals.example/page", shadowOf(web.webview).getLastLoadedUrl());
		// Without an item, the screen title follows the page title reported to the
		// WebChromeClient.
		shadowOf(web.webview).getWebChromeClient().onReceivedTitle(web.webview, "Page");
		assertEquals(web.webview.getTitle(), web.getTitle());
	}

	@Test
	public void menuByItemKind() {
		// Only a plain gb item gets the four-entry menu. A gb item with popupads or adsimg,
		// another objType, no objType, or a bare URL gets the three-entry one.
		assertEquals("返回;購買;最愛;分享;", menu(open(item("gb"), null)));
		assertEquals("返回;分享;Web;", menu(open(item("news"), null)));
		assertEquals("返回;分享;Web;", menu(open(item(null), null)));
		ItemModel popup = item("gb"), banner = item("gb");
		popup.popupads = true;
		banner.adsimg = true;
		assertEquals("返回;分享;Web;", menu(open(popup, null)));
		assertEquals("返回;分享;Web;", menu(open(banner, null)));
		assertEquals("返回;分享;Web;", menu(open(null, "http://www.deals.example/page")));
	}

	@Test
	public void menuActions() {
		ExWebActivity web = open(item("gb"), null);
		// For item 301, 1002 and 1003 open ExWebActivity on server action URLs, 1004 shares the
		// short link and 1001 finishes the activity.
		assertEquals("sl886.adr.ExWebActivity http://www.deals.example/object/readobj?c=redirect&obj=gb&id=301", select(web, 1002));
		assertEquals("sl886.adr.ExWebActivity http://www.deals.example/post/useraction?a=addtomyfav&checklogin=true&ref=iapp&htmlout=true&id=301",
				select(web, 1003));
		assertEquals("http://deals.example/gb/301", select(web, 1004));
		// The view URL is LINK with /groupbuy/ turned into /mgroupbuy/ and layout=mobile into
		// layout=webapp. A bare URL's share text gets the same rewrite.
		assertEquals(Intent.ACTION_VIEW + " http://www.deals.example/mobile/mgroupbuy/301?layout=webapp", select(web, 1005));
		web.onOptionsItemSelected(new RoboMenuItem(1001));
		assertTrue(web.isFinishing());
		assertEquals("http://www.deals.example/mobile/mjetso/1?layout=webapp",
				select(open(null, "http://www.deals.example/mobile/jetso/1?layout=mobile"), 1004));
	}

	@Test
	public void gbapiLinks() {
		ExWebActivity web = open(item("gb"), null);
		WebViewClient client = shadowOf(web.webview).getWebViewClient();
		// gbapi=ipopup opens ExWebActivity and gbapi=exweb views externally, each with the
		// parameter stripped; gbapi=fireback finishes the activity. With id 0, select only reads
		// the intent the link started.
		assertTrue(client.shouldOverrideUrlLoading(web.webview, "http://www.deals.example/gb/2?x=1&gbapi=ipopup"));
		assertEquals("sl886.adr.ExWebActivity http://www.deals.example/gb/2?x=1", select(web, 0));
		assertTrue(client.shouldOverrideUrlLoading(web.webview, "http://www.deals.example/gb/3?x=1&gbapi=exweb"));
		assertEquals(Intent.ACTION_VIEW + " http://www.deals.example/gb/3?x=1", select(web, 0));
		assertFalse(web.isFinishing());
		client.shouldOverrideUrlLoading(web.webview, "http://www.deals.example/done?x=1&gbapi=fireback");
		assertTrue(web.isFinishing());
	}

	@Test
	public void pageReportsObjectThroughExHander() throws Exception {
		ExWebActivity web = open(item("gb"), null);
		// onPageFinished asks the page to report g_obj through the exHander bridge. Calling
		// setResult by reflection plays the page's answer, id 77 and object jetso, and the share,
		// redirect and third option URLs then use those values.
		shadowOf(web.webview).getWebViewClient().onPageFinished(web.webview, LINK);
		assertTrue(shadowOf(web.webview).getLastLoadedUrl().startsWith("javascript:window.exHander.setResult('g_obj'"));
		Object handler = shadowOf(web.webview).getJavascriptInterface("exHander");
		java.lang.reflect.Method setResult = handler.getClass().getMethod("setResult", String.class, String.class);
		setResult.setAccessible(true);
		setResult.invoke(handler, "g_id", "77");
		setResult.invoke(handler, "g_obj", "jetso");
		assertEquals("http://deals.example/jetso/77", select(web, 1004));
		assertTrue(select(web, 1002).endsWith("obj=jetso&id=77"));
		assertTrue(select(web, 1003).endsWith("&id=77"));
	}

	@Test
	public void adBannerShowsAndCloses() {
		ExWebActivity web = open(item("gb"), null);
		assertEquals(View.VISIBLE, web.bannerLayout.getVisibility());
		assertEquals("/0000000/AD_UNIT_ID_PLACEHOLDER", ((PublisherAdView) web.bannerLayout.getChildAt(0)).getAdUnitId());
		web.closebutton.performClick();
		assertEquals(View.GONE, web.bannerLayout.getVisibility());
		// EnableAds is static, so it is restored in finally to keep the banners on for other
		// tests.
		FragmentTabsPager.EnableAds = false;
		try {
			assertEquals(View.GONE, open(item("gb"), null).bannerLayout.getVisibility());
		} finally {
			FragmentTabsPager.EnableAds = true;
		}
	}

	@Test
	public void homeTabs() {
		HomeTabActivity tabs = Robolectric.setupActivity(HomeTabActivity.class);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(tabs.getString(R.string.app_name), tabs.getTitle());
		// Each tab's HomeActivity is reachable by its key; home and hot load their start URLs, hot
		// with orderby=todayhot.
		HomeActivity home = (HomeActivity) tabs.getLocalActivityManager().getActivity("home");
		assertEquals("http://www.deals.example/mobile?&ref=apk1", shadowOf(home.webview).getLastLoadedUrl());
		tabs.getTabHost().setCurrentTabByTag("hot");
		idle();
		HomeActivity hot = (HomeActivity) tabs.getLocalActivityManager().getActivity("hot");
		assertEquals("熱門團購", tabs.getTitle());
		assertEquals("http://www.deals.example/mobile?orderby=todayhot&ref=apk1", shadowOf(hot.webview).getLastLoadedUrl());
		hot.webview.loadUrl("http://www.deals.example/gb/1");
		tabs.getTabHost().setCurrentTabByTag("jetso");
		assertEquals("最新著數", tabs.getTitle());
		// Coming back to hot shows its start URL again, even after it loaded another page.
		tabs.getTabHost().setCurrentTabByTag("hot");
		assertEquals("http://www.deals.example/mobile?orderby=todayhot&ref=apk1", shadowOf(hot.webview).getLastLoadedUrl());
		assertEquals(View.VISIBLE, hot.layout2.getVisibility());
		assertEquals(View.GONE, hot.findViewById(R.id.banner_layout).getVisibility());
		// Refresh reloads the page and home loads homeurl. Back steps once through history, and a
		// second press finishes the activity.
		hot.imgRefresh.performClick();
		assertEquals(1, shadowOf(hot.webview).getReloadInvocations());
		hot.webview.loadUrl("http://www.deals.example/gb/2");
		hot.imgHome.performClick();
		assertEquals(hot.homeurl, shadowOf(hot.webview).getLastLoadedUrl());
		shadowOf(hot.webview).pushEntryToHistory(hot.homeurl);
		shadowOf(hot.webview).pushEntryToHistory("http://www.deals.example/gb/1");
		hot.onBackPressed();
		assertEquals(1, shadowOf(hot.webview).getGoBackInvocations());
		assertFalse(hot.isFinishing());
		hot.onBackPressed();
		assertTrue(hot.isFinishing());
	}

	@Test
	public void customAdBanner() {
		final StringBuilder events = new StringBuilder();
		CustomEventBannerListener listener = new CustomEventBannerListener() {
			public void onClick() { events.append("click;"); }
			public void onDismissScreen() { events.append("dismiss;"); }
			public void onFailedToReceiveAd() { events.append("failed;"); }
			public void onLeaveApplication() { events.append("leave;"); }
			public void onPresentScreen() { events.append("present;"); }
			public void onReceivedAd(View view) { events.append("received " + (view != null) + ";"); }
		};
		Activity activity = Robolectric.setupActivity(Activity.class);
		CustomAd small = new CustomAd();
		small.requestBannerAd(listener, activity, "label", "/1/unit", new AdSize(300, 50), null, null);
		small.onReceiveAd(null);
		CustomAd ad = new CustomAd();
		ad.requestBannerAd(listener, activity, "label", "/1/unit", new AdSize(728, 90), null, null);
		ad.onReceiveAd(null);
		ad.onPresentScreen(null);
		ad.onDismissScreen(null);
		ad.onLeaveApplication(null);
		// Each request-and-receive pair logs a failure followed by a receive; only the 728×90
		// banner hands over a view.
		assertEquals("failed;received false;failed;received true;click;present;dismiss;leave;", events.toString());
	}
}
