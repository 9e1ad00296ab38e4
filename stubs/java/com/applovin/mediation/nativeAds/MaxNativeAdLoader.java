// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): loads the ad that the host put
// on offer for an ad unit with offerAd, answers on the main looper, renders it into a
// MaxNativeAdView and lets the host expire it with expireAds.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaxNativeAdLoader {

    private static final class Offer {
        String title, body, callToAction, advertiser;
        Double starRating;
        Drawable icon, mainImage;
        double revenue;
    }

    private static final Map<String, Offer> OFFERS = new HashMap<>();
    /** Loaders whose ad is loaded and not destroyed, so that expireAds can reach them. */
    private static final List<MaxNativeAdLoader> LIVE = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final Context context;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private final List<MaxAd> loaded = new ArrayList<>();
    private final List<MaxAd> paid = new ArrayList<>();
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    /** The host's part: every later load for this ad unit gets a new ad with these assets. */
    public static void offerAd(String adUnitId, String title, String body, String callToAction,
            String advertiser, Double starRating, Drawable icon, Drawable mainImage, double revenue) {
        Offer o = new Offer();
        o.title = title;
        o.body = body;
        o.callToAction = callToAction;
        o.advertiser = advertiser;
        o.starRating = starRating;
        o.icon = icon;
        o.mainImage = mainImage;
        o.revenue = revenue;
        OFFERS.put(adUnitId, o);
    }

    /** The host's part: every loaded ad of this ad unit expires and its loader's listener hears it. */
    public static void expireAds(String adUnitId) {
        for (MaxNativeAdLoader loader : new ArrayList<>(LIVE)) {
            if (!loader.adUnitId.equals(adUnitId)) continue;
            for (MaxAd ad : new ArrayList<>(loader.loaded)) {
                ad.getNativeAd().expired = true;
                if (loader.listener != null) loader.listener.onNativeAdExpired(ad);
            }
        }
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd() {
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (destroyed || listener == null) return;
                Offer o = OFFERS.get(adUnitId);
                if (o == null) {
                    listener.onNativeAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                    return;
                }
                MaxAd ad = new MaxAd(adUnitId, o.revenue, new MaxNativeAd(context, o.title, o.body,
                        o.callToAction, o.advertiser, o.starRating, o.icon, o.mainImage));
                loaded.add(ad);
                if (!LIVE.contains(MaxNativeAdLoader.this)) LIVE.add(MaxNativeAdLoader.this);
                listener.onNativeAdLoaded(null, ad);
            }
        });
    }

    /** Fills the binder's views with the ad; false for an ad that is destroyed or expired. */
    public boolean render(MaxNativeAdView view, final MaxAd ad) {
        MaxNativeAd nativeAd = ad.getNativeAd();
        if (destroyed || nativeAd.destroyed || nativeAd.expired) return false;
        MaxNativeAdViewBinder b = view.binder;
        setText(view.findViewById(b.titleId), nativeAd.getTitle());
        setText(view.findViewById(b.bodyId), nativeAd.getBody());
        setText(view.findViewById(b.advertiserId), nativeAd.getAdvertiser());
        View cta = view.findViewById(b.callToActionId);
        setText(cta, nativeAd.getCallToAction());
        View icon = view.findViewById(b.iconId);
        if (icon instanceof ImageView && nativeAd.getIcon() != null) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        attach(view.findViewById(b.mediaContentId), nativeAd.getMediaView());
        attach(view.findViewById(b.optionsContentId), nativeAd.getOptionsView());
        if (cta != null) {
            // Only the CTA reports clicks in this stub; the SDK also tracks clicks on the other
            // bound asset views.
            cta.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (listener != null) listener.onNativeAdClicked(ad);
                }
            });
        }
        // Revenue is paid once per ad on its first successful render here, while the SDK reports
        // it when it counts an impression.
        if (!paid.contains(ad)) {
            paid.add(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }
        return true;
    }

    public void destroy(MaxAd ad) {
        ad.getNativeAd().destroyed = true;
        loaded.remove(ad);
    }

    public void destroy() {
        destroyed = true;
        LIVE.remove(this);
    }

    private static void setText(View v, String text) {
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    private static void attach(View container, View child) {
        if (container instanceof ViewGroup && child != null) ((ViewGroup) container).addView(child);
    }
}
