/*
 * Lets a host expose its game activity and receive sign-in outcomes.
 */
package com.valtavik.library.common.games;

import com.valtavik.library.common.AbstractGameActivity;

public interface ActivityHost {

	AbstractGameActivity getActivity();

	void onSignInSucceeded();

	void onSignInFailed();

}
