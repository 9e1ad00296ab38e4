/*
 * Shared Robolectric base for the ad tests. Before each test it clears recorded Unity messages,
 * installs a fresh Activity as UnityPlayer.currentActivity, offers an ad for unit-a, unit-b and
 * unit-c, and configures the Unity receiver and callback names. After each test it hides and
 * discards the three keys, then resets the static switches other tests change, so state does not
 * carry over. The helpers offer and load ads, drain the main looper, and read back events sent to
 * Unity.
 */
package com.b100.ads.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Unity for the tests: a host activity, ads on offer for "unit-a/b/c", configure. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
    static final String[] KEYS = { "a", "b", "c" };
    Activity activity;

    @Before
    public void setUpHost() {
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Key k is offered under "unit-" + k, the same mapping load uses, so every key in KEYS has
        // an ad waiting.
        for (String k : KEYS) {
            offer("unit-" + k, "Title " + k, "Body " + k, "Install", "Maker " + k, null, true, true);
        }
        MaxNativeAds.configure("Receiver", "OnAdEvent");
    }

    @After
    public void tearDownHost() {
        for (String k : KEYS) {
            MaxNativeAds.hideView(k);
            MaxNativeAds.discard(k);
        }
        // Drains the main looper after hiding and discarding, before the static switches are
        // reset.
        idle();
        CollapHideIcon.setTouchScale(1f);
        CollapArtraceStyle.setActive(false);
        NativeFakeInterActivity.setDarkTheme(false);
        NativeSplitScreenActivity.setSplitLayoutB(false);
        UnityPlayer.currentActivity = null;
    }

    static void offer(String unit, String title, String body, String cta, String advertiser, Double stars,
            boolean icon, boolean image) {
        MaxNativeAdLoader.offerAd(unit, title, body, cta, advertiser, stars,
                icon ? new ColorDrawable(0xFF00FF00) : null, image ? new ColorDrawable(0xFF0000FF) : null, 0.5);
    }

    static void load(String... keys) {
        for (String k : keys) MaxNativeAds.load(k, "unit-" + k);
        // Idles the main looper, so whatever loading posts there has run before the test
        // continues.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events Unity received so far with this name, as JSON. */
    static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (String[] m : UnityPlayer.MESSAGES) {
            // The third entry of each recorded message is parsed as the JSON payload, and its
            // EventName picks the matches. The result keeps the order in which messages arrived.
            JSONObject o = new JSONObject(m[2]);
            if (name.equals(o.getString("EventName"))) r.add(o);
        }
        return r;
    }
}
