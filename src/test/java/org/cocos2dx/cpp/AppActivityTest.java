/*
 * Checks the activity's start: it hands itself to the helpers so their screens can start, starts
 * the AnalyticsHelper service, and reads the useSignIn preference.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvanex.achievements.AchievementsHelper;
import com.dorvanex.analytics.AnalyticsHelper;
import com.dorvanex.savedgames.SavedGamesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startHandsTheActivityToTheHelpersAndStartsAnalytics() {
        AppActivity activity = TestApp.start(true);

        assertEquals("com.dorvanex.EyeBrainTrain", activity.getPackageName());
        // The service's intent is recorded rather than run; its component names AnalyticsHelper.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AnalyticsHelper.class.getName(), service.getComponent().getClassName());

        AchievementsHelper.showAchievements();
        SavedGamesHelper.showSavedGamesUI();
        TestApp.idle();
        // Both screens start; the saves screen's 9009 is taken first here, then the achievements'
        // 9003.
        assertEquals(9009, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signInSettingIsReadAtStart() {
        TestApp.start(true);
        assertTrue(SavedGamesHelper.useSignIn());
        assertTrue(SavedGamesHelper.useSignInValid());

        // With the preferences cleared, a fresh activity finds no useSignIn and reads it as false;
        // useSignInValid stays true because the setting was still read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertFalse(SavedGamesHelper.useSignIn());
        assertTrue(SavedGamesHelper.useSignInValid());
    }
}
