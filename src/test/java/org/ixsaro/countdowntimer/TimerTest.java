/*
 * Exercises the countdown through real touches on the launched app: starting, pausing, restarting,
 * long-press reset, running out, tick sounds and the ring's colours. Sounds come from PhoneTest's
 * recording proxies and time left from ControllerState, while the colours are read reflectively
 * from StopWatchRenderer's private fields. Several tests shorten cs().time directly so that a run
 * ends within await's five-second limit.
 */
package org.ixsaro.countdowntimer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest extends PhoneTest {

    private StopWatchRenderer renderer() {
        return (StopWatchRenderer) get(MainApp.class, "renderer", activity.getMainApp());
    }

    /**
     * Reads the diffuse colour of the first material on the renderer's first model instance, the
     * colour these tests check as the ring.
     */
    private Color ring() {
        @SuppressWarnings("unchecked") final List<ModelInstance> instances =
                (List<ModelInstance>) get(StopWatchRenderer.class, "instances", renderer());
        return ((ColorAttribute) instances.get(0).materials.get(0).get(ColorAttribute.Diffuse)).color;
    }

    @Test
    public void launchShowsFullTimeOnGreenBarAndCountsTheRun() throws Exception {
        launch();
        assertEquals("1:00", text());
        assertEquals(State.PREPARED, cs().state);
        // Finds the action bar container by its platform id and reads its private mBackground to
        // compare with main_green.
        final View bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        assertEquals(activity.getColor(R.color.main_green),
                ((ColorDrawable) get(bar.getClass(), "mBackground", bar)).getColor());
        assertTrue(analytics().contains("user property run_count=1"));

        // relaunch() clears RunCount, so the stored count goes from 1 to 2 and the new value
        // reaches analytics.
        relaunch();
        assertEquals(2, activity.getSharedPreferences("RunCount", 0).getInt(activity.getPackageName(), 0));
        assertTrue(analytics().contains("user property run_count=2"));
    }

    @Test
    public void tapStartsTheCountdownAndASecondPressWithin500msChangesNothing() {
        launch();
        cs().autoStart = false;
        tap();
        // The second tap comes about 50 ms after the first, inside 500 ms, so it must add no sound
        // and leave the timer running down to 0:59.
        tap();
        await(() -> text().equals("0:59"));
        assertEquals(State.RUNNING, cs().state);
        assertEquals(asList("startSound"), sounds);
    }

    @Test
    public void manualModeTapPausesAndTheNextResumesSilently() {
        launch();
        cs().autoStart = false;
        tap();
        // The 700 ms wait is past the 500 ms guard, so the second tap counts and, in manual mode,
        // pauses the timer.
        sleep(700);
        tap();
        await(() -> cs().state == State.PAUSED);
        final long left = cs().timeLeft;
        sleep(700);
        assertEquals(left, cs().timeLeft);
        tap();
        await(() -> cs().state == State.RUNNING);
        // Resuming from pause must play no further startSound.
        assertEquals(asList("startSound"), sounds);
    }

    @Test
    public void autoModeTapStartsTheFullTimeForTheNextPlayerWithFlash() {
        launch();
        tap();
        sleep(1_000);
        tap();
        await(() -> sounds.size() == 2);
        // Time left above 59500 ms shows the full 60000 ms was restarted, and a non-zero red in
        // circleColor shows the flash.
        assertTrue(cs().timeLeft > 59_500);
        assertTrue(((Color) get(StopWatchRenderer.class, "circleColor", renderer())).r > 0);
        assertEquals(asList("startSound", "startSound"), sounds);
    }

    @Test
    public void runOutShowsStopBuzzesVibratesAndATapStartsAgain() {
        launch();
        cs().time = 1_000;
        tap();
        await(() -> cs().state == State.RUN_OUT);
        assertEquals("STOP", text());
        assertEquals(asList("startSound", "buzzSound"), sounds);
        await(() -> shadowOf(activity.getSystemService(Vibrator.class)).getPattern() != null);
        // The expected pattern has no initial delay, then four 180 ms pulses, each followed by a
        // 20 ms gap.
        assertArrayEquals(new long[]{0, 180, 20, 180, 20, 180, 20, 180, 20},
                shadowOf(activity.getSystemService(Vibrator.class)).getPattern());

        tap();
        await(() -> cs().state == State.RUNNING);
        assertEquals(asList("startSound", "buzzSound", "startSound"), sounds);
    }

    @Test
    public void longPressReturnsToTheFullTimeStopped() {
        launch();
        tap();
        sleep(1_000);
        // A press of 1300 ms counts as long and must bring the timer back to PREPARED at the full
        // 1:00.
        touch(1_300);
        await(() -> cs().state == State.PREPARED);
        assertEquals("1:00", text());
    }

    @Test
    public void tickPlaysInTheLastSixSecondsOnly() {
        launch();
        select(R.id.menuPlayTickSound);
        cs().time = 8_000;
        tap();
        await(() -> sounds.contains("tickSound"));
        final int tick = sounds.indexOf("tickSound");
        // startSound plays first, so the first tick is at index 1; it must come with 6000 ms or
        // less left, with the 4900 ms lower bound allowing for timing slack.
        assertEquals(1, tick);
        assertTrue(soundsTimeLeft.get(tick) <= 6_000 && soundsTimeLeft.get(tick) > 4_900);
    }

    @Test
    public void ringTurnsGoldAtAThirdAndRedAtATenth() {
        launch();
        // With 3000 ms a third is 1000 ms and a tenth is 300 ms, the bounds checked for gold and
        // red; the ring is still FOREST once below 2800 ms.
        cs().time = 3_000;
        tap();
        await(() -> cs().state == State.RUNNING && cs().timeLeft < 2_800);
        assertEquals(Color.FOREST, ring());
        await(() -> ring().equals(Color.GOLDENROD));
        assertTrue(cs().timeLeft <= 1_000);
        await(() -> ring().equals(Color.RED));
        assertTrue(cs().timeLeft <= 300);
    }
}
