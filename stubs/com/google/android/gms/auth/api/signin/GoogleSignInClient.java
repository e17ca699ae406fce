// Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin): signs the local account in and out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /** getSignInIntent: opens the sign-in screen, which signs the local account in. */
    public Intent a() {
        return new Intent(activity, SignInHubActivity.class);
    }

    /** silentSignIn: fails until the user has signed in through the sign-in intent. */
    public Task<GoogleSignInAccount> b() {
        GoogleSignInAccount account = GoogleSignIn.a(activity);
        return account != null ? Tasks.forResult(account)
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    /** signOut */
    public Task<Void> c() {
        GoogleSignIn.signOut(activity);
        return Tasks.forResult(null);
    }
}
