/*
 * Builds the main screen from a TabHost and a ViewPager kept in step: tab i and page i both show
 * fragments.get(i), and a change on either side sets the other. Tab 0 holds MenuFragment, and tabs
 * 1 to 3 hold GroupBuyFragment instances that differ only in their "act" argument. SelectCat
 * passes the category to the fragment registered through changeGroupBuyFragment, so that
 * registration must have happened first.
 */
package sl886.adr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Main screen: tabs over a ViewPager. Tab 0 is the category menu, the others are item lists; the
 * "adr" list hands itself over through changeGroupBuyFragment so the menu can load categories into it.
 */
public class FragmentTabsPager extends FragmentActivity implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	public static String VersionNo = "1.0";
	/**
	 * When false, ExWebActivity hides its banner layout, as WebScreensTest checks.
	 */
	public static boolean EnableAds = true;

	TabHost tabHost;
	ViewPager viewPager;
	GroupBuyFragment groupBuyFragment;
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		viewPager = (ViewPager) findViewById(R.id.pager);

		addTab("分類", new MenuFragment());
		addTab("ADR", listFragment("adr"));
		addTab("新聞", listFragment("news"));
		addTab("熱門", listFragment("hkex"));

		// The limit equals the page count, so every page stays created and all four lists load at
		// start.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		viewPager.setOnPageChangeListener(this);
		tabHost.setOnTabChangedListener(this);
	}

	private Fragment listFragment(String act) {
		Bundle args = new Bundle();
		args.putString("act", act);
		GroupBuyFragment fragment = new GroupBuyFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void addTab(String label, Fragment fragment) {
		fragments.add(fragment);
		// Each tab needs content, so an empty view is given while the pager shows the fragments.
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(FragmentTabsPager.this);
			}
		}));
	}

	public void changeGroupBuyFragment(GroupBuyFragment fragment) {
		groupBuyFragment = fragment;
	}

	public void SelectCat(CategoryModel category) {
		// Changing the tab also fires onTabChanged, which moves the pager to page 1.
		tabHost.setCurrentTab(1);
		groupBuyFragment.RefreshCat(category);
	}

	/**
	 * This method and onPageSelected call each other, but the exchange stops because TabHost and
	 * ViewPager ignore a request for the item they already show.
	 */
	public void onTabChanged(String tabId) {
		viewPager.setCurrentItem(tabHost.getCurrentTab());
	}

	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
