/*
 * Writes JSON rows to six JSONL files in one directory, one file per stream, and keeps the output
 * going after failures instead of throwing. Each row is first added to a per-stream in-memory
 * queue. `flush()` later writes each queue as one batch. A shared line budget is enforced by
 * dropping the oldest rows of the four droppable streams and then logging a drop notice on the
 * timeline. A stream whose write fails is reopened once, and if it fails again it is quarantined.
 * When every stream is quarantined the writer is marked failed and reports an
 * `UnrecoverableIoException`. `health()` and `statistics()` return immutable snapshots of this
 * state.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/** Crash-resilient JSONL writer with bounded drop-oldest buffering and explicit health state. */
public final class SpraFlightRecorderWriter implements AutoCloseable {

    /**
     * Each constant names its output file inside the recorder directory.
     */
    public enum Stream {
        TIMELINE("timeline.jsonl", true),
        IDLE("idle.jsonl", false),
        DETAIL("detail.jsonl", false),
        MARKERS("markers.jsonl", true),
        AUDIO("audio.jsonl", false),
        RAYS("rays.jsonl", false);

        private final String fileName;
        /**
         * True only for TIMELINE and MARKERS, which are exactly the streams left out of
         * DROP_ORDER.
         */
        private final boolean protectedStream;

        Stream(String fileName, boolean protectedStream) {
            this.fileName = fileName;
            this.protectedStream = protectedStream;
        }

        String fileName() {
            return fileName;
        }
    }

    /**
     * Builds the timeline row written after budget drops; `perStream` holds cumulative, not
     * per-call, counts.
     */
    @FunctionalInterface
    interface DropNoticeFactory {
        Map<String, ?> create(long delta, long total, Map<String, Long> perStream, String reason);
    }

    /**
     * Drop priority: `dropOne` empties RAYS completely before touching DETAIL, and so on down the
     * list; TIMELINE and MARKERS rows are never dropped for budget.
     */
    private static final Stream[] DROP_ORDER = {
        Stream.RAYS,
        Stream.DETAIL,
        Stream.IDLE,
        Stream.AUDIO
    };

    private final Path directory;
    private final BiFunction<Path, Stream, Writer> writerFactory;
    private final DropNoticeFactory dropNoticeFactory;
    private final EnumMap<Stream, BufferedWriter> writers =
            new EnumMap<Stream, BufferedWriter>(Stream.class);
    private final EnumMap<Stream, Deque<String>> pending =
            new EnumMap<Stream, Deque<String>>(Stream.class);
    private final EnumMap<Stream, Long> droppedByStream =
            new EnumMap<Stream, Long>(Stream.class);
    private final EnumMap<Stream, Long> eventsByStream =
            new EnumMap<Stream, Long>(Stream.class);
    private final EnumMap<Stream, Long> encodedBytesByStream =
            new EnumMap<Stream, Long>(Stream.class);
    /**
     * Keys are lowercase stream name plus ":" plus the row's type, for example "audio:play"; the
     * linked map keeps keys in first-seen order.
     */
    private final Map<String, Long> eventsByFamily = new java.util.LinkedHashMap<String, Long>();
    private final Map<String, Long> encodedBytesByFamily =
            new java.util.LinkedHashMap<String, Long>();
    private final EnumSet<Stream> quarantined = EnumSet.noneOf(Stream.class);
    /**
     * Never cleared, so each stream gets at most one reopen for the writer's lifetime.
     */
    private final EnumSet<Stream> reopenAttempted = EnumSet.noneOf(Stream.class);
    /**
     * Holds only the most recent 64 failures.
     */
    private final List<Failure> failures = new ArrayList<>();
    private final Consumer<IOException> failureHandler;

    private int maxBufferedLines;
    /**
     * Sum of all six pending deque sizes; every add or remove on a deque must adjust it.
     */
    private int pendingLines;
    /**
     * Counts budget drops, rows abandoned on quarantine, and rows sent to an already quarantined
     * stream.
     */
    private long totalDropped;
    private boolean closed;
    private boolean failed;

    public SpraFlightRecorderWriter(Path directory, int maxBufferedLines,
            Consumer<IOException> failureHandler) throws IOException {
        this(directory, maxBufferedLines, failureHandler,
                SpraFlightRecorderWriter::openWriter,
                SpraFlightRecorderWriter::defaultDropNotice);
    }

    SpraFlightRecorderWriter(Path directory, int maxBufferedLines,
            Consumer<IOException> failureHandler, DropNoticeFactory dropNoticeFactory)
            throws IOException {
        this(directory, maxBufferedLines, failureHandler, SpraFlightRecorderWriter::openWriter,
                dropNoticeFactory);
    }

    SpraFlightRecorderWriter(Path directory, int maxBufferedLines,
            Consumer<IOException> failureHandler, BiFunction<Path, Stream, Writer> writerFactory)
            throws IOException {
        this(directory, maxBufferedLines, failureHandler, writerFactory,
                SpraFlightRecorderWriter::defaultDropNotice);
    }

    /**
     * Opens all six stream writers up front. If any open fails, the writers already created are
     * closed and the original `IOException` is rethrown. A null handler becomes a no-op, and a
     * null notice factory becomes the default one.
     */
    SpraFlightRecorderWriter(Path directory, int maxBufferedLines,
            Consumer<IOException> failureHandler, BiFunction<Path, Stream, Writer> writerFactory,
            DropNoticeFactory dropNoticeFactory) throws IOException {
        this.directory = directory;
        this.writerFactory = writerFactory;
        this.maxBufferedLines = clampBudget(maxBufferedLines);
        this.failureHandler = failureHandler == null ? ignored -> {
            // No-op when no handler is supplied.
        } : failureHandler;
        this.dropNoticeFactory = dropNoticeFactory == null
                ? SpraFlightRecorderWriter::defaultDropNotice : dropNoticeFactory;
        try {
            for (Stream stream : Stream.values()) {
                Writer raw = writerFactory.apply(directory.resolve(stream.fileName), stream);
                // Reuses a writer that is already buffered, such as the one from `openWriter`,
                // instead of buffering it twice.
                writers.put(stream, raw instanceof BufferedWriter buffered
                        ? buffered : new BufferedWriter(raw));
                pending.put(stream, new ArrayDeque<String>());
                droppedByStream.put(stream, 0L);
                eventsByStream.put(stream, 0L);
                encodedBytesByStream.put(stream, 0L);
            }
        } catch (WriterCreationException exception) {
            closeCreatedBestEffort();
            throw exception.ioException;
        } catch (RuntimeException exception) {
            closeCreatedBestEffort();
            throw exception;
        }
    }

    /** Encoding and append failures are recorded as failures rather than thrown. */
    public void append(Stream stream, Map<String, ?> row) {
        // Statistics are counted before the row is queued, so rows later dropped still count. The
        // `IllegalStateException` from `ensureWritable` on a closed or failed writer is also
        // caught below and recorded as a serialization failure.
        try {
            String encoded = SpraJson.encode(row);
            Object type = row.get("type");
            recordStatistics(stream, type == null ? "unknown" : String.valueOf(type), encoded);
            appendEncodedInternal(stream, encoded);
        } catch (Throwable throwable) {
            Object type = row.get("type");
            recordFailure(Failure.serialization(directory.resolve(stream.fileName), stream,
                    type == null ? "unknown" : String.valueOf(type), throwable));
        }
    }

    /**
     * Takes an already encoded line under the family "encoded". Unlike `append`, it lets the
     * closed or failed `IllegalStateException` reach the caller, but only after the statistics
     * have been counted.
     */
    public void appendEncoded(Stream stream, String encoded) {
        recordStatistics(stream, "encoded", encoded);
        appendEncodedInternal(stream, encoded);
    }

    private void appendEncodedInternal(Stream stream, String encoded) {
        ensureWritable();
        // A quarantined stream accepts nothing; the row is counted as dropped without any drop
        // notice.
        if (quarantined.contains(stream)) {
            recordQuarantinedDrop(stream);
            return;
        }
        Deque<String> rows = pending.get(stream);
        rows.addLast(encoded);
        pendingLines++;
        enforceBudget("buffer_budget");
        // Marker rows are written to disk immediately, so this flush also writes every other
        // stream's pending rows.
        if (stream == Stream.MARKERS) {
            flush();
        }
    }

    /**
     * Clamps the new budget, then drops rows at once if the current backlog exceeds it; raising
     * the budget drops nothing.
     */
    public void resizeBudget(int maxBufferedLines) {
        this.maxBufferedLines = clampBudget(maxBufferedLines);
        enforceBudget("budget_reduced");
    }

    /**
     * Once closed or failed this does nothing. `flushStream` may quarantine streams during this
     * loop, which is why the count is checked only afterwards.
     */
    public void flush() {
        if (closed || failed) {
            return;
        }
        for (Stream stream : Stream.values()) {
            if (!quarantined.contains(stream)) {
                flushStream(stream);
            }
        }
        if (quarantined.size() == Stream.values().length) {
            failAll(new IOException("No flight-recorder JSONL stream remains writable"));
        }
    }

    /**
     * The batch is written and flushed before the queue is cleared, so after an `IOException` the
     * rows stay queued. They are then retried on the reopened writer or counted as dropped by
     * `quarantine`.
     */
    private void flushStream(Stream stream) {
        BufferedWriter writer = writers.get(stream);
        Deque<String> rows = pending.get(stream);
        try {
            int count = rows.size();
            if (count > 0) {
                // 192 characters per row is only an initial capacity estimate; the builder grows
                // as needed.
                StringBuilder batch = new StringBuilder(count * 192);
                for (String row : rows) {
                    batch.append(row).append(System.lineSeparator());
                }
                writer.write(batch.toString());
            }
            writer.flush();
            if (count > 0) {
                rows.clear();
                pendingLines -= count;
            }
        } catch (IOException exception) {
            // The retry recurses at most once: a second failure finds `reopenAttempted` already
            // set, so `tryReopen` returns false and the stream is quarantined.
            if (tryReopen(stream, exception)) {
                flushStream(stream);
            } else {
                quarantine(stream, exception);
            }
        }
    }

    /**
     * All collections are copied, so the snapshot does not change as the writer keeps running.
     */
    public Health health() {
        return new Health(maxBufferedLines, pendingLines, totalDropped, Map.copyOf(droppedByStream),
                failed, closed, Set.copyOf(quarantined), List.copyOf(failures));
    }

    public Statistics statistics() {
        return new Statistics(Map.copyOf(eventsByStream), Map.copyOf(encodedBytesByStream),
                Map.copyOf(eventsByFamily), Map.copyOf(encodedBytesByFamily));
    }

    /**
     * Byte totals include the platform line separator. For example, "{}" counts as 3 bytes with
     * "\n" and 4 bytes with "\r\n".
     */
    private void recordStatistics(Stream stream, String family, String encoded) {
        long bytes = (long) encoded.getBytes(StandardCharsets.UTF_8).length
                + (long) System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;
        eventsByStream.merge(stream, 1L, Long::sum);
        encodedBytesByStream.merge(stream, bytes, Long::sum);
        String key = stream.name().toLowerCase() + ":" + family;
        eventsByFamily.merge(key, 1L, Long::sum);
        encodedBytesByFamily.merge(key, bytes, Long::sum);
    }

    /**
     * Idempotent. After a failure no flush is tried, but the writers are still closed again; rows
     * still pending are discarded.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (!failed) {
            flush();
        }
        closed = true;
        closeCreatedBestEffort();
    }

    /**
     * Drops oldest rows until the backlog fits the budget. If only undroppable rows remain, it
     * flushes instead. When anything was dropped, it appends one drop notice row to TIMELINE.
     */
    private void enforceBudget(String reason) {
        long before = totalDropped;
        while (pendingLines > maxBufferedLines) {
            if (!dropOne()) {
                flush();
                break;
            }
        }
        // If nothing was dropped there is no notice to write, and none is written once the writer
        // has failed.
        if (totalDropped <= before || failed) {
            return;
        }
        // Makes room for the notice itself. For example, with a budget of 128 and 129 RAYS rows,
        // the first loop leaves 128, this loop leaves 127, and the notice brings the count back to
        // 128.
        while (pendingLines >= maxBufferedLines) {
            if (!dropOne()) {
                flush();
                break;
            }
        }
        // Only streams with a non-zero cumulative drop count are listed, in enum order.
        LinkedHashMap<String, Long> perStream = new LinkedHashMap<>();
        for (Stream stream : Stream.values()) {
            long count = droppedByStream.get(stream);
            if (count > 0L) {
                perStream.put(stream.name().toLowerCase(), count);
            }
        }
        long delta = totalDropped - before;
        Map<String, ?> notice = dropNoticeFactory.create(delta, totalDropped, perStream, reason);
        // The notice bypasses `recordStatistics` and the quarantine check, so it is not counted in
        // `statistics()`.
        pending.get(Stream.TIMELINE).addLast(SpraJson.encode(notice));
        pendingLines++;
    }

    /**
     * Removes the oldest row of the first non-empty stream in DROP_ORDER; returns false when only
     * TIMELINE or MARKERS rows are pending.
     */
    private boolean dropOne() {
        for (Stream stream : DROP_ORDER) {
            Deque<String> rows = pending.get(stream);
            if (!rows.isEmpty()) {
                rows.removeFirst();
                pendingLines--;
                totalDropped++;
                droppedByStream.put(stream, droppedByStream.get(stream) + 1L);
                return true;
            }
        }
        return false;
    }

    /**
     * True when none of the four droppable streams has pending rows.
     */
    private boolean noDroppableRows() {
        for (Stream stream : DROP_ORDER) {
            if (!pending.get(stream).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void ensureWritable() {
        if (closed) {
            throw new IllegalStateException("Recorder writer is closed");
        }
        if (failed) {
            throw new IllegalStateException("Recorder writer has failed");
        }
    }

    /**
     * Records the flush error as recoverable on every call, but reopens only on the first call per
     * stream. `openWriter` appends to the existing file, so rows written before the failure are
     * kept.
     */
    private boolean tryReopen(Stream stream, IOException initialFailure) {
        recordFailure(Failure.io(directory.resolve(stream.fileName), stream, "flush",
                initialFailure, true));
        // `add` returns false when the stream was already tried, which ends the retry chain.
        if (!reopenAttempted.add(stream)) {
            return false;
        }
        closeWriterBestEffort(stream);
        try {
            Writer raw = writerFactory.apply(directory.resolve(stream.fileName), stream);
            writers.put(stream, raw instanceof BufferedWriter buffered
                    ? buffered : new BufferedWriter(raw));
            return true;
        } catch (WriterCreationException exception) {
            recordFailure(Failure.io(directory.resolve(stream.fileName), stream, "reopen",
                    exception.ioException, false));
            return false;
        } catch (RuntimeException exception) {
            recordFailure(Failure.io(directory.resolve(stream.fileName), stream, "reopen",
                    exception, false));
            return false;
        }
    }

    /**
     * Idempotent per stream. The failure is recorded under phase "flush_after_reopen" even when it
     * was the reopen that failed. Rows still queued for the stream are counted as dropped without
     * any drop notice.
     */
    private void quarantine(Stream stream, IOException exception) {
        if (!quarantined.add(stream)) {
            return;
        }
        recordFailure(Failure.io(directory.resolve(stream.fileName), stream, "flush_after_reopen",
                exception, false));
        closeWriterBestEffort(stream);
        Deque<String> rows = pending.get(stream);
        int abandoned = rows.size();
        rows.clear();
        pendingLines -= abandoned;
        totalDropped += abandoned;
        droppedByStream.put(stream, droppedByStream.get(stream) + abandoned);
    }

    private void recordQuarantinedDrop(Stream stream) {
        totalDropped++;
        droppedByStream.put(stream, droppedByStream.get(stream) + 1L);
    }

    /**
     * Keeps the failure in the list and also queues a recorder_event_error row on the first
     * writable stream. Only serialization failures enforce the budget here, so I/O error rows can
     * push the backlog over budget until the next budget check.
     */
    private void recordFailure(Failure failure) {
        failures.add(failure);
        if (failures.size() > 64) {
            failures.removeFirst();
        }
        Stream errorStream = errorStream();
        if (errorStream == null) {
            return;
        }
        LinkedHashMap<String, Object> error = new LinkedHashMap<>();
        error.put("schema_version", 3);
        error.put("type", "recorder_event_error");
        error.put("event", "recorder_event_error");
        error.put("captured_wall_time_ms", System.currentTimeMillis());
        error.put("exception_class", failure.exceptionClass());
        error.put("exception_message", failure.exceptionMessage());
        error.put("bounded_stack", failure.boundedStack());
        error.put("output_path", failure.outputPath().toAbsolutePath().toString());
        error.put("stream", failure.stream().name().toLowerCase());
        error.put("event_type", failure.eventType());
        error.put("phase", failure.phase());
        error.put("failure_kind", failure.serialization() ? "serialization" : "io");
        error.put("recoverable", failure.recoverable());
        try {
            // While `flush` is iterating, a row added to TIMELINE for a later stream's failure
            // stays queued until the next flush.
            pending.get(errorStream).addLast(SpraJson.encode(error));
            pendingLines++;
            if (failure.serialization() && pendingLines > maxBufferedLines) {
                enforceBudget("serialization_error_budget");
            }
        } catch (Throwable ignored) {
            // The failure itself remains in the bounded failure list.
        }
    }

    /**
     * Prefers TIMELINE, then MARKERS, then the first remaining stream in enum order; null only
     * when all six are quarantined.
     */
    private Stream errorStream() {
        if (!quarantined.contains(Stream.TIMELINE)) {
            return Stream.TIMELINE;
        }
        if (!quarantined.contains(Stream.MARKERS)) {
            return Stream.MARKERS;
        }
        for (Stream stream : Stream.values()) {
            if (!quarantined.contains(stream)) {
                return stream;
            }
        }
        return null;
    }

    private void closeWriterBestEffort(Stream stream) {
        BufferedWriter writer = writers.get(stream);
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Already captured as part of the primary failure.
            }
        }
    }

    /**
     * Runs once. The handler receives a snapshot of the failures, and every writer is closed;
     * `flush` and `ensureWritable` then refuse further work.
     */
    private void failAll(IOException exception) {
        if (failed) {
            return;
        }
        failed = true;
        failureHandler.accept(new UnrecoverableIoException(exception.getMessage(),
                List.copyOf(failures), exception));
        closeCreatedBestEffort();
    }

    /**
     * During construction this closes only the writers opened so far; closing an already closed
     * `BufferedWriter` has no effect.
     */
    private void closeCreatedBestEffort() {
        for (BufferedWriter writer : writers.values()) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Best effort; close failures are ignored.
            }
        }
    }

    /**
     * Restricts the budget to 128..262144; for example, 0 becomes 128 and 1,000,000 becomes
     * 262144.
     */
    private static int clampBudget(int requested) {
        return Math.max(128, Math.min(262144, requested));
    }

    /**
     * Appends to an existing file so earlier rows survive, and otherwise creates the file.
     */
    private static Writer openWriter(Path path, Stream stream) {
        try {
            return Files.exists(path)
                    ? Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                            StandardOpenOption.APPEND, StandardOpenOption.WRITE)
                    : Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            throw new WriterCreationException(exception);
        }
    }

    /**
     * `dropped_delta` counts this budget check only, while `dropped_total` and `per_stream_total`
     * are cumulative.
     */
    private static Map<String, ?> defaultDropNotice(long delta, long total,
            Map<String, Long> perStream, String reason) {
        LinkedHashMap<String, Object> notice = new LinkedHashMap<>();
        notice.put("schema_version", 3);
        notice.put("type", "dropped_lines");
        notice.put("event", "writer_drop");
        notice.put("dropped_delta", delta);
        notice.put("dropped_total", total);
        notice.put("per_stream_total", perStream);
        notice.put("reason", reason);
        return notice;
    }

    /**
     * Carries the checked `IOException` through the `BiFunction` so it can be rethrown unchanged.
     */
    private static final class WriterCreationException extends RuntimeException {
        private final IOException ioException;

        private WriterCreationException(IOException ioException) {
            super(ioException);
            this.ioException = ioException;
        }
    }

    public record Health(int maxBufferedLines, int pendingLines, long totalDropped,
            Map<Stream, Long> droppedByStream, boolean failed, boolean closed,
            Set<Stream> quarantinedStreams, List<Failure> failures) {
    }

    /** Encoded volume accounting; byte totals include each newline written by the JSONL writer. */
    public record Statistics(
            Map<Stream, Long> eventsByStream,
            Map<Stream, Long> encodedBytesByStream,
            Map<String, Long> eventsByFamily,
            Map<String, Long> encodedBytesByFamily) {
        /**
         * The maps are copied again so a `Statistics` built elsewhere is also immutable.
         */
        public Statistics {
            eventsByStream = Map.copyOf(eventsByStream);
            encodedBytesByStream = Map.copyOf(encodedBytesByStream);
            eventsByFamily = Map.copyOf(eventsByFamily);
            encodedBytesByFamily = Map.copyOf(encodedBytesByFamily);
        }
    }

    /**
     * The `serialization` flag separates encoding errors from I/O errors and sets `failure_kind`
     * in the error row.
     */
    public record Failure(Path outputPath, Stream stream, String eventType, String phase,
            boolean serialization, boolean recoverable, String exceptionClass,
            String exceptionMessage, List<String> boundedStack) {
        /**
         * Serialization failures are always marked recoverable, because only the one row is lost.
         */
        static Failure serialization(Path path, Stream stream, String eventType, Throwable throwable) {
            return create(path, stream, eventType, "serialization", true, true, throwable);
        }

        /**
         * All I/O failures use event type "stream_write"; `phase` is "flush", "reopen" or
         * "flush_after_reopen".
         */
        static Failure io(Path path, Stream stream, String phase, Throwable throwable,
                boolean recoverable) {
            return create(path, stream, "stream_write", phase, false, recoverable, throwable);
        }

        /**
         * A null throwable is replaced so every field is filled, and a null message becomes "".
         */
        private static Failure create(Path path, Stream stream, String eventType, String phase,
                boolean serialization, boolean recoverable, Throwable throwable) {
            Throwable safe = throwable == null ? new IllegalStateException("unknown recorder failure") : throwable;
            ArrayList<String> stack = new ArrayList<>();
            stack.add(safe.toString());
            StackTraceElement[] elements = safe.getStackTrace();
            // The stack holds the throwable's string plus at most 16 frames, so at most 17
            // entries.
            for (int index = 0; index < Math.min(16, elements.length); index++) {
                stack.add("at " + elements[index]);
            }
            return new Failure(path, stream, eventType, phase, serialization, recoverable,
                    safe.getClass().getName(), safe.getMessage() == null ? "" : safe.getMessage(),
                    List.copyOf(stack));
        }
    }

    /**
     * Passed to the failure handler once the writer has failed; `failures()` returns the bounded
     * list captured at that moment.
     */
    public static final class UnrecoverableIoException extends IOException {
        private final List<Failure> failures;

        private UnrecoverableIoException(String message, List<Failure> failures, Throwable cause) {
            super(message, cause);
            this.failures = failures;
        }

        public List<Failure> failures() {
            return failures;
        }
    }
}
