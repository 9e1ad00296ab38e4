// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): told when an ad earns revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
