// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): which views of a layout take
// which asset, by view id.
package com.applovin.mediation.nativeAds;

import android.view.View;

public final class MaxNativeAdViewBinder {
    final View mainView;
    int titleId = View.NO_ID;
    int bodyId = View.NO_ID;
    int advertiserId = View.NO_ID;
    int iconId = View.NO_ID;
    int callToActionId = View.NO_ID;
    int mediaContentId = View.NO_ID;
    int optionsContentId = View.NO_ID;

    private MaxNativeAdViewBinder(View mainView) {
        this.mainView = mainView;
    }

    public static final class Builder {
        private final MaxNativeAdViewBinder binder;

        public Builder(View mainView) {
            binder = new MaxNativeAdViewBinder(mainView);
        }

        public Builder setTitleTextViewId(int id) { binder.titleId = id; return this; }

        public Builder setBodyTextViewId(int id) { binder.bodyId = id; return this; }

        public Builder setAdvertiserTextViewId(int id) { binder.advertiserId = id; return this; }

        public Builder setIconImageViewId(int id) { binder.iconId = id; return this; }

        public Builder setCallToActionButtonId(int id) { binder.callToActionId = id; return this; }

        public Builder setMediaContentViewGroupId(int id) { binder.mediaContentId = id; return this; }

        public Builder setOptionsContentViewGroupId(int id) { binder.optionsContentId = id; return this; }

        /**
         * Returns the builder's own binder, so any setter called afterwards still changes it; the
         * SDK's build makes a separate binder.
         */
        public MaxNativeAdViewBinder build() { return binder; }
    }
}
