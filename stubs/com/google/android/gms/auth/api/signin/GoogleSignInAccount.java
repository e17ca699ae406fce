// Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin): the local account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    /** getId */
    public String a() {
        return id;
    }

    public String getDisplayName() {
        return "Player";
    }
}
