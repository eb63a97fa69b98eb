// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry here serves. No ad is ever served.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
