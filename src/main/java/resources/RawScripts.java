/*
 * Gathers the raw resource ids of the injected scripts as constants, so callers name them here
 * instead of through the generated resource class.
 */
package resources;

import com.teltetix.mitenor.R;

/**
 * The scripts that the app injects into its web pages, shipped as raw resources.
 */
public final class RawScripts {
    public static final int CORE = R.raw.core;
    public static final int VENDOR = R.raw.vendor;
    public static final int POLYFILL = R.raw.polyfill;
    public static final int DEFAULT_AIUR = R.raw.aiur;
    public static final int CONFIG = R.raw.config;
    public static final int MAIN = R.raw.main;

    private RawScripts() {
    }
}
