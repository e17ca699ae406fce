// Stand-in for the MoPub SDK (com.mopub.common.MoPub): set-up and the consent manager.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {
    private static PersonalInfoManager personalInfoManager;

    private MoPub() {
    }

    /**
     * The configuration is ignored and nothing is fetched; the listener is only posted to the main
     * thread.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        personalInfoManager = new PersonalInfoManager(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /** null until the SDK is initialised */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
