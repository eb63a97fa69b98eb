/*
 * Turns ItemModel rows into four kinds of list rows: quote rows with title, price and change,
 * banner images, text or group headers, and ad views. getItemViewType picks the kind per item.
 * getView either builds a row or reuses a recycled one through the holder kept in its tag, fills
 * it by kind, and then sets a background from the highlight and group flags. The data list is the
 * same one given to ArrayAdapter, so callers change it and call notifyDataSetChanged.
 */
package sl886.adr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<ItemModel> {
	/**
	 * Highest type number rather than a count, so getViewTypeCount returns 4 and every type must
	 * lie in 0 to 3.
	 */
	final int VIEW_TYPE = 3;
    final int TYPE_Main = 0;
    final int TYPE_Img = 1;
    final int TYPE_Txt = 2;
    final int TYPE_Ads = 3;
    
	Context context;
	int layoutResourceId;
	ArrayList<ItemModel> data = null;
	public AsynImageLoader imageManager; 
	private final String ADSCODE = "/0000000/AD_UNIT_ID";
	
	static class ItemHolderMain {
		ImageView deal_img;
		TextView deal_title;
		boolean isGroup;
		TextView deal_change;
		TextView deal_changep;
		TextView deal_price;
		LinearLayout layout_change;
	}
	
	static class ItemHolderImg {
		ImageView deal_img;
	}
	
	static class ItemHolderTxt {
		TextView deal_title;
	}
	
	static class ItemHolderAdmob {
		PublisherAdView deal_ads;
	}

	public ItemAdapter(Context context, int layoutResourceId, 
							ArrayList<ItemModel> data) {
		super(context, layoutResourceId, data);
		
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		
        imageManager = new AsynImageLoader(new Handler());
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE+1;
	}
	
	@Override
	public int getItemViewType(int position) {
		ItemModel itemd = data.get(position);
		
		int viewtype;
		
		// The checks run in order: an ad flag wins; otherwise an item with no group whose objType
		// is not "txt" becomes an image row if adsimg is set or objType is "img", and a quote row
		// if not; anything with a group or objType "txt" is a text row, so objType "img" with a
		// group is still text.
		if (itemd.admobads) 
			viewtype = TYPE_Ads; //admob
		else if (itemd!=null && (itemd.objType==null || !itemd.objType.equalsIgnoreCase("txt")) && itemd.group==null) {
			if (itemd.adsimg || (itemd.objType!=null && itemd.objType.equalsIgnoreCase("img")) )
				viewtype = TYPE_Img; //1===IMG
			else
				viewtype = TYPE_Main; //0===MAIN
		} else
			viewtype = TYPE_Txt;
		
		return viewtype;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		int type = getItemViewType(position);
		ItemHolderMain holder = null;
		ItemHolderTxt holdertxt = null;
		ItemHolderImg holderimg = null;
				
		ItemModel itemd = data.get(position);
		
		if (row == null) {
			// The context has to be an Activity for this cast.
			LayoutInflater inflater = 
					((Activity) context).getLayoutInflater();
			
			switch(type) 
			{
			case TYPE_Main:
				row = inflater.inflate(layoutResourceId, parent,
						false);
				
				holder = new ItemHolderMain();
				
				holder.deal_title = (TextView) row.findViewById(R.id.deal_title);
				holder.deal_change = (TextView) row.findViewById(R.id.change);
				holder.deal_price = (TextView) row.findViewById(R.id.price);
				holder.deal_changep = (TextView) row.findViewById(R.id.changep);				
				holder.layout_change = (LinearLayout) row.findViewById(R.id.linearLayoutchange);
				break;
				
			case TYPE_Img:
				row = inflater.inflate(R.layout.imgitems, parent,
						false); 
				
				holderimg = new ItemHolderImg();
				
				holderimg.deal_img = (ImageView) row.findViewById(R.id.imgbanner);
				row.setTag(holderimg);
				break;				
				
			case TYPE_Txt:
				row = inflater.inflate(R.layout.txtitems, parent,
						false); 
				
				holdertxt = new ItemHolderTxt();
				
				holdertxt.deal_title = (TextView) row.findViewById(R.id.menutxt);
				row.setTag(holdertxt);
				break;
				
			case TYPE_Ads:
				//google adview
				PublisherAdView mPublisherAdView = new PublisherAdView(context);
				
				if (itemd.title!=null && !itemd.title.trim().isEmpty())
					// the item's title carries its own ad unit ID
					mPublisherAdView.setAdUnitId(itemd.title);
				else
					// fall back to the default ad unit ID
					mPublisherAdView.setAdUnitId(ADSCODE);

		        // Create the ad sizes and set them on the AdView.
				mPublisherAdView.setAdSizes(new AdSize(320, 50), new AdSize(320, 100), new AdSize(300, 250));
				
				// The ad view is the row itself and gets no tag.
				row = mPublisherAdView;
				break;
			}
		} else {
			// ListView hands back only a recycled row of the same view type, so each cast matches
			// the holder tagged for that type; an ad row is reused as it is.
			switch(type) 
			{
			case TYPE_Main:
				holder = (ItemHolderMain) row.getTag();
				break;
			case TYPE_Img:
				holderimg = (ItemHolderImg) row.getTag();
				break;
			case TYPE_Txt:
				holdertxt = (ItemHolderTxt) row.getTag();
				break;
			}
		}
		
		switch(type) 
		{
		case TYPE_Main:
			if (holder!=null) {
				// change must parse as an integer: "0" gives green and "-3" gives red, while text
				// such as "1.5" throws NumberFormatException.
				if (Integer.parseInt(itemd.change)>=0) {
	                holder.deal_price.setTextColor(Color.rgb(63, 157, 65));
	                holder.layout_change.setBackgroundColor(Color.rgb(63, 157, 65));
				} else {
					holder.deal_price.setTextColor(Color.RED);
					holder.layout_change.setBackgroundColor(Color.RED);
				}
	            
	            holder.deal_title.setText(itemd.title);
				holder.deal_change.setText(itemd.change);
	            holder.deal_changep.setText(itemd.changep);
	            holder.deal_price.setText(itemd.price);
	            
	            row.setTag(holder);
			}
            break;
		case TYPE_Img:
			// The call passes no URL, so the tag on the ImageView is what carries the picture's
			// address to loadBitmap, along with a placeholder bitmap.
			holderimg.deal_img.setTag(itemd.picurl);
			imageManager.loadBitmap(holderimg.deal_img, BitmapFactory.decodeResource(context.getResources(),R.drawable.placeholder));
			
			// The minimum height is double the item's height, so a height of 50 gives 100 pixels.
			holderimg.deal_img.setMinimumHeight(itemd.height*2);
			
			break;
		case TYPE_Txt:
			holdertxt.deal_title.setText(itemd.title);
			holdertxt.deal_title.setTextColor(Color.BLACK);
			// A recycled group row gives back its fixed height.
			row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			row.setLayoutParams(row.getLayoutParams());
			break;
		case TYPE_Ads:
			// Each bind builds and sends a new ad request, including when a row is reused.
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
			  .build();
			
			((PublisherAdView) row).loadAd(adRequest);
			break;		
		}
		
		// Backgrounds go highlight first, then group (gray, 60 pixels high), then white for every
		// row but ads, which keep their own.
		if (itemd.highlight) 
			row.setBackgroundColor(Color.rgb(238, 221, 130));
		else if (itemd.group!=null) {
			row.setBackgroundColor(Color.GRAY);
			ViewGroup.LayoutParams lp = row.getLayoutParams();

			lp.height=60;
			row.setLayoutParams(lp);
		}
		else if (type != TYPE_Ads)
			row.setBackgroundColor(Color.WHITE);
		
		return row;
	}
	
	/**
	 * Downloads and decodes on the calling thread, so it cannot run on the UI thread; any failure
	 * returns null.
	 */
	public Bitmap getBitmap(String bitmapUrl) {
        Bitmap bitmap = null;
        try {
             URL url = new URL(bitmapUrl);
             InputStream is = url.openConnection().getInputStream();
             bitmap = BitmapFactory.decodeStream(is);
             is.close();
        }
        catch(Exception e){}
        return bitmap;
   }

}
