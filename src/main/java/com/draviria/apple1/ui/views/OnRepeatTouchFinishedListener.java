/*
 * Callback that RepeatImageButton calls on release or cancel, after its repeating has stopped.
 */
package com.draviria.apple1.ui.views;

/**
 * Told when the user lets go of a key of a repeating key panel.
 */
public interface OnRepeatTouchFinishedListener {

	void onRepeatTouchFinished();
}
