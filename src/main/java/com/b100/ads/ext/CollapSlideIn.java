package com.b100.ads.ext;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.FrameMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cho collapsible native truot len tu duoi man hinh khi hien, theo tung frame cua Choreographer.
 *
 * <p>Doi panel gan vao cua so, co chieu cao, cua so hien va co focus roi moi truot. Neu may da
 * tat hieu ung chuyen dong thi panel hien tai cho. Moi lan truot ghi log chan doan.
 */
public final class CollapSlideIn {

    /** So frame toi da cho panel co chieu cao. */
    private static final int MAX_WAIT_LAYOUT_FRAMES = 60;

    /** Thoi gian toi da cho cua so game hien lai. */
    private static final long MAX_WAIT_HIDDEN_MS = 60000;

    /** Cua so hien nhung chua co focus: cho toi da chung nay roi truot luon. */
    private static final long MAX_WAIT_FOCUS_MS = 1500;
    /** Ton trong cai dat tat hieu ung chuyen dong cua he thong. */
    private static final boolean RESPECT_SYSTEM_ANIMATION_OFF = true;

    /** Buoc thoi gian toi da tinh cho 1 frame, de frame tre khong lam panel nhay. */
    private static final long MAX_STEP_MS = 33;

    /** Khoang cach giua 2 frame tren muc nay tinh la frame cham. */
    private static final long SLOW_FRAME_MS = 100;

    /** So lan ve toi da ghi vi tri panel. */
    private static final int MAX_LOGGED_DRAWS = 40;

    /**
     * Only the latest slide is tracked. A weak ref lets a finished or abandoned slide be
     * collected.
     */
    private static WeakReference<Slide> current;

    private CollapSlideIn() {
    }

    /**
     * A non-positive duration means no slide at all; the panel stays where layout put it.
     */
    public static void apply(String buttonText, int durationMs) {
        if (buttonText == null || buttonText.isEmpty() || durationMs <= 0) {
            return;
        }
        Activity activity = AarBridge.getUnityActivity();
        if (activity == null) {
            return;
        }
        final View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua hieu ung truot");
            return;
        }
        ViewGroup content = (ViewGroup) contentView;
        final Button button = CollapHideIcon.findButtonByText(content, buttonText);
        if (button == null) {
            AarBridge.warn("khong tim thay panel collapsible native de chay hieu ung truot");
            return;
        }
        // The panel is the button's direct parent, not necessarily a direct child of content.
        final View panel = button.getParent() instanceof View ? (View) button.getParent() : null;
        if (panel == null) {
            return;
        }

        // The old slide must restore its margins before a new Slide reads them as the originals.
        // Otherwise the mid-slide offset would be saved as the resting position.
        cancelCurrent();
        // Huy animate() dang chay tren panel de khong de len offset cua ta.
        panel.animate().cancel();

        float animatorScale = readAnimatorScale(activity);
        // On O and later, both the framework flag and the scale must allow animation; before O
        // only the scale is checked. A scale of 0 or less always disables sliding.
        boolean animationsDisabled = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? !ValueAnimator.areAnimatorsEnabled()
                : !(animatorScale > 0f))
                || animatorScale <= 0f;
        if (RESPECT_SYSTEM_ANIMATION_OFF && animationsDisabled) {
            // Hien tai cho, khong truot.
            panel.setTranslationY(0f);
            AarBridge.warn("may da TAT hieu ung chuyen dong (animator scale " + animatorScale
                    + ") -> collapsible native hien tai cho, khong truot");
            return;
        }

        // Truot view con truc tiep cua content chua panel (neu co), khong thi truot chinh panel.
        View mover = childOfContent(content, panel);
        // childOfContent returns null when the panel is not under content; the panel itself is
        // then moved.
        if (mover == null) {
            mover = panel;
        }
        final Slide slide = new Slide(activity, content, panel, mover, durationMs, animatorScale);
        // Push the panel a full screen height down, so it stays out of sight until the first real
        // step replaces this with its measured height.
        slide.setOffset(activity.getResources().getDisplayMetrics().heightPixels);
        // Publish before posting the frame, so isSliding and whenSettled see this slide from now
        // on.
        current = new WeakReference<>(slide);
        Choreographer.getInstance().postFrameCallback(slide);

        AarBridge.log("collapsible native cho truot len: " + durationMs + "ms, luc show cua so hien="
                + (panel.getWindowVisibility() == View.VISIBLE) + ", focus=" + panel.hasWindowFocus()
                + ", animator scale " + animatorScale
                + ", truot bang " + (slide.byLayout
                ? ("LAYOUT (" + (slide.byBottomMargin ? "bottomMargin" : "topMargin") + ")")
                : "translationY")
                + ", view truot " + mover.getClass().getSimpleName());
        // 1 dong chung: thu tu view + z + vi tri + kich thuoc.
        AarBridge.log("content luc show: " + describeContent(content, mover));
    }

    /**
     * True neu v (hoac 1 view cha cua no) la panel hay mover cua hieu ung truot dang chay.
     */
    static boolean isSliding(View v) {
        WeakReference<Slide> ref = current;
        Slide slide = (ref != null) ? ref.get() : null;
        // A finished slide no longer counts, so whenSettled runs actions at once instead of
        // queuing them on a slide that will never finish again.
        if (slide == null || slide.finished) {
            return false;
        }
        for (View x = v; x != null; x = (x.getParent() instanceof View) ? (View) x.getParent() : null) {
            if (x == slide.panel || x == slide.mover) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chay action khi panel truot xong; chay ngay neu v khong dang truot.
     */
    public static void whenSettled(View v, Runnable action) {
        if (action == null) {
            return;
        }
        WeakReference<Slide> ref = current;
        Slide slide = (ref != null) ? ref.get() : null;
        if (slide != null && isSliding(v)) {
            // The action runs from finish(), whether the slide completes, gives up, fails or is
            // cancelled.
            slide.settled.add(action);
        } else {
            action.run();
        }
    }

    private static void cancelCurrent() {
        WeakReference<Slide> ref = current;
        Slide old = (ref != null) ? ref.get() : null;
        current = null;
        if (old != null && !old.finished) {
            // Remove the pending frame callback so the old slide cannot step again after being
            // restored.
            Choreographer.getInstance().removeFrameCallback(old);
            old.restore();
            old.finish();
        }
    }

    static float readAnimatorScale(Activity activity) {
        try {
            // A missing setting reads as 1, and any failure also returns 1, so the slide still
            // runs.
            return Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    /**
     * Tra ve view con truc tiep cua content dang chua view, hoac null neu view khong nam trong
     * content.
     */
    private static View childOfContent(ViewGroup content, View view) {
        ViewParent p = view.getParent();
        while (p instanceof View && p != content) {
            view = (View) p;
            p = view.getParent();
        }
        // Null when the chain ends at a non-View parent before content is reached.
        return p == content ? view : null;
    }

    /**
     * Mo ta 1 dong cac view con cua content: thu tu, lop, hien/an, z, vi tri, kich thuoc,
     * translationY, alpha. View marked duoc danh dau '*'.
     */
    static String describeContent(ViewGroup content, View marked) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (i > 0) sb.append(" | ");
            sb.append('#').append(i).append(' ').append(child.getClass().getSimpleName());
            if (child == marked) sb.append('*');
            int vis = child.getVisibility();
            sb.append(' ').append(vis == View.VISIBLE ? "V" : (vis == View.INVISIBLE ? "I" : "G"));
            // Locale.US keeps '.' as the decimal separator whatever the device locale.
            sb.append(String.format(Locale.US, " z%.0f y%d..%d %dx%d ty%.0f a%.2f",
                    child.getZ(), child.getTop(), child.getBottom(),
                    child.getWidth(), child.getHeight(), child.getTranslationY(),
                    child.getAlpha()));
        }
        return sb.toString();
    }

    /**
     * Truot panel tu duoi len theo tung frame cua {@code Choreographer}.
     * <ol>
     *   <li>doi mover gan vao cua so, co chieu cao, cua so hien va co focus;</li>
     *   <li>moi frame dat offset = panelH * (1 - eased), eased = 1 - (1 - t)^2;</li>
     *   <li>xong thi dua ve vi tri goc va chay cac viec dang cho.</li>
     * </ol>
     * Truot bang margin cua mover neu layout params la FrameLayout.LayoutParams khong MATCH_PARENT,
     * nguoc lai bang translationY cua panel.
     */
    private static final class Slide implements Choreographer.FrameCallback {
        final View panel;
        final View mover;
        final ViewGroup content;
        final Window window;
        final int durationMs;
        final float animatorScale;
        final List<Runnable> settled = new ArrayList<>();

        final FrameLayout.LayoutParams params;
        final boolean byLayout;
        final boolean byBottomMargin;
        final int originalTopMargin;
        final int originalBottomMargin;

        long firstFrameMs = -1;
        long visibleNoFocusSinceMs = -1;
        long startMs = -1;
        long lastFrameMs;
        long progressMs;
        int frames;
        int waitLayoutFrames;
        int height;

        // Chan doan.
        final StringBuilder drawPositions = new StringBuilder();
        ViewTreeObserver.OnDrawListener drawListener;
        Object frameMetricsListener;
        int draws;
        int slowFrames;
        int hwuiFrames;
        int hwuiDropped;
        long maxGapMs;
        long hwuiMaxTotalMs;
        /** Bat dau truot khi cua so van chua co focus. */
        boolean startedWithoutFocus;
        final int[] location = new int[2];
        boolean finished;

        Slide(Activity activity, ViewGroup content, View panel, View mover, int durationMs, float animatorScale) {
            this.panel = panel;
            this.mover = mover;
            this.content = content;
            this.window = activity.getWindow();
            this.durationMs = durationMs;
            this.animatorScale = animatorScale;

            ViewGroup.LayoutParams lp = mover.getLayoutParams();
            // Margin sliding needs FrameLayout params on a direct child of content. Under
            // MATCH_PARENT height a margin would shrink the view instead of moving it, so those
            // cases fall back to translationY.
            if ((mover != panel || panel.getParent() == content)
                    && lp instanceof FrameLayout.LayoutParams && lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                params = (FrameLayout.LayoutParams) lp;
                byLayout = true;
                // FrameLayout treats an unspecified gravity as top-start.
                int g = (params.gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                        ? params.gravity : (Gravity.TOP | Gravity.START));
                // A bottom-gravity view moves down as bottomMargin drops, so setOffset subtracts
                // the offset there instead of adding it to topMargin.
                byBottomMargin = (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
                originalTopMargin = params.topMargin;
                originalBottomMargin = params.bottomMargin;
            } else {
                // Khong truot bang layout duoc -> dung translationY cua panel.
                params = null;
                byLayout = false;
                byBottomMargin = false;
                originalTopMargin = 0;
                originalBottomMargin = 0;
            }
            // Clear any leftover translation so it does not add to a margin offset.
            panel.setTranslationY(0f);
        }

        /** Dat offset (px) cua panel xuong duoi so voi vi tri goc. */
        void setOffset(int offset) {
            if (byLayout) {
                if (byBottomMargin) {
                    // For example, an original bottomMargin of 0 with offset 300 gives -300, which
                    // places the panel 300 px below its resting spot.
                    params.bottomMargin = originalBottomMargin - offset;
                } else {
                    params.topMargin = originalTopMargin + offset;
                }
                // setLayoutParams tu yeu cau layout lai.
                mover.setLayoutParams(params);
            } else {
                panel.setTranslationY(offset);
            }
        }

        /** Dua panel ve vi tri goc, nhu chua tung truot. */
        void restore() {
            try {
                setOffset(0);
                // Clear the translation even in layout mode, in case something else moved the
                // panel.
                panel.setTranslationY(0f);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            if (finished) {
                return;
            }
            try {
                // Frame time comes in nanoseconds; the slide works in milliseconds.
                step(frameTimeNanos / 1000000L);
            } catch (Throwable t) {
                // Any failure puts the panel back in place, so it is never left part way down the
                // screen.
                restore();
                AarBridge.error("hieu ung truot collapsible native loi, hien tai cho", t);
                finish();
            }
        }

        void finish() {
            // Set first so the draw and frame-metrics listeners and any late doFrame return early.
            finished = true;
            stopDiagnostics();
            if (settled.isEmpty()) {
                return;
            }
            // Copy roi xoa truoc khi chay tung viec.
            List<Runnable> pending = new ArrayList<>(settled);
            settled.clear();
            for (Runnable r : pending) {
                try {
                    r.run();
                } catch (Throwable t) {
                    AarBridge.error("viec cho collapsible native truot xong bi loi", t);
                }
            }
        }

        private void step(long now) {
            if (firstFrameMs < 0) {
                firstFrameMs = now;
            }
            if (startMs < 0) {
                // Cho mover san sang; qua thoi han thi bo hieu ung.
                if (!mover.isAttachedToWindow()) {
                    // A detached mover gets one second to come back before the slide is dropped.
                    if (now - firstFrameMs < 1000) {
                        next();
                        return;
                    }
                    AarBridge.log("collapsible native bi go truoc khi kip truot");
                    restore();
                    finish();
                    return;
                }
                if (mover.getHeight() <= 0) {
                    waitLayoutFrames++;
                    if (waitLayoutFrames < MAX_WAIT_LAYOUT_FRAMES) {
                        next();
                        return;
                    }
                    giveUp("panel chua co chieu cao sau " + waitLayoutFrames + " frame");
                    return;
                }
                if (mover.getWindowVisibility() != View.VISIBLE) {
                    // Cua so game bi an: cho hien lai.
                    visibleNoFocusSinceMs = -1;
                    if (now - firstFrameMs < MAX_WAIT_HIDDEN_MS) {
                        next();
                        return;
                    }
                    giveUp("cua so game khong hien sau " + (now - firstFrameMs) + "ms");
                    return;
                }
                if (!mover.hasWindowFocus()) {
                    if (visibleNoFocusSinceMs < 0) {
                        visibleNoFocusSinceMs = now;
                    }
                    // The window is shown but has no focus; wait at most MAX_WAIT_FOCUS_MS, then
                    // slide anyway.
                    if (now - visibleNoFocusSinceMs < MAX_WAIT_FOCUS_MS) {
                        next();
                        return;
                    }
                    // Het thoi gian cho focus: truot luon.
                    startedWithoutFocus = true;
                }

                startMs = now;
                lastFrameMs = now;
                height = mover.getHeight();
                // From here on the offset is the measured height, so the panel starts just below
                // its resting position rather than a full screen away.
                setOffset(height);   // bat dau tu duoi: lech dung bang chieu cao panel
                startDiagnostics();
                AarBridge.log("collapsible native truot len tu duoi: cao " + height + "px, " + durationMs
                        + "ms, doi " + (now - firstFrameMs) + "ms (" + waitLayoutFrames + " frame cho layout)"
                        + (startedWithoutFocus ? ", cua so van CHUA co focus" : ""));
                next();
                return;
            }

            if (!mover.isAttachedToWindow()) {
                AarBridge.log("collapsible native bi go giua luc truot (" + frames + " frame)");
                restore();
                finish();
                return;
            }

            // Gioi han dt de 1 frame tre khong lam hieu ung nhay.
            long dt = Math.max(0, now - lastFrameMs);
            lastFrameMs = now;
            frames++;
            if (dt > maxGapMs) {
                maxGapMs = dt;
            }
            if (dt > SLOW_FRAME_MS) {
                slowFrames++;
            }
            progressMs += Math.min(dt, MAX_STEP_MS);

            // For example, 150 of 300 ms gives t = 0.5 and eased = 0.75. A 400 px panel is then
            // 100 px below rest.
            final float t = Math.min(1f, (float) progressMs / durationMs);
            // Ease-out bac 2: 1 - (1 - t)^2.
            final float eased = 1f - (1f - t) * (1f - t);
            int h = mover.getHeight();
            // Take the newest height if layout changed it mid-slide; keep the old one if it reads
            // 0.
            if (h > 0) {
                height = h;
            }
            setOffset(Math.round(height * (1f - eased)));
            if (t >= 1f) {
                // Finish with restore() rather than the last computed value, so the panel ends
                // exactly at its original margins with no rounding left over.
                restore();
                // Yeu cau layout va ve lai o vi tri goc.
                mover.requestLayout();
                mover.invalidate();
                String summary = String.format(Locale.US,
                        "collapsible native truot xong (%s): %d frame trong %dms thuc"
                                + " (hieu ung %dms), frame cham nhat %dms, %d frame > %dms;"
                                + " cua so VE %d lan, HWUI dung %d frame (bo %d, lau nhat %dms);"
                                + " animator scale %.2f",
                        byLayout ? "layout" : "translationY", frames, now - startMs, durationMs,
                        maxGapMs, slowFrames, SLOW_FRAME_MS,
                        draws, hwuiFrames, hwuiDropped, hwuiMaxTotalMs, animatorScale);
                // Co frame cham trong luc truot -> canh bao.
                if (slowFrames > 0) {
                    AarBridge.warn(summary + " -> UI thread bi KET trong luc truot");
                } else {
                    AarBridge.log(summary);
                }
                AarBridge.log("vi tri man hinh (y dinh panel) moi lan ve: " + drawPositions);
                AarBridge.log("content luc truot xong: " + describeContent(content, mover));
                finish();
                return;
            }
            next();
        }

        private void next() {
            Choreographer.getInstance().postFrameCallback(this);
        }

        private void giveUp(String reason) {
            restore();
            AarBridge.warn(reason + ", bo hieu ung truot - collapsible native hien tai cho");
            finish();
        }

        /**
         * Dang ky chan doan khi bat dau truot.
         *
         * <p>OnDrawListener: moi lan cay view ve, ghi y man hinh cua mover (toi da
         * MAX_LOGGED_DRAWS lan), danh dau "(an)" neu mover khong hien.
         *
         * <p>FrameMetrics: dem frame HWUI, so frame bo va thoi gian frame lau nhat.
         * Dang ky loi thi bo qua, khong anh huong hieu ung.
         */
        private void startDiagnostics() {
            try {
                drawListener = new ViewTreeObserver.OnDrawListener() {
                    public void onDraw() {
                        if (finished) {
                            return;
                        }
                        draws++;
                        // Cap the logged positions so the summary line stays bounded.
                        if (draws <= MAX_LOGGED_DRAWS) {
                            mover.getLocationOnScreen(location);
                            if (drawPositions.length() > 0) drawPositions.append(',');
                            drawPositions.append(location[1]);
                            if (!mover.isShown()) drawPositions.append("(an)");
                        }
                    }
                };
                content.getViewTreeObserver().addOnDrawListener(drawListener);
            } catch (Throwable t) {
                drawListener = null;
                AarBridge.error("khong dang ky duoc OnDrawListener chan doan", t);
            }

            try {
                if (window != null) {
                    Window.OnFrameMetricsAvailableListener listener = new Window.OnFrameMetricsAvailableListener() {
                        public void onFrameMetricsAvailable(Window w, FrameMetrics metrics, int dropped) {
                            if (finished) {
                                return;
                            }
                            hwuiFrames++;
                            hwuiDropped += dropped;
                            // TOTAL_DURATION tinh bang ns.
                            long totalMs = metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1000000L;
                            if (totalMs > hwuiMaxTotalMs) {
                                hwuiMaxTotalMs = totalMs;
                            }
                        }
                    };
                    // Callbacks arrive on the main looper, the same thread as doFrame, so the
                    // counters are only touched from one thread. Any failure to register is caught
                    // below.
                    window.addOnFrameMetricsAvailableListener(listener, new Handler(Looper.getMainLooper()));
                    // Luu lai de go dung listener nay.
                    frameMetricsListener = listener;
                }
            } catch (Throwable t) {
                frameMetricsListener = null;
                AarBridge.error("khong dang ky duoc FrameMetrics chan doan", t);
            }
        }

        private void stopDiagnostics() {
            if (drawListener != null) {
                try {
                    ViewTreeObserver vto = content.getViewTreeObserver();
                    // A ViewTreeObserver that is no longer alive throws on use, so remove only
                    // from a live one.
                    if (vto.isAlive()) {
                        vto.removeOnDrawListener(drawListener);
                    }
                } catch (Throwable ignored) {
                }
                drawListener = null;
            }
            if (frameMetricsListener != null && window != null) {
                try {
                    window.removeOnFrameMetricsAvailableListener(
                            (Window.OnFrameMetricsAvailableListener) frameMetricsListener);
                } catch (Throwable ignored) {
                }
                frameMetricsListener = null;
            }
        }
    }
}
