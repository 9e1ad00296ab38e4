/*
 * Robolectric tests for MaxNativeAds.showSplit, which starts NativeSplitScreenActivity showing
 * loaded ads as stacked or side-by-side panes. Each test reads the Intent the host activity
 * started and builds the split activity from it with started(). It then inspects the LinearLayout
 * that holds the panes through the FakeInterTest helpers. The long showSplit argument list is
 * passed by position, and only the values the assertions depend on change between tests.
 */
package com.b100.ads.ext;

import static com.b100.ads.ext.FakeInterTest.advance;
import static com.b100.ads.ext.FakeInterTest.close;
import static com.b100.ads.ext.FakeInterTest.screen;
import static com.b100.ads.ext.FakeInterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b100.ads.admob.R.id;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplitScreenTest extends AdsTestBase {

    @Test
    public void layoutAStacksBothAdsAndClosesAfterTheCount() {
        load("a", "b");
        // Keys are joined by newlines. The 2 is the count after which the close button reads
        // Close, 30 gives the panes weights of 70 and 30, and Sponsored is the badge text.
        MaxNativeAds.showSplit("a\nb", "split", 2, false, false, 255, false, true, 0, 30, null, "Sponsored", true);
        Activity s = started();
        LinearLayout split = split(s);
        assertEquals(LinearLayout.VERTICAL, split.getOrientation());
        assertEquals(2, split.getChildCount());
        assertEquals(70f, weight(split, 0), 0);
        assertEquals(30f, weight(split, 1), 0);
        assertEquals("Title a", text(split.getChildAt(0), id.ad_headline));
        assertEquals("Title b", text(split.getChildAt(1), id.ad_headline));
        TextView badge = split.getChildAt(1).findViewById(R.id.ad_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Sponsored", badge.getText().toString());

        TextView close = close(s);
        // Once the count of 2 has passed, the button label has changed to Close.
        advance(2);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        // Closing finishes the split activity but leaves both ads loaded.
        assertTrue(s.isFinishing());
        assertTrue(MaxNativeAds.isLoaded("a"));
        assertTrue(MaxNativeAds.isLoaded("b"));
    }

    @Test
    public void layoutBPlacesPanesSideBySideUnlessLayoutAIsAsked() {
        load("a", "b");
        // Layout B is a global setting and stays on for the second showSplit below.
        MaxNativeAds.setSplitLayoutB(true);
        MaxNativeAds.showSplit("a\nb", "split", 0, false, false, 255, false, false, 0, 50, null, null, false);
        LinearLayout split = split(started());
        assertEquals(LinearLayout.HORIZONTAL, split.getOrientation());
        // With a null badge text, the badge is GONE.
        assertEquals(View.GONE, split.getChildAt(0).findViewById(R.id.ad_badge).getVisibility());

        // This call asks for Layout A, so the panes stack vertically even though Layout B is still
        // set.
        MaxNativeAds.showSplit("a\nb", "split", 0, false, false, 255, false, true, 0, 50, null, null, true);
        assertEquals(LinearLayout.VERTICAL, split(started()).getOrientation());
    }

    @Test
    public void reloadRebindsThePanesWithTheNextKeys() {
        load("a", "b", "c");
        // Three keys for two panes; the 5 sets when the panes are rebound to the next keys.
        MaxNativeAds.showSplit("a\nb\nc", "split", 0, false, false, 255, false, true, 5, 50, null, null, true);
        LinearLayout split = split(started());
        assertEquals("Title a", text(split.getChildAt(0), id.ad_headline));
        // After 4 nothing changes. One more reaches 5 and the panes move on: pane 0 takes c, the
        // key after b, and pane 1 wraps round to a.
        advance(4);
        assertEquals("Title a", text(split.getChildAt(0), id.ad_headline));
        advance(1);
        assertEquals("Title c", text(split.getChildAt(0), id.ad_headline));
        assertEquals("Title a", text(split.getChildAt(1), id.ad_headline));
        // The rebound pane gets its media image as well as its text.
        assertNotNull(FakeInterTest.findImage(split.getChildAt(1).findViewById(id.ad_media)));
    }

    @Test
    public void keysWithoutAdsOrNoKeysStartNothing() {
        load("a");
        // Neither x nor y has a loaded ad, so no activity is started.
        MaxNativeAds.showSplit("x\ny", "split", 0, false, false, 255, false, true, 0, 50, null, null, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty key list also starts nothing.
        MaxNativeAds.showSplit("", "split", 0, false, false, 255, false, true, 0, 50, null, null, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Activity started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // setup() runs the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(NativeSplitScreenActivity.class, intent).setup().get();
    }

    private static LinearLayout split(Activity s) {
        // The pane container is the first child of the view that screen returns.
        return (LinearLayout) screen(s).getChildAt(0);
    }

    private static float weight(LinearLayout split, int i) {
        return ((LinearLayout.LayoutParams) split.getChildAt(i).getLayoutParams()).weight;
    }
}
