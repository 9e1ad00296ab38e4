// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the assets of one native ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class MaxNativeAd {

    public static final class MaxNativeAdImage {
        private final Drawable drawable;

        MaxNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String title;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final Double starRating;
    private final MaxNativeAdImage icon;
    private final MaxNativeAdImage mainImage;
    private final ImageView mediaView;
    private final TextView optionsView;
    boolean expired;
    boolean destroyed;

    MaxNativeAd(Context context, String title, String body, String callToAction, String advertiser,
            Double starRating, Drawable icon, Drawable mainImage) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.starRating = starRating;
        this.icon = icon == null ? null : new MaxNativeAdImage(icon);
        this.mainImage = mainImage == null ? null : new MaxNativeAdImage(mainImage);
        // The media view shows the main image; an ad without one has no media view.
        if (mainImage != null) {
            // Always an ImageView here, so never video, as an SDK media view can be.
            mediaView = new ImageView(context);
            mediaView.setImageDrawable(mainImage);
        } else {
            mediaView = null;
        }
        // A fixed AdChoices label here; the SDK supplies the network's own options view.
        optionsView = new TextView(context);
        optionsView.setText("AdChoices");
        optionsView.setTextSize(8f);
    }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public String getCallToAction() { return callToAction; }

    public String getAdvertiser() { return advertiser; }

    public Double getStarRating() { return starRating; }

    public MaxNativeAdImage getIcon() { return icon; }

    public MaxNativeAdImage getMainImage() { return mainImage; }

    public View getMediaView() { return mediaView; }

    public View getOptionsView() { return optionsView; }

    public boolean isExpired() { return expired; }
}
