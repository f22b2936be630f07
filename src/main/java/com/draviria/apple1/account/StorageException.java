/*
 * An IOException subtype that adds no fields, letting callers catch storage failures separately.
 */
package com.draviria.apple1.account;

import java.io.IOException;

public class StorageException extends IOException {
}
