/*
 * Decides how pictures in a native ad's media slot are scaled. isImage treats the ad as a still
 * picture only when it has a photo and no video surface appears anywhere under the media view.
 * apply then walks the slot and sets every ImageView to crop for a still or to fit for anything
 * else, so isImage's result is meant to feed apply.
 */
package com.b100.ads.ext;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

/** Chon cach co anh trong slot media: anh tinh thi cat day, video thi vua khung. */
final class NativeMediaFit {

    private NativeMediaFit() { }

    /** true neu ad co anh va media view khong chua be mat video nao. */
    static boolean isImage(View mediaView, boolean hasPhoto) {
        return hasPhoto && !hasVideo(mediaView);
    }

    /**
     * Depth-first search that stops at the first TextureView, SurfaceView or VideoView. A leaf
     * that is none of these, or a null view, gives false.
     */
    private static boolean hasVideo(View v) {
        if (v instanceof TextureView || v instanceof SurfaceView || v instanceof VideoView) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasVideo(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Cac ImageView trong slot: CENTER_CROP cho anh tinh, FIT_CENTER cho con lai. */
    static void apply(View mediaSlot, boolean isImage) {
        if (mediaSlot instanceof ImageView) {
            ((ImageView) mediaSlot).setScaleType(isImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        } else if (mediaSlot instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) mediaSlot;
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i), isImage);
        }
    }
}
