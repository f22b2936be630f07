/*
 * Builds the rows of the infrared key setup list, one collection per section: channel, smart,
 * audio, media and TV keys. Each getter returns a fresh list of key rows in the order given. Every
 * row made here has titleRes 0, so a header row has to be made with IrKeyItem.of by whoever
 * assembles the list.
 */
package com.draviria.apple1.remote;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The keys of the infrared key setup list, grouped by section.
 */
public final class IrKeyLayouts {

	/**
	 * A row of the key setup list: a section header (titleRes set, no key) or a key (titleRes 0).
	 */
	public static class IrKeyItem {

		public final IrKey key;
		public final int titleRes;

		private IrKeyItem(IrKey key, int titleRes) {
			this.key = key;
			this.titleRes = titleRes;
		}

		public static IrKeyItem of(IrKey key, int titleRes) {
			return new IrKeyItem(key, titleRes);
		}
	}

	/**
	 * No instances; the class only holds static list builders.
	 */
	private IrKeyLayouts() {
	}

	/**
	 * Each call makes a new ArrayList, so changing one result does not affect the next call.
	 * Passing no keys gives an empty collection.
	 */
	private static Collection<IrKeyItem> items(IrKey... keys) {
		ArrayList<IrKeyItem> items = new ArrayList<IrKeyItem>();
		for (IrKey key : keys) {
			items.add(IrKeyItem.of(key, 0));
		}
		return items;
	}

	/**
	 * The five sections together list every IrKey exactly once. A new key appears in the setup
	 * list only once it is added to one of them.
	 */
	public static Collection<IrKeyItem> getChannelKeys() {
		return items(IrKey.KEY_0, IrKey.KEY_1, IrKey.KEY_2, IrKey.KEY_3, IrKey.KEY_4, IrKey.KEY_5,
				IrKey.KEY_6, IrKey.KEY_7, IrKey.KEY_8, IrKey.KEY_9, IrKey.KEY_PLUS100, IrKey.KEY_CHUP,
				IrKey.KEY_CHDOWN, IrKey.KEY_PRECH, IrKey.KEY_CH_LIST, IrKey.KEY_INFO, IrKey.KEY_GUIDE,
				IrKey.KEY_TTX_MIX);
	}

	public static Collection<IrKeyItem> getSmartKeys() {
		return items(IrKey.KEY_MENU, IrKey.KEY_TOOLS, IrKey.KEY_UP, IrKey.KEY_DOWN, IrKey.KEY_LEFT,
				IrKey.KEY_RIGHT, IrKey.KEY_ENTER, IrKey.KEY_RETURN, IrKey.KEY_EXIT, IrKey.KEY_RSS,
				IrKey.KEY_W_LINK, IrKey.KEY_TOPMENU, IrKey.KEY_RED, IrKey.KEY_GREEN, IrKey.KEY_YELLOW,
				IrKey.KEY_CYAN);
	}

	public static Collection<IrKeyItem> getAudioKeys() {
		return items(IrKey.KEY_VOLUP, IrKey.KEY_VOLDOWN, IrKey.KEY_MUTE);
	}

	public static Collection<IrKeyItem> getMediaKeys() {
		return items(IrKey.KEY_PLAY, IrKey.KEY_PAUSE, IrKey.KEY_STOP, IrKey.KEY_REWIND, IrKey.KEY_FF,
				IrKey.KEY_REWIND_, IrKey.KEY_FF_, IrKey.KEY_REC, IrKey.KEY_PICTURE_SIZE,
				IrKey.KEY_SUB_TITLE, IrKey.KEY_AD, IrKey.KEY_PANNEL_CHDOWN, IrKey.KEY_TURBO,
				IrKey.KEY_SEARCH);
	}

	public static Collection<IrKeyItem> getTvKeys() {
		// KEY_POWEROFF leads the TV section even though its default target is ALL.
		return items(IrKey.KEY_POWEROFF, IrKey.KEY_SOURCE, IrKey.KEY_TV, IrKey.KEY_HDMI, IrKey.KEY_AV1,
				IrKey.KEY_COMPONENT1, IrKey.KEY_PCMODE);
	}
}
