/*
 * A final, concrete Config with no added state, usable where Config's own constructor is
 * protected.
 */
package com.valtavik.library.common.settings;

public final class DefaultConfig extends Config {
}
