/*
 * Forwards game progress to Google Play Games achievements and leaderboards and opens their
 * built-in screens, using static state that every method shares. setAppActivity must be called
 * first, because every other method builds its client from the stored activity and that activity's
 * last signed-in Google account. Every method except setAppActivity returns without doing anything
 * while SavedGamesHelper.useSignIn is false. The screen-opening methods wait for an intent task,
 * then launch the intent with a request code that the activity's result handler receives.
 */
package com.dorvanex.achievements;

import android.content.Intent;

import com.dorvanex.savedgames.SavedGamesHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.cpp.AppActivity;

public class AchievementsHelper {

    /**
     * Request code sent with the achievements screen intent, so the activity's onActivityResult
     * can tell which screen returned.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Request code for the leaderboard screen, kept distinct from the achievements code.
     */
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Assigned only by setAppActivity; used to build every Play Games client and to launch
     * screens.
     */
    private static AppActivity mActivity;

    /**
     * Increase the users score for a given leaderboard
     * by some value
     *
     * @param leaderboardId - Leaderboard to modify
     * @param score         - Amount to add to the score
     */
    public static void increaseScore(final String leaderboardId, final int score) {
        if (!SavedGamesHelper.useSignIn) return;

        // submitScore takes a total, so the player's current all-time public score is loaded first
        // and the sum is submitted.
        final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        // With no score on record, the added amount becomes the score:
                        // increaseScore(id, 5) submits 5, while a stored raw score of 120 leads to
                        // a submission of 125.
                        if (leaderboardScoreAnnotatedData.get() == null) {
                            leaderboardsClient.submitScore(leaderboardId, score);
                        } else {
                            long currentScore = leaderboardScoreAnnotatedData.get().getRawScore();
                            leaderboardsClient.submitScore(leaderboardId, currentScore + score);
                        }
                    }
                });

    }

    /**
     * Unlocks the achievement outright; no screen is opened.
     */
    public static void openAchievement(String id) {
        if (!SavedGamesHelper.useSignIn) return;
        AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
        achievementsClient.unlock(id);
    }

    private static void openLeaderboard(String id) {
        if (!SavedGamesHelper.useSignIn) return;
        Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .getLeaderboardIntent(id)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    public static void progressAchievement(String achievementCode) {
        if (!SavedGamesHelper.useSignIn) return;
        AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
        // Adds one step to an incremental achievement; the overload below adds a caller-given
        // count.
        achievementsClient.increment(achievementCode, 1);
    }

    public static void progressAchievement(String achievementCode, int progressAmount) {
        if (!SavedGamesHelper.useSignIn) return;
        AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
        achievementsClient.increment(achievementCode, progressAmount);
    }

    public static void setAppActivity(AppActivity activity) {
        // Must run before any other call here, because mActivity is null until it does.
        mActivity = activity;
    }

    public static void showAchievements() {
        if (!SavedGamesHelper.useSignIn) return;
        AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        Task<Intent> intentTask = achievementsClient.getAchievementsIntent();

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
            }
        });
    }

    public static void submitScore(String leaderboardId, int score) {
        if (!SavedGamesHelper.useSignIn) return;

        // Submits the value as given, without reading the current score, unlike increaseScore.
        Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .submitScore(leaderboardId, score);

    }
}
