/*
 * Custom banner for legacy AdMob mediation: it wraps an AdView and relays that view's events to
 * the mediation listener.
 */
package sl886.adr;

import android.app.Activity;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class CustomAd implements CustomEventBanner, AdListener {

	private CustomEventBannerListener bannerListener;
    private AdView adView;

	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
            Activity activity, String label, String serverParam,
            AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {
		bannerListener =listener;
		// Picks the largest standard banner size that fits the offered space; null means nothing
		// fits, so mediation is told the request failed.
		AdSize newadsize=adSize.findBestSize(AdSize.BANNER);
		 if (newadsize == null) {
			 listener.onFailedToReceiveAd();
	         return;
	    }else{
	     	// serverParam, configured on the mediation side, serves as the ad unit id.
	     	adView = new AdView(activity, newadsize, serverParam);
	        adView.setAdListener(this);
	        adView.loadAd(new AdRequest());
	    }
	}

	@Override
	public void destroy() {
		if(adView!=null)
			adView.destroy();
	}

	@Override
    public void onDismissScreen(Ad ad) {
            bannerListener.onDismissScreen();
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
            bannerListener.onFailedToReceiveAd();
    }

    @Override
    public void onLeaveApplication(Ad ad) {
            bannerListener.onLeaveApplication();
    }

    @Override
    public void onPresentScreen(Ad ad) {
            // Opening the ad's screen is reported as a click first, then as a presented screen.
            bannerListener.onClick();
            bannerListener.onPresentScreen();
    }

    @Override
    public void onReceiveAd(Ad ad) {
            // Hands the loaded view itself to mediation, which displays it.
            bannerListener.onReceivedAd(adView);
    }
}
