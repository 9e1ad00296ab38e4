/*
 * Moves the AdChoices frame of a collapsible native on the Unity activity by a dp offset. The ad
 * is found by searching content for the button whose text equals the collapsible id; the offset
 * goes on the options container of the MaxNativeAdView at that ad's root.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.applovin.mediation.nativeAds.MaxNativeAdView;

/** Doi khung AdChoices cua collapsible native di labelX, labelY dp. */
public final class CollapAdChoicesShift {

    private CollapAdChoicesShift() { }

    public static void apply(String collapId, float labelX, float labelY) {
        View adRoot = findAdRoot(collapId);
        // A null root or one that is not a MaxNativeAdView ends in the warning below.
        ViewGroup options = adRoot instanceof MaxNativeAdView
                ? ((MaxNativeAdView) adRoot).getOptionsContentViewGroup() : null;
        if (options == null) {
            AarBridge.warn("khong tim thay khung AdChoices cua collapsible native \"" + collapId + "\"");
            return;
        }
        // Offsets are set as translations in pixels: labelX 4 at density 2.5 moves the frame 10
        // px. Layout is untouched, and a later call replaces the earlier shift instead of adding
        // to it.
        float density = options.getResources().getDisplayMetrics().density;
        options.setTranslationX(labelX * density);
        options.setTranslationY(labelY * density);
    }

    /** View con truc tiep cua content chua nut mang chu collapId, null neu khong co. */
    static View findAdRoot(String collapId) {
        Activity activity = AarBridge.getUnityActivity();
        // An empty id or a missing activity returns null without searching.
        if (collapId == null || collapId.isEmpty() || activity == null) return null;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return null;
        Button button = CollapHideIcon.findButtonByText((ViewGroup) content, collapId);
        return button == null ? null : CollapHideIcon.adRootOf((ViewGroup) content, button);
    }
}
