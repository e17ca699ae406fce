/*
 * Receives the user's choice from ConsentDialog: non-personalized ads, personalized ads, or the
 * ad-free version.
 */
package com.valtavik.library.common.ads;

public interface ConsentCallback {

	void useNPA();

	void dontUseNPA();

	void useAdFreeVersion();
}
