package com.brivenia.soundphysics.tuning;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Writes framed snapshot and note records to one log file per process. Writes are synchronized, so
 * records never interleave and sequence numbers stay unique.
 */
public final class SpraTuningSnapshotWriter {
    /** Snapshot separator. */
    private static final String SNAPSHOT_SEPARATOR =
            "================================================================================";
    /** Note separator. */
    private static final String NOTE_SEPARATOR =
            "--------------------------------------------------------------------------------";
    /** Filename timestamp format. */
    private static final DateTimeFormatter FILE_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /** Record identifier timestamp format. */
    private static final DateTimeFormatter ID_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Minecraft game directory. */
    private final Path gameDirectory;
    /** Local timestamp source. */
    private final Clock clock;
    /** Session log path, resolved on the first write. */
    @Nullable
    private Path sessionLogPath;
    /** Per-process record counter. */
    private int sequence;
    /** Most recently written snapshot identifier. */
    @Nullable
    private String latestSnapshotId;

    /**
     * Creates a snapshot writer.
     *
     * @param gameDirectory Minecraft game directory
     * @param clock local timestamp source
     */
    public SpraTuningSnapshotWriter(Path gameDirectory, Clock clock) {
        this.gameDirectory = gameDirectory;
        this.clock = clock;
    }

    /**
     * Appends a snapshot with the given body lines.
     *
     * @param bodyLines snapshot body rows
     * @param note optional operator note
     * @return persisted log path and identifier
     * @throws IOException if the log cannot be written
     */
    public synchronized WrittenEntry writeSnapshot(List<String> bodyLines, @Nullable String note)
            throws IOException {
        var timestamp = now();
        var id = nextId("SNAP", timestamp);
        // The first write of the process fixes the file name; later records reuse it even after
        // the clock moves on.
        var path = sessionLogPath(timestamp);
        var lines = new ArrayList<String>();
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("SPRA SNAPSHOT START id=" + id);
        lines.add("timestamp_local=" + timestamp);
        lines.add("note=" + sanitizeNote(note));
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("");
        // Body lines go in as given; a line containing a newline would break the framing.
        lines.addAll(bodyLines);
        lines.add("");
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("SPRA SNAPSHOT END id=" + id);
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("");
        var bytes = encode(lines);
        append(path, bytes);
        // This is set only after a successful append, so notes never name a snapshot that failed
        // to persist.
        latestSnapshotId = id;
        return new WrittenEntry(id, path, bytes);
    }

    /**
     * Appends a note related to the most recent snapshot in this session.
     *
     * @param contextLines current note-time context rows
     * @param note required operator note
     * @return persisted log path and identifier
     * @throws IOException if the log cannot be written
     */
    public synchronized WrittenEntry writeNote(List<String> contextLines, String note)
            throws IOException {
        var timestamp = now();
        var id = nextId("NOTE", timestamp);
        var path = sessionLogPath(timestamp);
        var lines = new ArrayList<String>();
        lines.add(NOTE_SEPARATOR);
        lines.add("SPRA NOTE id=" + id + " related_snapshot="
                + (latestSnapshotId == null ? "UNKNOWN" : latestSnapshotId));
        lines.add("timestamp_local=" + timestamp);
        lines.addAll(contextLines);
        lines.add("note=" + sanitizeNote(note));
        lines.add(NOTE_SEPARATOR);
        lines.add("");
        var bytes = encode(lines);
        append(path, bytes);
        return new WrittenEntry(id, path, bytes);
    }

    /**
     * Returns the latest snapshot identifier, if known.
     *
     * @return latest snapshot identifier or {@code null}
     */
    @Nullable
    public synchronized String latestSnapshotId() {
        return latestSnapshotId;
    }

    /**
     * Formats a line for a value that is unavailable.
     *
     * @param key field key
     * @param reason evidence gap
     * @return stable unknown line
     */
    public static String unknownLine(String key, String reason) {
        return key + "=UNKNOWN reason=" + sanitizeReason(reason);
    }

    /**
     * Normalizes an operator note into one stable line.
     *
     * @param note original note
     * @return single-line note text
     */
    public static String sanitizeNote(@Nullable String note) {
        if (note == null || note.isBlank()) {
            return "";
        }
        // Carriage returns and newlines become spaces so that each note stays on a single
        // key=value line.
        return note.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Normalizes an unknown reason token.
     *
     * @param reason original reason
     * @return stable reason token
     */
    private static String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        // Spaces also become underscores so the reason stays one token, e.g. "chunk not loaded"
        // gives chunk_not_loaded.
        return reason.replace('\r', '_').replace('\n', '_').replace(' ', '_');
    }

    /**
     * Reads local time with second precision.
     *
     * @return current local date-time
     */
    private LocalDateTime now() {
        // Second precision keeps timestamp_local in step with the second-resolution id and
        // file-name formats.
        return LocalDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Allocates a stable identifier.
     *
     * @param prefix record kind
     * @param timestamp local timestamp
     * @return stable identifier
     */
    private String nextId(String prefix, LocalDateTime timestamp) {
        // The counter is never reset, so ids within a second still differ, e.g.
        // SNAP-20240101-120000-007. Above 999 the field simply grows wider.
        sequence++;
        return prefix + "-" + ID_TIMESTAMP.format(timestamp) + "-"
                + String.format(Locale.ROOT, "%03d", sequence);
    }

    /**
     * Resolves and creates the current session log path.
     *
     * @param timestamp session timestamp
     * @return log file path
     * @throws IOException if the directory cannot be created
     */
    private Path sessionLogPath(LocalDateTime timestamp) throws IOException {
        if (sessionLogPath == null) {
            var directory = gameDirectory.resolve("logs").resolve("spra-tuning");
            Files.createDirectories(directory);
            sessionLogPath = directory.resolve("spra-tuning-" + FILE_TIMESTAMP.format(timestamp) + ".log");
        }
        return sessionLogPath;
    }

    /** Encodes complete UTF-8 LF-terminated lines. */
    private static byte[] encode(List<String> lines) {
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Appends the complete encoded entry. */
    private static void append(Path path, byte[] bytes) throws IOException {
        // Each record goes out in one write call, which appends to the file or creates it if
        // absent.
        Files.write(path, bytes, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    public record WrittenEntry(String id, Path path, byte[] bytes) {
        /**
         * Copies the encoded entry.
         *
         * @param id stable identifier
         * @param path log path
         * @param bytes complete entry bytes
         */
        public WrittenEntry {
            // A null becomes empty, and the bytes are copied so the caller cannot change a
            // recorded entry.
            bytes = bytes == null ? new byte[0] : bytes.clone();
        }

        /**
         * Returns an isolated copy of the entry bytes.
         *
         * @return exact encoded snapshot or note bytes
         */
        @Override
        public byte[] bytes() {
            return bytes.clone();
        }
    }
}
