/*
 * Drives MainActivity through the PhoneTest harness to check behaviour that spans the whole app.
 * It covers what the back key does given the stored run count, the recommendation state and how
 * long the app has been open. It also checks that settings come back after a simulated process
 * restart, that sending the app to the background pauses a running timer, and which analytics
 * events the timer and app log. Each relaunch() stands for a new process, so anything expected to
 * survive it has to come from shared preferences.
 */
package org.ixsaro.countdowntimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends PhoneTest {

    /**
     * Seeds the counter RunCount keeps in the RunCount preferences under the package name; because
     * each launch bumps it, a count of 2 makes the coming launch the third run and 1 the second.
     */
    private static void runsBefore(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RunCount", 0).edit()
                .putInt("org.ixsaro.countdowntimer", count).commit();
    }

    /**
     * Drains the main looper after the press so a dialog the press opens is already showing when
     * the asserts look for it.
     */
    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backLeavesForNewUsersAndDoneSurveysElseAsksForARecommendation() throws Exception {
        // On the third run, with no survey answered, back must stay in the app and show the first
        // recommendation question.
        runsBefore(2);
        launch();
        back();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(org.ixsaro.jandroid.R.string.review_doYouLike),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Marking the survey done in the recommender's own preference file makes the next back
        // finish the activity.
        activity.getSharedPreferences(Recommendator.class.getName(), 0).edit().putBoolean("review_done", true).commit();
        back();
        assertTrue(activity.isFinishing());

        // On the second run with the survey state cleared, the outcome depends only on how long
        // the app has been open, set through the private startTime field.
        runsBefore(1);
        activity.getSharedPreferences(Recommendator.class.getName(), 0).edit().clear().commit();
        relaunch();
        // Sixteen minutes open means back asks for a recommendation instead of leaving.
        field(MainActivity.class, "startTime").set(activity, System.currentTimeMillis() - 16 * 60_000);
        back();
        assertFalse(activity.isFinishing());
        field(MainActivity.class, "startTime").set(activity, System.currentTimeMillis());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSurviveARelaunchAndTheBackgroundPausesTheTimer() throws Exception {
        launch();
        cs().setTime(125_000);
        cs().setAutoStart(false);
        select(R.id.menuTimerShowTensOfASecond);
        select(R.id.menuPlayTickSound);
        relaunch();
        // 2:05.0 is 125000 ms shown with tenths, so both the time and the tenths option came back
        // after the restart.
        assertEquals("2:05.0", text());
        assertFalse(cs().autoStart);
        assertTrue(cs().isPlayTickSound());
        assertTrue(menu.findItem(R.id.menuTimerShowTensOfASecond).isChecked());

        tap();
        await(() -> cs().state == State.RUNNING);
        launcher.pause();
        // The display's thread pauses the app after the frame it is drawing.
        await(() -> cs().state == State.PAUSED);
        // Time left must stay the same while paused; a running timer would have moved in 300 ms.
        final long left = cs().timeLeft;
        sleep(300);
        assertEquals(left, cs().timeLeft);
        launcher.resume();
        await(() -> cs().state == State.RUNNING);
    }

    @Test
    public void analyticsHearTheTimerAndTheApp() {
        launch();
        // A 1000 ms time lets the run end well inside await's five seconds; the expected events
        // give time and time_left in whole seconds, so 1000 ms appears as time=1.
        cs().time = 1_000;
        tap();
        await(() -> cs().state == State.RUN_OUT);
        launcher.pause();
        final String events = analytics();
        assertTrue(events, events.contains("event controller_start Bundle[{auto_start=true, time=1, time_left=1}]"));
        assertTrue(events, events.contains("event controller_time_up Bundle[{auto_start=true, time=1, time_left=0}]"));
        // Only the start of app_closed is matched because the test does not fix the value after
        // time=.
        assertTrue(events, events.contains("event app_closed Bundle[{time="));
    }
}
