// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): one local account, kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";

    private GoogleSignIn() {
    }

    /** getClient */
    public static GoogleSignInClient a(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** getLastSignedInAccount: the local account once the user signed in through the sign-in intent, else null. */
    public static GoogleSignInAccount a(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("signedIn", false) ? new GoogleSignInAccount(prefs.getString("id", null)) : null;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return a(context);
    }

    /** The account the sign-in screen returned; fails when the user left it without signing in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        return id != null ? Tasks.forResult(new GoogleSignInAccount(id))
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }

    /** Signs the local account in (from the sign-in screen); its id stays the same across sign-outs. */
    static String signIn(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = "local-" + UUID.randomUUID();
        }
        prefs.edit().putString("id", id).putBoolean("signedIn", true).commit();
        return id;
    }

    static void signOut(Context context) {
        prefs(context).edit().putBoolean("signedIn", false).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }
}
