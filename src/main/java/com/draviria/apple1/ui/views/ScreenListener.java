/*
 * Implementations receive every gesture panel callback. Only onGesture carries an argument, whose
 * int is the pan direction code.
 */
package com.draviria.apple1.ui.views;

/**
 * What the gesture panel reports: pans (0 up, 1 down, 2 right, 3 left), the panel showing and
 * hiding, no touch for a while and the next touch after that, and dim mode turned on and off.
 */
public interface ScreenListener {

	void onWakeUp();

	void onGesture(int pan);

	void onStart();

	void onStop();

	void onIdle();

	void onDimModeEnabled();

	void onDimModeDisabled();
}
