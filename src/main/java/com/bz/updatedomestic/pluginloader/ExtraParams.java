/*
 * Holds a single shared static string with a preset default value.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Public and non-final, so any caller can reassign it globally.
     */
    public static String gameId = "82712";

    public ExtraParams() {
    }
}
