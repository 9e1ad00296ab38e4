/*
 * Robolectric tests that drive MaxNativeAds.showFixed with a JSON view tree and check the result
 * on the activity's content view. Each show test loads ads through the AdsTestBase helpers and
 * shows one into android.R.id.content. It then finds the built views by asset name with
 * JsonNativeLayout.assetOf and reads the events the bridge recorded. The last tests call
 * JsonNativeLayout.build, setupCloseButton, applyBlurBackground and NativeMediaFit directly, with
 * no ad. They pin down how props map to layout params, how the close button is found, and how
 * media scaling and the blur fall back.
 */
package com.b100.ads.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.nativeAds.MaxNativeAdLoader;

import java.time.Duration;

import org.junit.Test;

public class JsonLayoutTest extends AdsTestBase {
    /**
     * Layout shared by the show tests: a full-width frame 120 dp high at gravity 48 (Gravity.TOP),
     * with a 10 dp top margin and a blurred background. It holds a row of icon, weighted text
     * column, 80 dp media slot and CTA button, plus a close button at gravity 53, which is TOP
     * (48) | RIGHT (5). Width -1 is MATCH_PARENT, and the column's width 0 with weight 1 lets it
     * take the row's spare width. closeDelaySec 2 is the wait that the close-button test idles
     * through.
     */
    static final String CARD = "{\"type\":\"frame\",\"props\":{\"width\":-1,\"height\":120,\"gravity\":48,"
            + "\"margins\":[0,10,0,0],\"backgroundColor\":\"#CC000000\",\"useBlurBackground\":true},\"children\":["
            + "{\"type\":\"row\",\"props\":{\"width\":-1,\"height\":-1},\"children\":["
            + "{\"type\":\"image\",\"asset\":\"ad_icon\",\"props\":{\"width\":40,\"height\":40}},"
            + "{\"type\":\"column\",\"props\":{\"width\":0,\"weight\":1},\"children\":["
            + "{\"type\":\"text\",\"asset\":\"ad_badge\"},"
            + "{\"type\":\"text\",\"asset\":\"ad_headline\",\"props\":{\"textColor\":\"#FFFFFFFF\",\"textSize\":16}},"
            + "{\"type\":\"text\",\"asset\":\"ad_advertiser\"},"
            + "{\"type\":\"text\",\"asset\":\"ad_body\",\"props\":{\"maxLines\":2}}]},"
            + "{\"type\":\"frame\",\"asset\":\"ad_media\",\"props\":{\"width\":80,\"height\":-1}},"
            + "{\"type\":\"button\",\"asset\":\"ad_call_to_action\"}]},"
            + "{\"type\":\"button\",\"asset\":\"ad_close_button\",\"props\":{\"text\":\"X\",\"gravity\":53,"
            + "\"closeDelaySec\":2}}]}";

    /**
     * The content frame of the test activity, where showFixed adds the ad view.
     */
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Takes the last child of the content frame, where the most recently shown ad view is
     * expected.
     */
    private View ad() {
        return content().getChildAt(content().getChildCount() - 1);
    }

    /**
     * Casts to TextView, so use it only for text and button assets; the icon and media are fetched
     * with assetOf directly.
     */
    private TextView asset(String name) {
        return (TextView) JsonNativeLayout.assetOf(ad(), name);
    }

    @Test
    public void showFixedFillsTheLayoutAtItsPlace() {
        load("a");
        MaxNativeAds.showFixed("a", "home", CARD);
        assertEquals(1, content().getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ad().getLayoutParams();
        // Gravity 48 from CARD arrives as Gravity.TOP, and width -1 as MATCH_PARENT.
        assertEquals(Gravity.TOP, lp.gravity);
        assertEquals(-1, lp.width);
        // The 120 in the JSON is in dp: at a density of 2 it becomes 240 pixels.
        assertEquals(Math.round(120 * activity.getResources().getDisplayMetrics().density), lp.height);
        assertEquals("Title a", asset("ad_headline").getText().toString());
        // The headline's textColor prop #FFFFFFFF is applied on top of the bound ad text.
        assertEquals(0xFFFFFFFF, asset("ad_headline").getCurrentTextColor());
        assertEquals("Body a", asset("ad_body").getText().toString());
        assertEquals("Maker a", asset("ad_advertiser").getText().toString());
        assertEquals("Install", asset("ad_call_to_action").getText().toString());
        // The badge shows Ad although CARD gives it no text prop.
        assertEquals("Ad", asset("ad_badge").getText().toString());
        ImageView icon = (ImageView) JsonNativeLayout.assetOf(ad(), "ad_icon");
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.getDrawable() instanceof ColorDrawable);
        ViewGroup media = (ViewGroup) JsonNativeLayout.assetOf(ad(), "ad_media");
        // The media slot is a frame; the ad's main image arrives as its first child and is shown
        // with CENTER_CROP.
        ImageView image = (ImageView) media.getChildAt(0);
        assertEquals(0xFF0000FF, ((ColorDrawable) image.getDrawable()).getColor());
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        // The icon sits in the row and the row in the root frame, so two getParent calls reach the
        // CARD root. Its background is a bitmap because the ad has an image to blur.
        View root = (View) icon.getParent().getParent();
        assertTrue(root.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void missingAssetsHideTheirViews() {
        // Offers unit-b with no body, call to action or icon, as the GONE checks below show; only
        // the title and advertiser are set.
        offer("unit-b", "Title b", null, null, "Maker b", null, false, false);
        load("b");
        MaxNativeAds.showFixed("b", "home", CARD);
        assertEquals(View.GONE, asset("ad_body").getVisibility());
        assertEquals(View.GONE, asset("ad_call_to_action").getVisibility());
        assertEquals(View.GONE, JsonNativeLayout.assetOf(ad(), "ad_icon").getVisibility());
        // No image: the blur falls back to the plain layout colour.
        View root = (View) JsonNativeLayout.assetOf(ad(), "ad_icon").getParent().getParent();
        assertEquals(0xCC000000, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void closeButtonAppearsAfterTheDelayAndDismissesOnce() throws Exception {
        load("a");
        MaxNativeAds.showFixed("a", "home", CARD);
        TextView close = asset("ad_close_button");
        // Until closeDelaySec (2) has passed, the close button is INVISIBLE, keeping its space,
        // and not clickable.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertFalse(close.isClickable());
        // Runs the main looper's delayed tasks for the 2 seconds of closeDelaySec.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(close.isClickable());
        // Two clicks must still yield exactly one OnAdDismissed event: a second click must not
        // dismiss again.
        close.performClick();
        close.performClick();
        assertEquals(0, content().getChildCount());
        assertEquals(1, events("OnAdDismissed").size());
        assertEquals("home", events("OnAdDismissed").get(0).getString("Placement"));
        // Closing only removes the view; the ad stays loaded for another show.
        assertTrue(MaxNativeAds.isLoaded("a"));
    }

    @Test
    public void hideViewRemovesSilentlyAndTheAdShowsAgain() throws Exception {
        load("a");
        MaxNativeAds.showFixed("a", "home", CARD);
        // Unlike the close button, hideView removes the view without sending OnAdDismissed.
        MaxNativeAds.hideView("a");
        assertEquals(0, content().getChildCount());
        assertTrue(events("OnAdDismissed").isEmpty());
        assertTrue(MaxNativeAds.isLoaded("a"));
        // The second show, under another placement, reuses the same loaded ad, so hiding must
        // leave it renderable.
        MaxNativeAds.showFixed("a", "shop", CARD);
        assertEquals(1, content().getChildCount());
        assertEquals("Title a", asset("ad_headline").getText().toString());
        assertTrue(events("OnAdDisplayFailed").isEmpty());
    }

    @Test
    public void badShowsFailWithNothingOnScreen() throws Exception {
        load("a", "b");
        // Four ways a show fails: JSON that does not parse, a node of type video that the builder
        // rejects, a key zzz with no loaded ad, and an ad whose unit has expired.
        MaxNativeAds.showFixed("a", "home", "{not json");
        MaxNativeAds.showFixed("a", "home", "{\"type\":\"frame\",\"children\":[{\"type\":\"video\"}]}");
        MaxNativeAds.showFixed("zzz", "home", CARD);
        // load("b") used unit-b, so this expires the ad behind key b.
        MaxNativeAdLoader.expireAds("unit-b");
        MaxNativeAds.showFixed("b", "home", CARD);
        // Each failure sends one OnAdDisplayFailed and leaves no partly built view in the content
        // frame.
        assertEquals(4, events("OnAdDisplayFailed").size());
        assertEquals(0, content().getChildCount());
        // The failed shows left the ad free to show.
        MaxNativeAds.showFixed("a", "home", CARD);
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void layoutPropsBecomeViewParams() throws Exception {
        // build needs no ad, so the layout mapping can be checked on its own.
        JsonNativeLayout.Built lb = JsonNativeLayout.build(activity, CARD);
        float d = activity.getResources().getDisplayMetrics().density;
        // The margins array is in left, top, right, bottom order; the 10 dp top margin becomes
        // round(10 * density) pixels.
        assertEquals(Math.round(10 * d), ((FrameLayout.LayoutParams) lb.root.getLayoutParams()).topMargin);
        // build alone gives the root a GradientDrawable; the bitmap blur seen in the show test
        // replaces it when an ad with an image is shown.
        assertTrue(lb.root.getBackground() instanceof GradientDrawable);
        LinearLayout row = (LinearLayout) lb.root.getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        // Row child 1 is the column, after the icon at index 0; its JSON weight 1 becomes a weight
        // of 1f.
        View column = row.getChildAt(1);
        assertEquals(1f, ((LinearLayout.LayoutParams) column.getLayoutParams()).weight, 0);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) column).getOrientation());
        View close = lb.asset("ad_close_button");
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);
        // The close button receives a real id even though the JSON gives it none.
        assertTrue(close.getId() != View.NO_ID);
        // An asset name that is not in the layout yields null rather than throwing.
        assertNull(lb.asset("ad_price"));
        // With no close button in the layout, setupCloseButton has nothing to wire and returns
        // null.
        assertNull(JsonNativeLayout.setupCloseButton(JsonNativeLayout.build(activity, "{\"type\":\"frame\"}"), null));
    }

    @Test
    public void mediaFitTellsStillImagesFromVideo() {
        FrameLayout video = new FrameLayout(activity);
        video.addView(new TextureView(activity));
        // A frame holding a TextureView counts as video even with the second argument set to true.
        assertFalse(NativeMediaFit.isImage(video, true));
        // An empty frame is not an image when the second argument is false.
        assertFalse(NativeMediaFit.isImage(new FrameLayout(activity), false));
        assertTrue(NativeMediaFit.isImage(new ImageView(activity), true));
        FrameLayout slot = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        slot.addView(image);
        // apply with false sets the slot's ImageView child to FIT_CENTER, unlike the CENTER_CROP
        // seen in the show test.
        NativeMediaFit.apply(slot, false);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        // A null slot must be ignored without throwing.
        NativeMediaFit.apply(null, true);
    }

    @Test
    public void blurWithoutSourceIsThePlainColour() {
        FrameLayout root = new FrameLayout(activity);
        // With no source drawable, nothing is blurred: null is returned and the root falls back to
        // the plain colour 0x80FF0000.
        assertNull(JsonNativeLayout.applyBlurBackground(activity, root, null, 0x80FF0000));
        assertEquals(0x80FF0000, ((ColorDrawable) root.getBackground()).getColor());
        // With a source, the blurred bitmap is both returned and set as the background, so the
        // caller holds it and can recycle it.
        android.graphics.Bitmap bitmap = JsonNativeLayout.applyBlurBackground(activity, root, new ColorDrawable(0xFF00FF00), 0);
        assertSame(bitmap, ((BitmapDrawable) root.getBackground()).getBitmap());
        JsonNativeLayout.recycle(bitmap);
        assertTrue(bitmap.isRecycled());
    }
}
