/*
 * Paints placeholder backgrounds behind a collapsible's media slot and icon: light grey behind
 * image media, black behind video, and light grey with 4 dp rounded corners behind the icon;
 * either view may be null and is then skipped.
 */
package com.b100.ads.ext;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Nen cho slot media va icon cua collapsible native. */
final class CollapAssetBackground {

    static final int LIGHT_GREY = 0xFFEEEEEE;
    static final int MEDIA_VIDEO_BG = 0xFF000000;
    static final float ICON_RADIUS_DP = 4f;

    private CollapAssetBackground() { }

    static void bind(View media, boolean isImage, View icon) {
        if (media != null) media.setBackgroundColor(isImage ? LIGHT_GREY : MEDIA_VIDEO_BG);
        if (icon != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(LIGHT_GREY);
            // Radius in pixels: 4 dp at density 3 gives 12.
            bg.setCornerRadius(ICON_RADIUS_DP * icon.getResources().getDisplayMetrics().density);
            icon.setBackground(bg);
        }
    }
}
