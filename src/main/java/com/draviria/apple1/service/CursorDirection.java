/*
 * Four cursor directions that the Tasker receiver passes to sendDirection.
 */
package com.draviria.apple1.service;

public enum CursorDirection {
	UP, RIGHT, DOWN, LEFT
}
