package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvanex.achievements.AchievementsHelper;
import com.dorvanex.analytics.AnalyticsHelper;
import com.dorvanex.savedgames.SavedGamesHelper;

/**
 * The game's activity: hands itself to the helpers and starts the analytics service. The engine
 * and the native game it would load are not part of this project.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedGamesHelper.setAppActivity(this);
        AchievementsHelper.setAppActivity(this);
        startService(new Intent(this, AnalyticsHelper.class));
    }
}
