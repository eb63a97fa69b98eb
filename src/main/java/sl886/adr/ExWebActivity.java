/*
 * Shows either an item's link or a plain URL from the launching intent in a WebView with zoom and
 * JavaScript, plus an optional ad banner. For an item, each finished page is asked through the
 * exHander bridge for its g_id and g_obj values, which share, buy and favourite then use, falling
 * back to the item's own id and type. Menu entries 1001 to 1005 lead to back navigation, new
 * instances of this activity on site action URLs, the system share chooser or the external
 * browser. Links carrying a gbapi marker are routed by the WebViewClient instead of loading in
 * place.
 */
package sl886.adr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Date;

public class ExWebActivity extends Activity {
	
	WebView webview=null;
	Activity activity=null;
	LinearLayout layout1=null;
	ImageView imgHome=null,imgBack=null,imgGo=null;
	ImageView imgRefresh = null;
	ProgressBar progressBar1=null;
	Intent intent=null;
	ItemModel itemModel=null;
	String targeturl=null;	
	/**
	 * Identify the shown object; filled by the page through JavaScriptHandler or lazily from
	 * itemModel, and used to build share, buy and favourite URLs.
	 */
	String g_id=null,g_obj=null;
	
	//ad used
	private final int FADE_OUT_TIME = 10000; // in ms
    private final int FADE_OUT_DURATION_TIME = 1000; // in ms
	RelativeLayout bannerLayout;
	ImageView closebutton;
	private final String ADSCODE = "/0000000/AD_UNIT_ID_PLACEHOLDER";
	private PublisherAdView adView;
	int width;
	/**
	 * Opened when the page reports g_obj, which onPageFinished requests after g_id.
	 */
	private final ConditionVariable eventHandled = new ConditionVariable();
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Landscape uses half the screen width: a 1280 by 720 display gives 640, while 720 by 1280
		// gives 720.
		this.width = (width > height)?width/2:width;
		
		setContentView(R.layout.webview);
		
		bannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);
	    layout1=(LinearLayout)findViewById(R.id.layout1); 
		
		closebutton = (ImageView)findViewById(R.id.btnclose);
        closebutton.setOnClickListener(closebtnclickListener);
	    
	    progressBar1=(ProgressBar)findViewById(R.id.progressBar1);
		
		webview=(WebView)findViewById(R.id.wv1);
		activity=this;
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);

		webview.setWebChromeClient(new WebChromeClient() {			
	        public void onReceivedTitle(WebView view, String sTitle) {
	                super.onReceivedTitle(view, sTitle);
	                // A page title only replaces the activity title for plain URLs; item pages
	                // keep the item's title set in onCreate.
	                if(sTitle!=null && sTitle.length() > 0){
		                if(itemModel==null){
			                activity.setTitle(webview.getTitle());
	                	}
	                }
	        }
		});
		
		webview.setWebViewClient(new RBWebViewClient());
		// Exposes JavaScriptHandler to pages as window.exHander, which onPageFinished calls to
		// pass field values back.
		webview.addJavascriptInterface(new JavaScriptHandler(), "exHander");

		bannerLayout.setVisibility(View.GONE);	
		Bundle bundle = getIntent().getExtras();
		// An itemmodel extra takes precedence: its link replaces any url extra.
		itemModel = (ItemModel)bundle.getSerializable("itemmodel");
		targeturl = (String)bundle.getSerializable("url");
		
		if(this.itemModel!=null){
			targeturl=this.itemModel.link;
			// PDF links are wrapped in the Google Docs viewer embed URL so the WebView can display
			// them.
			if(targeturl!=null && targeturl.endsWith(".pdf")){
				targeturl="http://docs.google.com/gview?embedded=true&url="+targeturl;
			}
			if(targeturl!=null){
				webview.loadUrl(targeturl);
			}
			this.activity.setTitle(this.itemModel.title);	
		}else{
			if(targeturl!=null){
				if(targeturl.endsWith(".pdf")){
					targeturl="http://docs.google.com/gview?embedded=true&url="+targeturl;
				}
				webview.loadUrl(targeturl);
			}
		}
		
		View title = getWindow().findViewById(android.R.id.title);
		if (title != null) {
			View titleBar = (View) title.getParent();
			titleBar.setBackgroundColor(Color.parseColor("#CF682F"));						
		}
		
		// The banner is shown only when ads are enabled in FragmentTabsPager; the layout was
		// hidden above.
		if(FragmentTabsPager.EnableAds){
			this.setHotMobBanner();
		}
	}
	
	private void setHotMobBanner(){
		if(adView == null){
			this.bannerLayout.setVisibility(View.VISIBLE);
			this.bannerLayout.bringToFront();
			adView = new PublisherAdView(this);
			adView.setAdUnitId(this.ADSCODE);
			adView.setAdSizes(new AdSize(320, 50), new AdSize(320, 100), new AdSize(300, 250));
			// Create an ad request.
		  	PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		  	// Start loading the ad.
		  	adView.loadAd(adRequest);
		  	
			// Index 0 draws the ad beneath the layout's other children, such as the close button.
			bannerLayout.addView(adView,0);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    adView.setLayoutParams(lp);
		}
	   
	 }
	
	private View.OnClickListener closebtnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			bannerLayout.setVisibility(View.GONE);
			
		}
	};
	
	 /**
	  * Opens the site's redirect page for the current object in a new instance of this activity;
	  * needs itemModel when the page has not reported g_id or g_obj.
	  */
	 private View.OnClickListener buyNowListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(g_id==null){
	        		g_id=String.valueOf(itemModel.iid);
	        	}
	        	if(g_obj==null){
	        		g_obj=itemModel.objType;
	        	}
				Bundle bundle = new Bundle();				
				bundle.putSerializable("url","http://www.deals.example/object/readobj?c=redirect&obj="+g_obj+"&id="+g_id);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setAction("sl886.adr.ExWebActivity");				
				startActivity(intent);
	        }
	 };
	 private View.OnClickListener shareListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(g_id==null && itemModel!=null){
	        		g_id=String.valueOf(itemModel.iid);
	        	}
	        	if(g_obj==null && itemModel!=null){
	        		g_obj=itemModel.objType;
	        	}
				Intent intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle());
				intent.putExtra(Intent.EXTRA_TEXT, webview.getUrl());
				startActivity(Intent.createChooser(intent, "Share via"));
	        }
	 };
	 
	 /**
	  * Adds the object to the user's favourites through a site URL opened in a new instance of
	  * this activity; only g_id goes into that URL.
	  */
	 private View.OnClickListener favoriteListener = new View.OnClickListener() {
		 public void onClick(View v) {
		 	if(g_id==null){
		 		g_id=String.valueOf(itemModel.iid);
		 	}
		 	if(g_obj==null){
		 		g_obj=itemModel.objType;
		 	}
			Bundle bundle = new Bundle();				
			bundle.putSerializable("url","http://www.deals.example/post/useraction?a=addtomyfav&checklogin=true&ref=iapp&htmlout=true&id="+g_id);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setAction("sl886.adr.ExWebActivity");				
			startActivity(intent);
		 }
	 };

	 
	 /**
	  * Walks back through the WebView history and finishes the activity once there is none left or
	  * no page has loaded.
	  */
	 private View.OnClickListener backListener = new View.OnClickListener(){
		 public void onClick(View v) {
			 if(webview.getUrl() != null && webview.canGoBack()){
				webview.goBack();
			 }else{
				activity.finish();
			 }			
		 }
	 };
	 
	 private View.OnClickListener webListener = new View.OnClickListener() {
	 	public void onClick(View v) {
			String strURL=webview.getUrl();
			if(strURL!=null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(webview.getUrl()));
				startActivity(i);
			}
	 	}			      
	};
	/**
	 * Called from page JavaScript on a bridge thread rather than the UI thread; id names the field
	 * the value belongs to, and other ids are ignored.
	 */
	private class JavaScriptHandler {
        public void setResult(String id, String value) {
        	if(id.equals("g_id"))
        	{
        		g_id=value;
        	}
        	else if(id.equals("g_obj"))
        	{
        		g_obj=value;       		
                eventHandled.open();	
        	}
        }
    }
	
	private class RBWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar1.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (itemModel != null) {
				// Each javascript: URL reads an element's value from the page and hands it to
				// exHander.setResult.
				webview.loadUrl("javascript:window.exHander.setResult('g_id', document.getElementById('g_id').value)");
				webview.loadUrl("javascript:window.exHander.setResult('g_obj', document.getElementById('g_obj').value)");
			}
			progressBar1.setVisibility(View.GONE);
		}
        
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 	boolean rtn = false;
	        // Markers route links: ipopup opens the URL in a new instance of this activity, exweb
	        // opens it in an external browser, fireback closes this one. Returning true keeps the
	        // WebView from loading the link itself.
	        if(url.indexOf("&gbapi=ipopup")>-1){
				// Drops the last 13 characters, the length of the ipopup marker, so a URL ending
				// in it, such as item?id=5 followed by the marker, becomes item?id=5.
				String strURL = url.substring(0, url.length()-13);
				Bundle bundle = new Bundle();
				bundle.putSerializable("url",strURL);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setAction("sl886.adr.ExWebActivity");					
				activity.startActivity(intent);
				rtn=true;
			}else if(url.indexOf("&gbapi=exweb")>-1){
				String strURL = url.substring(0, url.length()-12);		
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(strURL));
				activity.startActivity(i);			
				rtn=true;
			}else if(url.indexOf("&gbapi=fireback")>-1){			
				// This case returns false, so the WebView still starts loading the link while the
				// activity finishes.
				activity.finish();
						
			}
	        return rtn;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(itemModel!=null){
			menu.add(Menu.NONE, 1001, 0, "返回").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Items of type gb that are neither popup ads nor ad images get buy, favourite and
				// share; every other item gets share and Web.
				if(!itemModel.popupads && (!itemModel.adsimg & (itemModel.objType!=null))){
					if(itemModel.objType.equals("gb")){
						menu.add(Menu.NONE, 1002, 0, "購買").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menu.add(Menu.NONE, 1003, 0, "最愛").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menu.add(Menu.NONE, 1004, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}else{
						menu.add(Menu.NONE, 1004, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menu.add(Menu.NONE, 1005, 0, "Web").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}else{
					menu.add(Menu.NONE, 1004, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menu.add(Menu.NONE, 1005, 0, "Web").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}	
        } else if(targeturl!=null){
			menu.add(Menu.NONE, 1001, 0, "返回").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 1004, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 1005, 0, "Web").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Ids match the entries added in onCreateOptionsMenu; buy and favourite reuse the click
		// listeners with a null view, which they ignore.
		switch(item.getItemId()){
		    case 1001:
		    	onBackPressed();
				break;
			case 1002:
				buyNowListener.onClick(null);
				break;
			case 1003:
				favoriteListener.onClick(null);
				break;
			case 1004:
				this.ShareURL();
				break;
			case 1005:
				this.GoWeb();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	 
	/**
	 * Rewrites the current URL: groupbuy and jetso paths gain an m prefix, and layout=mobile
	 * becomes layout=webapp. Needs a loaded page, because replace is called on the URL.
	 */
	public String getURL(){
		String strURL=this.webview.getUrl();
		strURL=strURL.replace("deals.example/mobile/groupbuy", "deals.example/mobile/mgroupbuy");
		strURL=strURL.replace("deals.example/mobile/jetso", "deals.example/mobile/mjetso");
		strURL=strURL.replace("layout=mobile", "layout=webapp");				
		return strURL;
	}
	 
	public void GoWeb(){
		String strURL=webview.getUrl();
		if(strURL!=null){			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getURL()));
			startActivity(i);			
		}
	}
	 
	public void ShareURL(){
		if(g_id==null && itemModel!=null){
    		g_id=String.valueOf(this.itemModel.iid);
    	}
    	if(g_obj==null && itemModel!=null){
    		g_obj=itemModel.objType;
    	}
		Intent intent = new Intent(Intent.ACTION_SEND);			
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle());
		// With a known object type, shares a site link built from type and id; otherwise shares
		// the rewritten page URL.
		if(g_obj!=null){
			intent.putExtra(Intent.EXTRA_TEXT, "http://deals.example/"+g_obj+"/"+g_id);
		}else{
			intent.putExtra(Intent.EXTRA_TEXT, this.getURL());
		}
		startActivity(Intent.createChooser(intent, "Share via"));
	 }
	
	private String getDateTime() {
		return new Date().toString();
	 }
	
	@Override
    protected void onResume()
    {
       super.onResume();
    }

	@Override
	protected void onDestroy() {
		// Releases the ad view, which was created with this activity as its context, before the
		// activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
