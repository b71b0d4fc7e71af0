package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, after storing the default preference useSignIn.
 */
public final class TestApp {

    private TestApp() {
    }

    public static AppActivity start(boolean useSignIn) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("useSignIn", useSignIn).commit();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Runs the task listeners that wait on the main thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
