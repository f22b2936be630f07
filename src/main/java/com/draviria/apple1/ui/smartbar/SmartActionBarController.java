/*
 * Contract for showing, hiding, expanding and querying a smart bar.
 */
package com.draviria.apple1.ui.smartbar;

/**
 * SmartBar Controller.
 * 
 */
public interface SmartActionBarController {

	void showBar();

	void setExpanded(boolean show);

	void hideBar();

	boolean isBarVisible();
}
