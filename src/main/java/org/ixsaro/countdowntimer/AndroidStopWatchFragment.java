/*
 * Hosts the timer as a libGDX fragment and hands it a ControllerState, taken from the saved
 * instance bundle when the system recreates the view and otherwise rebuilt from the "cs"
 * preferences. savePrefs writes the same four keys back, so settings survive a full restart, while
 * the bundle carries the whole state, including state and time left, across recreation. MainApp is
 * built in onCreateView, so getMainApp and savePrefs only work after that has run.
 */
package org.ixsaro.countdowntimer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

public class AndroidStopWatchFragment extends AndroidFragmentApplication {

    private MainApp mainApp;

    public AndroidStopWatchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        // Asks for four samples per pixel of multisample anti-aliasing on the GL surface.
        cfg.numSamples = 4;

        ControllerState cs = null;

        if (savedInstanceState != null) {
            cs = (ControllerState) savedInstanceState.getSerializable("cs");
        }

        // Without a saved bundle, defaults apply for each missing preference: 60000 ms (one
        // minute), auto start on, tenths and tick sound off.
        if (cs == null) {
            cs = new ControllerState(60000);
            final Preferences prefs = getPreferences("cs");

            final long time = prefs.getLong("time", 60000);
            final boolean autoStart = prefs.getBoolean("autoStart", true);
            final boolean showTens = prefs.getBoolean("showTens", false);
            final boolean playTickSound = prefs.getBoolean("playTickSound", false);

            cs.setTime(time);
            cs.setShowTensOfSeconds(showTens);
            cs.setPlayTickSound(playTickSound);
            cs.setAutoStart(autoStart);
        }

        mainApp = new MainApp(getContext(), cs);
        return initializeForView(mainApp, cfg);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mainApp.getControllerState() != null) {
            outState.putSerializable("cs", mainApp.getControllerState());
        }

    }

    void savePrefs() {
        final Preferences prefs = getPreferences("cs");
        prefs.putLong("time", this.mainApp.getControllerState().time);
        prefs.putBoolean("autoStart", this.mainApp.getControllerState().autoStart);
        prefs.putBoolean("showTens", this.mainApp.getControllerState().isShowTensOfSeconds());
        prefs.putBoolean("playTickSound", this.mainApp.getControllerState().isPlayTickSound());

        // flush commits the puts; until it runs, the values are not guaranteed to be written to
        // storage.
        prefs.flush();
    }

    public MainApp getMainApp() {
        return mainApp;
    }
}
