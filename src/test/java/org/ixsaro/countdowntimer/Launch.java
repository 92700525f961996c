package org.ixsaro.countdowntimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start on this host: launches the app as the phone's launcher does and prints what the
 * screen shows after the first frames. Run it with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends PhoneTest {
    @Test
    public void start() {
        // launch returns only after the display's third frame, so the printed text is what is on
        // screen.
        launch();
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        System.out.println("Timer: " + text());
    }
}
