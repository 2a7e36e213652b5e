package com.brivenia.soundphysics.tuning;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;

import java.io.IOException;
import java.time.Clock;

import net.neoforged.fml.loading.FMLLoader;

/**
 * Routes tuning snapshots and notes from the current process into one append-only session log, and
 * can also emit a flight-recorder correlation entry for each write.
 */
public final class SpraTuningService {
    /**
     * The shared writer holds the session log path, the sequence counter and the latest snapshot
     * id, so all callers of instance() write to one file with one id sequence.
     */
    private static final SpraTuningService INSTANCE = new SpraTuningService(
            new SpraTuningSnapshotWriter(FMLLoader.getGamePath(), Clock.systemDefaultZone()),
            new SpraTuningSnapshotCollector());
    private final SpraTuningSnapshotWriter writer;
    private final SpraTuningSnapshotCollector collector;

    /**
     * Creates a tuning service.
     *
     * @param writer append-only writer
     * @param collector current process collector
     */
    SpraTuningService(SpraTuningSnapshotWriter writer, SpraTuningSnapshotCollector collector) {
        this.writer = writer;
        this.collector = collector;
    }

    /**
     * Returns the production service instance.
     *
     * @return shared tuning service
     */
    public static SpraTuningService instance() {
        return INSTANCE;
    }

    /**
     * Records a current-session snapshot.
     *
     * @param note provided note
     * @return written entry
     * @throws IOException if persistence fails
     */
    public SpraTuningSnapshotWriter.WrittenEntry snapshot(String note) throws IOException {
        // Body lines are collected before the writer's lock is taken, so collection cost never
        // blocks another writer.
        return writer.writeSnapshot(collector.collectSnapshot(), note);
    }

    /**
     * Records a short current-session note context.
     *
     * @param note provided note
     * @return written entry
     * @throws IOException if persistence fails
     */
    public SpraTuningSnapshotWriter.WrittenEntry note(String note) throws IOException {
        return writer.writeNote(collector.collectNoteContext(), note);
    }

    /**
     * Records a current-session snapshot and emits the correlation entry.
     *
     * @param note provided note
     * @param origin correlation action label
     * @return written entry
     * @throws IOException if persistence fails
     */
    public SpraTuningSnapshotWriter.WrittenEntry snapshotAndCorrelate(String note, String origin) throws IOException {
        SpraTuningSnapshotWriter.WrittenEntry entry = snapshot(note);
        // Correlation runs only after the entry is on disk; if the append throws, no correlation
        // entry points at a missing record.
        SpraFlightRecorderService.correlate(origin, entry.id(), entry.path(), note);
        return entry;
    }

    /**
     * Records a current-session note and emits the correlation entry.
     *
     * @param note provided note
     * @param origin correlation action label
     * @return written entry
     * @throws IOException if persistence fails
     */
    public SpraTuningSnapshotWriter.WrittenEntry noteAndCorrelate(String note, String origin) throws IOException {
        SpraTuningSnapshotWriter.WrittenEntry entry = note(note);
        // The raw note goes to correlation, while the log holds the sanitized one-line form.
        SpraFlightRecorderService.correlate(origin, entry.id(), entry.path(), note);
        return entry;
    }
}
