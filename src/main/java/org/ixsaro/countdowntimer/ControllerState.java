/*
 * Holds everything the timer needs to carry on: the state, configured duration and time left in
 * milliseconds, the auto-start flag, the timestamp of the last update and two display options. It
 * is Serializable so the fragment can put it in its instance bundle, and Controller reads and
 * writes the package-private fields directly.
 */
package org.ixsaro.countdowntimer;

import java.io.Serializable;

public class ControllerState implements Serializable {

    State state = State.PREPARED;

    long timeLeft;
    boolean autoStart;
    long time;
    @SuppressWarnings("WeakerAccess")
    long lastTS;

    private boolean showTensOfSeconds;
    private boolean playTickSound;

    public ControllerState(final long timeMs) {
        this.time = timeMs;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setShowTensOfSeconds(final boolean showTensOfSeconds) {
        this.showTensOfSeconds = showTensOfSeconds;
    }

    public boolean isShowTensOfSeconds() {
        return this.showTensOfSeconds;
    }

    public boolean isPlayTickSound() {
        return this.playTickSound;
    }

    public void setPlayTickSound(final boolean playTickSound) {
        this.playTickSound = playTickSound;
    }
}
