/*
 * Shows one native ad from a registered NativeAdSource full screen. showFrom uses hostFor to
 * confirm that the Unity activity and an ad exist, then starts the screen with an intent from
 * intent(). onCreate reads the extras, paints a backdrop, binds the first key, optionally blurs
 * the backdrop and adds a countdown close control. Every key that bound is recorded in bound and
 * unbound once by release, which both finish and onDestroy call.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fake interstitial: man toan phan hien 1 ad native cua mot NativeAdSource trong the native_ad_card.
 * Nen, nen mo, nut dong, dem gio, nhan Ad va unbind dung chung voi NativeSplitScreenActivity.
 */
public class NativeFakeInterActivity extends Activity {

    /**
     * Extra names also used by the split screen through intent(); intent() sets neither
     * EXTRA_ICON_CLOSABLE nor EXTRA_AD_BADGE, so without them onCreate's defaults apply.
     */
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_KEYS = "keys";
    static final String EXTRA_TEMPLATE = "templateName";
    static final String EXTRA_SHOWN_WITHIN_SEC = "shownWithinSec";
    static final String EXTRA_AUTO_CLOSE = "autoClose";
    static final String EXTRA_TRANSPARENT = "transparent";
    static final String EXTRA_CONTENT_ALPHA = "contentAlpha";
    static final String EXTRA_USE_BLUR = "useBlur";
    static final String EXTRA_TITLE_OVERRIDE = "titleOverride";
    static final String EXTRA_AD_LABEL_OVERRIDE = "adLabelOverride";
    static final String EXTRA_ICON_CLOSABLE = "iconClosable";
    static final String EXTRA_AD_BADGE = "adBadge";

    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Static and volatile: setDarkTheme may be called from any thread, and the new value applies
     * to screens created and cards bound afterwards.
     */
    private static volatile boolean darkTheme;

    /**
     * Main-looper handler that runs the close countdown; release removes everything posted to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    NativeAdSource source;
    String[] keys;
    private String titleOverride;
    private String adLabel;
    private boolean showBadge;
    private boolean autoClose;
    private boolean iconClosable;
    private int remainingSec;
    private TextView closeControl;
    private Bitmap blur;
    private boolean released;
    /** Key dang gan vao man nay, unbind khi dong. */
    final List<String> bound = new ArrayList<>();

    public static void setDarkTheme(boolean dark) {
        darkTheme = dark;
    }

    static void showFrom(String source, String key, String templateName, int shownWithinSec,
            boolean autoClose, boolean transparent, int contentAlpha, boolean useBlur,
            String titleOverride, String adLabelOverride, boolean iconClosable) {
        // A single-key array, so hostFor checks only this key.
        String[] keys = { key };
        Activity from = hostFor(source, keys);
        if (from == null) return;
        Intent intent = intent(from, NativeFakeInterActivity.class, source, keys, templateName, shownWithinSec,
                autoClose, transparent, contentAlpha, useBlur, titleOverride, adLabelOverride);
        // Added here rather than in intent(), so only this screen's launcher sets it.
        intent.putExtra(EXTRA_ICON_CLOSABLE, iconClosable);
        from.startActivity(intent);
    }

    /** Activity Unity de mo man, null (kem canh bao) khi khong co activity, nguon hoac ad. */
    static Activity hostFor(String sourceName, String[] keys) {
        Activity activity = AarBridge.getUnityActivity();
        NativeAdSource src = NativeAdSources.get(sourceName);
        boolean hasAd = false;
        // One key with an ad is enough; with no source registered, every check is false.
        for (String k : keys) hasAd |= src != null && src.hasAd(k);
        if (activity == null || !hasAd) {
            AarBridge.warn("khong mo man native: activity " + (activity != null) + ", nguon " + sourceName
                    + (src != null ? "" : " chua dang ky") + ", khong key nao co ad");
            return null;
        }
        return activity;
    }

    static Intent intent(Activity from, Class<? extends Activity> screen, String source, String[] keys,
            String templateName, int shownWithinSec, boolean autoClose, boolean transparent, int contentAlpha,
            boolean useBlur, String titleOverride, String adLabelOverride) {
        return new Intent(from, screen)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_KEYS, keys)
                .putExtra(EXTRA_TEMPLATE, templateName)
                .putExtra(EXTRA_SHOWN_WITHIN_SEC, shownWithinSec)
                .putExtra(EXTRA_AUTO_CLOSE, autoClose)
                .putExtra(EXTRA_TRANSPARENT, transparent)
                .putExtra(EXTRA_CONTENT_ALPHA, contentAlpha)
                .putExtra(EXTRA_USE_BLUR, useBlur)
                .putExtra(EXTRA_TITLE_OVERRIDE, titleOverride)
                .putExtra(EXTRA_AD_LABEL_OVERRIDE, adLabelOverride);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the blur needs the bound card's image, so it follows buildContent, and
        // the close control comes last so it is drawn above the card.
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        source = NativeAdSources.get(in.getStringExtra(EXTRA_SOURCE));
        keys = in.getStringArrayExtra(EXTRA_KEYS);
        titleOverride = in.getStringExtra(EXTRA_TITLE_OVERRIDE);
        String label = in.getStringExtra(EXTRA_AD_LABEL_OVERRIDE);
        // A null or empty label falls back to "Ad".
        adLabel = TextUtils.isEmpty(label) ? "Ad" : label;
        // Defaults to true when the launcher did not set it.
        showBadge = in.getBooleanExtra(EXTRA_AD_BADGE, true);
        autoClose = in.getBooleanExtra(EXTRA_AUTO_CLOSE, false);
        iconClosable = in.getBooleanExtra(EXTRA_ICON_CLOSABLE, false);
        // Negative values become 0, so the close control is ready on the first posted run.
        remainingSec = Math.max(0, in.getIntExtra(EXTRA_SHOWN_WITHIN_SEC, 0));
        AarBridge.log("[NATIVE] mo " + getClass().getSimpleName() + " (" + in.getStringExtra(EXTRA_TEMPLATE) + ")");

        FrameLayout screen = new FrameLayout(this);
        setContentView(screen);
        // Trong suot: mau theme voi alpha contentAlpha de game hien qua.
        int backdrop = color(darkTheme ? R.color.native_screen_dark_backdrop : R.color.native_screen_light_backdrop);
        if (in.getBooleanExtra(EXTRA_TRANSPARENT, false)) {
            // Clamped to 0..255, so 300 becomes 255; the alpha then replaces the top byte and
            // keeps RGB, so 128 turns 0xFFRRGGBB into 0x80RRGGBB.
            int alpha = Math.max(0, Math.min(255, in.getIntExtra(EXTRA_CONTENT_ALPHA, 255)));
            backdrop = (alpha << 24) | (backdrop & 0x00FFFFFF);
        }
        screen.setBackgroundColor(backdrop);

        // A missing source or missing keys skips binding; the early return below means no close
        // control and no countdown is posted.
        NativeAdViews first = source == null || keys == null ? null : buildContent(screen);
        if (first == null) {
            AarBridge.warn("[NATIVE] khong gan duoc ad, dong man");
            finish();
            return;
        }
        if (in.getBooleanExtra(EXTRA_USE_BLUR, false)) {
            // The backdrop color, translucent or not, is drawn over the blurred image; with no
            // image found, the screen is just painted that color.
            blur = JsonNativeLayout.applyBlurBackground(this, screen, imageOf(first), backdrop);
        }
        addCloseControl(screen);
    }

    /** Dung noi dung giua man; tra ve the da gan ad dau tien, null neu khong gan duoc. */
    NativeAdViews buildContent(FrameLayout screen) {
        NativeAdViews views = new NativeAdViews(this);
        // Only keys[0] is bound here; any further keys in the array are not shown by this screen.
        View ad = bindCard(keys[0], views);
        if (ad == null) return null;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER);
        // The 64 dp top margin clears the close control, which sits 16 dp from the top and, when
        // iconClosable, is 32 dp tall, ending at 48 dp.
        lp.setMargins(dp(24), dp(64), dp(24), dp(24));
        screen.addView(ad, lp);
        return views;
    }

    /** Gan ad cua key vao the views theo theme, override va nhan Ad; tra ve view ad hoac null. */
    View bindCard(String key, NativeAdViews views) {
        int text = color(darkTheme ? R.color.native_screen_dark_text : R.color.native_screen_light_text);
        // Colors are set on every bind, so a theme change applies to the next card bound.
        views.root.setBackgroundColor(color(darkTheme ? R.color.native_screen_dark_card : R.color.native_screen_light_card));
        // Only these five views are recolored; the call to action and the badge keep their own
        // colors.
        for (TextView tv : new TextView[] { views.headline, views.body, views.advertiser, views.price, views.store }) {
            tv.setTextColor(text);
        }
        views.titleOverride = titleOverride;
        views.badge.setText(adLabel);
        views.badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        // Bam vao ad: MaxNativeAds da gui OnAdClicked, man dong lai.
        View ad = source.bind(this, key, views, new Runnable() {
            @Override public void run() { finish(); }
        });
        // Only keys that bound join bound, so release never unbinds a key this screen did not
        // take.
        if (ad != null) bound.add(key);
        return ad;
    }

    /** Anh cua ad cho nen mo: drawable dau tien trong slot media, khong thi icon. */
    private static Drawable imageOf(NativeAdViews views) {
        // Media takes precedence over the icon; null makes applyBlurBackground use a flat color.
        Drawable d = firstDrawable(views.media);
        return d != null ? d : views.icon.getDrawable();
    }

    private static Drawable firstDrawable(View v) {
        // Searches depth first, so the first ImageView that has a drawable wins.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return ((ImageView) v).getDrawable();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Drawable d = firstDrawable(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    /** Nut dong o goc tren: dem nguoc shownWithinSec giay roi hien (autoClose: tu dong man). */
    private void addCloseControl(FrameLayout screen) {
        closeControl = new TextView(this);
        closeControl.setGravity(Gravity.CENTER);
        closeControl.setTextColor(color(R.color.native_screen_close_text));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color(R.color.native_screen_close));
        FrameLayout.LayoutParams lp;
        if (iconClosable) {
            bg.setShape(GradientDrawable.OVAL);
            lp = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.END);
        } else {
            bg.setCornerRadius(dp(16));
            closeControl.setPadding(dp(12), dp(6), dp(12), dp(6));
            lp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.END);
        }
        closeControl.setBackground(bg);
        lp.setMargins(dp(16), dp(16), dp(16), dp(16));
        screen.addView(closeControl, lp);
        // Trace with remainingSec 2: the first run shows "2", one second later "1", and the third
        // run finds 0 and either finishes (autoClose) or gives the control its final text and a
        // click listener. Until then the control has no listener, so taps do nothing.
        handler.post(new Runnable() {
            @Override public void run() {
                if (remainingSec > 0) {
                    closeControl.setText(String.valueOf(remainingSec--));
                    handler.postDelayed(this, 1000);
                } else if (autoClose) {
                    finish();
                } else {
                    // The symbol suits the 32 dp round control; the pill shape shows the word.
                    closeControl.setText(iconClosable ? "\u2715" : "Close");
                    closeControl.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { finish(); }
                    });
                }
            }
        });
    }

    /** Dong man: dung hen gio, unbind moi ad (ad van trong pool). */
    @Override
    public void finish() {
        // release runs first, so removing the handler callbacks stops the countdown before it can
        // call finish again.
        release();
        super.finish();
    }

    /** Man bi huy (ke ca khong qua finish): nha ad, recycle nen mo khi khong con ve nua. */
    @Override
    protected void onDestroy() {
        // Covers destruction that did not go through finish; the released flag turns a second call
        // into a no-op.
        release();
        // The blur bitmap is recycled only here, once the window can no longer draw it.
        JsonNativeLayout.recycle(blur);
        blur = null;
        super.onDestroy();
    }

    void release() {
        // Ensures each ad is unbound once even though both finish and onDestroy call this.
        if (released) return;
        released = true;
        handler.removeCallbacksAndMessages(null);
        if (source != null) {
            for (String k : bound) source.unbind(k);
        }
        bound.clear();
    }

    int color(int res) {
        // Resolves the color against this activity's theme.
        return getResources().getColor(res, getTheme());
    }

    int dp(float value) {
        // Rounded, so 24 dp at density 2.625 gives 63 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
