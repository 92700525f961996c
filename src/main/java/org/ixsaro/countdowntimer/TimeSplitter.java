/*
 * Splits milliseconds into minutes, seconds and tenths; for example, 125350 ms gives 2, 5 and 3.
 */
package org.ixsaro.countdowntimer;

public class TimeSplitter {
	private int min, sec, dec;

	public void update(long time) {
		long totalSec = time / 1000;
		dec = (int) ((time - (totalSec * 1000)) / 100);
		min = (int) (totalSec / 60);
		sec = (int) (totalSec - min * 60);
	}

	public int getMin() {
		return min;
	}

	public int getSec() {
		return sec;
	}

	public int getDecimalPart() {
		return dec;
	}
}
