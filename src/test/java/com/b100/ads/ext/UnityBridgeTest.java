/*
 * Robolectric tests for the event side of MaxNativeAds: how load, show, click, revenue, expiry and
 * discard become JSON events, and where configure sends them. UnityPlayer.MESSAGES records each
 * message as object name, method name and JSON text, while the other tests read events through
 * AdsTestBase.events. The AppLovin loader supplies the ads, so the tests drive expiry and no-fill
 * themselves.
 */
package com.b100.ads.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;

public class UnityBridgeTest extends AdsTestBase {
    /**
     * Minimal layout: a frame holding only a CTA button, enough to render the ad and click it.
     */
    static final String CARD = "{\"type\":\"frame\",\"children\":[{\"type\":\"button\",\"asset\":\"ad_call_to_action\"}]}";

    @Test
    public void configureRoutesEventsAndDropsThemBefore() throws Exception {
        MaxNativeAds.configure(null, null);
        load("a");
        // With no target configured, the load event for a is dropped, not queued: the first
        // message sent later belongs to b.
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
        MaxNativeAds.configure("Other", "OnOther");
        load("b");
        String[] m = UnityPlayer.MESSAGES.get(0);
        assertEquals("Other", m[0]);
        assertEquals("OnOther", m[1]);
        JSONObject o = new JSONObject(m[2]);
        assertEquals("OnAdLoaded", o.getString("EventName"));
        assertEquals("b", o.getString("AdUnitName"));
        assertEquals("unit-b", o.getString("AdUnitId"));
        // A load has no placement, so its event carries Unknown.
        assertEquals("Unknown", o.getString("Placement"));
    }

    @Test
    public void loadClickRevenueAndExpire() throws Exception {
        load("a");
        assertEquals(1, events("OnAdLoaded").size());
        assertTrue(MaxNativeAds.isLoaded("a"));
        // contentKey joins the title and body with a newline: Title a and Body a give Title
        // a\nBody a.
        assertEquals("Title a\nBody a", MaxNativeAds.contentKey("a"));

        MaxNativeAds.showFixed("a", "home", CARD);
        // Rendering during showFixed pays revenue: 0.5 from the offer, format NATIVE, tagged with
        // the show's placement.
        JSONObject revenue = events("OnAdRevenue").get(0);
        assertEquals(0.5, revenue.getDouble("Revenue"), 0);
        assertEquals("NATIVE", revenue.getString("AdFormat"));
        assertEquals("home", revenue.getString("Placement"));
        View content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content).getChildAt(0).findViewById(idOfCta()).performClick();
        assertEquals("home", events("OnAdClicked").get(0).getString("Placement"));
        // A new load for the key takes down the view of the ad that it replaces.
        load("a");
        assertEquals(0, ((ViewGroup) content).getChildCount());

        MaxNativeAdLoader.expireAds("unit-a");
        // Expiring unit-a sends one OnAdExpired, and the key no longer counts as loaded.
        assertEquals(1, events("OnAdExpired").size());
        assertFalse(MaxNativeAds.isLoaded("a"));
    }

    private int idOfCta() {
        // Looks the CTA up by its text because CARD gives it no id; the ad must already be on
        // screen.
        return CollapHideIcon.findButtonByText((ViewGroup) activity.findViewById(android.R.id.content), "Install").getId();
    }

    @Test
    public void loadWithNothingOnOfferFails() throws Exception {
        MaxNativeAds.load("a", "unit-none");
        idle();
        // unit-none has no offer, so the load fails with 204 No fill, reported as code and message
        // joined by a space.
        assertEquals("204 No fill", events("OnAdLoadFailed").get(0).getString("AdLoadError"));
        assertFalse(MaxNativeAds.isLoaded("a"));
    }

    @Test
    public void discardDropsTheAdAndItsLoader() throws Exception {
        load("a");
        MaxNativeAds.discard("a");
        idle();
        assertFalse(MaxNativeAds.isLoaded("a"));
        // contentKey gives an empty string for a key with no ad.
        assertEquals("", MaxNativeAds.contentKey("a"));
        // The destroyed loader hears no more: expiring the unit sends nothing.
        MaxNativeAdLoader.expireAds("unit-a");
        assertTrue(events("OnAdExpired").isEmpty());
        // A discard before the ad arrives cancels the load.
        MaxNativeAds.load("b", "unit-b");
        MaxNativeAds.discard("b");
        idle();
        assertFalse(MaxNativeAds.isLoaded("b"));
        // Only the earlier load of a produced OnAdLoaded; the answer for b was dropped.
        assertEquals(1, events("OnAdLoaded").size());
    }
}
