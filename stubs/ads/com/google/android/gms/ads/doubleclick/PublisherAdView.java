// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: an empty
// frame that keeps its ad unit id; no ad is ever served into it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void destroy() {
	}
}
