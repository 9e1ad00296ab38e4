// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the ad view that holds the
// binder's layout and into which a loader renders an ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {
    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        addView(binder.mainView);
    }

    /** The container the ad's AdChoices view goes into, or null when the binder names none. */
    public ViewGroup getOptionsContentViewGroup() {
        View v = findViewById(binder.optionsContentId);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /** Drops what render attached: the media and AdChoices views and the click listener. */
    public void recycle() {
        clear(binder.mediaContentId);
        clear(binder.optionsContentId);
        View cta = findViewById(binder.callToActionId);
        if (cta != null) cta.setOnClickListener(null);
    }

    private void clear(int containerId) {
        View v = findViewById(containerId);
        if (v instanceof ViewGroup) ((ViewGroup) v).removeAllViews();
    }
}
