/*
 * Shows a mobile web site in a WebView whose start page is chosen by the launching intent's data,
 * which must be one of the keys in urlhash. goHome builds the start URL from that key and sets the
 * matching title from namehash on the parent activity. It runs on create, on every resume and on
 * the home button, so coming back to this screen loads the start page again. Image buttons drive
 * back, forward and reload, and the WebViewClient shows a progress bar while a page loads.
 * getParent() is used without a check, so the activity has to be hosted inside a parent activity.
 */
package sl886.adr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends Activity {
	WebView webview=null;
	Activity activity = null;
	
	LinearLayout layout1 = null;
	LinearLayout layout2 = null;
	ImageView imgHome = null;
	ImageView imgBack = null;
	ImageView imgGo = null;
	ImageView imgRefresh = null;

	ProgressBar progressBar1 = null;
	
	Intent intent = null;
	/**
	 * The start URL is basedomain, then the path from urlhash, then trackcode; for key "hot" the
	 * middle part is "mobile?orderby=todayhot".
	 */
	String basedomain = "http://www.deals.example/";
	/**
	 * Starts with "&" because every path in urlhash already holds a "?".
	 */
	String trackcode = "&ref=apk1";
	String homeurl=null;
	
	/**
	 * Both maps use the same five keys, compared against the intent's data string.
	 */
	Map<String, String> urlhash = new HashMap<String, String>();
	Map<String, String> namehash = new HashMap<String, String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		urlhash.put("home", "mobile?");
		urlhash.put("category", "mobile?tab=category");
		urlhash.put("history", "mobile?tab=buyhistory");
		urlhash.put("jetso", "mobile?tab=jetso");
		urlhash.put("hot", "mobile?orderby=todayhot");

		namehash.put("home", getString(R.string.app_name) );
		namehash.put("category", "團購分類");
		namehash.put("history", "瀏覽記錄");
		namehash.put("jetso", "最新著數");
		namehash.put("hot", "熱門團購");

		setContentView(R.layout.webview);
		
        layout1 = (LinearLayout)findViewById(R.id.layout1);
        layout2 = (LinearLayout)findViewById(R.id.layout2);
        layout2.setVisibility(View.VISIBLE);
        imgHome = (ImageView)findViewById(R.id.imgHome);
        imgBack = (ImageView)findViewById(R.id.imgBack);
        imgGo = (ImageView)findViewById(R.id.imgGo);
        imgRefresh = (ImageView)findViewById(R.id.imgRefresh);
        imgHome.setOnClickListener(imgListener);
        imgBack.setOnClickListener(imgListener);
        imgGo.setOnClickListener(imgListener);
        imgRefresh.setOnClickListener(imgListener);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
        
        webview = (WebView)findViewById(R.id.wv1);
        
        activity = this;
        // Temporary title until goHome sets the real one.
        activity.getParent().setTitle("載入中...");
        
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true); 
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebViewClient(new RBWebViewClient());
        
        goHome();
        
        
	}
	
	private String getDateTime() {
	    return new Date().toString();
	  }
	
	
	private void goHome() {
        intent = getIntent();
        
        // A key not in urlhash loads no page and gets the fallback title below.
        if (intent!=null && urlhash.containsKey(intent.getData().toString())) {
        	homeurl = basedomain + urlhash.get(intent.getData().toString()) + trackcode;
        	webview.loadUrl(homeurl );
        }

        if (intent!=null && urlhash.containsKey(intent.getData().toString())) {
        	activity.getParent().setTitle(namehash.get(intent.getData().toString()));
        } else {
        	activity.getParent().setTitle("Deals.example 團購著數");
        }	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Every resume sends the WebView back to the start page.
        goHome();
	}

	@Override
	public void onBackPressed() {
        // go back inside the web history until the home page is reached
        if (webview.getUrl()!=null && webview.getUrl().indexOf(homeurl)==-1 ) webview.goBack();
        else super.onBackPressed();

	}
	
	private View.OnClickListener imgListener = new View.OnClickListener() {
		 
		public void onClick(View v) {
		// Buttons are told apart by view identity, since one listener serves all four.
		if(v == imgHome)
		goHome();
		else if(v == imgRefresh)
		webview.reload();
		else if(v == imgGo)
		webview.goForward();
		else if(v == imgBack)
		webview.goBack();
		} 
	};

	private class RBWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Returning false keeps every link inside this WebView instead of handing it to
			// another app.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		progressBar1.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		progressBar1.setVisibility(View.GONE);
		}
	}
}
