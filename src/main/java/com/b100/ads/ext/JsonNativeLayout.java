/*
 * Builds an ad view tree from the JSON layout Unity sends. parse turns the JSON into a Node tree
 * with Props; setup then walks that tree, creates one Android view per node, applies its props and
 * records every named asset in a Built map. Sizes, margins and padding are in dp, except -1 and
 * -2, which pass through as MATCH_PARENT and WRAP_CONTENT. Callers bind ad content through the
 * asset map, wire the close button with setupCloseButton, and store the map on the shown view with
 * registerAssets so that assetOf can find assets later.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dung view ad tu bo cuc JSON ma Unity gui sang. Moi node:
 * {"type": frame|row|column|text|button|image|rating, "asset": ten, "props": {...}, "children": [...]}.
 * Node goc la frame.
 */
final class JsonNativeLayout {

    private static final String CLOSE_ASSET = "ad_close_button";

    /** Thuoc tinh cua node, ten truong = key trong JSON. Kich thuoc, le tinh bang dp. */
    static final class Props {
        /**
         * These defaults stay when a node has no props object or a key is missing.
         */
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        float weight;
        int gravity = -1; // -1: khong dat
        /**
         * When set, always four values (left, top, right, bottom); see ints.
         */
        int[] margins;
        int[] padding;
        int backgroundColor; // 0: khong co nen
        float cornerRadius;
        String text;
        int textColor; // 0: mau mac dinh
        float textSize;
        /**
         * 0 leaves maxLines unset.
         */
        int maxLines;
        boolean useBlurBackground;
        /**
         * Seconds the close button stays hidden; 0 or less shows it at once.
         */
        int closeDelaySec;
    }

    static final class Node {
        String type;
        String asset;
        final Props props = new Props();
        final List<Node> children = new ArrayList<>();
    }

    /**
     * Result of build: the root view, the asset views by name, and the parsed tree, which
     * setupCloseButton searches for the close button's props.
     */
    static final class Built {
        final FrameLayout root;
        /**
         * When two nodes share a name, the map keeps the later one in depth-first order.
         */
        final Map<String, View> assets = new HashMap<>();
        Node rootNode;

        Built(FrameLayout root) {
            this.root = root;
        }

        /** View cua asset, null neu bo cuc khong co. */
        View asset(String name) {
            return assets.get(name);
        }
    }

    private JsonNativeLayout() { }

    /** Doc JSON va dung cay view. JSON sai hoac type la thi nem loi. */
    static Built build(Activity activity, String json) throws JSONException {
        // Throws JSONException on malformed JSON, a missing "type", an unknown type or children
        // under a non-container; a bad color string instead throws IllegalArgumentException from
        // Color.parseColor.
        Node rootNode = parse(new JSONObject(json));
        if (!"frame".equals(rootNode.type)) throw new JSONException("node goc phai la frame: " + rootNode.type);
        Built built = new Built(new FrameLayout(activity));
        built.rootNode = rootNode;
        // setup gives the root its padding and background; its size, gravity and margins are set
        // below, as FrameLayout params.
        setup(activity, built, rootNode, built.root);
        Props p = rootNode.props;
        // Root width -1 stays MATCH_PARENT, while a height of 90 becomes 90 dp, e.g. 270 px at
        // density 3.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size(activity, p.width), size(activity, p.height));
        if (p.gravity >= 0) lp.gravity = p.gravity;
        setMargins(activity, lp, p.margins);
        built.root.setLayoutParams(lp);
        return built;
    }

    private static Node parse(JSONObject o) throws JSONException {
        Node node = new Node();
        node.type = o.getString("type");
        // A missing "asset" yields null, so unnamed nodes get no id and no map entry.
        node.asset = o.optString("asset", null);
        JSONObject p = o.optJSONObject("props");
        if (p != null) {
            Props props = node.props;
            // Each key falls back to its Props default, so props of {} leave width and height
            // WRAP_CONTENT and gravity -1.
            props.width = p.optInt("width", props.width);
            props.height = p.optInt("height", props.height);
            props.weight = (float) p.optDouble("weight", 0);
            props.gravity = p.optInt("gravity", props.gravity);
            props.margins = ints(p.optJSONArray("margins"));
            props.padding = ints(p.optJSONArray("padding"));
            // parseColor takes strings like "#FFFFFFFF"; a result of 0 means no background, so
            // "#00000000" is treated as unset.
            if (p.has("backgroundColor")) props.backgroundColor = Color.parseColor(p.getString("backgroundColor"));
            props.cornerRadius = (float) p.optDouble("cornerRadius", 0);
            props.text = p.optString("text", null);
            if (p.has("textColor")) props.textColor = Color.parseColor(p.getString("textColor"));
            props.textSize = (float) p.optDouble("textSize", 0);
            props.maxLines = p.optInt("maxLines", 0);
            props.useBlurBackground = p.optBoolean("useBlurBackground", false);
            props.closeDelaySec = p.optInt("closeDelaySec", 0);
        }
        JSONArray children = o.optJSONArray("children");
        // Children are parsed recursively in array order, which becomes their add order and so
        // their drawing order inside a frame.
        for (int i = 0; children != null && i < children.length(); i++) {
            node.children.add(parse(children.getJSONObject(i)));
        }
        return node;
    }

    private static int[] ints(JSONArray a) throws JSONException {
        if (a == null) return null;
        // Always four slots: [12,8] gives [12,8,0,0], extra entries are ignored, and a missing
        // array stays null so that setup skips it.
        int[] r = new int[4];
        for (int i = 0; i < 4 && i < a.length(); i++) r[i] = a.getInt(i);
        return r;
    }

    private static View create(Context context, Node node) throws JSONException {
        switch (node.type) {
            case "frame": return new FrameLayout(context);
            case "row":
            case "column":
                LinearLayout ll = new LinearLayout(context);
                // Only "row" is horizontal; "column" is vertical.
                ll.setOrientation("row".equals(node.type) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                return ll;
            case "text": return new TextView(context);
            case "button": return new Button(context);
            case "image": return new ImageView(context);
            case "rating": return new RatingBar(context);
            default: throw new JSONException("type la: " + node.type);
        }
    }

    /** Dat thuoc tinh cua node len view va dung cac con. */
    private static void setup(Context context, Built built, Node node, View view) throws JSONException {
        Props p = node.props;
        if (node.asset != null) {
            view.setId(View.generateViewId()); // binder MAX tim asset theo id
            // A later node with the same name replaces this entry.
            built.assets.put(node.asset, view);
        }
        if (p.padding != null) {
            view.setPadding(dp(context, p.padding[0]), dp(context, p.padding[1]),
                    dp(context, p.padding[2]), dp(context, p.padding[3]));
        }
        // A GradientDrawable is used so cornerRadius (in dp) can round the background; without a
        // background color the radius has no effect.
        if (p.backgroundColor != 0) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(p.backgroundColor);
            bg.setCornerRadius(p.cornerRadius * context.getResources().getDisplayMetrics().density);
            view.setBackground(bg);
        }
        // Button extends TextView, so the text props apply to buttons as well.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (p.text != null) tv.setText(p.text);
            if (p.textColor != 0) tv.setTextColor(p.textColor);
            if (p.textSize > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.textSize);
            if (p.maxLines > 0) tv.setMaxLines(p.maxLines);
        }
        for (Node childNode : node.children) {
            // The container check runs only for nodes that have children, so a leaf text or button
            // passes.
            if (!(view instanceof ViewGroup)) throw new JSONException(node.type + " khong chua duoc node con");
            View child = create(context, childNode);
            // Each child and its whole subtree are set up before the child is added, depth first.
            setup(context, built, childNode, child);
            Props cp = childNode.props;
            int w = size(context, cp.width);
            int h = size(context, cp.height);
            ViewGroup.MarginLayoutParams lp;
            // Children of a row or column get weight through LinearLayout params; in a frame,
            // weight is ignored. COLLAP's media (height 0, weight 1) fills the leftover column
            // height this way.
            if (view instanceof LinearLayout) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h, cp.weight);
                if (cp.gravity >= 0) llp.gravity = cp.gravity;
                lp = llp;
            } else {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
                if (cp.gravity >= 0) flp.gravity = cp.gravity;
                lp = flp;
            }
            setMargins(context, lp, cp.margins);
            ((ViewGroup) view).addView(child, lp);
        }
    }

    private static void setMargins(Context context, ViewGroup.MarginLayoutParams lp, int[] m) {
        if (m != null) lp.setMargins(dp(context, m[0]), dp(context, m[1]), dp(context, m[2]), dp(context, m[3]));
    }

    /** -1 / -2 giu nguyen (MATCH / WRAP), con lai la dp. */
    private static int size(Context context, int value) {
        // -1 gives MATCH_PARENT, -2 gives WRAP_CONTENT and 48 gives 48 dp; any other negative
        // value also passes through unchanged.
        return value < 0 ? value : dp(context, value);
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, stored as 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private static Node find(Node node, String asset) {
        // Pre-order depth-first search that returns the first node with the name, or null.
        if (asset.equals(node.asset)) return node;
        for (Node child : node.children) {
            Node found = find(child, asset);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Bam nut tat thi goi onClose. closeDelaySec > 0: nut an, khong bam duoc cho toi khi dem xong;
     * tra ve timer da chay. Khong co nut hoac khong cho: null.
     */
    static CountDownTimer setupCloseButton(Built lb, View.OnClickListener onClose) {
        final View close = lb.asset(CLOSE_ASSET);
        if (close == null) return null;
        // The listener is set before setClickable(false) because setOnClickListener makes a view
        // clickable again.
        close.setOnClickListener(onClose);
        // find cannot return null here, because the asset map entry came from a node with this
        // name.
        int delaySec = find(lb.rootNode, CLOSE_ASSET).props.closeDelaySec;
        if (delaySec <= 0) return null;
        close.setVisibility(View.INVISIBLE);
        close.setClickable(false);
        // Ticks every second, but only onFinish acts: with closeDelaySec 3 the button appears and
        // becomes clickable after 3000 ms, and cancelling the returned timer first keeps it
        // hidden.
        return new CountDownTimer(delaySec * 1000L, 1000L) {
            @Override public void onTick(long millisUntilFinished) { }

            @Override public void onFinish() {
                close.setVisibility(View.VISIBLE);
                close.setClickable(true);
            }
        }.start();
    }

    /** Ghi ban do asset len view ad da gan vao content. */
    static void registerAssets(View adView, Map<String, View> assets) {
        // The map is stored as a tag under R.id.json_layout_assets, so it lives as long as the
        // view does.
        adView.setTag(R.id.json_layout_assets, assets);
    }

    /** Asset theo ten cua view ad da registerAssets, null neu khong co. */
    static View assetOf(View adView, String name) {
        Object assets = adView.getTag(R.id.json_layout_assets);
        // A view without that tag, or with a tag that is not a map, gives null.
        return assets instanceof Map ? (View) ((Map<?, ?>) assets).get(name) : null;
    }

    /**
     * Nen mo: ve source nho vao bitmap, box blur, phu color roi dat lam nen root; tra ve bitmap.
     * Khong co source: nen root = color, tra ve null.
     */
    static Bitmap applyBlurBackground(Activity activity, ViewGroup root, Drawable source, int color) {
        if (source == null) {
            root.setBackgroundColor(color);
            return null;
        }
        // Drawn 32 px wide with the source's aspect kept: 1200×627 gives 32*627/1200 = 16 rows,
        // and a source with no intrinsic size gives 32×32.
        int w = 32;
        int iw = source.getIntrinsicWidth();
        int ih = source.getIntrinsicHeight();
        int h = iw > 0 && ih > 0 ? Math.max(1, w * ih / iw) : w;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A copy from the constant state is drawn, so setBounds does not resize the source still
        // shown in the ad; mutate keeps the copy's state separate.
        Drawable d = source.getConstantState() != null ? source.getConstantState().newDrawable().mutate() : source;
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        // Radius 2 averages each pixel over a span of up to five pixels in each pass.
        boxBlur(bitmap, 2);
        // color is drawn over the blurred pixels with normal alpha blending, so a translucent
        // color tints the image and an opaque one covers it.
        canvas.drawColor(color);
        // The small bitmap is stretched to the root's size when drawn, which softens it further.
        root.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
        return bitmap;
    }

    /** Box blur ngang roi doc, ban kinh r. */
    private static void boxBlur(Bitmap bitmap, int r) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        // Pass 0 averages along rows (dx 1) and pass 1 along columns (dy 1); the buffers swap
        // after each pass, so the second pass reads the first pass's output.
        for (int pass = 0; pass < 2; pass++) {
            int dx = pass == 0 ? 1 : 0;
            int dy = 1 - dx;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int a = 0, red = 0, g = 0, b = 0, n = 0;
                    for (int k = -r; k <= r; k++) {
                        int sx = x + k * dx;
                        int sy = y + k * dy;
                        // Neighbours outside the bitmap are skipped and n counts only the ones
                        // used, so edge pixels average fewer samples; n is at least 1 because k =
                        // 0 always lies inside.
                        if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                        int c = src[sy * w + sx];
                        a += Color.alpha(c);
                        red += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                    dst[y * w + x] = Color.argb(a / n, red / n, g / n, b / n);
                }
            }
            int[] t = src;
            src = dst;
            dst = t;
        }
        // After two swaps, src holds the result of the column pass.
        bitmap.setPixels(src, 0, w, 0, 0, w, h);
    }

    static void recycle(Bitmap bitmap) {
        // Does nothing for null or for a bitmap that is already recycled.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
