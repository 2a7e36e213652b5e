/*
 * Packs one recorder session for sharing. export picks the session folder through select and runs
 * the archive validator over it. It then writes a zip beside the session folders, holding every
 * regular file of the session under <session>/ and each game-folder file that the session's JSON
 * rows name under <session>/attachments/. references reads the three referencing files line by
 * line, and collect walks each parsed row for path-valued keys; add streams one file into one zip
 * entry. The returned Export counts attached and unresolvable references and carries the
 * validator's verdict, which does not stop the zip from being written.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips one flight-recorder session folder into {@code logs/spra-flight-recorder/<session>.zip}, with
 * the files outside it that the session points at (paths relative to the game folder, such as the
 * tuning log) under {@code attachments/}, and reports how the archive validates.
 */
public final class SpraFlightRecorderExporter {
    /**
     * Keys whose primitive values are read as game-relative paths, wherever they sit in a row,
     * nested objects and arrays included.
     */
    private static final Set<String> REFERENCE_KEYS = Set.of("relative_path", "tuning_snapshot_path", "source_file");
    /**
     * Scanned in this order; a file that is absent from the session is skipped without error.
     */
    private static final String[] REFERENCING_FILES = {"session.json", "timeline.jsonl", "markers.jsonl"};

    private SpraFlightRecorderExporter() {
    }

    public record Export(Path zipPath, int attachmentCount, int missingCount, boolean validationPassed,
                         int validationErrorCount, int validationWarningCount) {
    }

    /**
     * The selector "latest" picks the newest session folder (folder names are start times);
     * anything else names a session folder directly.
     */
    public static Export export(Path gameDirectory, String selector) throws IOException {
        // Absolute and normalized so that the startsWith check on each resolved reference compares
        // paths in the same form.
        Path game = gameDirectory.toAbsolutePath().normalize();
        Path root = game.resolve("logs").resolve("spra-flight-recorder");
        Path session = select(root, selector);
        // Validation runs on the session folder before any zip exists; its pass flag and counts go
        // into the result unchanged.
        var validation = SpraFlightArchiveValidator.validate(session);
        String name = session.getFileName().toString();
        // The zip lies in root, not inside the session folder, so the walk below never picks it
        // up; a zip of the same name is overwritten.
        Path zip = root.resolve(name + ".zip");
        int attachments = 0;
        int missing = 0;
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(session)) {
                // Sorted for a stable entry order; the walk stream is closed before any file is
                // written.
                files = walk.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                // Entry names use forward slashes on every platform, e.g. a Windows-relative
                // sub\a.json becomes <session>/sub/a.json.
                add(out, name + "/" + session.relativize(file).toString().replace('\\', '/'), file);
            }
            for (String reference : references(session)) {
                Path file = game.resolve(reference).normalize();
                // A reference that normalizes outside the game folder, such as ../x, or that names
                // no regular file, counts as missing and is not attached.
                if (!file.startsWith(game) || !Files.isRegularFile(file)) {
                    missing++;
                    continue;
                }
                // Attachments keep their game-relative path, so logs/a.txt lands at
                // <session>/attachments/logs/a.txt.
                add(out, name + "/attachments/" + game.relativize(file).toString().replace('\\', '/'), file);
                attachments++;
            }
        }
        return new Export(zip, attachments, missing, validation.passed(), validation.errorCount(),
                validation.warningCount());
    }

    private static Path select(Path root, String selector) throws IOException {
        // A missing log folder and a folder with no usable sessions raise the same message.
        if (!Files.isDirectory(root)) {
            throw new IOException("No flight recorder sessions in " + root);
        }
        if ("latest".equals(selector)) {
            try (Stream<Path> children = Files.list(root)) {
                // Only folders holding session.json count, and the greatest name by plain string
                // order wins, which is the newest when start-time names sort lexically.
                return children.filter(child -> Files.isRegularFile(child.resolve("session.json")))
                        .max((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                        .orElseThrow(() -> new IOException("No flight recorder sessions in " + root));
            }
        }
        Path session = root.resolve(selector).normalize();
        // Requiring root as the direct parent rejects selectors that climb out or descend a level,
        // such as ../x or a/b.
        if (!root.equals(session.getParent()) || !Files.isDirectory(session)) {
            throw new IOException("No flight recorder session named " + selector);
        }
        return session;
    }

    /** Game-relative paths named by the session's metadata, timeline and marker rows. */
    private static Set<String> references(Path session) throws IOException {
        // Insertion-ordered set: a path named by several rows is attached once, in the order it
        // was first seen.
        Set<String> references = new LinkedHashSet<>();
        for (String file : REFERENCING_FILES) {
            Path path = session.resolve(file);
            if (!Files.isRegularFile(path)) continue;
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each nonblank line is parsed as its own JSON value, so one unparsable line
                    // is skipped and the scan continues with the next.
                    if (line.isBlank()) continue;
                    try {
                        collect(JsonParser.parseString(line), references);
                    } catch (RuntimeException malformed) {
                        // A torn last line of a crashed session names nothing.
                    }
                }
            }
        }
        return references;
    }

    private static void collect(JsonElement element, Set<String> references) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // A reference key holding an object or array is searched further instead; a number
                // under such a key is kept in its string form.
                if (REFERENCE_KEYS.contains(entry.getKey()) && value.isJsonPrimitive()) {
                    references.add(value.getAsString());
                } else {
                    collect(value, references);
                }
            }
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> collect(item, references));
        }
    }

    private static void add(ZipOutputStream out, String entry, Path file) throws IOException {
        out.putNextEntry(new ZipEntry(entry));
        // Files.copy streams the file's bytes into the entry opened just above; the zip stream
        // itself stays open for the next entry.
        Files.copy(file, out);
        out.closeEntry();
    }
}
