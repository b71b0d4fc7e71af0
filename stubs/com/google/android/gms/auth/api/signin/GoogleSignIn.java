package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for the Google sign-in service: the player on this device is always signed in. There
 * is no sign-in flow.
 */
public final class GoogleSignIn {

    private static final GoogleSignInAccount ACCOUNT = new GoogleSignInAccount();

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return ACCOUNT;
    }
}
