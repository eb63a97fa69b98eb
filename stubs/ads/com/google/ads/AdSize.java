// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry here serves. No ad is ever served.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The largest of the options that fits inside this size, or null when none does. */
	public AdSize findBestSize(AdSize... options) {
		AdSize best = null;
		for (AdSize option : options) {
			if (option.width <= width && option.height <= height
					&& (best == null || option.width * option.height > best.width * best.height))
				best = option;
		}
		return best;
	}
}
