// Stand-in for the game's KeyMapping: a named key binding; each press of its key on the keyboard counts
// a click that the mod consumes, once the mapping is registered with the game's options.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
	private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();
	private final int key;
	private int clickCount;

	/**
	 * Unlike the game, name and category are dropped.
	 */
	public KeyMapping(String name, int key, String category) {
		this.key = key;
	}

	public boolean m_90859_() {
		if (clickCount == 0)
			return false;
		clickCount--;
		return true;
	}

	public static void register(KeyMapping mapping) {
		REGISTERED.add(mapping);
	}

	/** The keyboard's press of a key (GLFW key code). */
	public static void click(int key) {
		for (KeyMapping mapping : REGISTERED) {
			if (mapping.key == key)
				mapping.clickCount++;
		}
	}
}
