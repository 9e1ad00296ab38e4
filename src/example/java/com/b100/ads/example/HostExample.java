/*
 * Drives the library end to end under Robolectric the way a Unity host would. It makes a plain
 * activity the Unity activity, offers two MAX native ads, loads three keys, then shows the home ad
 * as a fixed view, a collapsible, a fake interstitial and a split screen. The main looper only
 * runs posted work when idle() advances it, so each show that posts work is followed by idle()
 * before print reads positions and texts. The run ends by reading isLoaded after the shows and
 * again after expiry and discard.
 */
package com.b100.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.b100.ads.ext.MaxNativeAds;
import com.b100.ads.ext.NativeFakeInterActivity;
import com.b100.ads.ext.NativeSplitScreenActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part, played under Robolectric: a game activity, two ads on offer, then each way of
 * showing them, printing what Unity receives (UnityPlayer prints each message) and what is on screen.
 * Run it with: mvn -B -ntp test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Fixed layout: a full-width frame (-1 stays MATCH_PARENT) 90 dp tall holding a white row of
     * icon, text column and call to action. Its close button has text "x" and closeDelaySec 3, so
     * JsonNativeLayout.setupCloseButton keeps it hidden for three seconds.
     */
    static final String FIXED = "{\"type\":\"frame\",\"props\":{\"width\":-1,\"height\":90,\"gravity\":48},"
            + "\"children\":[{\"type\":\"row\",\"props\":{\"width\":-1,\"height\":-1,\"backgroundColor\":\"#FFFFFFFF\"},"
            + "\"children\":[{\"type\":\"image\",\"asset\":\"ad_icon\",\"props\":{\"width\":48,\"height\":48}},"
            + "{\"type\":\"column\",\"props\":{\"width\":0,\"weight\":1},\"children\":["
            + "{\"type\":\"text\",\"asset\":\"ad_badge\"},{\"type\":\"text\",\"asset\":\"ad_headline\"},"
            + "{\"type\":\"text\",\"asset\":\"ad_body\",\"props\":{\"maxLines\":2}}]},"
            + "{\"type\":\"button\",\"asset\":\"ad_call_to_action\"}]},"
            + "{\"type\":\"button\",\"asset\":\"ad_close_button\",\"props\":{\"text\":\"x\",\"gravity\":53,\"closeDelaySec\":3}}]}";

    /**
     * Collapsible layout: a rounded white frame lies under a padded column whose media frame has
     * height 0 and weight 1, so the media takes whatever height the other column children leave
     * inside 140 dp. The close button text "collap-1" is the id later passed to showCollap.
     */
    static final String COLLAP = "{\"type\":\"frame\",\"props\":{\"width\":-1,\"height\":140,\"gravity\":80},"
            + "\"children\":[{\"type\":\"frame\",\"props\":{\"width\":-1,\"height\":-1,\"backgroundColor\":\"#FFFFFFFF\",\"cornerRadius\":12}},"
            + "{\"type\":\"column\",\"props\":{\"width\":-1,\"height\":-1,\"padding\":[12,8,12,8]},\"children\":["
            + "{\"type\":\"text\",\"asset\":\"ad_headline\"},{\"type\":\"text\",\"asset\":\"ad_body\"},"
            + "{\"type\":\"rating\"},{\"type\":\"frame\",\"asset\":\"ad_media\",\"props\":{\"width\":-1,\"height\":0,\"weight\":1}},"
            + "{\"type\":\"button\",\"asset\":\"ad_call_to_action\"}]},"
            + "{\"type\":\"button\",\"asset\":\"ad_close_button\",\"props\":{\"text\":\"collap-1\",\"width\":40,\"height\":24,\"gravity\":49}}]}";

    @Test
    public void run() {
        // setup() runs create, start and resume, so the content view exists before any ad view is
        // added to it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // As on a device, the game's window is shown and has focus, so the collapsible slides in.
        ViewRootImpl root = game.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        // AarBridge.getUnityActivity reads this field, so every show attaches to, or starts from,
        // this activity.
        UnityPlayer.currentActivity = game;
        // The shop offer passes null where the home offer passes 4.5, so the output can compare an
        // ad with and without that value.
        MaxNativeAdLoader.offerAd("unit-home", "Puzzle Quest", "Match three gems to win", "Install",
                "Quest Games", 4.5, new ColorDrawable(0xFF43A047), new ColorDrawable(0xFF1E88E5), 0.02);
        MaxNativeAdLoader.offerAd("unit-shop", "Space Trader", "Trade across the stars", "Play",
                "Orbit Ltd", null, new ColorDrawable(0xFFFB8C00), new ColorDrawable(0xFF8E24AA), 0.01);
        // Sets the Unity receiver before the loads; AarBridge.sendToUnity drops, with a warning,
        // any event whose GameObject or method is empty.
        MaxNativeAds.configure("AdsReceiver", "OnNativeAdEvent");
        MaxNativeAds.load("home", "unit-home");
        MaxNativeAds.load("shop", "unit-shop");
        // A unit with nothing on offer exercises the failed-load path; the key "none" is never
        // shown.
        MaxNativeAds.load("none", "unit-with-nothing-on-offer");
        // Zero seconds still runs everything already posted, without moving the clock.
        idle(0);

        MaxNativeAds.showFixed("home", "main_menu", FIXED);
        idle(0);
        print("showFixed", game);
        // print follows hideView with no idle, so it shows only what hideView changed
        // synchronously.
        MaxNativeAds.hideView("home");
        print("hideView", game);

        // The fourth argument "collap-1" matches the close button text in COLLAP.
        MaxNativeAds.showCollap("home", "gameplay", COLLAP, "collap-1", 300, true, 0x00000000, 0x99000000,
                0.3f, 200, 0.1f, 4f, 4f, Gravity.CENTER_HORIZONTAL);
        // One second of looper time lets delayed work such as a slide-in finish before positions
        // are read.
        idle(1);
        print("showCollap", game);
        MaxNativeAds.hideView("home");

        MaxNativeAds.showFakeInter("home", "level_end", 2, false, false, 255, true, "", "", true);
        // Robolectric only records the intent passed to startActivity, so started builds the
        // screen from that intent.
        Activity inter = started(game, NativeFakeInterActivity.class);
        // Three seconds let the once-a-second close countdown in NativeFakeInterActivity run
        // before the texts are printed.
        idle(3);
        print("showFakeInter", inter);
        // A tap on the call to action reports OnAdClicked and closes the screen.
        inter.findViewById(com.b100.ads.admob.R.id.ad_call_to_action).performClick();

        // Both keys travel in one string, separated by a newline.
        MaxNativeAds.showSplit("home\nshop", "pause", 0, false, true, 200, false, true, 0, 40, "", "Sponsored", true);
        Activity split = started(game, NativeSplitScreenActivity.class);
        print("showSplit", split);
        // finish releases the screen, which unbinds its ads; NativeAdSource.unbind keeps the ads,
        // and the next line reports their state.
        split.finish();
        System.out.println("loaded after the shows: home " + MaxNativeAds.isLoaded("home")
                + ", shop " + MaxNativeAds.isLoaded("shop"));

        // One key loses its ad through the loader's expiry and the other through discard; idle(0)
        // lets any posted reaction run before isLoaded is read.
        MaxNativeAdLoader.expireAds("unit-shop");
        MaxNativeAds.discard("home");
        idle(0);
        System.out.println("after expiry and discard: home " + MaxNativeAds.isLoaded("home")
                + ", shop " + MaxNativeAds.isLoaded("shop"));
    }

    /** Starts the activity that Android would start from the game. */
    private static Activity started(Activity game, Class<? extends Activity> screen) {
        // getNextStartedActivity returns and removes the oldest recorded intent, so each call
        // consumes the intent of the show just made.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void idle(int seconds) {
        // idleFor advances the main looper's clock by the given seconds and runs each task that
        // falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Prints one entry for each direct child of content, giving its top..bottom and the content
     * height, followed by all visible texts.
     */
    private static void print(String step, Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            sb.append(" ").append(v.getClass().getSimpleName()).append(" y ").append(v.getTop())
                    .append("..").append(v.getBottom()).append(" of ").append(content.getHeight()).append(";");
        }
        texts(content, sb);
        System.out.println("on screen after " + step + ":" + sb);
    }

    private static void texts(View v, StringBuilder sb) {
        // Returns on INVISIBLE as well as GONE and skips the whole subtree, so a close button
        // still hidden by its delay contributes no text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
