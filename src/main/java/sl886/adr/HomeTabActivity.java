/*
 * Adds five tabs, each hosting a HomeActivity whose intent data is its key parsed as a Uri and
 * labelled with the name at the same index.
 */
package sl886.adr;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Home tabs: one HomeActivity per key, each given its key as the intent data.
 */
public class HomeTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys double as tab tags, so the two arrays must keep the same length and order.
		String[] keys = { "home", "category", "history", "jetso", "hot" };
		String[] names = { getString(R.string.app_name), "團購分類", "瀏覽記錄", "最新著數", "熱門團購" };
		TabHost tabHost = getTabHost();
		for (int i = 0; i < keys.length; i++)
			tabHost.addTab(tabHost.newTabSpec(keys[i]).setIndicator(names[i])
					.setContent(new Intent(this, HomeActivity.class).setData(Uri.parse(keys[i]))));
	}
}
