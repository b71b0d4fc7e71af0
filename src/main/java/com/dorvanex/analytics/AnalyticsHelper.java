/*
 * Android service whose only work is to create the shared Firebase Analytics instance in onCreate;
 * the static logEvent methods then send named events with "action" and "label" strings and an
 * optional long "value". The service must already be created when logEvent runs, since
 * mFirebaseAnalytics is assigned nowhere else. Events are skipped while SavedGamesHelper.useSignIn
 * is false.
 */
package com.dorvanex.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dorvanex.savedgames.SavedGamesHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper extends Service {

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void logEvent (String event, String action, String label) {
        if (!SavedGamesHelper.useSignIn) return;
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        mFirebaseAnalytics.logEvent(event, params);
    }

    public static void logEvent (String event, String action, String label, long value) {
        if (!SavedGamesHelper.useSignIn) return;
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        mFirebaseAnalytics.logEvent(event, params);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
