package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Lop phu mau dat ngay duoi collapsible native (cung trong content), chan cham xuyen xuong,
 * kem 2 dai chan cham o hai goc duoi.
 *
 * <p>Lop phu chen vao content NGAY TRUOC view chua nut -> ve duoi no, tren cac view khac.
 * {@link #hide()} go lop phu va cac dai chan cham. Neu khong lam duoc thi khong co lop phu.
 */
public final class CollapOverlay {

    // Vi tri cac diem mau tren gradient: 0 = colorFrom (tren), 1 = colorTo (duoi).
    private static final float[] GRADIENT_STOPS = {
            0.000f, 0.251f, 0.702f, 0.804f, 0.871f, 0.918f, 0.953f, 0.973f, 1.000f
    };

    /**
     * Weak references keep these static fields from holding the views, and through them the
     * activity, alive after the screen is gone.
     */
    private static WeakReference<View> overlayRef;
    private static WeakReference<View> blockerLeftRef;
    private static WeakReference<View> blockerRightRef;

    private CollapOverlay() {
    }

    /** Dat lop phu duoi collapsible native co nut mang chu buttonText. touchBlockFraction (0-1):
     *  chieu rong moi dai chan cham o 2 goc duoi, tinh theo chieu rong content. */
    public static void show(final String buttonText, final int colorFrom, final int colorTo, float heightFraction, final int durationMs, final float touchBlockFraction) {
        // Clear any earlier overlay and blockers first, so at most one set exists and the static
        // refs always point at the latest one.
        hide();
        if (buttonText == null || buttonText.isEmpty()) {
            return;
        }
        final Activity activity = AarBridge.getUnityActivity();
        if (activity == null) {
            return;
        }
        final View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua lop phu collapsible native");
            return;
        }
        final ViewGroup content = (ViewGroup) contentView;
        View nativeButton = CollapHideIcon.findButtonByText(content, buttonText);
        if (nativeButton == null) {
            AarBridge.warn("khong tim thay collapsible native de dat lop phu");
            return;
        }
        // Leo tu nut len view con truc tiep cua content.
        View anchor = nativeButton;
        ViewParent parent = anchor.getParent();
        // Stop at content, or at a parent that is not a View such as the view root; anchor is then
        // the direct child of content that holds the button.
        while (parent instanceof View && parent != content) {
            anchor = (View) parent;
            parent = anchor.getParent();
        }
        // The loop ended without reaching content, so the button lives in some other tree and an
        // index in content would mean nothing.
        if (parent != content) {
            AarBridge.warn("collapsible native khong nam truc tiep trong content, bo qua lop phu");
            return;
        }

        View overlay = new View(activity);
        // With equal colors a flat fill gives the same result without building a gradient.
        if (colorFrom == colorTo) {
            overlay.setBackgroundColor(colorTo);
        } else {
            overlay.setBackground(buildGradient(colorFrom, colorTo));
        }
        // Tieu thu moi su kien cham, khong cho xuyen xuong view phia duoi.
        overlay.setClickable(true);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Cao = heightFraction * chieu cao content (hoac man hinh neu content chua co kich thuoc);
        // ngoai khoang (0, 1) thi kin content.
        int overlayHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        // A fraction outside (0, 1) keeps MATCH_PARENT and fills content. For example, 2000 px
        // with 0.3 gives 600 px. Math.max keeps a tiny fraction from rounding to a 0 px overlay.
        if (heightFraction > 0 && heightFraction < 1f) {
            int refH = content.getHeight();
            if (refH <= 0) {
                refH = activity.getResources().getDisplayMetrics().heightPixels;
            }
            overlayHeight = Math.max(1, Math.round(refH * heightFraction));
        }

        // Chen vao content NGAY TRUOC anchor de anchor ve tren lop phu, bam day.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, overlayHeight);
        lp.gravity = Gravity.BOTTOM;
        // Inserting at the anchor's index pushes anchor up by one. Children draw in index order,
        // so the overlay draws just under anchor and above every earlier child.
        content.addView(overlay, content.indexOfChild(anchor), lp);
        // Hien dan trong durationMs.
        if (durationMs > 0) {
            // Start fully transparent so the fade runs from 0 instead of flashing in at full alpha
            // first.
            overlay.setAlpha(0f);
            overlay.animate().alpha(1f).setDuration(durationMs).start();
        }
        overlayRef = new WeakReference<>(overlay);

        addTouchBlockers(activity, content, anchor, overlayHeight, touchBlockFraction);

        // This ties the overlay's lifetime to the anchor. The listener removes itself so it fires
        // only once.
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                // Anchor bi go khoi cay view -> go lop phu o nhip sau.
                v.removeOnAttachStateChangeListener(this);
                // Removal is posted to run later on content's queue, outside the detach dispatch.
                // It acts only while this overlay is still the current one, so it never removes a
                // newer overlay or its blockers.
                content.post(new Runnable() {
                    public void run() {
                        if (overlayRef != null && overlayRef.get() == overlay) removeOverlay(overlay);
                    }
                });
            }
        });

        AarBridge.log("da dat lop phu cho collapsible native, "
                + (overlayHeight > 0 ? ("cao " + overlayHeight + "px") : "kin man hinh"));
    }

    /**
     * Them 2 dai chan cham trong suot o hai goc duoi content: rong = touchBlockFraction * chieu
     * rong content, cao = chieu cao panel (hoac overlayHeight neu panel chua co chieu cao), dat
     * ngay sau panel. touchBlockFraction <= 0 thi khong lam gi.
     */
    private static void addTouchBlockers(Activity activity, ViewGroup content, View panel, int overlayHeight, float touchBlockFraction) {
        if (touchBlockFraction <= 0) return;
        int refW = content.getWidth();
        if (refW <= 0) refW = activity.getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080 px wide content with 0.1 gives 108 px per strip. A fraction small
        // enough to round to 0 adds nothing.
        int spaceW = Math.round(refW * touchBlockFraction);
        if (spaceW <= 0) return;

        // If the overlay fills content and the panel is not measured yet, h is -1 (MATCH_PARENT)
        // and the strips run full height.
        int h = (panel.getHeight() > 0) ? panel.getHeight() : overlayHeight;
        View left = addBlocker(activity, content, panel, spaceW, h, Gravity.BOTTOM | Gravity.LEFT);
        View right = addBlocker(activity, content, panel, spaceW, h, Gravity.BOTTOM | Gravity.RIGHT);
        blockerLeftRef = new WeakReference<>(left);
        blockerRightRef = new WeakReference<>(right);
        AarBridge.log("da chan cham 2 dai hai ben collapsible native, moi dai " + spaceW + "px");
    }

    private static View addBlocker(Activity activity, ViewGroup content, View panel, int w, int h, int gravity) {
        View blocker = new View(activity);
        blocker.setClickable(true);
        blocker.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true; // tieu thu, khong cho xuyen xuong
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = gravity;
        // Both strips go right after the panel, so they draw above it. Touch dispatch tries later
        // children first, so the strips take touches in their area before the panel sees them.
        content.addView(blocker, content.indexOfChild(panel) + 1, lp);
        return blocker;
    }

    /**
     * Gradient doc tu colorFrom (tren) sang colorTo (duoi), mau tai moi diem trong
     * GRADIENT_STOPS la pha tron tuyen tinh tung kenh ARGB.
     */
    static GradientDrawable buildGradient(int colorFrom, int colorTo) {
        // GradientDrawable spaces these 9 colors evenly, one eighth of the height apart. The stop
        // values set the curve: at 1/8 of the height the blend is already 0.251 toward colorTo.
        int[] colors = new int[GRADIENT_STOPS.length];
        for (int i = 0; i < GRADIENT_STOPS.length; i++) {
            colors[i] = blend(colorFrom, colorTo, GRADIENT_STOPS[i]);
        }
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return gradient;
    }

    private static int blend(int from, int to, float t) {
        // For example, alpha going from 0 to 255 at t = 0.251 gives round(64.005) = 64.
        int a = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }

    /** Go lop phu neu con. An toan khi goi du khong co gi. */
    public static void hide() {
        View overlay = (overlayRef != null) ? overlayRef.get() : null;
        // The ref is cleared before removal, so a second hide() finds nothing and does nothing.
        overlayRef = null;
        removeOverlay(overlay);
    }

    private static void removeOverlay(View overlay) {
        // Blockers are removed even when the overlay view is already gone or collected.
        removeBlockers();
        if (overlay == null) {
            return;
        }
        ViewParent parent = overlay.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(overlay);
        }
        // Chi xoa ref neu no van tro toi chinh view nay.
        if (overlayRef != null && overlayRef.get() == overlay) {
            overlayRef = null;
        }
    }

    private static void removeBlockers() {
        removeBlocker(blockerLeftRef);
        removeBlocker(blockerRightRef);
        blockerLeftRef = null;
        blockerRightRef = null;
    }

    private static void removeBlocker(WeakReference<View> ref) {
        View v = (ref != null) ? ref.get() : null;
        if (v == null) return;
        ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(v);
        }
    }
}
