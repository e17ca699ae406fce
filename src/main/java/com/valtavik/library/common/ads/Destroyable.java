/*
 * Cleanup hook; AdsManager.destroyAll calls destroy on each registered element and then forgets
 * them all.
 */
package com.valtavik.library.common.ads;

public interface Destroyable {

	public void destroy();
}
