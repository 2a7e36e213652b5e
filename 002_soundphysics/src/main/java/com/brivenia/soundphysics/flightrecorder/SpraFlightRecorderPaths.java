/*
 * Makes a new session directory under root, creating root first if needed, and adds numeric
 * suffixes when the name is already taken.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SpraFlightRecorderPaths {
    private SpraFlightRecorderPaths() {
    }

    public static Path createUniqueSessionDirectory(Path root, String baseName)
            throws IOException {
        Files.createDirectories(root);
        // Tries baseName, then baseName_1 up to baseName_9999, which is 10000 attempts, and then
        // throws IOException.
        for (int collision = 0; collision < 10_000; collision++) {
            String name = collision == 0 ? baseName : baseName + "_" + collision;
            Path candidate = root.resolve(name);
            try {
                // Files.createDirectory checks and creates in one atomic step, so two concurrent
                // callers cannot get the same directory.
                return Files.createDirectory(candidate);
            } catch (FileAlreadyExistsException ignored) {
                // Name is taken; try the next numbered suffix.
            }
        }
        throw new IOException(
                "Could not allocate a unique flight-recorder session directory");
    }
}
