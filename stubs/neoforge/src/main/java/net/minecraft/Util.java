// Stand-in for the game's Util: gives the platform helper that opens a file or folder in the
// desktop's file browser. No desktop exists here, so opening only checks that the target exists.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {
    }

    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    /** The pool the game runs background file reads on. */
    public static ExecutorService nonCriticalIoPool() {
        return NON_CRITICAL_IO;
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
