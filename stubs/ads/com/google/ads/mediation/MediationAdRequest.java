// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry here serves.
package com.google.ads.mediation;

public class MediationAdRequest {
}
