/*
 * Checked IOException subtype, with no message or cause, raised when a channel import fails.
 */
package com.draviria.apple1.account;

import java.io.IOException;

public class ImportException extends IOException {
	public ImportException() {
		super();
	}
}
