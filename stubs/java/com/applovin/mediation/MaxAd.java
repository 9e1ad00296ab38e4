// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): one loaded ad.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public final class MaxAd {
    private final String adUnitId;
    private final double revenue;
    private final MaxNativeAd nativeAd;

    public MaxAd(String adUnitId, double revenue, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getRevenue() {
        return revenue;
    }

    /** The stand-in serves every ad itself. */
    public String getNetworkName() {
        return "AppLovin";
    }

    /**
     * Fixed NATIVE here; the SDK reports the loaded ad's actual format.
     */
    public MaxAdFormat getFormat() {
        return MaxAdFormat.NATIVE;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
