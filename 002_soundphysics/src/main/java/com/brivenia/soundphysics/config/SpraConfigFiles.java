package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nullable;

/**
 * File helpers shared by the edit sessions and the material configs. A file is read as raw bytes,
 * so a session can tell later whether it changed on disk, and is replaced as a whole through a
 * temporary file beside it, so a failed write never leaves half a file behind.
 */
public final class SpraConfigFiles {
    private SpraConfigFiles() {
    }

    /** Writes new file contents; sessions take this as a parameter so a test can make it fail. */
    @FunctionalInterface
    public interface Replacement {
        void replace(Path path, byte[] bytes) throws IOException;
    }

    /** The file's bytes, or null when there is no file. */
    @Nullable
    public static byte[] read(@Nullable Path path) throws IOException {
        // A null path reads the same as a missing file.
        if (path == null) return null;
        try {
            return Files.readAllBytes(path);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /** Parses file bytes; null (no file) gives empty properties. */
    public static CommentedProperties properties(@Nullable byte[] bytes) throws IOException {
        CommentedProperties properties = new CommentedProperties(false);
        if (bytes != null) properties.load(new ByteArrayInputStream(bytes));
        return properties;
    }

    public static byte[] serialize(CommentedProperties properties) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.save(out);
        return out.toByteArray();
    }

    public static void replace(Path path, byte[] bytes) throws IOException {
        // Made absolute so that a bare file name still has a parent directory.
        Path parent = path.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the same directory, so the move is a rename on one file
        // system.
        Path temporary = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Where the file system cannot move atomically, the file is still replaced, though
                // not atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move this does nothing; after a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temporary);
        }
    }
}
