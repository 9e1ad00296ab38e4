/*
 * Contract a native ad provider implements so the fake interstitial and split screens can show its
 * ads by key inside a NativeAdViews card.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.view.View;

/** Nguon ad native ma man fake-inter / split gan vao bo cuc cua minh. */
public interface NativeAdSource {

    /**
     * NativeFakeInterActivity.hostFor calls this before any screen is opened.
     */
    boolean hasAd(String key);

    /** Gan ad cua key vao views; tra ve view ad da render, null neu khong co ad. */
    View bind(Activity activity, String key, NativeAdViews views, Runnable onClick);

    /** Nha view cua key, ad van giu de show lan sau. */
    void unbind(String key);
}
