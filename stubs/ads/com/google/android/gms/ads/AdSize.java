// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

public class AdSize {
	public AdSize(int width, int height) {
	}
}
