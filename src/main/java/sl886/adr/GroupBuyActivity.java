/*
 * Shows a slide-out category menu beside a main panel that holds either a paged item list or a web
 * view. A menu entry, a header button or a search fills `categoryModel` and resets `pageNo`, then
 * starts `GetDataTask`. That task fetches a page through `ParseXml.getItemList` off the main
 * thread, then replaces or appends `itemList` and slides the menu away. `pageNo`, `isRefreshing`
 * and `prevCount` are shared between the click handlers and the task, and every task ends with
 * `isRefreshing` back at true. `onCreate` starts the first load and a version check, and the
 * banner is added only after that check finishes.
 */
package sl886.adr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GroupBuyActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private final int FADE_OUT_TIME = 10000;
	private final int FADE_OUT_DURATION_TIME = 1000;
	private final String ADSCODE = "YOUR_HOTMOB_ADCODE";

	boolean menuOut = false;
	Handler handler = new Handler();
	int btnWidth;

	View menu;
	View app;
	ImageView btnSlide;
	MyHorizontalScrollView scrollView;
	ListView menulistView;
	ListView gblistView;

	ArrayList<CategoryModel> catlist;
	CategoryAdapter categoryAdapter;
	int rnd = 0;

	Button btnSearch;
	
	EditText txtSearch;

	/**
	 * Page asked for by the next fetch; new categories, searches and header buttons reset it to 1,
	 * and "load more" raises it by one.
	 */
	int pageNo = 1;

	LinearLayout dummylayout;
	ItemAdapter itemAdapter;

	TextView txtHeader; // header

	int width;
	Activity activity = null;
	CategoryModel categoryModel;
	ArrayList<ItemModel> itemlist;
	Button btnLoadMore;
	/**
	 * True means the next result replaces the list, false means it is appended; only the load-more
	 * button sets it false.
	 */
	boolean isRefreshing = true;
	/**
	 * Size of the list before a fetch, compared afterwards to see whether a load-more page added
	 * anything.
	 */
	int prevCount = 0;
	LinearLayout bannerLayout;
	WebView gbwebView;
	/**
	 * Replaced by the second line of the version-check response once that check finishes.
	 */
	String upgrademsg = "我們己發佈了新版本,更多內容,更好体驗,請更新吧！";
	boolean enablePopup = false;
	boolean enableBanner = true;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displaySize = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaySize);

		// In landscape this is half the screen width, for example 1920x1080 gives 960; in portrait
		// it is the full width, for example 1080x1920 gives 1080.
		width = displaySize.widthPixels > displaySize.heightPixels ? (displaySize.widthPixels / 2)
				: displaySize.widthPixels;

		activity = this;
		LayoutInflater inflater = LayoutInflater.from(this);
		// The root scroll view lays the menu and the app panel side by side, so showing or hiding
		// the menu means scrolling horizontally.
		scrollView = (MyHorizontalScrollView) inflater.inflate(
				R.layout.horz_scroll_with_list_menu, null);
		setContentView(scrollView);

		menu = inflater.inflate(R.layout.horz_scroll_menu, null);
		app = inflater.inflate(R.layout.horz_scroll_app, null);

		bannerLayout = (LinearLayout) app.findViewById(R.id.banner_layout);

		gbwebView = (WebView) app.findViewById(R.id.gbwebview);
		// The web view stays hidden until a menu entry whose type is not "list" is chosen.
		gbwebView.setVisibility(View.INVISIBLE);

		gbwebView.getSettings().setJavaScriptEnabled(true);
		gbwebView.getSettings().setSupportZoom(true);
		gbwebView.getSettings().setBuiltInZoomControls(true);

		gbwebView.setWebViewClient(new RBWebViewClient());

		gblistView = (ListView) app.findViewById(R.id.list);
		btnSlide = (ImageView) app.findViewById(R.id.btnSlide);
		txtHeader = (TextView) app.findViewById(R.id.txtHeader);
		app.findViewById(R.id.btnNew).setOnClickListener(btnNewListener);
		app.findViewById(R.id.btnJetso).setOnClickListener(btnJetsoListener);
		app.findViewById(R.id.btnHot).setOnClickListener(btnHotListener);
		itemlist = new ArrayList<ItemModel>();
		gblistView.setOnItemClickListener(this);

		btnSearch = (Button) menu.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		txtSearch = (EditText) menu.findViewById(R.id.txtsearch);
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					txtSearch.clearFocus();
					// Scrolling to the menu's width leaves only the app panel in view, which
					// closes the menu before the search runs.
					int left = menu.getMeasuredWidth();
					scrollView.smoothScrollTo(left, 0);
					searchNow();
					handled = true;
				}
				return handled;
			}
		});

		menulistView = (ListView) menu.findViewById(R.id.list);
		// A null category list becomes an empty one so the adapter always gets a list.
		catlist = ParseXml.getCatList(this, handler, null, null);
		if (catlist == null) {
			catlist = new ArrayList<CategoryModel>();
		}
		categoryAdapter = new CategoryAdapter(this, R.layout.catitems, catlist);
		menulistView.setAdapter(categoryAdapter);
		menulistView.setOnItemClickListener(this);

		btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView,
				menu));

		final View[] children = new View[] { menu, app };

		// Index 1 is the app panel, so the screen opens with the menu scrolled out of view.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx,
				new SizeCallbackForMenu(btnSlide));

		View title = getWindow().findViewById(android.R.id.title);
		View titleBar = (View) title.getParent();
		titleBar.setBackgroundColor(Color.parseColor("#CF682F"));

		btnLoadMore = new Button(this);
		btnLoadMore.setText("載入更多");
		// The footer is added here, before the adapter is set in GetDataTask, because older
		// ListView versions refuse footers added after setAdapter.
		gblistView.addFooterView(btnLoadMore);

		btnLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the next page and marks the fetch as an append, so the current items
				// are kept.
				pageNo++;
				isRefreshing = false;
				new GetDataTask().execute();
			}
		});

				// The first load runs with categoryModel still null, so the header text is left as
				// it is.
				new GetDataTask().execute();
				new checkupdateclass().execute();
	}
	/**
	 * Loads one page for the current categoryModel and pageNo and merges it into itemlist. It
	 * shows a blocking progress dialog meanwhile.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, String[]> {
		ProgressDialog dialog;
		ArrayList<ItemModel> tobeadded = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("請稍候..");
			dialog.setIndeterminate(true);
			// A non-cancelable dialog stops further taps from starting overlapping fetches until
			// this one finishes.
			dialog.setCancelable(false);
			dialog.show();
			if (categoryModel != null) {
				txtHeader.setText(categoryModel.catname);
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {

			try {
				// The size is taken before the fetch so onPostExecute can tell whether the new
				// page was empty.
				prevCount = itemlist.size();
				// Any exception leaves tobeadded null, which onPostExecute treats as a failed
				// load.
				tobeadded = ParseXml.getItemList(activity, handler, null, null,
						categoryModel, isRefreshing, pageNo, rnd);
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The flag is read now because it is reset to true further down.
			boolean clearlist = isRefreshing;

			// A failed load keeps the list, and a failed load-more gives its page back.
			if (tobeadded == null) {
				if (!isRefreshing) {
					pageNo--;
				}
				isRefreshing = true;
				dialog.dismiss();
				return;
			}

			if (itemlist != null && clearlist) {
				itemlist.clear();
			}
			itemlist.addAll(tobeadded);

			// The adapter is created on the first successful load and only notified after that, so
			// the list and the adapter keep sharing the same itemlist.
			if (itemAdapter == null) {
				itemAdapter = new ItemAdapter(activity, R.layout.webitems,
						itemlist);
				gblistView.setAdapter(itemAdapter);
			} else {
				itemAdapter.notifyDataSetChanged();
			}

			if (isRefreshing) {
				gblistView.setSelectionFromTop(0, 0);
				// After a refresh the button shows only for more than 40 items, so 41 shows it and
				// 40 hides it.
				if (itemlist.size() > 40) {
					btnLoadMore.setVisibility(View.VISIBLE);
				} else {
					btnLoadMore.setVisibility(View.GONE);
				}
			} else {
				// After a load-more, an unchanged size (for example 60 before and 60 after) means
				// no more pages, so the button is hidden; a load-more that adds items never shows
				// it again.
				if (prevCount == itemlist.size()) {
					btnLoadMore.setVisibility(View.GONE);
				}
			}
			isRefreshing = true;
			dialog.dismiss();
			// Each successful load closes the menu so the refreshed list is in view.
			int left = menu.getMeasuredWidth();
			scrollView.smoothScrollTo(left, 0);
			menu.setVisibility(View.INVISIBLE);

			super.onPostExecute(result);
		}
	}

	/**
	 * Adds an ad view that accepts three sizes. It is called only from the version check's
	 * onPostExecute, so it runs whether or not that check succeeded.
	 */
	private void setHotMobBanner() {
		if (enableBanner) {
			PublisherAdView adView = new PublisherAdView(this);
			adView.setAdUnitId(ADSCODE);
			adView.setAdSizes(new AdSize(320, 50), new AdSize(320, 100), new AdSize(300, 250));
			adView.loadAd(new PublisherAdRequest.Builder().build());
			bannerLayout.addView(adView);
		}
	}

	/**
	 * Shows the upgrade prompt using upgrademsg as received from the server.
	 */
	private void ShowUpdateAlertDialog() {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle("發現新版本");
		MyAlertDialog.setMessage(upgrademsg);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener, so only "立即去更新" opens the store and the
				// negative button just closes the dialog.
				if (DialogInterface.BUTTON_POSITIVE == which) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("https://play.google.com/store/apps/details?id=example.appvendor"));
					startActivity(intent);
				}
			}
		};
		MyAlertDialog.setPositiveButton("立即去更新", OkClick);
		MyAlertDialog.setNegativeButton("稍后再說", OkClick);

		MyAlertDialog.show();
	}

	/**
	 * Supplies the child sizes for the scroll view; because btnWidth is always 0, the menu gets
	 * the full width, for example w=720 gives dims[0]=720.
	 */
	static class SizeCallbackForMenu implements
			MyHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		@Override
		public void onGlobalLayout() {
			btnWidth = 0;
			System.out.println("btnWidth=" + btnWidth);
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			if (idx == 0) {
				dims[0] = w - btnWidth;
			}
		}
	}

	// onclick for search button
	@Override
	public void onClick(View v) {
		// Only the search button is routed here; the other buttons have their own listeners.
		if (v == btnSearch) {
			txtSearch.clearFocus();
			int left = menu.getMeasuredWidth();
			scrollView.smoothScrollTo(left, 0);
			searchNow();
		}
	}

	// perform search now
	private void searchNow() {
		// Builds a "search" category whose code and title come from the typed text, starts at page
		// 1, hides the keyboard and fetches; isRefreshing is already true, so the results replace
		// the list.
		gbwebView.setVisibility(View.INVISIBLE);
		gblistView.setVisibility(View.VISIBLE);
		pageNo = 1;

		categoryModel = new CategoryModel();
		categoryModel.catparam = "search";
		categoryModel.cattype = "list";
		categoryModel.catname = "搜索: " + txtSearch.getText().toString();
		categoryModel.catcode = txtSearch.getText().toString();

		txtSearch.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(txtSearch
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		new GetDataTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tells the menu list apart from the item list by comparing adapters, since both send
		// clicks to this method.
		if (parent.getAdapter() == categoryAdapter) {
			categoryModel = (CategoryModel) parent
					.getItemAtPosition(position);
			// Entries that have a group set do nothing when clicked.
			if (categoryModel.group == null) {
				if (categoryModel != null) {
					// "list" entries fetch items; any other type treats catcode as a URL and shows
					// it in the web view instead.
					if (categoryModel.cattype.equals("list")) {
						pageNo = 1;
						gbwebView.setVisibility(View.INVISIBLE);
						gblistView.setVisibility(View.VISIBLE);

						new GetDataTask().execute();
					} else {
						gbwebView.setVisibility(View.VISIBLE);
						gblistView.setVisibility(View.INVISIBLE);
						gbwebView.loadUrl(categoryModel.catcode);
					}
				}
			}
		} else {

			// An item click opens the activity behind the action "sl886.adr.ExWebActivity" and
			// passes it the serialized item.
			ItemModel itemModel = (ItemModel) parent
					.getItemAtPosition(position);

				Bundle bundle = new Bundle();
				bundle.putSerializable("itemmodel", itemModel);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setAction("sl886.adr.ExWebActivity");
				startActivity(intent);
		}
	}

	/**
	 * Opens or closes the menu each time the slide button is tapped.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			int menuWidth = menu.getMeasuredWidth();

			// The menu is out while it is visible, as onBackPressed also reads it.
			boolean menuOut = menu.getVisibility() == View.VISIBLE;
			// The menu is made visible before scrolling so it can be seen while it slides in; when
			// closing, it is hidden right after the scroll starts.
			menu.setVisibility(View.VISIBLE);
			// Scroll to 0 or to menuWidth according to whether the menu is
			// currently out.
			if (!menuOut) {
				scrollView.smoothScrollTo(0, 0);
			} else {
				scrollView.smoothScrollTo(menuWidth, 0);
				menu.setVisibility(View.INVISIBLE);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// The first back press closes an open menu; only when the menu is hidden does the activity
		// handle back as usual.
		int left = 0;
		if (menu.getVisibility() == View.VISIBLE) {
			left = menu.getMeasuredWidth();
			scrollView.smoothScrollTo(left, 0);
			menu.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each of the three header buttons builds a fixed category at page 1; "熱門" is the same "gb"
	 * list as "最新" but adds catsort "todayhot".
	 */
	private View.OnClickListener btnNewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pageNo = 1;
			gbwebView.setVisibility(View.INVISIBLE);
			gblistView.setVisibility(View.VISIBLE);

			categoryModel = new CategoryModel();
			categoryModel.catparam = "gb";
			categoryModel.cattype = "list";
			categoryModel.catname = "最新";

			new GetDataTask().execute();
		}
	};

	private View.OnClickListener btnJetsoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pageNo = 1;
			gbwebView.setVisibility(View.INVISIBLE);
			gblistView.setVisibility(View.VISIBLE);

			categoryModel = new CategoryModel();
			categoryModel.catparam = "jetso";
			categoryModel.cattype = "list";
			categoryModel.catname = "著數";

			new GetDataTask().execute();
		}
	};

	private View.OnClickListener btnHotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pageNo = 1;
			gbwebView.setVisibility(View.INVISIBLE);
			gblistView.setVisibility(View.VISIBLE);

			categoryModel = new CategoryModel();
			categoryModel.catparam = "gb";
			categoryModel.cattype = "list";
			categoryModel.catname = "熱門";
			categoryModel.catsort = "todayhot";

			new GetDataTask().execute();
		}
	};

	/**
	 * Reads two lines from the version endpoint: a version code and an upgrade message. It then
	 * prompts for an update and adds the banner on the main thread.
	 */
	private class checkupdateclass extends AsyncTask<Void, Void, Void> {
		boolean needUpdate = false;
		String tmpupgrademsg = null;

		@Override
		protected Void doInBackground(Void... unused) {
			HttpURLConnection conn = null;
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				// The installed versionCode is what the server's first line is compared against.
				int versionNumber = pinfo.versionCode;

				URL url = new URL("http://www.appvendor.example/aappver.php");
				conn = (HttpURLConnection) url
						.openConnection();
				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader reader = new InputStreamReader(is,
							"UTF-8");
					BufferedReader br = new BufferedReader(reader);

					String read = br.readLine();

					// For example, installed 5 and a first line of "6" gives needUpdate true; a
					// missing or non-numeric line throws and is caught below.
					if (versionNumber < Integer.parseInt(read)) {
						needUpdate = true;
					}

					tmpupgrademsg = br.readLine();

					br.close();
					reader.close();
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Every path ends here, a non-OK status and a first line that is not a number too.
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// This is assigned even when the fetch failed and the message is null, but the dialog
			// needs needUpdate, which only a parsed first line can set.
			upgrademsg = tmpupgrademsg;
			if (needUpdate) {
				ShowUpdateAlertDialog();
			}
			setHotMobBanner();
		}
	}

	/**
	 * Leaves page start and finish unhandled and only intercepts URLs that carry the popup marker.
	 */
	private class RBWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap fav) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//true或false表示是否在WebView中直接打开网页 
			boolean overrideUrl = false;

			// URLs with "&gbapi=ipopup" open in the "sl886.adr.ExWebActivity" activity, which is
			// handed the URL without its last 13 characters (the marker's length), so the marker
			// must sit at the end; for example "…?id=1&gbapi=ipopup" becomes "…?id=1".
			if (url.indexOf("&gbapi=ipopup") > -1) {
				url = url.substring(0, (url.length() - 13));
				Bundle bundle = new Bundle();
				bundle.putSerializable("url", url);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setAction("sl886.adr.ExWebActivity");
				startActivity(intent);
				overrideUrl = true;
			}
			// Returning false lets the WebView load any other URL in place.
			return overrideUrl;
		}
	}
}
