/*
 * Drives the achievements helper's static calls after TestApp.start stores the sign-in preference,
 * then checks what reached the in-memory Play Games store that the stub clients keep for the whole
 * process. score and achievementsScreen read that store directly, and openLeaderboard reaches the
 * private method by reflection. Where the helper's work finishes in main-looper listeners,
 * TestApp.idle runs them before the checks. Each test uses its own ids, so entries that other
 * tests leave in the static store do not meet its assertions.
 */
package com.dorvanex.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AchievementsHelperTest {

    /**
     * Gives null while the player has no score on that leaderboard; getResult is read at once
     * because the stub clients answer with completed tasks.
     */
    private static LeaderboardScore score(AppActivity activity, String leaderboardId) {
        return Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .loadCurrentPlayerLeaderboardScore(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME,
                        LeaderboardVariant.COLLECTION_PUBLIC)
                .getResult().get();
    }

    private static Intent achievementsScreen(AppActivity activity) {
        return Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getAchievementsIntent().getResult();
    }

    /**
     * openLeaderboard is private: the native side calls it through JNI.
     */
    private static void openLeaderboard(String id) throws Exception {
        // getDeclaredMethod finds private methods and setAccessible lets the call through; the
        // method is static, so invoke takes null as its target.
        Method openLeaderboard = AchievementsHelper.class.getDeclaredMethod("openLeaderboard", String.class);
        openLeaderboard.setAccessible(true);
        openLeaderboard.invoke(null, id);
    }

    @Test
    public void submitScoreReachesTheLeaderboard() {
        AppActivity activity = TestApp.start(true);

        // Checked without idling the looper, so the score must be stored by the time submitScore
        // returns.
        AchievementsHelper.submitScore("submitted", 300);

        assertEquals(300, score(activity, "submitted").getRawScore());
    }

    @Test
    public void increaseScoreAddsToTheStoredScore() {
        AppActivity activity = TestApp.start(true);

        AchievementsHelper.increaseScore("increased", 120);
        TestApp.idle();
        assertEquals(120, score(activity, "increased").getRawScore());

        // Idling after the first call lets it land first, so this one adds to it: 120 stored, plus
        // 5, gives 125.
        AchievementsHelper.increaseScore("increased", 5);
        TestApp.idle();
        assertEquals(125, score(activity, "increased").getRawScore());
    }

    @Test
    public void openLeaderboardStartsTheLeaderboardScreen() throws Exception {
        AppActivity activity = TestApp.start(true);

        openLeaderboard("shown");
        TestApp.idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 9004 is the leaderboard screen's request code; the intent is the stub's, which carries
        // the leaderboard id.
        assertEquals(9004, started.requestCode);
        assertEquals("shown", started.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void achievementsAreUnlockedProgressedAndShown() {
        AppActivity activity = TestApp.start(true);

        AchievementsHelper.openAchievement("unlocked");
        // The one-argument form adds one step, so with the 3 below the stored steps come to 4.
        AchievementsHelper.progressAchievement("stepped");
        AchievementsHelper.progressAchievement("stepped", 3);
        AchievementsHelper.showAchievements();
        TestApp.idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 9003 is the achievements screen's request code.
        assertEquals(9003, started.requestCode);
        assertTrue(started.intent.getStringArrayListExtra("unlocked").contains("unlocked"));
        assertEquals(4, started.intent.getBundleExtra("steps").getInt("stepped"));
    }

    @Test
    public void nothingReachesPlayGamesWithoutSignIn() throws Exception {
        // With useSignIn stored false, none of the calls below may reach Play Games or start a
        // screen.
        AppActivity activity = TestApp.start(false);

        AchievementsHelper.submitScore("gated", 10);
        AchievementsHelper.increaseScore("gated", 10);
        AchievementsHelper.openAchievement("gated");
        AchievementsHelper.progressAchievement("gated");
        AchievementsHelper.progressAchievement("gated", 3);
        AchievementsHelper.showAchievements();
        openLeaderboard("gated");
        TestApp.idle();

        // A null score means neither submitScore nor increaseScore stored anything.
        assertNull(score(activity, "gated"));
        Intent screen = achievementsScreen(activity);
        assertFalse(screen.getStringArrayListExtra("unlocked").contains("gated"));
        assertFalse(screen.getBundleExtra("steps").containsKey("gated"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
