/*
 * Timer phases; the renderer hides the ring while in RUN_OUT.
 */
package org.ixsaro.countdowntimer;

public enum State {
	PREPARED,
	RUNNING,
	PAUSED,
	RUN_OUT
}
