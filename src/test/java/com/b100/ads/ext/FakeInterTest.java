/*
 * Tests the full-screen fake interstitial started by MaxNativeAds.showFakeInter. Each test loads a
 * key and calls showFakeInter, then takes the intent Robolectric recorded on the host and builds
 * the activity from it. It then inspects the card, the backdrop and the close button. The
 * countdown is stepped by idling the main looper in whole seconds. The cases cover text and badge
 * overrides, the countdown and close, auto-close, a click on the call to action, the dark theme,
 * and cases where nothing may start.
 */
package com.b100.ads.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.b100.ads.admob.R.id;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FakeInterTest extends AdsTestBase {

    @Test
    public void showsTheCardThenClosesAndTheAdCanBeShownAgain() {
        load("a");
        // A three-second count with a title override, a badge label and a translucent backdrop of
        // alpha 0x80; the card then shows the override and the offered body, advertiser, CTA, icon
        // and image.
        MaxNativeAds.showFakeInter("a", "tpl", 3, false, true, 0x80, false, "Big deal", "Sponsored", false);
        Activity s = started();
        View card = screen(s).getChildAt(0);
        assertEquals("Big deal", text(card, id.ad_headline));
        assertEquals("Body a", text(card, id.ad_body));
        assertEquals("Maker a", text(card, id.ad_advertiser));
        assertEquals("Install", text(card, id.ad_call_to_action));
        assertEquals(0xFF00FF00, ((ColorDrawable) ((ImageView) card.findViewById(id.ad_app_icon)).getDrawable()).getColor());
        ImageView image = findImage(card.findViewById(id.ad_media));
        assertNotNull(image);
        assertEquals(0xFF0000FF, ((ColorDrawable) image.getDrawable()).getColor());
        assertEquals("Sponsored", text(card, R.id.ad_badge));
        assertEquals(0x80, Color.alpha(((ColorDrawable) screen(s).getBackground()).getColor()));

        TextView close = close(s);
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);
        assertEquals("3", close.getText().toString());
        close.performClick(); // not closable during the count
        assertFalse(s.isFinishing());
        // After two seconds the count reads 1; after the third it switches to "Close" and a click
        // finishes the activity.
        advance(2);
        assertEquals("1", close.getText().toString());
        advance(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertTrue(s.isFinishing());
        assertNull(findImage(card.findViewById(id.ad_media))); // unbound on close
        // Closing only unbinds the ad: it stays loaded and is shown again below.
        assertTrue(MaxNativeAds.isLoaded("a"));

        // The second show uses no overrides and sets the blur flag. It must show the offered
        // title, the default "Ad" badge, a bitmap backdrop, and a glyph instead of "Close" once
        // the count ends.
        MaxNativeAds.showFakeInter("a", "tpl", 1, false, false, 255, true, null, null, true);
        Activity again = started();
        View card2 = screen(again).getChildAt(0);
        assertEquals("Title a", text(card2, id.ad_headline));
        assertNotNull(findImage(card2.findViewById(id.ad_media)));
        assertEquals("Ad", text(card2, R.id.ad_badge));
        assertTrue(screen(again).getBackground() instanceof BitmapDrawable);
        advance(1);
        assertEquals("\u2715", close(again).getText().toString());
    }

    @Test
    public void autoCloseAndClickOnTheCallToActionClose() throws Exception {
        load("a");
        // With auto-close and a two-second count, the screen is still open after one second and
        // finishing after two.
        MaxNativeAds.showFakeInter("a", "tpl", 2, true, false, 255, false, null, null, false);
        Activity auto = started();
        advance(1);
        assertFalse(auto.isFinishing());
        advance(1);
        assertTrue(auto.isFinishing());

        // The "level_end" placement must be passed through to the OnAdClicked event sent when the
        // call to action is tapped.
        MaxNativeAds.showFakeInter("a", "level_end", 5, false, false, 255, false, null, null, false);
        Activity s = started();
        screen(s).getChildAt(0).findViewById(id.ad_call_to_action).performClick();
        assertEquals(1, events("OnAdClicked").size());
        assertEquals("level_end", events("OnAdClicked").get(0).getString("Placement"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void darkThemeGivesTheDarkColours() {
        load("a");
        MaxNativeAds.setDarkTheme(true);
        MaxNativeAds.showFakeInter("a", "tpl", 0, false, false, 255, false, null, null, false);
        Activity s = started();
        assertEquals(s.getColor(R.color.native_screen_dark_backdrop), ((ColorDrawable) screen(s).getBackground()).getColor());
        TextView headline = screen(s).getChildAt(0).findViewById(id.ad_headline);
        assertEquals(s.getColor(R.color.native_screen_dark_text), headline.getCurrentTextColor());
    }

    @Test
    public void unknownKeyOrNoUnityActivityStartsNothing() {
        load("a");
        // An unknown key starts nothing. With no Unity activity, even a loaded key starts nothing,
        // and the ad stays loaded.
        MaxNativeAds.showFakeInter("zz", "tpl", 0, false, false, 255, false, null, null, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        UnityPlayer.currentActivity = null;
        MaxNativeAds.showFakeInter("a", "tpl", 0, false, false, 255, false, null, null, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(MaxNativeAds.isLoaded("a"));
    }

    private Activity started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(NativeFakeInterActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start request, so the activity is built and set up from
        // that intent here.
        return Robolectric.buildActivity(NativeFakeInterActivity.class, intent).setup().get();
    }

    /** Idles sec seconds; the slack covers the frame time Robolectric adds before each tick of the count. */
    static void advance(int sec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec).plusMillis(100));
    }

    static FrameLayout screen(Activity a) {
        // The screen is the first child of content. Its last child is the close button, as close
        // reads it.
        return (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static TextView close(Activity a) {
        FrameLayout s = screen(a);
        return (TextView) s.getChildAt(s.getChildCount() - 1);
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /**
     * Depth-first search for the first ImageView under v, returning null when there is none, such
     * as after the media has been unbound.
     */
    static ImageView findImage(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView r = findImage(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
