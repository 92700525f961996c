/*
 * Checks time formatting without the phone harness, using TimeSplitter directly and a Controller
 * built from only a ControllerState.
 */
package org.ixsaro.countdowntimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTextTest {

    @Test
    public void splitsMillisIntoMinutesSecondsAndTruncatedTenths() {
        final TimeSplitter splitter = new TimeSplitter();
        // 125678 ms is 2 minutes, 5 seconds and 678 ms, so the tenth is 6 because it is cut off,
        // not rounded.
        splitter.update(125_678);
        assertEquals(2, splitter.getMin());
        assertEquals(5, splitter.getSec());
        assertEquals(6, splitter.getDecimalPart());
        splitter.update(959_999);
        assertEquals(15, splitter.getMin());
        assertEquals(59, splitter.getSec());
        assertEquals(9, splitter.getDecimalPart());
    }

    @Test
    public void showsMinutesAndTwoDigitSecondsWithTenthsWhenAsked() {
        final ControllerState cs = new ControllerState(65_000);
        final Controller controller = new Controller(null, null, cs);
        assertEquals("1:05", controller.getText());
        controller.setTime(600_000);
        assertEquals("10:00", controller.getText());
        cs.setShowTensOfSeconds(true);
        // 9950 ms is 9.95 s and is shown cut off as 0:09.9, while the small text drops the tenth.
        controller.setTime(9_950);
        assertEquals("0:09.9", controller.getText());
        assertEquals("0:09", controller.getSmallText());
    }
}
