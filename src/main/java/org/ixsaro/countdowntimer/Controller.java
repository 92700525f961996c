/*
 * Runs the countdown as a state machine over a shared ControllerState. Gestures go through
 * handlePress to start, pause, resume or restart the timer, and the per-frame update subtracts
 * wall-clock time and moves to RUN_OUT at zero. newState plays sounds and refreshes the display
 * strings, which the renderer reads as text and smallText, and every TimerEvent posted on the
 * observable is also logged as an analytics event. Sounds are fetched from the asset manager in
 * create, so create must run before any state change that plays one; the constructor has already
 * forced the state to PREPARED.
 */
package org.ixsaro.countdowntimer;

import android.content.Context;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Observable;
import java.util.Observer;

public class Controller extends ApplicationAdapter implements GestureDetector.GestureListener {

    public enum TimerEvent {
        START, STOP, RESUME, TIME_UP, RESET, NEXT_PLAYER
    }

    private final Logger logger = new Logger(Controller.class.getSimpleName());

    private final ControllerState cs;

    private final AssetManager assetManager;
    private final CompactObservable observable = new CompactObservable();
    private final FirebaseAnalytics firebaseAnalytics;
    private String text;
    private String smallText;
    private final TimeSplitter timeSplitter = new TimeSplitter();

    public long getTimeLeft() {
        return cs.timeLeft;
    }

    public long getTime() {
        return cs.time;
    }

    public State getState() {
        return cs.state;
    }

    public String getText() {
        return text;
    }

    public String getSmallText() {
        return smallText;
    }

    /**
     * Set time that shows up.
     */
    public void setTime(final long time) {
        this.cs.time = time;
        updateText();
    }

    /**
     * smallText always shows the configured duration without tenths; text is rebuilt here only for
     * PREPARED and RUN_OUT, because update owns it while running and PAUSED keeps the last value.
     */
    void updateText() {
        this.smallText = timeToStr(this.cs.time, false).toString();

        if (this.cs.state == State.PREPARED) {
            this.text = timeToStr(this.cs.time, this.cs.isShowTensOfSeconds()).toString();
        }

        if (this.cs.state == State.RUN_OUT) {
            this.text = "STOP";
        }
    }

    /**
     * Starting always reloads timeLeft from the full duration and stamps lastTS, so the first
     * update only subtracts time since this call.
     */
    private void start() {
        this.cs.timeLeft = this.cs.time;
        this.cs.lastTS = System.currentTimeMillis();

        newState(State.RUNNING);
    }

    void newState(final State newState) {

        logger.debug("State " + cs.state + " -> " + newState + "\t" + cs.timeLeft);

        // cs.state is assigned only after this switch because the RUNNING case tests the previous
        // state: the start sound plays when coming from PREPARED or RUN_OUT, so resuming from
        // PAUSED is silent.
        switch (newState) {
            case RUNNING:
                if (this.cs.state == State.RUN_OUT
                        || this.cs.state == State.PREPARED) {
                    startSound.play();
                }

                break;
            case RUN_OUT:
                observable.notifyObservers(TimerEvent.TIME_UP);
                buzzSound.play();
                break;
            default:
                break;
        }

        cs.state = newState;
        updateText();
    }

    public void update(final float deltaTime) {
        if (this.cs.state != State.RUNNING) {
            return;
        }

        // Elapsed time comes from the wall clock between calls rather than from deltaTime.
        // Example: lastTS 10000 and curr 10016 turn timeLeft 500 into 484.
        final long curr = System.currentTimeMillis();

        final long passed = curr - this.cs.lastTS;
        this.cs.timeLeft -= passed;

        // An overshoot below zero is clamped and ends the run, while exactly zero is caught by the
        // else branch below; either way RUN_OUT is entered once, because the following RUNNING
        // check then fails.
        if (this.cs.timeLeft < 0) {
            this.cs.timeLeft = 0;

            this.newState(State.RUN_OUT);
        }

        if (this.cs.state == State.RUNNING) {
            if (this.cs.timeLeft > 0) {
                this.text = timeToStr(this.cs.timeLeft, this.cs.isShowTensOfSeconds()).toString();

                // In the last six seconds a tick plays when the wall-clock second changes between
                // the previous and current timestamps, e.g. lastTS 41990 with passed 20 gives 41
                // then 42 and plays.
                if (this.cs.isPlayTickSound() && this.cs.timeLeft <= 6000) {
                    final long prev = this.cs.lastTS / 1000;
                    final long now = (this.cs.lastTS + passed) / 1000;

                    if (now != prev && now > 0) {
                        tickSound.play();
                    }
                }
            } else {
                this.newState(State.RUN_OUT);
            }
        }

        // Becomes the base that the next running frame subtracts from.
        this.cs.lastTS = curr;
    }

    /**
     * Synchronized because all calls share one TimeSplitter. Output is minutes, a colon, two-digit
     * seconds and, when showTens is set, a dot and the decimal part, e.g. minutes 1 and seconds 5
     * give "1:05".
     */
    private synchronized CharSequence timeToStr(final long millis, final boolean showTens) {

        timeSplitter.update(millis);

        final StringBuilder s = new StringBuilder();

        s.append(Integer.toString(timeSplitter.getMin()));
        s.append(':');
        s.append(lz(Integer.toString(timeSplitter.getSec())));
        if (showTens) {
            s.append('.');
            s.append(Integer.toString(timeSplitter.getDecimalPart()));
        }

        return s;
    }

    /**
     * Left-pads a one-character value with a zero, so "7" becomes "07"; values of two or more
     * characters are returned as they are.
     */
    public static CharSequence lz(final CharSequence s) {
        if (s.length() > 1) {
            return s;
        } else {
            return new StringBuilder("0").append(s);
        }
    }

    private Sound buzzSound;
    private Sound tickSound;
    private Sound startSound;

    public Controller(final AssetManager am, final Context context, final ControllerState cs) {
        super();

        this.assetManager = am;
        this.cs = cs;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Each TimerEvent becomes an analytics event named controller_ plus the lowercase name,
        // with times in whole seconds: TIME_UP with time 90000 logs controller_time_up with time
        // 90.
        observable.addObserver(new Observer() {
            @Override
            public void update(final Observable o, final Object arg) {
                if (arg instanceof TimerEvent) {
                    final TimerEvent te = (TimerEvent) arg;
                    final Bundle bundle = new Bundle();

                    bundle.putBoolean("auto_start", cs.autoStart);
                    bundle.putLong("time", cs.time / 1_000);
                    bundle.putLong("time_left", cs.timeLeft / 1_000);
                    firebaseAnalytics.logEvent("controller_" + te.name().toLowerCase(), bundle);
                }
            }
        });

        // Whatever state cs carried in, for example from a restored bundle, a new controller
        // always begins PREPARED with fresh text.
        setTime(this.cs.time);
        newState(State.PREPARED);
    }

    @Override
    public void create() {
        super.create();

        buzzSound = assetManager.get("data/beep.wav");
        startSound = assetManager.get("data/start.wav");
        tickSound = assetManager.get("data/tick.wav");

        GestureDetector gd = new GestureDetector(this);
        // A hold just under one second becomes longPress, which resets the timer.
        gd.setLongPressSeconds(0.99f);

        Gdx.input.setInputProcessor(gd);
    }

    @Override
    public void pause() {
        // Only a running timer is paused; the other states stay as they are.
        if (this.cs.state == State.RUNNING) {
            this.newState(State.PAUSED);
        }

        super.pause();
    }

    private void resumeTimer() {
        // Restamping lastTS keeps the time spent paused from being subtracted on the next update.
        this.cs.lastTS = System.currentTimeMillis();

        this.newState(State.RUNNING);
    }

    private void resetTimer() {
        // setTime refreshes the text before start reloads timeLeft and begins running.
        this.setTime(this.cs.time);

        this.start();
    }

    @Override
    public void resume() {
        super.resume();

        if (this.cs.state == State.PAUSED) {
            this.resumeTimer();
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        this.buzzSound.dispose();
        this.tickSound.dispose();
        this.startSound.dispose();
    }

    private long lastPress;

    private boolean handlePress() {
        final long now = System.currentTimeMillis();

        // Presses within 500 ms of the last handled one are ignored, since touchDown, fling and
        // pan all land here and one swipe can call it several times. lastPress starts at 0, so the
        // first press always passes.
        if (now - lastPress <= 500) {
            return false;
        }

        TimerEvent te = null;

        switch (this.cs.state) {
            default:
                break;
            case RUN_OUT:
                te = TimerEvent.START;

                this.resetTimer();
                break;
            case RUNNING:
                if (this.cs.autoStart) {
                    // Writing PREPARED directly, without newState, makes the newState(RUNNING)
                    // inside start see PREPARED and play the start sound, so the next player's
                    // countdown begins audibly from the full time.
                    this.cs.state = State.PREPARED;
                    te = TimerEvent.NEXT_PLAYER;

                    this.resetTimer();
                } else {
                    te = TimerEvent.STOP;

                    this.newState(State.PAUSED);
                }
                break;
            case PAUSED:
                te = TimerEvent.RESUME;

                this.resumeTimer();
                break;
            case PREPARED:
                te = TimerEvent.START;

                this.start();
                break;
        }

        // Only presses that get past the debounce move lastPress; ignored ones leave the window
        // where it was.
        lastPress = now;

        if (te != null) {
            observable.notifyObservers(te);
        }

        return true;
    }

    @Override
    public boolean touchDown(final float x, final float y, final int pointer, final int button) {
        return handlePress();
    }

    @Override
    public boolean tap(final float x, final float y, final int count, final int button) {
        return false;
    }

    @Override
    public boolean longPress(final float x, final float y) {
        // A long press abandons any run: PREPARED makes updateText show the full duration again,
        // and RESET is reported to observers.
        this.newState(State.PREPARED);
        this.setTime(this.cs.time);
        observable.notifyObservers(TimerEvent.RESET);

        return true;
    }

    @Override
    public boolean fling(final float velocityX, final float velocityY, final int button) {
        return handlePress();
    }

    @Override
    public boolean pan(final float x, final float y, final float deltaX, final float deltaY) {
        return handlePress();
    }

    public Observable getObservable() {
        return observable;
    }

    @Override
    public boolean panStop(final float x, final float y, final int pointer, final int button) {
        return false;
    }

    @Override
    public boolean zoom(final float initialDistance, final float distance) {
        return false;
    }

    @Override
    public boolean pinch(final Vector2 initialPointer1, final Vector2 initialPointer2, final Vector2 pointer1,
                         final Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
    }
}
