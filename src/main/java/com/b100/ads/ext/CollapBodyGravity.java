/*
 * Sets the text gravity of a collapsible native's body. The ad root comes from
 * CollapAdChoicesShift.findAdRoot, and the body comes from the asset map that
 * JsonNativeLayout.registerAssets stored on that root.
 */
package com.b100.ads.ext;

import android.view.View;
import android.widget.TextView;

/** Dat gravity cho body cua collapsible native. */
public final class CollapBodyGravity {

    private CollapBodyGravity() { }

    public static void apply(String collapId, int gravity) {
        View adRoot = CollapAdChoicesShift.findAdRoot(collapId);
        View body = adRoot == null ? null : JsonNativeLayout.assetOf(adRoot, "ad_body");
        // instanceof also rejects null, so a missing root, a missing map and a body that is not a
        // TextView all end in the same warning.
        if (!(body instanceof TextView)) {
            AarBridge.warn("khong tim thay body cua collapsible native \"" + collapId + "\"");
            return;
        }
        ((TextView) body).setGravity(gravity);
    }
}
