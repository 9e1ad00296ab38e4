/*
 * Wraps one inflated native_ad_card and its child views so a NativeAdSource can fill them.
 * setTexts, setExtras and setIcon hide any view whose value is missing, so the card closes up
 * around the fields present, and titleOverride, when set, replaces the headline.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b100.ads.admob.R.id;

/** The card (layout native_ad_card) that a NativeAdSource binds an ad into. */
public final class NativeAdViews {
    final View root;
    final View media;
    final TextView headline;
    final TextView body;
    final TextView advertiser;
    final ImageView icon;
    final TextView cta;
    final TextView price;
    final TextView store;
    final RatingBar stars;
    final TextView badge;
    /** AdChoices gravity in the media slot, 0 = top right; margin in px. */
    int adChoicesGravity;
    int adChoicesMargin;
    /** Shown in place of the ad's title when not empty. */
    String titleOverride;

    NativeAdViews(Activity activity) {
        // Inflated with a null parent, so the root has no layout params until a caller adds it, as
        // NativeFakeInterActivity.buildContent does.
        root = activity.getLayoutInflater().inflate(R.layout.native_ad_card, null);
        media = root.findViewById(id.ad_media);
        headline = root.findViewById(id.ad_headline);
        body = root.findViewById(id.ad_body);
        advertiser = root.findViewById(id.ad_advertiser);
        icon = root.findViewById(id.ad_app_icon);
        cta = root.findViewById(id.ad_call_to_action);
        price = root.findViewById(id.ad_price);
        store = root.findViewById(id.ad_store);
        stars = root.findViewById(id.ad_stars);
        badge = root.findViewById(R.id.ad_badge);
    }

    void setTexts(String title, String advertiserText, String bodyText, String ctaText) {
        // A null or empty override leaves the ad's own title.
        show(headline, TextUtils.isEmpty(titleOverride) ? title : titleOverride);
        show(advertiser, advertiserText);
        show(body, bodyText);
        show(cta, ctaText);
    }

    void setExtras(String priceText, String storeText, Double starRating) {
        show(price, priceText);
        show(store, storeText);
        // Any non-null rating shows the bar, 0.0 included; null hides it.
        if (starRating != null) stars.setRating(starRating.floatValue());
        stars.setVisibility(starRating != null ? View.VISIBLE : View.GONE);
    }

    void setIcon(boolean hasIcon, Drawable drawable) {
        // hasIcon with a null drawable leaves the view visible with whatever image it already
        // holds.
        if (hasIcon && drawable != null) icon.setImageDrawable(drawable);
        icon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view, e.g. an ad with no price leaves price GONE.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
