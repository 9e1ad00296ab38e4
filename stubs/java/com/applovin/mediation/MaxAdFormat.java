// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the ad format of a loaded ad.
package com.applovin.mediation;

public final class MaxAdFormat {
    /**
     * Sole format here; the SDK has several.
     */
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
