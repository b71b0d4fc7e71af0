package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' LeaderboardsClient, backed by the in-memory server: the player's best
 * score on each leaderboard. The time span and collection are not told apart.
 */
public class LeaderboardsClient {

    private static final Map<String, Long> SCORES = new HashMap<>();

    /**
     * Keeps the higher of the stored score and this one.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (SCORES) {
            Long best = SCORES.get(leaderboardId);
            if (best == null || score > best) {
                SCORES.put(leaderboardId, score);
            }
        }
    }

    /**
     * Answers with the player's score, or with null data while the player has none there.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId,
                                                                                   int timeSpan, int collection) {
        synchronized (SCORES) {
            Long score = SCORES.get(leaderboardId);
            return Tasks.forResult(new AnnotatedData<>(score == null ? null : new LeaderboardScore(score)));
        }
    }

    /**
     * An intent standing for the leaderboard's screen, with the id and the player's score.
     */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        synchronized (SCORES) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
            intent.putExtra("leaderboardId", leaderboardId);
            intent.putExtra("score", SCORES.get(leaderboardId));
            return Tasks.forResult(intent);
        }
    }
}
