/*
 * Chooses between stars and body text in a collapsible native: a positive rating shows a RatingBar
 * in place of the body, and otherwise the body shows its text. findRatingBar finds the bar by type
 * because a JSON "rating" node carries no asset name.
 */
package com.b100.ads.ext;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

/** Collapsible native: ad co sao thi hien sao thay body. */
final class CollapStarRating {

    private CollapStarRating() { }

    /** RatingBar dau tien duoi root (duyet sau), null neu khong co. */
    static RatingBar findRatingBar(ViewGroup root) {
        // Searches depth first in child order, so the first bar in layout order wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof RatingBar) return (RatingBar) child;
            if (child instanceof ViewGroup) {
                RatingBar found = findRatingBar((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void bind(View body, RatingBar ratingBar, String bodyText, Double starRating) {
        // A null or zero rating takes the body path; 4.5 shows four and a half stars and hides the
        // body without setting its text.
        if (ratingBar != null && starRating != null && starRating > 0) {
            ratingBar.setRating(starRating.floatValue());
            ratingBar.setVisibility(View.VISIBLE);
            if (body != null) body.setVisibility(View.GONE);
            return;
        }
        if (ratingBar != null) ratingBar.setVisibility(View.GONE);
        if (body instanceof TextView) ((TextView) body).setText(bodyText);
        // A null or empty body text hides the body too.
        if (body != null) body.setVisibility(TextUtils.isEmpty(bodyText) ? View.GONE : View.VISIBLE);
    }
}
