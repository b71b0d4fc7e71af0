/*
 * Checks that logEvent writes an event named by its category, with action, label and an optional
 * value, as a log line under the FirebaseAnalytics tag, and writes nothing when the sign-in
 * preference is off.
 */
package com.dorvanex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    /**
     * Starts the app and plays the host that creates the service AppActivity started.
     */
    private static void startWithAnalytics(boolean useSignIn) {
        AppActivity activity = TestApp.start(useSignIn);
        // Robolectric records a started service without creating it, so the intent AppActivity
        // started is taken back and create runs the service's onCreate.
        Robolectric.buildService(AnalyticsHelper.class, shadowOf(activity).getNextStartedService()).create();
    }

    @Test
    public void logEventReachesAnalyticsWithItsParams() {
        startWithAnalytics(true);

        AnalyticsHelper.logEvent("level", "start", "forest");
        AnalyticsHelper.logEvent("level", "end", "forest", 42L);

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        String first = events.get(0).msg;
        // The message starts with the category and a space and holds each parameter as key=value;
        // it is also the assertion text, so a failure shows it.
        assertTrue(first, first.startsWith("level ") && first.contains("action=start") && first.contains("label=forest"));
        String second = events.get(1).msg;
        assertTrue(second, second.contains("action=end") && second.contains("label=forest") && second.contains("value=42"));
    }

    @Test
    public void logEventDoesNothingWithoutSignIn() {
        startWithAnalytics(false);

        AnalyticsHelper.logEvent("level", "start", "forest");
        AnalyticsHelper.logEvent("level", "end", "forest", 42L);

        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
