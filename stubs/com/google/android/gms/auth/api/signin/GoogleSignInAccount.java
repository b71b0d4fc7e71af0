package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's account: the player signed in on this device. It carries nothing;
 * the Play Games stand-ins keep one player's data.
 */
public class GoogleSignInAccount {
}
