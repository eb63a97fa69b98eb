// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry here serves.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	void onClick();

	void onDismissScreen();

	void onFailedToReceiveAd();

	void onLeaveApplication();

	void onPresentScreen();

	void onReceivedAd(View view);
}
