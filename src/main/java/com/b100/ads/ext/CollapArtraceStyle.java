package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Kieu "Artrace" cho collapsible native: chinh lai nen panel, chu, CTA, anh va nut hide.
 * Kich thuoc/vi tri panel KHONG DOI (khong set LayoutParams).
 */
public final class CollapArtraceStyle {

    // Bang mau/kich thuoc.
    static final int   PANEL_COLOR    = 0xFFEFF8FF; // #EFF8FF nen panel
    static final int   PANEL_STROKE_COLOR = 0xFFD9D9D9; // vien panel
    static final float PANEL_STROKE_DP = 1f;
    static final float PANEL_TOP_RADIUS_DP = 15f;
    static final float CLOSE_ALPHA   = 0.90f; // do trong suot X = 90%
    static final int   CTA_START_COLOR = 0xFFFF2149;
    static final int   CTA_END_COLOR   = 0xFFFF43CA;
    static final float CTA_RADIUS_DP = 36f; // bo goc CTA (dp)
    static final float ICON_RADIUS_DP = 4f;

    static final float BODY_LINE_MULT  = 0.6f; // he so nhan line spacing body
    static final float BODY_LINE_EXTRA_DP = 4f; // dem them 4dp vao line spacing body
    static final int   HEADLINE_MAX_LENGTH = 40;

    private static volatile boolean active = false;

    public static void setActive(boolean value) { active = value; }
    public static boolean isActive() { return active; }

    private CollapArtraceStyle() {}

    /**
     * Tim layout collapsible native (cung cach CollapHideIcon) va chinh
     * lai panel/text/CTA. Panel giu nguyen kich thuoc; loi chi bo qua kieu Artrace.
     */
    public static void apply(String buttonText, String nativeAdUnitId) {
        // An empty target is refused because CollapHideIcon clears the hide button's text to "",
        // so an empty string would match a button that is already decorated.
        if (buttonText == null || buttonText.isEmpty()) return;
        try {
            Activity activity = AarBridge.getUnityActivity();
            if (activity == null) return;
            View contentView = activity.findViewById(android.R.id.content);
            if (!(contentView instanceof ViewGroup)) {
                AarBridge.warn("content view khong phai ViewGroup, bo qua kieu Artrace");
                return;
            }
            ViewGroup content = (ViewGroup) contentView;
            Button hideButton = CollapHideIcon.findButtonByText(content, buttonText);
            if (hideButton == null || !(hideButton.getParent() instanceof ViewGroup)) {
                AarBridge.warn("khong tim thay collapsible native de dat kieu Artrace");
                return;
            }
            View child = hideButton;
            ViewParent parent = hideButton.getParent();
            // Climb to the direct child of content, which is the root of the ad that holds the
            // hide button.
            while (parent instanceof View && parent != content) {
                child = (View) parent;
                parent = child.getParent();
            }
            // Only a NativeAdView exposes the headline, body, CTA and icon views used below.
            if (!(child instanceof NativeAdView)) {
                AarBridge.warn("collapsible native khong phai NativeAdView, bo qua kieu Artrace");
                return;
            }
            NativeAdView nativeAdView = (NativeAdView) child;
            // When no NativeAd is returned, ctaText is null and the CTA keeps the text already
            // bound.
            NativeAd nativeAd = AarBridge.getNativeAd(nativeAdUnitId);
            String cta = nativeAd == null ? null : nativeAd.getCallToAction();
            // The hide button's direct parent is treated as the panel layout, so the panel and the
            // badge are searched only among its direct children.
            bind(
                (ViewGroup) hideButton.getParent(),
                nativeAdView.getHeadlineView(),
                nativeAdView.getBodyView(),
                nativeAdView.getCallToActionView(),
                nativeAdView.getIconView(),
                findBadge((ViewGroup) hideButton.getParent()),
                hideButton,
                cta
            );
        } catch (Throwable t) {
            // Any failure is logged and swallowed, and changes already applied to views stay in
            // place.
            AarBridge.error("dat kieu Artrace cho collapsible native loi", t);
        }
    }

    /**
     * Chinh panel collapsible theo kieu Artrace. Panel (FrameLayout nen) KHONG THAY DOI
     * kich thuoc, chi set mau nen, bo goc tren 15dp, do trong suot nut X 90%, font chu,
     * CTA nen gradient bo tron, anh bo goc.
     */
    static void bind(
        ViewGroup collapsibleLayout,
        View headlineView,
        View bodyView,
        View ctaView,
        View iconView,
        View priceBadge,
        View closeButton,
        String ctaText
    ) {
        // Density converts the dp constants. At density 2.75, the 1dp stroke is round(2.75) = 3px
        // and the 15dp radius is 41.25px.
        float d = collapsibleLayout.getResources().getDisplayMetrics().density;

        // 1) Panel nen: mau + chi goc tren.
        View panel = findPanelBackground(collapsibleLayout);
        if (panel != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(PANEL_COLOR);
            // The stroke never drops below 1px. At density 0.4, round(0.4) = 0, which becomes 1.
            int strokePx = Math.max(1, Math.round(PANEL_STROKE_DP * d));
            bg.setStroke(strokePx, PANEL_STROKE_COLOR);
            float r = PANEL_TOP_RADIUS_DP * d;
            // The eight values are x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two top corners are rounded.
            bg.setCornerRadii(new float[] { r, r, r, r, 0f, 0f, 0f, 0f }); // chi goc tren
            // Day vien trai/phai/duoi ra ngoai bien view de chi con vien tren.
            int over = -strokePx;
            // Negative insets of one stroke width push the left, right and bottom edges one stroke
            // outside the view, leaving only the top edge visible inside it.
            panel.setBackground(new InsetDrawable(bg, over, 0, over, over));
            // Outline clipping stays off, so the rounded shape comes only from the drawable.
            panel.setClipToOutline(false); // khong cat theo outline
        }

        // 2) Chu trong panel: khong font padding, line spacing, font.
        Typeface display = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        Typeface body = Typeface.create("sans-serif", Typeface.NORMAL);

        if (headlineView instanceof TextView) {
            TextView tv = (TextView) headlineView;
            tv.setTypeface(display);
            tv.setIncludeFontPadding(false);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // This replaces any existing filters. Filters act only on text set afterwards, so the
            // next line re-sets the current text to cut it to 40 characters.
            tv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(HEADLINE_MAX_LENGTH) });
            tv.setText(tv.getText()); // ap filter
        }
        if (bodyView instanceof TextView) {
            TextView tv = (TextView) bodyView;
            tv.setTypeface(body);
            tv.setIncludeFontPadding(false);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // The multiplier shrinks each line before the extra is added. At density 3, a 40px
            // natural line becomes 40 * 0.6 + 12 = 36px.
            tv.setLineSpacing(BODY_LINE_EXTRA_DP * d, BODY_LINE_MULT);
        }

        // 3) CTA: mot dong, can giua, khong padding/bong, nen gradient bo tron.
        if (ctaView instanceof TextView) {
            TextView tv = (TextView) ctaView;
            tv.setAllCaps(false);
            // A null or empty CTA text keeps whatever text the view already shows.
            if (ctaText != null && !ctaText.isEmpty()) tv.setText(ctaText);
            tv.setTypeface(display);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            // Padding and minimum sizes are zeroed so the default button minimums don't enlarge
            // the CTA beyond its layout size.
            tv.setPadding(0, 0, 0, 0);
            tv.setMinHeight(0);
            tv.setMinimumHeight(0);
            tv.setMinWidth(0);
            tv.setMinimumWidth(0);
            // Removing the state list animator stops press animations from overriding the zero
            // elevation and translationZ.
            tv.setStateListAnimator(null);
            tv.setElevation(0f);
            tv.setTranslationZ(0f);
            GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { CTA_START_COLOR, CTA_END_COLOR }
            );
            g.setCornerRadius(CTA_RADIUS_DP * d);
            tv.setBackground(g);
        }

        // 4) Anh: bo tron goc (4dp).
        if (iconView instanceof ImageView) {
            ImageView iv = (ImageView) iconView;
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final float radiusPx = ICON_RADIUS_DP * d;
            // The outline is computed from the current size at draw time, so the rounded clip
            // follows later resizes.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
                }
            });
            iv.setClipToOutline(true);
        }

        // 5) Badge: bo font padding.
        if (priceBadge instanceof TextView) {
            ((TextView) priceBadge).setIncludeFontPadding(false);
        }

        // 6) Nut X: trong suot 90%.
        if (closeButton != null) {
            closeButton.setAlpha(CLOSE_ALPHA);
        }

        AarBridge.log("da dat kieu Artrace cho collapsible native");
    }

    /**
     * Only an exact FrameLayout with a GradientDrawable background counts, not a subclass. The
     * first match wins, and null skips the panel step.
     */
    private static View findPanelBackground(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Drawable background = child.getBackground();
            if (child.getClass() == FrameLayout.class && background instanceof GradientDrawable) return child;
        }
        return null;
    }

    static View findBadge(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Button extends TextView, so it is excluded explicitly. The first plain TextView with
            // a background is taken as the badge.
            if (child instanceof TextView && !(child instanceof Button) && child.getBackground() != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Converts dp to whole pixels, rounding. At density 2.625, 1dp becomes 3px.
     */
    static int dp(View view, float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics()
        ));
    }
}
