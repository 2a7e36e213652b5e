// Stand-in for the game's Util: gives the platform helper that opens a file or folder in the
// desktop's file browser. No desktop exists here, so opening only checks that the target exists.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    public enum OS {
        UNKNOWN;

        public void openFile(File file) {
            if (!file.exists()) throw new IllegalArgumentException("No such file: " + file);
        }
    }
}
