package org.ixsaro.countdowntimer;

import java.util.Observable;

/**
 * Tells its observers of every {@link #notifyObservers(Object)}, with no {@link #setChanged()}
 * needed first.
 */
public class CompactObservable extends Observable {
    @Override
    public void notifyObservers(final Object arg) {
        // Observable drops a notification unless it is marked changed first, so this step is what
        // makes every call reach the observers.
        setChanged();
        super.notifyObservers(arg);
    }
}
