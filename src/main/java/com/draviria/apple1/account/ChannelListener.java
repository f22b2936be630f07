/*
 * Progress callbacks, one call per channel, for channel import and export.
 */
package com.draviria.apple1.account;

public interface ChannelListener {
	void onChannelImported(int order, String channel);
	void onChannelExported(int order, String channel);
}
