package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Thêm icon vào nút hide của collapsible.
 *
 * Cơ chế: setBackground(LayerDrawable) gồm
 *  - tầng 0: background gốc của nút
 *  - tầng 1: icon, đặt ở giữa với kích thước = 60% bề rộng nút, giữ đúng tỉ lệ ảnh
 *    (kiểu Artrace: icon phủ gần hết nút)
 * rồi setText("") xoá chữ trên nút.
 *
 * Đồng thời nâng nút lên trên cùng trong content và, nếu touch scale > 1, đặt một vùng
 * bấm mở rộng quanh nút.
 */
public final class CollapHideIcon {

    /** Tỉ lệ icon so với bề rộng nút. 0.6 = icon rộng 60% nút. */
    private static final float ICON_WIDTH_RATIO = 0.6f;

    /** Màu tint của icon (xám đậm, alpha 255). */
    private static final int ICON_TINT = 0xFF424242;

    /** Độ nâng Z của nút (dp). */
    private static final float RAISE_Z_DP = 4f;

    /** Art Trace: bản icon nhỏ hơn HCN nút 1dp mỗi phía, tâm trùng tâm HCN nút. */
    private static final float ARTRACE_ICON_INSET_DP = 1f;
    /** Độ nâng Z của nút khi bật kiểu Artrace (dp). */
    private static final float ARTRACE_RAISE_Z_DP = 2f;

    /**
     * Hệ số phóng to VÙNG BẤM so với kích thước nút (>= 1); bấm trúng bất cứ đâu trong
     * vùng đó đều bấm vào nút gốc. Vùng bấm chỉ đặt sau khi nút đã trượt xong.
     * Chỉnh qua setTouchScale(): <=1 = tắt, >4 = kẹp về 4. Mặc định 1 = tắt.
     */
    private static final float MAX_TOUCH_SCALE = 4f;
    /**
     * Always within [1, 4] because setTouchScale clamps it. It is read once per apply call.
     */
    private static volatile float touchScale = 1f;

    /** Seq lượt dựng icon gần nhất; callback cũ phát hiện seq khác là tự bỏ. */
    private static int showSeq = 0;
    /** Vùng bấm hiện tại; tham chiếu mềm để không bao giờ níu cây View. */
    private static WeakReference<View> touchAreaRef;

    private CollapHideIcon() {}

    public static void setTouchScale(float scale) {
        // NaN and values below 1 become 1, which turns the area off. A value of 6 becomes 4, and
        // 2.5 is kept as is.
        if (Float.isNaN(scale) || scale < 1f) scale = 1f;
        touchScale = Math.min(scale, MAX_TOUCH_SCALE);
    }

    /** Tìm nút chứa chữ mục tiêu trong cây View của content và gắn icon. */
    public static void apply(String buttonText) {
        // An empty target is refused because decorate clears the button text to "", so "" would
        // match buttons that are already decorated.
        if (buttonText == null || buttonText.isEmpty()) return;
        final Activity activity = AarBridge.getUnityActivity();
        if (activity == null) return;
        View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua icon nut hide");
            return;
        }
        final ViewGroup content = (ViewGroup) contentView;
        final Button button = findButtonByText(content, buttonText);
        if (button == null) {
            AarBridge.warn("khong tim thay nut hide mang chu moc \"" + buttonText + "\"");
            return;
        }
        // The flag is read once so the Z, the icon choice and decorate all use the same style even
        // if the flag changes later.
        final boolean artrace = CollapArtraceStyle.isActive();
        // Nâng nút lên trên cùng trước; kiểu Artrace nâng ít hơn.
        raiseToTop(button, artrace ? ARTRACE_RAISE_Z_DP : RAISE_Z_DP);

        // Vùng bấm mở rộng chỉ đặt sau khi nút trượt xong; lượt cũ (seq khác) tự bỏ.
        final float scale = touchScale;
        // Bumping the sequence before scheduling makes pending callbacks from earlier calls see a
        // mismatch and do nothing.
        final int seq = ++showSeq;
        // The old area is removed even when the new scale is 1, so turning the scale off takes
        // effect on the next apply.
        removeTouchArea();
        // Values within float noise of 1 count as off.
        if (scale > 1.001f) {
            CollapSlideIn.whenSettled(button, new Runnable() {
                public void run() {
                    if (seq != showSeq || !button.isAttachedToWindow()) return;
                    try {
                        attachTouchArea(activity, content, button, scale);
                    } catch (Throwable t) {
                        AarBridge.error("khong dat duoc vung bam mo rong cho nut hide", t);
                    }
                }
            });
            AarBridge.log("luc truot vung bam nut hide = x1, truot xong moi dat x" + scale);
        }

        // getDrawable có thể trả null hoặc ném lỗi.
        Drawable iconDrawable;
        try {
            iconDrawable = activity.getResources().getDrawable(
                artrace ? R.drawable.ic_collap_chevron : R.drawable.ic_collap_hide,
                activity.getTheme()
            );
            if (iconDrawable == null) return;
        } catch (Throwable t) {
            AarBridge.error("khong doc duoc drawable icon nut hide", t);
            return;
        }
        // Mutating keeps the tint and the bounds from changing other users of the same drawable
        // state.
        final Drawable icon = iconDrawable.mutate();
        if (!artrace) {
            icon.setTint(ICON_TINT);
        }

        // Kích thước nút lấy từ LayoutParams.
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so those cases fall back to
        // the measured size after layout.
        final int bw = lp == null ? 0 : lp.width;
        final int bh = lp == null ? 0 : lp.height;
        if (bw <= 0 || bh <= 0) {
            // Chưa có kích thước, chờ layout xong rồi mới đo.
            button.post(new Runnable() {
                public void run() {
                    decorate(button, icon, button.getWidth(), button.getHeight(), artrace);
                }
            });
        } else {
            decorate(button, icon, bw, bh, artrace);
        }
    }

    /**
     * Dựng nền gốc rồi icon ở giữa, rộng = ICON_WIDTH_RATIO * bề rộng nút
     * (kiểu Artrace: nhỏ hơn nút ARTRACE_ICON_INSET_DP mỗi phía).
     */
    private static void decorate(Button button, Drawable icon, int bw, int bh, boolean artrace) {
        if (bw <= 0 || bh <= 0) {
            AarBridge.warn("nut hide chua co kich thuoc, bo qua icon");
            return;
        }
        int iw;
        int ih;
        int insetX;
        int insetY;

        if (artrace) {
            int inset = CollapArtraceStyle.dp(button, ARTRACE_ICON_INSET_DP);
            // Artrace ignores the icon's aspect ratio. A 40x30px button with a 3px inset gets a
            // 34x24px icon, and max(1) guards very small buttons.
            iw = Math.max(1, bw - inset * 2);
            ih = Math.max(1, bh - inset * 2);
            insetX = inset;
            insetY = inset;
        } else {
            // Example: a 100px-wide button gives iw = 60. With a 24x12 intrinsic icon, ih = 30 and
            // insetX = 20.
            iw = Math.round(bw * ICON_WIDTH_RATIO);

            // Giữ đúng tỉ lệ ảnh: cao = rộng * (cao_gốc / rộng_gốc).
            int origW = icon.getIntrinsicWidth();
            int origH = icon.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so they are drawn square.
            if (origW > 0 && origH > 0) {
                ih = Math.round(iw * ((float) origH / origW));
            } else {
                ih = iw;
            }

            // Đặt icon giữa nút.
            insetX = Math.max(0, (bw - iw) / 2);
            // The layer's size comes from the insets, not from iw/ih. An odd remainder gives 1px
            // more than iw/ih, and an icon larger than the button is clamped to 0 and stretched to
            // fill, losing its ratio.
            insetY = Math.max(0, (bh - ih) / 2);
        }

        // Gói nền gốc + icon vào LayerDrawable rồi đặt lại làm background nút.
        Drawable bg = button.getBackground();
        if (bg == null) {
            // With no background, the icon fills the whole button and no insets apply.
            button.setBackground(icon);
        } else {
            LayerDrawable layered = new LayerDrawable(new Drawable[] { bg, icon });
            layered.setLayerInset(1, insetX, insetY, insetX, insetY);
            button.setBackground(layered);
        }

        // Xoá chữ, để icon là nội dung duy nhất của nút.
        button.setText("");

        AarBridge.log("da dat icon cho nut hide, nut " + bw + "x" + bh + "px, icon " + iw + "x" + ih + "px");
    }

    /**
     * Nâng nút lên trên cùng: tắt state list animator, đặt translationZ theo raiseDp và
     * bringToFront() để nút vẽ sau và nhận chạm trước các view cùng cha.
     */
    private static void raiseToTop(Button button, float raiseDp) {
        float delta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, raiseDp,
            button.getResources().getDisplayMetrics());
        // The state list animator would animate translationZ on press and override the raised
        // value.
        button.setStateListAnimator(null);
        // Shadows from translationZ need an outline, so the outline is taken from the button
        // background.
        button.setOutlineProvider(ViewOutlineProvider.BACKGROUND); // bóng theo nền nút
        button.setTranslationZ(delta);
        // bringToFront reorders the button only within its immediate parent.
        button.bringToFront();
    }

    /**
     * Vùng bấm mở rộng: View trong suốt nhận chạm, đè bên trên nút gốc (Z cao hơn),
     * giữ tâm theo nút gốc mỗi frame. Bấm trúng -> performClick() trên nút gốc;
     * nút không dùng được (ẩn/tắt/chưa có kích thước) -> bỏ qua.
     */
    private static void attachTouchArea(Activity activity, ViewGroup content, final Button button, float scale) {
        removeTouchArea();
        if (scale <= 1.001f) return;
        final View area = new View(activity);
        area.setOutlineProvider(null); // không cần bóng đổ
        area.setOnTouchListener(new View.OnTouchListener() {
            private boolean tracking;
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false on DOWN lets the whole gesture fall through to views
                        // beneath when the button can't be used.
                        tracking = isUsable(button);
                        return tracking;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A click counts only if the finger lifts inside the area and the button
                        // is still usable at that moment.
                        if (tracking && event.getX() >= 0 && event.getY() >= 0
                                && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()
                                && isUsable(button)) {
                            button.performClick(); // khi nút dùng được mới bấm thật
                        }
                        tracking = false;
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        tracking = false;
                        return true;
                    default:
                        return true;
                }
            }
        });
        touchAreaRef = new WeakReference<View>(area);
        addTouchArea(content, button, area, scale);
    }

    /**
     * Gắn area vào content, Z cao hơn view gốc quảng cáo chứa nút, rồi giữ tâm area
     * trùng tâm nút gốc trước mỗi lần vẽ. Khi nút rời cửa sổ thì gỡ listener và area.
     */
    private static void addTouchArea(final ViewGroup content, final Button button, final View area, final float scale) {
        final int[] buttonPos = new int[2];
        final int[] contentPos = new int[2];
        // The area starts at 0x0 at the top-left. syncTouchArea sets its size and moves it with
        // translations.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        content.addView(area, lp);
        View adRoot = adRootOf(content, button);
        // Content dispatches touches to higher-Z children first, so one pixel above the ad root
        // puts the area ahead of the ad.
        area.setTranslationZ((adRoot == null ? 0f : adRoot.getZ()) + 1f);

        final ViewTreeObserver.OnPreDrawListener sync = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // An area that a later apply removed stops syncing, and this listener goes too.
                if (area.getParent() == null) {
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                syncTouchArea(content, button, area, scale, buttonPos, contentPos);
                return true;
            }
        };
        // Runs before every frame, so the area follows the button during slides and relayouts.
        content.getViewTreeObserver().addOnPreDrawListener(sync);
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {}
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                ViewTreeObserver vto = content.getViewTreeObserver();
                if (vto.isAlive()) vto.removeOnPreDrawListener(sync);
                // Gỡ area ở lượt sau, không gỡ ngay trong callback detach.
                content.post(new Runnable() { public void run() { removeTouchArea(area); } });
            }
        });
        // The first sync runs immediately so the area is placed before the next pre-draw.
        syncTouchArea(content, button, area, scale, buttonPos, contentPos);
        AarBridge.log("da dat vung bam nut hide x" + scale + " (panel da dung yen)");
    }

    /** Giu kich thuoc area = nut * scale va tam area trung tam nut. */
    private static void syncTouchArea(ViewGroup content, Button button, View area,
                                      float scale, int[] buttonPos, int[] contentPos) {
        int bw = button.getWidth();
        int bh = button.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // A 48x48 button at scale 2.5 gives a 120x120 area.
        int aw = Math.round(bw * scale);
        int ah = Math.round(bh * scale);
        ViewGroup.LayoutParams lp = area.getLayoutParams();
        // setLayoutParams requests a layout, so it runs only on a size change. Calling it every
        // pre-draw would relayout every frame.
        if (lp != null && (lp.width != aw || lp.height != ah)) {
            lp.width = aw;
            lp.height = ah;
            area.setLayoutParams(lp);
        }
        button.getLocationInWindow(buttonPos);
        content.getLocationInWindow(contentPos);
        // Differencing window positions gives coordinates relative to content. A button at
        // (900,150) with content at (0,80) and 48px wide gives cx = 924, cy = 94, and a 120px area
        // then sits at translation (864, 34).
        float cx = buttonPos[0] - contentPos[0] + bw / 2f;
        float cy = buttonPos[1] - contentPos[1] + bh / 2f;
        area.setTranslationX(cx - aw / 2f);
        area.setTranslationY(cy - ah / 2f);
    }

    private static boolean isUsable(Button button) {
        return button.isAttachedToWindow() && button.isShown()
            && button.isEnabled() && button.getWidth() > 0 && button.getHeight() > 0;
    }

    /** View con TRỰC TIẾP của content chứa button, dùng để lấy Z của quảng cáo. */
    static View adRootOf(ViewGroup content, View button) {
        View child = button;
        ViewParent parent = button.getParent();
        while (parent instanceof View && parent != content) {
            child = (View) parent;
            parent = child.getParent();
        }
        // Returns null when the button is not under content.
        return parent == content ? child : null;
    }

    private static void removeTouchArea() {
        WeakReference<View> ref = touchAreaRef;
        View area = ref == null ? null : ref.get();
        touchAreaRef = null;
        removeTouchArea(area);
    }

    private static void removeTouchArea(View area) {
        if (area == null) return;
        ViewParent parent = area.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(area);
        // Bỏ ref nếu nó vẫn trỏ tới area vừa gỡ.
        WeakReference<View> ref = touchAreaRef;
        // Clears the ref only when it still points to this area, so a deferred removal of an old
        // area keeps the ref to a newer one.
        if (ref != null && ref.get() == area) touchAreaRef = null;
    }

    /**
     * Duyet cay View tim Button co chu trung.
     */
    static Button findButtonByText(ViewGroup group, String target) {
        // Depth-first in child order, returning the first Button whose whole text equals target
        // (case-sensitive).
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                Button btn = (Button) child;
                CharSequence text = btn.getText();
                if (text != null && target.contentEquals(text)) {
                    return btn;
                }
            }
            if (child instanceof ViewGroup) {
                Button nested = findButtonByText((ViewGroup) child, target);
                if (nested != null) return nested;
            }
        }
        return null;
    }
}
