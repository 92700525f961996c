package org.ixsaro.countdowntimer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.ixsaro.phone.Display;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the phone does: the launcher starts MainActivity and the display draws its
 * frames.
 */
abstract class PhoneTest {
    ActivityController<MainActivity> launcher;
    MainActivity activity;
    private Display display;

    MainActivity launch() {
        launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = launcher.get();
        display = Display.start(activity, R.id.frameId);
        await(() -> Gdx.graphics.getFrameId() > 2);
        return activity;
    }

    @After
    public void stopDisplay() throws InterruptedException {
        if (display != null) {
            display.shutDown();
        }
    }

    Controller controller() {
        try {
            final Field field = MainApp.class.getDeclaredField("controller");
            field.setAccessible(true);
            return (Controller) field.get(activity.getMainApp());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The timer's text on the screen.
     */
    String text() {
        return controller().getText();
    }

    static void await(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
