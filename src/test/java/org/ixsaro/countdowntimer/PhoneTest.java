/*
 * Shared base for the app's Robolectric tests. launch() builds MainActivity from a launcher
 * intent, starts a Display that draws frames on its own thread, waits for a few frames, then
 * builds an options menu and wraps the Controller's sounds so each play is recorded. Tests act
 * through tap, touch and select and wait with await, which drains the main looper on each poll so
 * work posted to it can run. The RunCount singleton is cleared before each test and on relaunch,
 * and the display is shut down after each test.
 */
package org.ixsaro.countdowntimer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.ixsaro.jandroid.RunCount;
import org.ixsaro.phone.Display;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as the phone does: the launcher starts MainActivity, the display draws its
 * frames, a finger touches the timer and the menu's items are picked.
 */
abstract class PhoneTest {
    /**
     * Set by launch() and replaced on relaunch(); null until launch() has run.
     */
    ActivityController<MainActivity> launcher;
    MainActivity activity;
    Menu menu;
    /**
     * The sounds played, by the name of Controller's field.
     */
    final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    /**
     * The time left when each of those sounds played.
     */
    final List<Long> soundsTimeLeft = Collections.synchronizedList(new ArrayList<>());
    private Display display;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Clearing the singleton makes the next RunCount.getInstance read and bump the stored
        // count again, as a new process would.
        field(RunCount.class, "instance").set(null, null);
    }

    void launch() {
        launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = launcher.get();
        display = Display.start(activity, R.id.frameId);
        // Waits until the graphics frame id passes 2, so frames have been drawn and the controller
        // and renderer are ready before anything reads them.
        await(() -> Gdx.graphics.getFrameId() > 2);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Only these three private Controller fields are wrapped; they are wrapped after the
        // frames, once the controller exists.
        for (String name : new String[]{"startSound", "tickSound", "buzzSound"}) {
            hearSound(name);
        }
    }

    /**
     * The app is closed, the process ends and the launcher starts it again.
     */
    void relaunch() throws Exception {
        // The activity goes through pause, stop and destroy before the display stops and RunCount
        // is cleared, the order a closed app and ended process would follow.
        launcher.pause().stop().destroy();
        stopDisplay();
        newProcess();
        launch();
    }

    @After
    public void stopDisplay() throws InterruptedException {
        // The null check lets this run from relaunch() and again as @After without shutting the
        // display down twice.
        if (display != null) {
            display.shutDown();
            display = null;
        }
    }

    ControllerState cs() {
        return activity.getControllerState();
    }

    Controller controller() {
        return (Controller) get(MainApp.class, "controller", activity.getMainApp());
    }

    /**
     * The timer's text on the screen.
     */
    String text() {
        return controller().getText();
    }

    void select(int itemId) {
        final MenuItem item = menu.findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends DOWN, then UP millis later, at the centre of the frame's view; the sleep is real time,
     * so the app sees the actual press length, 50 ms for tap() or 1300 ms for a long press.
     */
    void touch(long millis) {
        final View view = activity.getSupportFragmentManager().findFragmentById(R.id.frameId).getView();
        final long down = SystemClock.uptimeMillis();
        final float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap() {
        touch(50);
    }

    /**
     * Joins every message logged under the FirebaseAnalytics tag, one per line, so tests can
     * search them with contains.
     */
    String analytics() {
        final StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Wraps reflection failures in AssertionError so callers need no throws clause.
     */
    static Object get(Class<?> type, String name, Object owner) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Swaps the named Sound field for a proxy that records the time left and the field name on
     * each play, then forwards the call; other calls pass straight through.
     */
    private void hearSound(String name) {
        final Sound sound = (Sound) get(Controller.class, name, controller());
        try {
            field(Controller.class, name).set(controller(), Proxy.newProxyInstance(Sound.class.getClassLoader(),
                    new Class<?>[]{Sound.class}, (proxy, method, args) -> {
                        if (method.getName().equals("play")) {
                            soundsTimeLeft.add(cs().timeLeft);
                            sounds.add(name);
                        }
                        return method.invoke(sound, args);
                    }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 10 ms for up to five seconds, draining the main looper on each pass, and fails
     * with "timed out" once the deadline is passed.
     */
    static void await(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }
}
