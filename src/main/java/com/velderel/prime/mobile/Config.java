/*
 * Holds fixed values: the panel origin, a version string, a start module name and a QA flag.
 */
package com.velderel.prime.mobile;

public final class Config {
    public static final String PANEL_ORIGIN = "https://panel.example";
    public static final String VERSION = "2.5.4";
    public static final String START_MODULE = "";
    public static final boolean QA = false;
    private Config() {}
}
