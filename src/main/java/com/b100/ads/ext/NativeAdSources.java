/*
 * Process-wide registry of NativeAdSource instances by name; a screen receives a source name in
 * its intent and resolves it here in onCreate.
 */
package com.b100.ads.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cac nguon ad native theo ten ("max", ...). */
public final class NativeAdSources {

    private static final Map<String, NativeAdSource> SOURCES = new ConcurrentHashMap<>();

    private NativeAdSources() { }

    public static void register(String name, NativeAdSource source) {
        // Registering a name again replaces the earlier source; ConcurrentHashMap rejects a null
        // name or source.
        SOURCES.put(name, source);
    }

    /** Nguon theo ten, null neu chua dang ky. */
    static NativeAdSource get(String name) {
        // A null name returns null without touching the map.
        return name == null ? null : SOURCES.get(name);
    }
}
