/*
 * Robolectric tests of the collapsible bottom or top panel. show builds a JSON panel layout and
 * calls MaxNativeAds.showCollap, and the tests then check several things: the slide-in, read frame
 * by frame through layout margins; the dimming overlay and its two side blockers; the enlarged
 * hide touch area; the artrace restyle; and the public Collap helpers applied to a hand-built
 * NativeAdView. The @Before makes the window visible and focused because the slide waits for both,
 * and the @After restores frame timing, animator scale and the bridged ad.
 */
package com.b100.ads.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowViewRootImpl;

public class CollapTest extends AdsTestBase {
    static final String ID = "HIDE";
    /**
     * Captured when the test instance is created, so resetFrames can restore whatever frame delay
     * a test sets.
     */
    final Duration defaultDelay = ShadowChoreographer.getFrameDelay();

    /** Panel 120dp high, margins top 6 / bottom 10 dp, hide button at top right. */
    static void show(int gravity, int slideMs, boolean cover, float ratio) {
        // The JSON uses single quotes. It describes a background frame, a column with headline,
        // body, rating and call to action, and a 32 dp close button whose text is ID. The same ID
        // is passed to showCollap, which finds the hide button by that text, as
        // publicCallsDecorateAHostNativeAdView shows with "Close".
        String layout = "{'type':'frame','props':{'width':-1,'height':120,'gravity':" + gravity
                + ",'margins':[0,6,0,10]},'children':[{'type':'frame','props':{"
                + "'backgroundColor':'#FF202020'}},{'type':'column','children':[{'type':'text','asset':'ad_headline'},"
                + "{'type':'text','asset':'ad_body'},{'type':'rating'},{'type':'button','asset':'ad_call_to_action'}]},"
                + "{'type':'button','asset':'ad_close_button','props':{'width':32,'height':32,'gravity':53,"
                + "'backgroundColor':'#FFFFFFFF','text':'" + ID + "'}}]}";
        // Judging by the default test's checks, 0.1f is each side blocker's width as a fraction of
        // content width, 6f and 4f are the AdChoices offsets in dp, and the final gravity is
        // applied to the body text.
        MaxNativeAds.showCollap("a", "home", layout, ID, slideMs, cover, 0, 0xCC000000, ratio, 0, 0.1f, 6f, 4f,
                Gravity.CENTER);
    }

    /** setup() leaves the window hidden (app not visible) and unfocused; the slide waits for both. */
    @Before
    public void showWindow() {
        // Robolectric's setup leaves the root not visible and unfocused; both calls below flip
        // that, and idle delivers the changes.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        idle();
    }

    @After
    public void resetFrames() {
        ShadowChoreographer.setPaused(false);
        ShadowChoreographer.setFrameDelay(defaultDelay);
        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        AarBridge.setNativeAd("g-unit", null);
    }

    ViewGroup content() { return (ViewGroup) activity.findViewById(android.R.id.content); }

    MaxNativeAdView ad() {
        // Returns the first MaxNativeAdView among content's children. The tests call it only after
        // a panel has been shown.
        for (int i = 0;; i++) if (content().getChildAt(i) instanceof MaxNativeAdView) return (MaxNativeAdView) content().getChildAt(i);
    }

    View asset(String name) { return JsonNativeLayout.assetOf(ad(), name); }

    static FrameLayout.LayoutParams params(View v) { return (FrameLayout.LayoutParams) v.getLayoutParams(); }

    int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

    /** Text gone, icon res layered over the button's own background. */
    void assertIcon(View hide, int res) {
        // The hide button's background must be a two-layer drawable: its own GradientDrawable
        // underneath, and the icon's bitmap on top, compared by bitmap identity.
        LayerDrawable bg = (LayerDrawable) hide.getBackground();
        assertTrue(bg.getDrawable(0) instanceof GradientDrawable);
        assertSame(((BitmapDrawable) activity.getDrawable(res)).getBitmap(), ((BitmapDrawable) bg.getDrawable(1)).getBitmap());
        assertEquals("", ((Button) hide).getText().toString());
    }

    @Test
    public void defaultCollapSlidesUpOverAnOverlayAndHidesOnClick() throws Exception {
        offer("unit-a", "Title a", "Body a", "Install", "Maker", 4.5, true, true);
        load("a");
        // A paused choreographer with a 16 ms frame delay makes each idleFor of 16 ms below
        // advance the slide by about one frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        show(Gravity.BOTTOM, 160, true, 0.4f);
        ViewGroup content = content();
        MaxNativeAdView ad = ad();
        int rest = dp(10);
        // Right after show, the panel is parked more than one panel height below its resting
        // bottom margin.
        assertTrue(params(ad).bottomMargin < rest - dp(120));
        List<Integer> m = new ArrayList<>();
        // Twenty 16 ms steps cover 320 ms, twice the 160 ms slide, so the last sample must be at
        // rest.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            m.add(params(ad).bottomMargin);
        }
        // One panel height below rest, then up a little each frame until back at rest.
        int start = m.indexOf(rest - ad.getHeight());
        int end = m.indexOf(rest);
        // A 160 ms slide at 16 ms per frame spans about ten frames, so at least eight strictly
        // rising margins must separate start from rest.
        assertTrue(m.toString(), start >= 0 && end - start >= 8 && m.get(19) == rest);
        for (int i = start; i < end; i++) assertTrue(m.toString(), m.get(i) < m.get(i + 1));
        // The 10 dp bottom margin at rest leaves the panel's bottom edge 10 dp above the content's
        // bottom.
        assertEquals(content.getHeight() - rest, ad.getBottom());

        // Four children: the overlay just before the panel, and the two blockers just after it.
        // Each blocker is 0.1 of content width, so a 1000 px wide content gives 100 px each.
        assertEquals(4, content.getChildCount());
        int at = content.indexOfChild(ad);
        assertTrue(content.getChildAt(at - 1).getBackground() instanceof GradientDrawable);
        for (int i : new int[] { at + 1, at + 2 }) {
            assertEquals(Math.round(content.getWidth() * 0.1f), content.getChildAt(i).getLayoutParams().width);
        }
        // AdChoices is moved to top-start and shifted by the 6 dp and 4 dp passed to show.
        View options = ad.getOptionsContentViewGroup();
        assertEquals(Gravity.TOP | Gravity.START, params(options).gravity);
        assertEquals(dp(6), options.getTranslationX(), 0.5f);
        assertEquals(dp(4), options.getTranslationY(), 0.5f);
        assertEquals(Gravity.CENTER, ((TextView) asset("ad_body")).getGravity());
        assertEquals(View.GONE, asset("ad_body").getVisibility());
        // The 4.5 stars offered at the start of this test reach the rating bar unchanged.
        RatingBar stars = CollapStarRating.findRatingBar(ad);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(4.5f, stars.getRating(), 0f);
        View hide = asset("ad_close_button");
        assertIcon(hide, R.drawable.ic_collap_hide);

        // A click on hide removes the panel, overlay and blockers, and reports OnAdDismissed with
        // the "home" placement.
        hide.performClick();
        assertEquals(0, content.getChildCount());
        assertEquals("home", events("OnAdDismissed").get(0).getString("Placement"));
    }

    @Test
    public void touchScaleAddsACenteredAreaThatClicksHide() throws Exception {
        // The 2.5 scale makes the extra touch area 2.5 times the hide button's width and height,
        // centred on the button to within half a pixel.
        MaxNativeAds.setCollapHideTouchScale(2.5f);
        load("a");
        show(Gravity.BOTTOM, 100, false, 0f);
        idle();
        ViewGroup content = content();
        View hide = asset("ad_close_button");
        View area = content.getChildAt(content.getChildCount() - 1);
        int bw = hide.getWidth();
        assertEquals(Math.round(bw * 2.5f), area.getWidth());
        assertEquals(Math.round(hide.getHeight() * 2.5f), area.getHeight());
        int[] b = new int[2];
        int[] a = new int[2];
        hide.getLocationInWindow(b);
        area.getLocationInWindow(a);
        assertEquals(b[0] + bw / 2f, a[0] + area.getWidth() / 2f, 0.5f);
        assertEquals(b[1] + hide.getHeight() / 2f, a[1] + area.getHeight() / 2f, 0.5f);
        // Beside the button but inside the area: content hands the touch to the area, which clicks hide.
        float x = area.getX() + area.getWidth() / 2f - bw;
        float y = area.getY() + area.getHeight() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down and an up at the same point make the click that the area forwards to hide.
            content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        assertEquals(1, events("OnAdDismissed").size());
    }

    @Test
    public void artraceStyleRestylesPanelAndKeepsAdChoices() throws Exception {
        // A title longer than forty characters, so the artrace cut to forty characters can be
        // seen.
        String title = "An ad title that is far longer than forty characters";
        offer("unit-a", title, "Body a", "Install", "Maker", null, true, true);
        MaxNativeAds.setCollapArtraceStyle(true);
        load("a");
        show(Gravity.BOTTOM, 0, false, 0f);
        ViewGroup options = ad().getOptionsContentViewGroup();
        // Unlike the default style, AdChoices stays at top-end with no translation.
        assertEquals(Gravity.TOP | Gravity.END, params(options).gravity);
        assertEquals(0f, options.getTranslationX() + options.getTranslationY(), 0f);
        // The artrace panel background is an InsetDrawable wrapping a GradientDrawable in
        // PANEL_COLOR.
        InsetDrawable panel = (InsetDrawable) ((ViewGroup) ad().getChildAt(0)).getChildAt(0).getBackground();
        assertEquals(CollapArtraceStyle.PANEL_COLOR, ((GradientDrawable) panel.getDrawable()).getColor().getDefaultColor());
        GradientDrawable cta = (GradientDrawable) asset("ad_call_to_action").getBackground();
        assertArrayEquals(new int[] { CollapArtraceStyle.CTA_START_COLOR, CollapArtraceStyle.CTA_END_COLOR }, cta.getColors());
        assertEquals(title.substring(0, 40), ((TextView) asset("ad_headline")).getText().toString());
        assertEquals(0.9f, asset("ad_close_button").getAlpha(), 0.001f);
        assertIcon(asset("ad_close_button"), R.drawable.ic_collap_chevron);
    }

    @Test
    public void publicCallsDecorateAHostNativeAdView() {
        // A host-built NativeAdView stands in for a panel: a background frame, a headline, a call
        // to action, and a 40 by 40 button whose text "Close" is the id the helpers match.
        ViewGroup content = content();
        NativeAdView host = new NativeAdView(activity);
        FrameLayout panelBg = new FrameLayout(activity);
        panelBg.setBackground(new GradientDrawable());
        TextView headline = new TextView(activity);
        Button cta = new Button(activity);
        Button hide = new Button(activity);
        headline.setText("A headline that runs well over forty characters");
        cta.setText("Install");
        hide.setText("Close");
        for (View v : new View[] { panelBg, headline, cta }) host.addView(v);
        host.addView(hide, 40, 40);
        host.setHeadlineView(headline);
        host.setCallToActionView(cta);
        content.addView(host, new FrameLayout.LayoutParams(-1, 150, Gravity.BOTTOM));
        idle();
        // An AdMob NativeAd bridged under "g-unit" supplies the "Play now" text that the artrace
        // style copies to the call to action.
        AarBridge.setNativeAd("g-unit", new NativeAd() {
            @Override public String getCallToAction() { return "Play now"; }
        });
        // An empty id, and one that matches no button text, must leave every view untouched. The
        // combined string "0 Install Close" checks margin, CTA text and hide text in one
        // assertion.
        for (String none : new String[] { "", "Nope" }) {
            CollapSlideIn.apply(none, 200);
            CollapOverlay.show(none, 0, 0xFF000000, 0.5f, 0, 0.1f);
            CollapArtraceStyle.apply(none, "g-unit");
            CollapHideIcon.apply(none);
        }
        assertEquals(1, content.getChildCount());
        assertEquals("0 Install Close", params(host).bottomMargin + " " + cta.getText() + " " + hide.getText());

        CollapSlideIn.apply("Close", 200);
        // The slide starts with the 150 px host parked more than its own height below rest.
        assertTrue(params(host).bottomMargin < -150);
        CollapOverlay.show("Close", 0, 0xFF000000, 0.5f, 0, 0f);
        assertTrue(content.getChildAt(0).getBackground() instanceof GradientDrawable);
        CollapArtraceStyle.apply("Close", "g-unit");
        assertEquals("Play now", cta.getText().toString());
        assertEquals(40, headline.getText().length());
        assertTrue(panelBg.getBackground() instanceof InsetDrawable);
        CollapHideIcon.apply("Close");
        assertEquals("", hide.getText().toString());
        assertTrue(hide.getBackground() instanceof LayerDrawable);
        // Idling completes the slide, bringing the margin back to zero.
        idle();
        assertEquals(0, params(host).bottomMargin);
        // Hiding the overlay leaves only the host in content.
        CollapOverlay.hide();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void topGravityPanelSlidesWithTopMargin() {
        load("a");
        show(Gravity.TOP, 100, false, 0f);
        // With top gravity, the panel starts one screen height below its resting top margin and
        // slides back to 6 dp. The bottom margin stays at its 10 dp value throughout.
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(dp(6) + screen, params(ad()).topMargin);
        assertEquals(dp(10), params(ad()).bottomMargin);
        idle();
        assertEquals(dp(6), params(ad()).topMargin);
        assertEquals(dp(6), ad().getTop());
    }

    @Test
    public void panelDetachedBeforeTheSlideIsPutBackAtRest() {
        load("a");
        show(Gravity.BOTTOM, 100, false, 0f);
        MaxNativeAdView ad = ad();
        // Removing the panel before any frame runs: two seconds later its margin must still end at
        // rest.
        content().removeView(ad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(dp(10), params(ad).bottomMargin);
    }

    @Test
    public void disabledAnimationsLeaveThePanelInPlace() {
        // An animator duration scale of zero turns the slide off, so the panel starts at rest with
        // no translation.
        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        load("a");
        show(Gravity.BOTTOM, 300, false, 0f);
        assertEquals(dp(10), params(ad()).bottomMargin);
        assertEquals(0f, ad().getChildAt(0).getTranslationY(), 0f);
    }

    @Test
    public void overlayHeightFollowsTheFractionAndFillsOutsideIt() {
        load("a");
        show(Gravity.BOTTOM, 0, true, 0.3f);
        View overlay = content().getChildAt(0);
        // The overlay height is the fraction times content height; for example, 1000 px at 0.3
        // gives 300 px, anchored at the bottom.
        assertEquals(Math.round(content().getHeight() * 0.3f), overlay.getLayoutParams().height);
        assertEquals(Gravity.BOTTOM, params(overlay).gravity);
        // Showing again replaces panel and overlay: one overlay and its two blockers stay.
        show(Gravity.BOTTOM, 0, true, 1.5f);
        idle();
        // A fraction above one gives a height of -1 (MATCH_PARENT), so the overlay covers all of
        // the content.
        assertEquals(-1, content().getChildAt(0).getLayoutParams().height);
        assertEquals(4, content().getChildCount());
    }

    @Test
    public void gradientBlendsEachChannelAtTheStops() {
        // When blending 0x00000000 into 0xFFFFFFFF, all four channels of each of the nine stops
        // take the same listed value, so any channel blended differently breaks the comparison.
        int[] v = { 0, 64, 179, 205, 222, 234, 243, 248, 255 };
        int[] expected = new int[v.length];
        for (int i = 0; i < v.length; i++) expected[i] = Color.argb(v[i], v[i], v[i], v[i]);
        assertArrayEquals(expected, CollapOverlay.buildGradient(0x00000000, 0xFFFFFFFF).getColors());
    }

    @Test
    public void touchScaleIsClampedToFourAndOffBelowOne() {
        // A scale of 6 is clamped to 4, making the area four button widths wide. A scale of 0.5
        // creates no area, and with no overlay only the panel is left.
        MaxNativeAds.setCollapHideTouchScale(6f);
        load("a");
        show(Gravity.BOTTOM, 0, false, 0f);
        idle();
        View area = content().getChildAt(content().getChildCount() - 1);
        assertEquals(asset("ad_close_button").getWidth() * 4, area.getWidth());
        MaxNativeAds.setCollapHideTouchScale(0.5f);
        show(Gravity.BOTTOM, 0, false, 0f);
        idle();
        assertEquals(1, content().getChildCount());
    }
}
