package com.brivenia.soundphysics.flightrecorder;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    public static final int SCHEMA_VERSION = 3;
    private static final DateTimeFormatter DIRECTORY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();

    /**
     * Each session takes a new process-wide epoch; offer() rejects events whose epoch differs, so
     * events raised for an earlier, detached session are never written into this one.
     */
    private final long epoch = NEXT_EPOCH.incrementAndGet();
    private final String sessionId = UUID.randomUUID().toString();
    private final long startedWallMillis = System.currentTimeMillis();
    private final long startedNanos = System.nanoTime();
    private final AtomicLong nextSequence = new AtomicLong(1L);
    private final Path directory;
    private final ClientLevel level;
    private final SpraFlightRecorderEventBuffer eventBuffer;
    private final SpraFlightRecorderWriter writer;
    private final Consumer<Throwable> failureHandler;
    private final SpraProvenance.RuntimeArtifact runtimeArtifact;
    private final SpraProvenance.BuildProvenance buildProvenance;
    @Nullable
    private String worktreeEvidenceCopyError;
    private final SpraCounterDeltaTracker counterDeltas = new SpraCounterDeltaTracker();
    private SpraFlightRecorderMode mode = SpraFlightRecorderMode.IDLE;
    private long lastWallMillis = startedWallMillis;
    private long lastMonoMillis;
    private long lastReportedQueueDrops;
    private long lastIdleTick = Long.MIN_VALUE;
    private long lastFlushTick = Long.MIN_VALUE;
    private long lastDetailTick = Long.MIN_VALUE;
    private long lastDopplerAggregateTick = Long.MIN_VALUE;
    private long lastPerformanceResetEpoch = Long.MIN_VALUE;
    private long lastAutomaticScreenshotNanos = Long.MIN_VALUE;
    private int detailSegmentNumber;
    private int markerNumber;
    private long lastLocalBlockSummaryTick = Long.MIN_VALUE;
    private Map<String, Object> localBlockSummary = Map.of();
    @Nullable
    private String detailSegmentId;
    private Set<String> diagnosticTargets = Set.of();
    private final SpraSourceDictionary sourceDictionary = new SpraSourceDictionary();

    private Map<String, Object> lastCriticalConfig = Map.of();
    private SpraEffectiveConfigSnapshot activeConfig;
    private int configSnapshotNumber;
    private String activeConfigSnapshotFile = "active-config.properties";
    private MarkerCorrelation sessionTuning = MarkerCorrelation.none();
    private final MarkerCorrelationTracker markerCorrelations =
            new MarkerCorrelationTracker((pending, gameTick, completionReason) -> writeMarkerCorrelation(pending, gameTick, completionReason));
    private boolean closed;
    private boolean failed;

    public SpraFlightRecorderSession(final Path gameDirectory, final ClientLevel level, final SoundPhysicsConfig config, final Consumer<Throwable> failureHandler) throws IOException {
        this.level = level;
        // A null handler is replaced with a no-op so failure paths can call it without checking.
        this.failureHandler = failureHandler == null ? ignored -> {} : failureHandler;
        final Path root = gameDirectory.resolve("logs").resolve("spra-flight-recorder");
        this.directory = SpraFlightRecorderPaths.createUniqueSessionDirectory(root, LocalDateTime.now().format(DIRECTORY_TIME));
        this.eventBuffer = new SpraFlightRecorderEventBuffer(
                config.flightRecorderMaxQueuedAudioEvents.get(),
                this::producerFailed);
        this.writer = new SpraFlightRecorderWriter(
                directory,
                config.flightRecorderMaxBufferedLines.get(),
                this::writerFailed,
                this::writerDropNotice);
        this.runtimeArtifact = SpraProvenance.runtimeArtifact();
        this.buildProvenance = SpraProvenance.build();
        // A failed copy of verified resources does not abort the session; only the exception's
        // simple class name is kept for the session metadata.
        try {
            buildProvenance.copyVerifiedResources(directory);
        } catch (IOException exception) {
            worktreeEvidenceCopyError = exception.getClass().getSimpleName();
        }
        // The baseline of critical values is stored as an immutable copy, so later comparisons are
        // against the values seen at start, not a live view.
        this.lastCriticalConfig = Map.copyOf(criticalConfig(config));
        this.activeConfig = SpraEffectiveConfigSnapshot.capture();
        writeConfigSnapshot("active-config.properties", activeConfig);
        this.sessionTuning = captureSessionTuning();
        writeSessionMetadata(config);
        writeStreamMetadata();
        // Hooks are installed only after the config snapshot and metadata are written, so no
        // producer event can reach the session before its files exist.
        SpraFlightRecorderHooks.install(epoch, this, this::reserveSequences, mode,
                config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get());
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "session_started", "session_started", -1L,
                map("initial_dimension", dimensionId(level)));
        // Flushed at once so the start row is on disk even if the session fails before the first
        // tick flush.
        writer.flush();
    }

    @Override
    public boolean offer(final SpraFlightRecorderEvent event) {
        // Rejects once closed or failed, or when the event belongs to another epoch; otherwise
        // acceptance is decided by the bounded buffer, which may refuse when full.
        return !closed && !failed && event.epoch() == epoch && eventBuffer.offer(event);
    }

    @Override
    public void producerFailed(final Throwable throwable) {
        fail(throwable);
    }

    public void tick(final Minecraft minecraft, final SoundPhysicsConfig config,
                     final SpraFlightRecorderMode requestedMode, @Nullable final MarkerCapture markerCapture,
                     @Nullable final Consumer<Transition> transitionConsumer) {
        if (closed || failed) {
            return;
        }
        publishListenerFrame(minecraft);
        // Buffer and writer limits are re-read every tick, so config edits take effect without
        // restarting the session.
        eventBuffer.resize(config.flightRecorderMaxQueuedAudioEvents.get());
        writer.resizeBudget(config.flightRecorderMaxBufferedLines.get());
        // Queued audio events are written before any mode transition, so events raised under the
        // old mode land before the segment-closed row.
        eventBuffer.drain(config.flightRecorderMaxAudioEventsDrainedPerTick.get(), this::writeEvent);
        // With no loaded level the tick is -1, which still lets expiry and drop reporting run.
        expireMarkerCorrelations(minecraft.level == null ? -1L : minecraft.level.getGameTime());
        reportQueueDrops(minecraft.level == null ? -1L : minecraft.level.getGameTime());
        transition(requestedMode, config, markerCapture, transitionConsumer);
        captureAutomaticScreenshotIfDue(minecraft);
        final long gameTick = minecraft.level == null ? -1L : minecraft.level.getGameTime();
        writeConfigChangeIfNeeded(config, gameTick);
        // Clamped to at least 1 so a zero or negative setting cannot make the aggregate drain
        // every call with a zero interval.
        final int dopplerAggregateInterval = Math.max(1,
                config.flightRecorderDopplerAggregateIntervalTicks.get());
        // Long.MIN_VALUE marks "never run"; checking it first avoids overflow in gameTick -
        // Long.MIN_VALUE.
        if (lastDopplerAggregateTick == Long.MIN_VALUE
                || gameTick - lastDopplerAggregateTick >= dopplerAggregateInterval) {
            final SpraFlightRecorderHooks.DopplerAggregateSnapshot aggregate =
                    SpraFlightRecorderHooks.drainDopplerAggregate();
            // An interval with no Doppler activity writes no row, but the timer still advances.
            if (aggregate.fullEvents() > 0L || aggregate.aggregatedEvaluations() > 0L) {
                append(SpraFlightRecorderWriter.Stream.AUDIO, "doppler_aggregate",
                        "doppler_aggregate", gameTick,
                        map("full_events", aggregate.fullEvents(),
                                "ordinary_unchanged_evaluations", aggregate.aggregatedEvaluations(),
                                "interval_ticks", dopplerAggregateInterval));
            }
            lastDopplerAggregateTick = gameTick;
        }
        final int idleInterval = config.flightRecorderIdleIntervalTicks.get();
        if (mode == SpraFlightRecorderMode.IDLE) {
            if (lastIdleTick == Long.MIN_VALUE || gameTick - lastIdleTick >= idleInterval) {
                collect(minecraft, config, SpraFlightRecorderWriter.Stream.IDLE, "idle_sample", gameTick, 32);
                lastIdleTick = gameTick;
            }
        } else if (mode == SpraFlightRecorderMode.EXTREME
                || lastDetailTick == Long.MIN_VALUE
                || gameTick - lastDetailTick >= Math.max(1, config.flightRecorderHighDetailIntervalTicks.get())) {
            // Extreme mode collects up to 64 entries per sample, other modes 32.
            final int activeLimit = mode == SpraFlightRecorderMode.EXTREME ? 64 : 32;
            collect(minecraft, config, SpraFlightRecorderWriter.Stream.DETAIL, "detail_sample", gameTick, activeLimit);
            lastDetailTick = gameTick;
        }
        // A flush interval of zero or less flushes on every tick.
        if (lastFlushTick == Long.MIN_VALUE
                || gameTick - lastFlushTick >= config.flightRecorderFlushIntervalTicks.get()) {
            writer.flush();
            lastFlushTick = gameTick;
        }
    }

    public Transition mark(final String label, final SoundPhysicsConfig config,
                           @Nullable final MarkerCapture markerCapture) {
        // Unlike tick and correlationEvent, a manual marker on an inactive session throws rather
        // than being ignored.
        if (closed || failed) {
            throw new IllegalStateException("Flight recorder session is not active");
        }
        return writeMarker(sanitizeLabel(label), "manual", config, markerCapture);
    }

    public void correlationEvent(final String event, @Nullable final String id, @Nullable final Path path,
                                 @Nullable final String detail) {
        if (closed || failed) {
            return;
        }
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        put(fields, "correlation_id", id);
        put(fields, "relative_path", safeRelativePath(path));
        put(fields, "detail", bounded(detail, 512));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "correlation", event, level.getGameTime(), fields);
    }

    /**
     * Writes even after close or failure; no state check is made here.
     */
    public void criticalEvent(final String event, @Nullable final String reason, @Nullable final String detail) {
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        put(fields, "reason", bounded(reason, 512));
        put(fields, "detail", bounded(detail, 1024));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "critical", event, level.getGameTime(), fields);
    }

    public Status status() {
        return new Status(!closed && !failed, failed, sessionId, mode, directory, detailSegmentId,
                eventBuffer.health(), writer.health());
    }

    public boolean ownsLevel(final ClientLevel candidate) {
        return level == candidate;
    }

    public Path directory() {
        return directory;
    }

    public long epoch() {
        return epoch;
    }

    public void setDiagnosticTargets(final Set<String> soundIds) {
        // Stored as an immutable copy, and null is treated as an empty set, before being pushed to
        // the hooks.
        this.diagnosticTargets = soundIds == null ? Set.of() : Set.copyOf(soundIds);
        SpraFlightRecorderHooks.setDiagnosticTargets(this.diagnosticTargets);
    }

    public void close(final String reason) {
        // Idempotent: a second call returns immediately.
        if (closed) {
            return;
        }
        closed = true;
        // Detaching and closing the buffer for offers comes before the final drain, so no new
        // event can arrive after drainAll empties the queue.
        SpraFlightRecorderHooks.detach(epoch);
        eventBuffer.closeForOffers();
        boolean closeWritten = false;
        try {
            eventBuffer.drainAll(this::writeEvent);
            flushMarkerCorrelations(level.getGameTime(), "session_closed_before_post_window");
            final SpraFlightRecorderHooks.DopplerAggregateSnapshot aggregate =
                    SpraFlightRecorderHooks.drainDopplerAggregate();
            if (aggregate.fullEvents() > 0L || aggregate.aggregatedEvaluations() > 0L) {
                append(SpraFlightRecorderWriter.Stream.AUDIO, "doppler_aggregate",
                        "doppler_aggregate", level.getGameTime(),
                        map("full_events", aggregate.fullEvents(),
                                "ordinary_unchanged_evaluations", aggregate.aggregatedEvaluations(),
                                "interval_ticks", 0));
            }
            reportQueueDrops(level.getGameTime());
            closeDetailSegment(reason, level.getGameTime());
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "session_closed", "session_closed",
                    level.getGameTime(), map("close_reason", bounded(reason, 256)));
            // Flushed before reading file sizes so raw stream byte counts include every row
            // written so far; the statistics row itself is not counted.
            writer.flush();
            final SpraFlightRecorderWriter.Statistics statistics = writer.statistics();
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "recorder_close_statistics",
                    "recorder_close_statistics", level.getGameTime(),
                    map("raw_bytes_by_stream", rawBytesByStream(),
                            "events_by_stream", lowerStreamKeys(statistics.eventsByStream()),
                            "events_by_family", statistics.eventsByFamily(),
                            "encoded_bytes_by_family", statistics.encodedBytesByFamily(),
                            "accounting", "pre_statistics_row; stream bytes are exact after preceding flush"));
            writer.flush();
            closeWritten = !failed;
        } finally {
            writer.close();
            eventBuffer.clear();
        }
        // The archive is validated only when every closing row was written without the session
        // failing.
        if (closeWritten && !failed) {
            SpraFlightArchiveValidator.validateAndWrite(directory);
        }
    }

    private Map<String, Long> rawBytesByStream() {
        final LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        for (final SpraFlightRecorderWriter.Stream stream : SpraFlightRecorderWriter.Stream.values()) {
            try {
                result.put(stream.name().toLowerCase(Locale.ROOT), Files.size(directory.resolve(stream.fileName())));
            } catch (final IOException ignored) {
                // -1 stands for a stream file whose size could not be read.
                result.put(stream.name().toLowerCase(Locale.ROOT), -1L);
            }
        }
        return result;
    }

    private static Map<String, Long> lowerStreamKeys(final Map<SpraFlightRecorderWriter.Stream, Long> values) {
        final LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        for (final SpraFlightRecorderWriter.Stream stream : SpraFlightRecorderWriter.Stream.values()) {
            // Every stream gets a key, with 0 when the writer recorded no events for it, so the
            // statistics row always lists all streams in enum order.
            result.put(stream.name().toLowerCase(Locale.ROOT), values.getOrDefault(stream, 0L));
        }
        return result;
    }

    @Override
    public void close() {
        close("closed");
    }

    private void transition(final SpraFlightRecorderMode requested, final SoundPhysicsConfig config,
                            @Nullable final MarkerCapture markerCapture,
                            @Nullable final Consumer<Transition> consumer) {
        if (requested == mode) {
            return;
        }
        // Any open segment is closed under the old mode before the mode changes, so its closed row
        // names the mode it was recorded in.
        closeDetailSegment("mode_transition", level.getGameTime());
        mode = requested;
        SpraFlightRecorderHooks.update(epoch, mode, config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get());
        // Only modes with detail open a new segment; moving to a non-detail mode just ends the
        // previous one. Segment ids count up: detail-1, detail-2, and so on.
        if (mode.detail()) {
            detailSegmentNumber++;
            detailSegmentId = "detail-" + detailSegmentNumber;
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "detail_segment_started", "detail_segment_started",
                    level.getGameTime(),
                    map("segment_id", detailSegmentId, "detail_mode", mode.name().toLowerCase(Locale.ROOT)));
            final Transition transition = writeMarker(
                    mode.name().toLowerCase(Locale.ROOT) + " detail", "detail_transition", config, markerCapture);
            if (consumer != null) {
                consumer.accept(transition);
            }
        }
        // Flushed so the transition rows are on disk at once.
        writer.flush();
    }

    private void captureAutomaticScreenshotIfDue(final Minecraft minecraft) {
        final long intervalMillis = mode.automaticScreenshotIntervalMillis();
        // An interval of 0 disables screenshots and resets the timer, so re-enabling waits a full
        // interval before the first shot.
        if (intervalMillis == 0L) {
            lastAutomaticScreenshotNanos = Long.MIN_VALUE;
            return;
        }
        final long now = System.nanoTime();
        // The first due check only starts the clock; no shot is taken until one interval has
        // passed, e.g. 5000 ms means the first shot about 5 s after enabling.
        if (lastAutomaticScreenshotNanos == Long.MIN_VALUE) {
            lastAutomaticScreenshotNanos = now;
            return;
        }
        if (now - lastAutomaticScreenshotNanos < intervalMillis * 1_000_000L) {
            return;
        }
        // The timestamp is updated before grabbing, so a failing screenshot is retried only after
        // another full interval.
        lastAutomaticScreenshotNanos = now;
        try {
            Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(), ignored -> {});
        } catch (final Exception exception) {
            Loggers.warn("Flight recorder automatic screenshot failed", exception);
        }
    }

    private Transition writeMarker(final String label, final String reason, final SoundPhysicsConfig config,
                                   @Nullable final MarkerCapture markerCapture) {
        markerNumber++;
        // Markers force a full snapshot check, so a marker always refers to the config actually in
        // effect even if no critical value changed.
        writeConfigChangeIfNeeded(config, level.getGameTime(), true);
        MarkerCorrelation correlation = MarkerCorrelation.none();
        if (markerCapture != null) {
            try {
                correlation = markerCapture.capture(markerNumber, label);
                // A capture returning null is treated as no correlation.
                if (correlation == null) {
                    correlation = MarkerCorrelation.none();
                }
                correlation = bundleTuning(correlation, "marker", markerNumber);
            } catch (final Throwable throwable) {
                correlation = MarkerCorrelation.failed(throwable);
            }
        }
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("marker_number", markerNumber);
        fields.put("label", label);
        fields.put("reason", reason);
        put(fields, "detail_segment_id", detailSegmentId);
        fields.put("tuning_capture_requested", true);
        fields.put("tuning_capture_succeeded", correlation.succeeded());
        put(fields, "tuning_snapshot_id", correlation.id());
        put(fields, "tuning_snapshot_path", safeRelativePath(correlation.path()));
        put(fields, "tuning_capture_error", correlation.error());
        fields.put("active_config_sha256", activeConfig.sha256());
        fields.put("tuning_snapshot", tuningMap(correlation));
        final long markerSequence = append(SpraFlightRecorderWriter.Stream.MARKERS, "marker",
                "marker", level.getGameTime(), fields);
        // Only markers written in a detail mode get a post-window correlation tracked.
        if (mode.detail()) {
            registerMarkerCorrelation(markerNumber, markerSequence, reason,
                    level.getGameTime(), lastMonoMillis);
        }
        return new Transition(markerNumber, label, mode, detailSegmentId, correlation);
    }

    private void closeDetailSegment(final String reason, final long gameTick) {
        if (detailSegmentId == null) {
            return;
        }
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "detail_segment_closed", "detail_segment_closed",
                gameTick, map("segment_id", detailSegmentId, "detail_mode", mode.name().toLowerCase(Locale.ROOT),
                        "close_reason", bounded(reason, 256)));
        detailSegmentId = null;
    }

    private void writeConfigChangeIfNeeded(final SoundPhysicsConfig config, final long gameTick) {
        writeConfigChangeIfNeeded(config, gameTick, false);
    }

    private void writeConfigChangeIfNeeded(final SoundPhysicsConfig config, final long gameTick,
                                           final boolean forceFullConfigCheck) {
        final Map<String, Object> current = criticalConfig(config);
        final ConfigDelta delta = configDelta(lastCriticalConfig, current);
        // Without force, an unchanged critical set skips the costlier full snapshot capture.
        if (!forceFullConfigCheck && delta.changed().isEmpty()) {
            return;
        }
        final SpraEffectiveConfigSnapshot previousSnapshot = activeConfig;
        final SpraEffectiveConfigSnapshot currentSnapshot = SpraEffectiveConfigSnapshot.capture();
        // Same hash means no meaningful change; the baseline still takes the current critical
        // values so the same delta is not checked again.
        if (previousSnapshot.sha256().equals(currentSnapshot.sha256())) {
            lastCriticalConfig = Map.copyOf(current);
            return;
        }
        configSnapshotNumber++;
        // Numbered files are zero-padded to three digits, e.g. snapshot 7 becomes
        // active-config-007.properties.
        final String file = "active-config-" + String.format(Locale.ROOT, "%03d", configSnapshotNumber)
                + ".properties";
        try {
            writeConfigSnapshot(file, currentSnapshot);
            activeConfig = currentSnapshot;
        } catch (IOException exception) {
            criticalEvent("active_config_snapshot_failed", "config_snapshot_write_failed",
                    exception.getClass().getSimpleName());
            return;
        }
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "config_change", "config_change", gameTick,
                map("previous", delta.previous(), "changed", delta.changed(),
                        "previous_active_config_sha256", previousSnapshot.sha256(),
                        "current_active_config_sha256", activeConfig.sha256(),
                        "active_config_snapshot_file", activeConfigSnapshotFile()));
        lastCriticalConfig = Map.copyOf(current);
    }

    @FunctionalInterface
    public interface MarkerCapture {
        MarkerCorrelation capture(int markerNumber, String label) throws Exception;
    }

    public record Transition(int markerNumber, String label, SpraFlightRecorderMode mode,
                             @Nullable String segmentId, MarkerCorrelation tuning) {}

    public record Status(boolean active, boolean failed, String sessionId, SpraFlightRecorderMode mode,
                         Path directory, @Nullable String detailSegmentId,
                         SpraFlightRecorderEventBuffer.Health eventBuffer,
                         SpraFlightRecorderWriter.Health writer) {}

    record ConfigDelta(Map<String, Object> previous, Map<String, Object> changed) {}
}
