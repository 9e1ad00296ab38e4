/*
 * Holds the library's links to the Unity side: the current Unity activity, tagged logging,
 * delivery of JSON events to a Unity GameObject method, and a per-ad-unit registry of Google
 * native ads supplied by the host. All state is static, so the registry is shared process-wide and
 * read back through getNativeAd.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Cau noi voi Unity: activity cua game, log va gui event ve Unity. */
public final class AarBridge {

    private static final String TAG = "B100Ads";

    /** Google native ad ma host dua vao, theo ad unit id. */
    private static final Map<String, NativeAd> NATIVE_ADS = new ConcurrentHashMap<>();

    private AarBridge() { }

    static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    static void log(String msg) {
        Log.d(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }

    static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /** Them "EventName" vao data roi gui chuoi JSON toi gameObject.method ben Unity. */
    static void sendToUnity(String gameObject, String method, String eventName, JSONObject data)
            throws JSONException {
        // Checked before data is touched, so a dropped event leaves the caller's JSONObject
        // unchanged.
        if (gameObject == null || gameObject.isEmpty() || method == null || method.isEmpty()) {
            warn("chua configure nguoi nhan Unity, bo event " + eventName);
            return;
        }
        // data is changed in place and any existing "EventName" is overwritten, e.g.
        // {"Key":"home"} is sent as {"Key":"home","EventName":"OnAdClicked"}.
        data.put("EventName", eventName);
        UnityPlayer.UnitySendMessage(gameObject, method, data.toString());
    }

    /** Host dua vao Google native ad cua 1 ad unit; null thi bo. */
    public static void setNativeAd(String adUnitId, NativeAd ad) {
        // A null ad clears the entry, so getNativeAd then returns null for that unit.
        if (ad == null) NATIVE_ADS.remove(adUnitId);
        else NATIVE_ADS.put(adUnitId, ad);
    }

    static NativeAd getNativeAd(String adUnitId) {
        // ConcurrentHashMap rejects null keys, so a null id is answered here and never reaches the
        // map.
        return adUnitId == null ? null : NATIVE_ADS.get(adUnitId);
    }
}
