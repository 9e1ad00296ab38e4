package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Nguồn native MAX cho bridge Unity: giữ ad trong POOL theo key, cung cấp ad cho
 * fake-inter / split và hiển thị ad dạng view (cố định hoặc collap).
 *
 * load/discard đều post về MAIN nên POOL/LOADING được thay đổi trên main thread.
 */
public final class MaxNativeAds implements NativeAdSource {

    private static final class Entry {
        final MaxNativeAdLoader loader;
        final MaxAd ad;
        final String adUnitId;

        volatile boolean expired; // hết hạn — không show nữa

        MaxNativeAdView view; // view đang render, null nếu chưa bind
        Runnable onClick;
        String placement; // placement mới nhất, gửi kèm các event
        volatile String contentKey = ""; // title\nbody, trả qua contentKey()
        Entry(MaxNativeAdLoader loader, MaxAd ad, String adUnitId) {
            this.loader = loader;
            this.ad = ad;
            this.adUnitId = adUnitId;
        }
    }

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    /** 1 ad đang hiện dạng view cùng tài nguyên đi kèm. */
    private static final class InlineView {
        View host;
        Bitmap background; // recycle khi gỡ view
        boolean collap; // dạng collap: gỡ thì ẩn lớp phủ
        CountDownTimer timer; // đếm giờ nút tắt
    }

    public static final String SOURCE = "max";
    private static final MaxNativeAds INSTANCE = new MaxNativeAds();

    private static volatile String unityGameObject;
    private static volatile String unityMethod;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ConcurrentHashMap<String, Entry> POOL = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, MaxNativeAdLoader> LOADING = new ConcurrentHashMap<>();

    // chi safe trên MAIN
    private static final HashMap<String, InlineView> INLINE = new HashMap<>();

    private MaxNativeAds() { }

    /** Đặt gameObject + method nhận callback bên Unity và đăng ký nguồn "max". */
    public static void configure(String gameObject, String method) {
        unityGameObject = gameObject;
        unityMethod = method;
        // Registering here lets fake-inter and split screens resolve the "max" source.
        NativeAdSources.register(SOURCE, INSTANCE);
    }

    /** Load về POOL theo key Unity tự đặt. Key đang load thì loader cũ bị huỷ và thay. */
    public static void load(String key, String adUnitId) {
        // Loads and discards are both posted to MAIN, so they take effect in the order they were
        // called.
        MAIN.post(new Runnable() {
            @Override public void run() {
                startLoad(key, adUnitId);
            }
        });
    }

    public static boolean isLoaded(String key) {
        // ConcurrentHashMap rejects null keys, hence the null guard before every POOL lookup.
        // Entries that expired while a view still shows them stay in POOL but count as not loaded.
        Entry e = key == null ? null : POOL.get(key);
        return e != null && !e.expired;
    }

    /** Khoá nội dung (title\nbody) của ad đang giữ trong POOL, hoặc "" nếu không có ad. */
    public static String contentKey(String key) {
        // Unlike isLoaded, this still returns the key of an ad flagged expired while it remains in
        // POOL.
        Entry e = key == null ? null : POOL.get(key);
        return e == null ? "" : e.contentKey;
    }

    /** Huỷ ad trong POOL. */
    public static void discard(String key) {
        // Posted like load, so a discard never overtakes an earlier load for the same key.
        MAIN.post(new Runnable() {
            @Override public void run() {
                Entry e = key == null ? null : POOL.remove(key);
                if (e != null) {
                    AarBridge.log("[MAX] huy ad cu: " + key);
                    destroy(e);
                }
                // A load still in flight for the key is cancelled too, so its ad is never stored.
                MaxNativeAdLoader pending = key == null ? null : LOADING.remove(key);
                if (pending != null) destroyLoader(pending, null);
            }
        });
    }

    // cấu hình cho fake-inter / split / collap

    /** Bật theme tối cho fake-interstitial. */
    public static void setDarkTheme(boolean dark) {
        NativeFakeInterActivity.setDarkTheme(dark);
    }

    /** Chọn bố cục B (true) hoặc A cho split-screen. */
    public static void setSplitLayoutB(boolean enable) {
        NativeSplitScreenActivity.setSplitLayoutB(enable);
    }

    /** Chỉnh diện tích chạm icon thu gọn collap. */
    public static void setCollapHideTouchScale(float scale) {
        CollapHideIcon.setTouchScale(scale);
    }

    /** Bật kiểu collap Artrace. */
    public static void setCollapArtraceStyle(boolean active) {
        CollapArtraceStyle.setActive(active);
    }

    /** Hiện fake-inter với ad đang giữ trong POOL theo key. */
    public static void showFakeInter(String key, String templateName, int shownWithinSec,
            boolean autoClose, boolean transparent, int contentAlpha,
            boolean useBlur, String titleOverride, String adLabelOverride, boolean iconClosable) {
        // fake-inter của Max tự tra POOL của Max -> register trước để route về đúng.
        NativeAdSources.register(SOURCE, INSTANCE);
        Entry e = key == null ? null : POOL.get(key);
        // Set before showing so events from the fake-inter carry the template name as placement.
        if (e != null) e.placement = templateName;
        NativeFakeInterActivity.showFrom(SOURCE, key, templateName, shownWithinSec, autoClose,
                transparent, contentAlpha, useBlur, titleOverride, adLabelOverride, iconClosable);
    }

    public static void showSplit(String keys, String templateName, int shownWithinSec,
            boolean autoClose, boolean transparent, int contentAlpha,
            boolean useBlur, boolean splitLayoutA, int reloadSec, int secondValue,
            String titleOverride, String adLabelOverride, boolean adBadge) {
        // split-screen của Max tự tra POOL của Max -> register trước để route về đúng.
        NativeAdSources.register(SOURCE, INSTANCE);
        // Keys are separated by newlines: "a\nb" gives {"a", "b"}. Null or "" gives an empty
        // array, which is still passed on to the split screen.
        String[] ks = keys == null || keys.isEmpty() ? new String[0] : keys.split("\n");
        for (String k : ks) {
            Entry e = POOL.get(k);
            if (e != null) e.placement = templateName;
        }
        NativeSplitScreenActivity.showFrom(SOURCE, ks, templateName, shownWithinSec,
                autoClose, transparent, contentAlpha, useBlur, splitLayoutA, reloadSec, secondValue,
                titleOverride, adLabelOverride, adBadge);
    }

    /** Hiện ad dạng view cố định, AdChoices ở góc phải trên. */
    public static void showFixed(String key, String placement, String layoutJson) {
        showView(key, placement, layoutJson, false, Gravity.TOP | Gravity.END, null);
    }

    /**
     * Hiện ad dạng collap. Sau khi gắn view: trượt lên, lớp phủ, dời AdChoices,
     * gravity của body và icon thu gọn.
     */
    public static void showCollap(String key, String placement, String layoutJson,
            String collapId, int slideMs,
            boolean useCoverBg, int colorFrom, int colorTo, float overlayHeightRatio, int overlayFadeMs, float coverPaddingScale,
            float labelX, float labelY, int bodyGravity) {
        boolean artrace = CollapArtraceStyle.isActive();
        // Artrace style keeps AdChoices at top right and skips the AdChoices shift below. The
        // other collap style starts it at top left and moves it by labelX, labelY.
        showView(key, placement, layoutJson, true, artrace ? (Gravity.TOP | Gravity.END) : (Gravity.TOP | Gravity.START), new Runnable() {
            // Each step has its own try, so a failing effect skips only itself and the later steps
            // still run.
            @Override public void run() {
                // trượt lên trước, lớp phủ sau.
                try { if (slideMs > 0) CollapSlideIn.apply(collapId, slideMs); }
                catch (Throwable ex) { AarBridge.error("[MAX] collap truot len loi", ex); }
                try { if (useCoverBg) CollapOverlay.show(collapId, colorFrom, colorTo, overlayHeightRatio, overlayFadeMs, coverPaddingScale); }
                catch (Throwable ex) { AarBridge.error("[MAX] collap lop phu loi", ex); }
                try { if (!artrace) CollapAdChoicesShift.apply(collapId, labelX, labelY); }
                catch (Throwable ex) { AarBridge.error("[MAX] collap AdChoices loi", ex); }
                // A negative bodyGravity leaves the body gravity as the layout set it.
                try { if (bodyGravity >= 0) CollapBodyGravity.apply(collapId, bodyGravity); }
                catch (Throwable ex) { AarBridge.error("[MAX] collap body gravity loi", ex); }
                try { CollapHideIcon.apply(collapId); }
                catch (Throwable ex) { AarBridge.error("[MAX] collap icon nut thu gon loi", ex); }
            }
        });
    }

    /** Gỡ hẳn view hiện trên màn. Ad vẫn nằm trong POOL để show lần sau không phải load lại. */
    public static void hideView(String key) {
        try {
            if (removeView(key)) AarBridge.log("[MAX] go native dang view: " + key);
        } catch (Throwable e) {
            AarBridge.error("[MAX] go native dang view loi: " + key, e);
        }
    }

    private static void showView(final String key, final String placement, final String layoutJson,
            boolean collap, int gravity, final Runnable afterBind) {
        Entry entry = key == null ? null : POOL.get(key);
        try {
            // Any view already showing for this key is removed first, even when the show below
            // then fails.
            removeView(key);
            Activity activity = AarBridge.getUnityActivity();
            MaxNativeAd nativeAd = entry == null ? null : entry.ad.getNativeAd();
            // Shows only an entry that is neither flagged expired nor reported expired by the SDK;
            // otherwise Unity gets OnAdDisplayFailed.
            if (activity == null || entry == null || entry.expired
                    || nativeAd == null || nativeAd.isExpired()) {
                AarBridge.warn("[MAX] khong co ad de show dang view: " + key);
                sendDisplayFailed(key, entry, placement);
                return;
            }
            final View contentRoot = activity.findViewById(android.R.id.content);
            if (!(contentRoot instanceof ViewGroup)) {
                AarBridge.warn("[MAX] content view khong phai ViewGroup: " + key);
                sendDisplayFailed(key, entry, placement);
                return;
            }

            JsonNativeLayout.Built lb = JsonNativeLayout.build(activity, layoutJson);
            // Releasing also pulls the SDK media and AdChoices views out of any fake-inter or
            // split screen that was showing this ad.
            releaseView(entry); // 1 ad chỉ render vào 1 cây view
            entry.placement = placement;
            entry.onClick = null;
            View badgeV = lb.asset("ad_badge");
            if (badgeV instanceof TextView && (((TextView) badgeV).getText() == null
                    || ((TextView) badgeV).getText().length() == 0)) {
                ((TextView) badgeV).setText("Ad"); // designer có thể xoá nhãn Ad
            }

            // Khung AdChoices (options) đặt theo gravity, phủ toàn bộ root.
            FrameLayout wrapper = new FrameLayout(activity);
            final FrameLayout optionsFrame = new FrameLayout(activity);
            optionsFrame.setId(View.generateViewId());
            FrameLayout.LayoutParams adChoicesP = new FrameLayout.LayoutParams(WRAP, WRAP, gravity);
            wrapper.addView(optionsFrame, adChoicesP);
            // The wrapper fills the whole root, so the AdChoices gravity is measured against the
            // full layout.
            lb.root.addView(wrapper, new FrameLayout.LayoutParams(MATCH, MATCH));

            // AppLovin gắn asset qua ViewBinder theo id view.
            MaxNativeAdViewBinder.Builder builder = new MaxNativeAdViewBinder.Builder(lb.root)
                    .setOptionsContentViewGroupId(optionsFrame.getId());
            View headlineV = lb.asset("ad_headline");
            View bodyV = lb.asset("ad_body");
            View advertiserV = lb.asset("ad_advertiser");
            View iconV = lb.asset("ad_icon");
            View ctaV = lb.asset("ad_call_to_action");
            View mediaV = lb.asset("ad_media");
            // An asset is handed to the binder only when its view has the expected type; otherwise
            // the SDK does not fill it.
            if (headlineV instanceof TextView) builder.setTitleTextViewId(headlineV.getId());
            if (bodyV instanceof TextView) builder.setBodyTextViewId(bodyV.getId());
            if (advertiserV instanceof TextView) builder.setAdvertiserTextViewId(advertiserV.getId());
            if (iconV instanceof ImageView) builder.setIconImageViewId(iconV.getId());
            if (ctaV != null) builder.setCallToActionButtonId(ctaV.getId());
            if (mediaV instanceof ViewGroup) builder.setMediaContentViewGroupId(mediaV.getId());

            // The slot's own layout params are kept for the outer ad view, while the layout root
            // is made to fill it. With no params the ad fills the content view.
            ViewGroup.LayoutParams slotParams = lb.root.getLayoutParams();
            lb.root.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
            MaxNativeAdView mv = new MaxNativeAdView(builder.build(), activity);
            mv.setLayoutParams(slotParams != null ? slotParams : new FrameLayout.LayoutParams(MATCH, MATCH));
            entry.view = mv;

            if (!entry.loader.render(mv, entry.ad)) {
                AarBridge.warn("[MAX] render native dang view that bai: " + key);
                releaseView(entry);
                sendDisplayFailed(key, entry, placement);
                return;
            }

            // đổ text và ẩn các asset ad không có.
            applyAssetRules(lb, nativeAd);

            boolean mediaIsImage = NativeMediaFit.isImage(nativeAd.getMediaView(),
                    nativeAd.getMainImage() != null);
            // Artrace collap and fixed views fit the media by image type. The other collap style
            // binds the star rating and media background instead.
            if (collap && CollapArtraceStyle.isActive()) {
                NativeMediaFit.apply(lb.asset("ad_media"), mediaIsImage);
                try {
                    CollapArtraceStyle.bind(lb.root,
                            lb.asset("ad_headline"), lb.asset("ad_body"),
                            lb.asset("ad_call_to_action"), lb.asset("ad_icon"),
                            lb.asset("ad_badge"), lb.asset("ad_close_button"),
                            nativeAd.getCallToAction());
                } catch (Throwable ex) { AarBridge.error("[MAX] collap kieu Artrace loi", ex); }
            } else if (collap) {
                CollapStarRating.bind(lb.asset("ad_body"), CollapStarRating.findRatingBar(lb.root),
                        nativeAd.getBody(), nativeAd.getStarRating());
                CollapAssetBackground.bind(lb.asset("ad_media"), mediaIsImage, lb.asset("ad_icon"));
            } else {
                NativeMediaFit.apply(lb.asset("ad_media"), mediaIsImage);
            }

            InlineView inline = new InlineView();
            inline.host = mv;
            inline.collap = collap;
            // Registered before the close button, addView and blur steps, so that if any of them
            // throws, removeView in the catch block finds this entry and undoes the whole show.
            INLINE.put(key, inline);
            // nút tắt + đếm giờ; bấm thì gỡ view và báo Unity.
            inline.timer = JsonNativeLayout.setupCloseButton(lb, new View.OnClickListener() {
                @Override public void onClick(View v) { closeView(key); }
            });

            ((ViewGroup) contentRoot).addView(mv);
            JsonNativeLayout.registerAssets(mv, lb.assets);
            // The returned bitmap is kept on the InlineView so removeView can recycle it.
            if (lb.rootNode.props.useBlurBackground) {
                inline.background = JsonNativeLayout.applyBlurBackground(activity,
                        lb.root, blurSource(nativeAd), lb.rootNode.props.backgroundColor);
            }
            // Runs only once the view is in the hierarchy. Anything thrown from it lands in the
            // catch below and removes the view again.
            if (afterBind != null) afterBind.run();
            AarBridge.log("[MAX] show native dang view: " + key + " (" + placement + ")"
                    + (collap ? " collap" : ""));
        } catch (Throwable e) {
            AarBridge.error("[MAX] show native dang view loi: " + key, e);
            // removeView returns false when the failure happened before INLINE.put. The rendered
            // view is then released directly so the ad can be bound again later.
            try { if (!removeView(key) && entry != null) releaseView(entry); } catch (Throwable ignored) { }
            sendDisplayFailed(key, entry, placement);
        }
    }

    private static void applyAssetRules(JsonNativeLayout.Built layout, MaxNativeAd nativeAd) {
        View headline = layout.asset("ad_headline");
        if (headline instanceof TextView) ((TextView) headline).setText(nativeAd.getTitle());

        View body = layout.asset("ad_body");
        if (body instanceof TextView) {
            // Body and call-to-action are hidden when the ad lacks them. Headline and advertiser
            // are set even when null.
            if (nativeAd.getBody() == null) body.setVisibility(View.GONE);
            else {
                ((TextView) body).setText(nativeAd.getBody());
                body.setVisibility(View.VISIBLE);
            }
        }

        View cta = layout.asset("ad_call_to_action");
        if (cta instanceof TextView) {
            if (nativeAd.getCallToAction() == null) cta.setVisibility(View.GONE);
            else {
                ((TextView) cta).setText(nativeAd.getCallToAction());
                cta.setVisibility(View.VISIBLE);
            }
        }

        View icon = layout.asset("ad_icon");
        // The icon view is hidden when the ad has no icon.
        if (icon != null) icon.setVisibility(nativeAd.getIcon() != null ? View.VISIBLE : View.GONE);

        View advertiser = layout.asset("ad_advertiser");
        if (advertiser instanceof TextView) ((TextView) advertiser).setText(nativeAd.getAdvertiser());
    }

    /** Ảnh chính cho nền mờ; thiếu hẳn ảnh chính thì rơi về icon. */
    private static Drawable blurSource(MaxNativeAd nativeAd) {
        MaxNativeAd.MaxNativeAdImage image = nativeAd.getMainImage();
        // A main image without a drawable also falls back to the icon. The result is null when
        // neither has one.
        if (image != null && image.getDrawable() != null) return image.getDrawable();
        MaxNativeAd.MaxNativeAdImage icon = nativeAd.getIcon();
        return icon == null ? null : icon.getDrawable();
    }

    /** Người chơi bấm nút đóng: gỡ view, giữ ad trong POOL, báo OnAdDismissed. */
    private static void closeView(String key) {
        try {
            Entry entry = POOL.get(key);
            // Placement and ad unit are read before removeView, because unbind may remove an
            // expired entry from POOL and a later lookup would return null.
            String placement = entry == null ? null : entry.placement;
            String adUnit = entry == null ? null : entry.adUnitId;
            // Only the call that actually removed a showing view sends OnAdDismissed, so repeated
            // close clicks report once.
            if (removeView(key)) {
                AarBridge.log("[MAX] nguoi choi dong native dang view: " + key);
                send("OnAdDismissed", key, adUnit, placement, null);
            }
        } catch (Throwable e) {
            AarBridge.error("[MAX] dong native dang view loi: " + key, e);
        }
    }

    /** @return true nếu key có view đang hiện và vừa được gỡ. */
    private static boolean removeView(String key) {
        InlineView in = key == null ? null : INLINE.remove(key);
        if (in == null) return false;
        if (in.timer != null) in.timer.cancel();
        if (in.collap) CollapOverlay.hide();
        // For an ad already flagged expired, this also removes it from POOL and destroys its
        // loader.
        INSTANCE.unbind(key); // nhả VIEW, ad còn hạn vẫn nằm trong POOL
        detach(in.host);
        // Recycled only after the host is detached, so the bitmap is freed once it is no longer on
        // screen.
        JsonNativeLayout.recycle(in.background);
        return true;
    }

    private static void sendDisplayFailed(String key, Entry entry, String placement) {
        send("OnAdDisplayFailed", key, entry == null ? null : entry.adUnitId, placement, null);
    }

    private static void startLoad(final String key, final String adUnitId) {
        try {
            Activity activity = AarBridge.getUnityActivity();
            // No loader is created without an activity; the failure is reported at once.
            if (activity == null) {
                sendLoadFailed(key, adUnitId, "khong co Unity activity");
                return;
            }
            final MaxNativeAdLoader loader = new MaxNativeAdLoader(adUnitId, activity);
            MaxNativeAdLoader previous = LOADING.put(key, loader);
            // The replaced loader is destroyed at once. Any callback it still delivers fails the
            // LOADING check in its listener and is dropped.
            if (previous != null) destroyLoader(previous, null);

            loader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView adView, MaxAd ad) {
                    // Another load for the same key replaced this loader while it was in flight.
                    // The late ad is destroyed here so it never overwrites the newer request's
                    // result in POOL.
                    if (LOADING.get(key) != loader) { // đã bị thay giữa chừng
                        destroyLoader(loader, ad);
                        return;
                    }
                    LOADING.remove(key);
                    store(key, adUnitId, loader, ad);
                }

                @Override
                public void onNativeAdLoadFailed(String failedAdUnitId, MaxError error) {
                    // chỉ xử lý nếu loader này vẫn là loader đang load của key.
                    if (LOADING.remove(key, loader)) {
                        destroyLoader(loader, null);
                        sendLoadFailed(key, adUnitId, error == null ? "" : error.getCode() + " " + error.getMessage());
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {
                    Entry entry = POOL.get(key);
                    // OnAdClicked is sent first, then the callback from bind. showView clears
                    // onClick, so clicks on those views only report the event.
                    send("OnAdClicked", key, adUnitId, entry == null ? null : entry.placement, null);
                    if (entry != null && entry.onClick != null) entry.onClick.run();
                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {
                    handleExpired(key);
                }
            });
            loader.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    sendRevenue(key, ad);
                }
            });
            loader.loadAd();
        } catch (Throwable e) {
            LOADING.remove(key);
            AarBridge.error("[MAX] goi load native loi: " + key, e);
            sendLoadFailed(key, adUnitId, String.valueOf(e));
        }
    }

    private static void store(String key, String adUnitId, MaxNativeAdLoader loader, MaxAd ad) {
        try {
            MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
            // An ad without native data counts as a load failure, and its loader is destroyed.
            if (nativeAd == null) {
                destroyLoader(loader, ad);
                sendLoadFailed(key, adUnitId, "ad khong co du lieu native");
                return;
            }
            Entry entry = new Entry(loader, ad, adUnitId);
            entry.contentKey = contentKeyOf(nativeAd);
            // A successful load under a key that already holds an ad replaces that ad, and first
            // takes down any view that shows the key. OnAdLoaded is sent in both cases.
            removeView(key);
            Entry previous = POOL.put(key, entry);
            if (previous != null) { // load đè lên ad đang giữ: dọn của cũ cho khỏi rò
                AarBridge.warn("[MAX] load de len ad dang giu: " + key);
                destroy(previous);
            }
            send("OnAdLoaded", key, adUnitId, null, null);
        } catch (Throwable e) {
            AarBridge.error("[MAX] luu ad loi: " + key, e);
            sendLoadFailed(key, adUnitId, String.valueOf(e));
        }
    }

    private static void handleExpired(final String key) {
        Entry entry = POOL.get(key);
        // Repeated expiry callbacks are ignored once the flag is set, so OnAdExpired is sent at
        // most once per entry.
        if (entry == null || entry.expired) return;
        entry.expired = true; // đánh dấu để không show ad hết hạn
        AarBridge.log("[MAX] native het han: " + key);
        if (entry.view == null) { // chưa ai gắn view thì dọn luôn; có view thì unbind sẽ thu.
            // The two-argument remove drops only this exact entry, so an ad stored under the key
            // afterwards is left alone.
            POOL.remove(key, entry);
            destroy(entry);
        }
        // Sent even when the entry stays in POOL because a view still shows it. isLoaded already
        // reports false from here on.
        send("OnAdExpired", key, entry.adUnitId, entry.placement, null);
    }

    private static String contentKeyOf(MaxNativeAd nativeAd) {
        // Both parts are trimmed. For title " Play now " and a null body the key is "Play now\n".
        // It is "" only when both are empty.
        String title = nativeAd.getTitle() == null ? "" : nativeAd.getTitle().trim();
        String body = nativeAd.getBody() == null ? "" : nativeAd.getBody().trim();
        return title.isEmpty() && body.isEmpty() ? "" : title + "\n" + body;
    }

    /** Huỷ hẳn ad: nhả view rồi huỷ loader. */
    private static void destroy(Entry entry) {
        entry.onClick = null;
        releaseView(entry);
        destroyLoader(entry.loader, entry.ad);
    }

    private static void destroyLoader(MaxNativeAdLoader loader, MaxAd ad) {
        try {
            if (ad != null) loader.destroy(ad);
            loader.destroy();
        } catch (Throwable e) {
            AarBridge.error("[MAX] huy loader loi", e);
        }
    }

    /** Nhả view đang render (recycle) — KHÔNG huỷ ad. */
    private static void releaseView(Entry entry) {
        // The field is cleared before recycle, so even a throwing recycle leaves the entry
        // unbound, and handleExpired may then destroy it directly.
        MaxNativeAdView mv = entry.view;
        entry.view = null;
        if (mv != null) {
            try { mv.recycle(); }
            catch (Throwable e) { AarBridge.error("[MAX] recycle view loi", e); }
        }
        // media/options là view của SDK: gỡ khỏi cha cũ để gắn lại được
        MaxNativeAd nativeAd = entry.ad.getNativeAd();
        if (nativeAd != null) {
            detach(nativeAd.getMediaView());
            detach(nativeAd.getOptionsView());
        }
    }

    /**
     * Does nothing for a null view or one without a parent.
     */
    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    // ---- NativeAdSource (cho fake-inter / split lấy ad Max đang có trong POOL) ----

    @Override
    public boolean hasAd(String key) {
        return isLoaded(key);
    }

    @Override
    public View bind(Activity activity, final String key, NativeAdViews lv, final Runnable onClick) {
        Entry entry = key == null ? null : POOL.get(key);
        if (entry == null || entry.expired) return null;
        try {
            MaxNativeAd nativeAd = entry.ad.getNativeAd();
            // Returning null means no ad; this also happens when the layout's media slot cannot
            // hold child views.
            if (nativeAd == null || nativeAd.isExpired() || !(lv.media instanceof ViewGroup)) return null;
            releaseView(entry); // 1 ad chỉ render vào 1 cây view

            // khung media của SDK, phủ kín slot media.
            ViewGroup media = (ViewGroup) lv.media;
            FrameLayout mediaFrame = new FrameLayout(activity);
            mediaFrame.setId(View.generateViewId());
            media.addView(mediaFrame, new FrameLayout.LayoutParams(MATCH, MATCH));

            // khung AdChoices (options) theo gravity + lề của bố cục, mặc định góc phải trên.
            FrameLayout optionsFrame = new FrameLayout(activity);
            optionsFrame.setId(View.generateViewId());
            // A gravity of 0 means the layout gave none, and top right is used.
            int chGravity = lv.adChoicesGravity != 0 ? lv.adChoicesGravity : (Gravity.TOP | Gravity.END);
            FrameLayout.LayoutParams optionsParams = new FrameLayout.LayoutParams(WRAP, WRAP, chGravity);
            optionsParams.setMargins(lv.adChoicesMargin, lv.adChoicesMargin, lv.adChoicesMargin, lv.adChoicesMargin);
            media.addView(optionsFrame, optionsParams);

            // idOf throws on a null view, so headline, body, icon and cta are required. A missing
            // one ends in the catch and bind returns null. Advertiser alone is optional.
            MaxNativeAdViewBinder.Builder builder = new MaxNativeAdViewBinder.Builder(lv.root)
                    .setTitleTextViewId(idOf(lv.headline))
                    .setBodyTextViewId(idOf(lv.body))
                    .setIconImageViewId(idOf(lv.icon))
                    .setCallToActionButtonId(idOf(lv.cta))
                    .setMediaContentViewGroupId(mediaFrame.getId())
                    .setOptionsContentViewGroupId(optionsFrame.getId());
            if (lv.advertiser != null) builder.setAdvertiserTextViewId(idOf(lv.advertiser));

            lv.root.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
            MaxNativeAdView mv = new MaxNativeAdView(builder.build(), activity);
            entry.view = mv;
            // The click callback belongs to this binding. It is cleared on every failure path and
            // by unbind.
            entry.onClick = onClick;
            if (!entry.loader.render(mv, entry.ad)) {
                AarBridge.warn("[MAX] render native that bai: " + key);
                entry.onClick = null;
                releaseView(entry);
                return null;
            }

            boolean hasPhoto = nativeAd.getMainImage() != null;
            NativeMediaFit.apply(mediaFrame, NativeMediaFit.isImage(nativeAd.getMediaView(), hasPhoto));
            lv.setTexts(nativeAd.getTitle(), nativeAd.getAdvertiser(), nativeAd.getBody(), nativeAd.getCallToAction());
            lv.setExtras(null, null, null);
            // The icon slot is only changed when the ad has no icon.
            if (nativeAd.getIcon() == null) lv.setIcon(false, null);
            return mv;
        } catch (Throwable e) {
            AarBridge.error("[MAX] gan ad vao bo cuc loi: " + key, e);
            if (entry != null) {
                entry.onClick = null;
                releaseView(entry);
            }
            return null;
        }
    }

    @Override
    public void unbind(String key) {
        Entry e = key == null ? null : POOL.get(key);
        if (e == null) return;
        try {
            e.onClick = null;
            releaseView(e);
            // An entry that expired while shown is only cleaned up here, when its view is
            // released. remove(key, e) makes sure a newer entry stored under the same key is not
            // destroyed.
            if (e.expired && POOL.remove(key, e)) destroy(e);
        } catch (Throwable ex) {
            AarBridge.error("[MAX] go view loi: " + key, ex);
        }
    }

    private static int idOf(View v) {
        // The binder matches assets by id, so a view without one gets a generated id.
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        return v.getId();
    }

    // ---- gửi callback sang Unity ----

    private static void sendLoadFailed(String key, String adUnitId, String msg) {
        send("OnAdLoadFailed", key, adUnitId, null, msg);
    }

    private static void sendRevenue(String key, MaxAd ad) {
        if (ad == null) return;
        try {
            Entry entry = POOL.get(key);
            JSONObject data = baseData(key, ad.getAdUnitId(), entry == null ? null : entry.placement);
            data.put("Revenue", ad.getRevenue());
            data.put("NetworkName", ad.getNetworkName());
            // A missing format is reported as NATIVE.
            data.put("AdFormat", ad.getFormat() == null ? "NATIVE" : ad.getFormat().getLabel());
            AarBridge.sendToUnity(unityGameObject, unityMethod, "OnAdRevenue", data);
        } catch (Throwable e) {
            AarBridge.error("[MAX] gui revenue loi", e);
        }
    }

    private static void send(String eventName, String key, String adUnitId, String placement, String loadError) {
        try {
            JSONObject data = baseData(key, adUnitId, placement);
            if (loadError != null) data.put("AdLoadError", loadError);
            AarBridge.sendToUnity(unityGameObject, unityMethod, eventName, data);
        } catch (Throwable e) {
            AarBridge.error("[MAX] gui event " + eventName + " loi", e);
        }
    }

    private static JSONObject baseData(String key, String adUnitId, String placement) throws Exception {
        JSONObject data = new JSONObject();
        data.put("AdProvider", "Applovin");
        data.put("AdType", "Native");
        data.put("AdUnitName", key);
        data.put("AdUnitId", adUnitId);
        // A null placement, as on load events, is sent as "Unknown".
        data.put("Placement", placement == null ? "Unknown" : placement);
        return data;
    }
}
