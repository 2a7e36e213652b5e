// Stand-in for the game's Util: the platform helper; opening a link only records it (no browser here).
package net.minecraft;

public class Util {
	private static final OS PLATFORM = new OS();

	public static OS m_137581_() {
		return PLATFORM;
	}

	public static class OS {
		/** The links asked to be opened, in order. */
		public final java.util.List<String> openedUris = new java.util.ArrayList<>();

		public void m_137646_(String uri) {
			openedUris.add(uri);
		}
	}
}
