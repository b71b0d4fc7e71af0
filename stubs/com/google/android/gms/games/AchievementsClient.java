package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for Play Games' AchievementsClient, backed by the in-memory server: the unlocked
 * achievements and the steps of the incremental ones.
 */
public class AchievementsClient {

    private static final Set<String> UNLOCKED = new TreeSet<>();
    private static final Map<String, Integer> STEPS = new TreeMap<>();

    public void unlock(String id) {
        synchronized (STEPS) {
            UNLOCKED.add(id);
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (STEPS) {
            Integer steps = STEPS.get(id);
            STEPS.put(id, (steps == null ? 0 : steps) + numSteps);
        }
    }

    /**
     * An intent standing for the achievements screen: the unlocked ids under "unlocked", and each
     * incremental achievement's steps under "steps".
     */
    public Task<Intent> getAchievementsIntent() {
        synchronized (STEPS) {
            Bundle steps = new Bundle();
            for (Map.Entry<String, Integer> entry : STEPS.entrySet()) {
                steps.putInt(entry.getKey(), entry.getValue());
            }
            Intent intent = new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
            intent.putStringArrayListExtra("unlocked", new ArrayList<>(UNLOCKED));
            intent.putExtra("steps", steps);
            return Tasks.forResult(intent);
        }
    }
}
