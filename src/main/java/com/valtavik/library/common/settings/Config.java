/*
 * Keeps a class-wide name, key and shared instance set through static members, plus a per-object
 * enabled flag switched by enable and disable.
 */
package com.valtavik.library.common.settings;

public class Config {

    protected static String name, key;
    private boolean enabled;

    /**
     * Protected, so objects come from subclasses such as DefaultConfig or from this package.
     */
    protected Config() {
    }

    public static void setKey(String key) {
        Config.key = key;
    }

    public static void setName(String name) {
        Config.name = name;
    }

    public final void enable() {
        enabled = true;
    }

    public final void disable() {
        enabled = false;
    }

    public static Config instance;
}
