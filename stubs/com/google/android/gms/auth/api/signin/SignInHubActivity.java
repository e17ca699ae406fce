// Stand-in for Google Sign-In's sign-in screen (com.google.android.gms.auth.api.signin): signs the local account in and returns RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, GoogleSignIn.signIn(this)));
        finish();
    }
}
