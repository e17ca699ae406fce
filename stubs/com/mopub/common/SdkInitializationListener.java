// Stand-in for the MoPub SDK set-up listener (com.mopub.common).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
