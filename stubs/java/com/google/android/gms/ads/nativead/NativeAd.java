// Stand-in for Google Mobile Ads' NativeAd (an ad service, not rebuilt): only the call-to-action
// text that the library reads. The host hands in its own subclass.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract String getCallToAction();
}
