/*
 * Shows up to two native ads at once on a screen inherited from NativeFakeInterActivity. showFrom
 * packs the split options into the launch intent, and buildContent reads them back to lay out one
 * pane per available ad, stacked or side by side. bindPane fills each pane by walking keys with a
 * cursor that persists across calls. When a reload period is set, reload empties every pane and
 * binds the next keys in turn, so ads rotate through the panes.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Split screen: 2 ad native, moi ad 1 the, xep tren/duoi (bo cuc A) hoac canh nhau (B).
 * Nen, nen mo, nut dong, dem gio, nhan Ad va unbind nhu NativeFakeInterActivity.
 */
public class NativeSplitScreenActivity extends NativeFakeInterActivity {

    static final String EXTRA_SPLIT_LAYOUT_A = "splitLayoutA";
    static final String EXTRA_RELOAD_SEC = "reloadSec";
    static final String EXTRA_SECOND_VALUE = "secondValue";

    /**
     * Static and volatile, so it applies to every later launch and a write from any thread is
     * visible. It only matters when the intent's layout-A flag is false.
     */
    private static volatile boolean layoutB;

    private FrameLayout[] panes;
    private String[] paneKeys;
    /** Vi tri trong keys cua key ke tiep se gan. */
    private int cursor;

    public static void setSplitLayoutB(boolean enable) {
        layoutB = enable;
    }

    static void showFrom(String source, String[] keys, String templateName, int shownWithinSec,
            boolean autoClose, boolean transparent, int contentAlpha, boolean useBlur, boolean splitLayoutA,
            int reloadSec, int secondValue, String titleOverride, String adLabelOverride, boolean adBadge) {
        // A null host means no activity is started and no intent is built.
        Activity from = hostFor(source, keys);
        if (from == null) return;
        Intent intent = intent(from, NativeSplitScreenActivity.class, source, keys, templateName, shownWithinSec,
                autoClose, transparent, contentAlpha, useBlur, titleOverride, adLabelOverride)
                .putExtra(EXTRA_SPLIT_LAYOUT_A, splitLayoutA)
                .putExtra(EXTRA_RELOAD_SEC, reloadSec)
                .putExtra(EXTRA_SECOND_VALUE, secondValue)
                .putExtra(EXTRA_AD_BADGE, adBadge);
        from.startActivity(intent);
    }

    @Override
    NativeAdViews buildContent(FrameLayout screen) {
        Intent in = getIntent();
        int withAd = 0;
        for (String k : keys) if (source.hasAd(k)) withAd++;
        // One pane per key that has an ad, capped at two: with a, b and c all loaded this gives 2.
        // With none, the arrays are empty and null is returned before any view is built.
        panes = new FrameLayout[Math.min(2, withAd)];
        paneKeys = new String[panes.length];
        if (panes.length == 0) return null;

        // Side by side needs both the static layout-B switch and an intent that does not ask for
        // layout A. Any other combination stacks the panes vertically.
        boolean sideBySide = !in.getBooleanExtra(EXTRA_SPLIT_LAYOUT_A, false) && layoutB;
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // secondValue: phan tram cua pane 2; ngoai 1-99 thi chia deu.
        int second = in.getIntExtra(EXTRA_SECOND_VALUE, 50);
        if (second < 1 || second > 99) second = 50;
        NativeAdViews first = null;
        for (int i = 0; i < panes.length; i++) {
            panes[i] = new FrameLayout(this);
            // The zero length in the LayoutParams below lets weight alone divide the split. With
            // secondValue 30, pane 0 gets weight 70 and pane 1 gets 30. A lone pane gets weight 1
            // and fills everything.
            float weight = panes.length == 1 ? 1 : (i == 0 ? 100 - second : second);
            split.addView(panes[i], sideBySide ? new LinearLayout.LayoutParams(0, MATCH, weight)
                    : new LinearLayout.LayoutParams(MATCH, 0, weight));
            NativeAdViews views = bindPane(i);
            // Only the first card bound is handed back to the base class. A second pane's views
            // are reached only through panes and paneKeys.
            if (first == null) first = views;
        }
        // Reached only when every pane failed to bind; the split is then never added to the
        // screen.
        if (first == null) return null;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH, MATCH);
        lp.setMargins(dp(16), dp(64), dp(16), dp(16));
        screen.addView(split, lp);

        final int reloadSec = in.getIntExtra(EXTRA_RELOAD_SEC, 0);
        if (reloadSec > 0) {
            // The runnable re-posts itself after each reload, so it repeats every reloadSec
            // seconds. For example, 5 gives a 5000 ms gap, both for the first run and between
            // runs.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    reload();
                    handler.postDelayed(this, reloadSec * 1000L);
                }
            }, reloadSec * 1000L);
        }
        return first;
    }

    /** Moi pane nha ad cua minh roi gan key ke tiep co ad, lan luot, quay vong. */
    private void reload() {
        // All panes are unbound and emptied before any is rebound, so no key is still held in
        // bound when the second loop starts choosing keys.
        for (int i = 0; i < panes.length; i++) {
            if (paneKeys[i] != null) {
                source.unbind(paneKeys[i]);
                bound.remove(paneKeys[i]);
                paneKeys[i] = null;
            }
            panes[i].removeAllViews();
        }
        // Because cursor carries over, keys a, b, c with two panes bind a, b first, then c, a on
        // the first reload, then b, c.
        for (int i = 0; i < panes.length; i++) bindPane(i);
    }

    /** Gan key ke tiep co ad vao pane i; tra ve the da gan, null neu khong gan duoc. */
    private NativeAdViews bindPane(int i) {
        // Tries each key at most once per call, starting at cursor and wrapping. The cursor also
        // steps past keys without an ad, so the next call starts just after the key taken here.
        for (int n = 0; n < keys.length; n++) {
            String key = keys[cursor];
            cursor = (cursor + 1) % keys.length;
            if (!source.hasAd(key)) continue;
            NativeAdViews views = new NativeAdViews(this);
            View ad = bindCard(key, views);
            // A failed bind gives up on this pane without trying further keys. The cursor has
            // already moved past the failed key.
            if (ad == null) return null;
            panes[i].addView(ad, new FrameLayout.LayoutParams(MATCH, MATCH));
            paneKeys[i] = key;
            return views;
        }
        return null;
    }
}
