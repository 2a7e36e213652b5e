/*
 * Tracks, per OpenAL source id, which distance-attenuation parameters this object has overwritten,
 * the value each held before the first write, and the last value written, so the originals can be
 * written back later. apply reads the originals and writes the targets on first use, rolling back
 * in reverse order if a write fails; later calls only rewrite changed values. requestRelease marks
 * a record RESTORE_PENDING, tick hands due records to a Dispatcher, and the dispatched task runs
 * executeRestore, which writes an original back only while the source still holds the value last
 * written. Generation and context-epoch checks through Validity guard every step, and records that
 * reach a terminal state stay in the map until a later apply for that source or resetForTests
 * removes them.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.OpenAlOperations.Result;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Tracks propeller-owned OpenAL attenuation parameters and restores their original
 * values once ownership is released.
 */
public final class PropellerAttenuationOwnership {
    /**
     * Record-level lifecycle: OWNED while targets are applied, RESTORE_PENDING from release until
     * a restore finishes, and four end states.
     */
    public enum State {
        OWNED,
        RESTORE_PENDING,
        RESTORED,
        EXTERNAL_OWNERSHIP_CONFLICT,
        GENERATION_DEAD,
        CONTEXT_LOST;

        /**
         * Terminal records are skipped by tick and requestRelease and are dropped by the next
         * apply for the same source.
         */
        public boolean terminal() {
            return this == RESTORED || this == EXTERNAL_OWNERSHIP_CONFLICT
                    || this == GENERATION_DEAD || this == CONTEXT_LOST;
        }
    }

    /**
     * Per-parameter state; WRITE_UNCONFIRMED marks a failed update write, so the next apply writes
     * that parameter again even if the target is unchanged.
     */
    public enum ParameterState {
        OWNED,
        WRITE_UNCONFIRMED,
        RESTORE_PENDING,
        RESTORED,
        EXTERNAL_OWNERSHIP_CONFLICT,
        GENERATION_DEAD,
        CONTEXT_LOST
    }

    /**
     * tick treats only QUEUED as accepted; any other result clears the in-flight flag and
     * schedules a retry.
     */
    public enum DispatchResult {
        QUEUED,
        NO_DISPATCHER,
        INVALID_GENERATION,
        STALE_GENERATION,
        REJECTED
    }

    /** @param distanceModel optional distance model; null leaves the source's model untouched. */
    public record Targets(
            float maximumDistance,
            float referenceDistance,
            float rolloffFactor,
            @Nullable Integer distanceModel) {
        public Targets(float maximumDistance, float referenceDistance, float rolloffFactor) {
            this(maximumDistance, referenceDistance, rolloffFactor, null);
        }

        /**
         * All three floats must be finite and non-negative and the model null or non-negative;
         * apply rejects anything else, so a rolloff of -1 or a NaN distance never reaches the
         * backend.
         */
        private boolean finite() {
            return Float.isFinite(maximumDistance)
                    && maximumDistance >= 0.0F
                    && Float.isFinite(referenceDistance)
                    && referenceDistance >= 0.0F
                    && Float.isFinite(rolloffFactor)
                    && rolloffFactor >= 0.0F
                    && (distanceModel == null || distanceModel >= 0);
        }

        /**
         * Returns the target as a float for uniform storage; the distance model is rounded back to
         * an int when written, and NaN is unreachable in practice because parametersFor omits
         * DISTANCE_MODEL when it is null.
         */
        private float value(Parameter parameter) {
            return switch (parameter) {
                case MAXIMUM_DISTANCE -> maximumDistance;
                case REFERENCE_DISTANCE -> referenceDistance;
                case ROLLOFF_FACTOR -> rolloffFactor;
                case DISTANCE_MODEL -> distanceModel == null ? Float.NaN : distanceModel.floatValue();
            };
        }
    }

    /**
     * confirmedTargets is the targets that were passed in on success and null on failure; on
     * failure the state explains the refusal, such as RESTORE_PENDING, CONTEXT_LOST or OWNED.
     */
    public record ApplyOutcome(boolean success, State state, @Nullable Targets confirmedTargets) {
        private static ApplyOutcome success(Targets targets, State state) {
            return new ApplyOutcome(true, state, targets);
        }

        private static ApplyOutcome failed(State state) {
            return new ApplyOutcome(false, state, null);
        }
    }

    public record ParameterSnapshot(float original, float lastApplied, ParameterState state) {
    }

    /**
     * parameters is keyed by each Parameter's boundary name ("maximum", "reference", "rolloff",
     * "distance_model") and is an immutable copy.
     */
    public record RecordSnapshot(
            int sourceId,
            long generation,
            long contextEpoch,
            long attemptToken,
            State state,
            Map<String, ParameterSnapshot> parameters,
            int retryCount,
            long nextRetryTick,
            boolean inFlight,
            String releaseReason) {
    }

    /**
     * Every call receives an operation label built by boundary, for example
     * "propeller.acquire.read.rolloff"; readValue also treats a null result or an empty value as a
     * failed read.
     */
    public interface Backend {
        Result<Boolean> sourceExists(int sourceId, String operation);
        Result<Float> readFloat(int sourceId, int parameter, String operation);
        Result<Void> writeFloat(int sourceId, int parameter, float value, String operation);
        Result<Integer> readInt(int sourceId, int parameter, String operation);
        Result<Void> writeInt(int sourceId, int parameter, int value, String operation);
    }

    /**
     * Queried in apply, tick and executeRestore; a false answer ends the record as CONTEXT_LOST or
     * GENERATION_DEAD instead of writing.
     */
    public interface Validity {
        boolean generationCurrent(int sourceId, long generation);
        boolean contextCurrent(long contextEpoch);
    }

    /**
     * Called from executeRestore while this object's lock is held: restored receives the original
     * values, and authorityLost follows an external conflict or an incomplete set of originals.
     */
    public interface RestorationObserver {
        RestorationObserver NO_OP = new RestorationObserver() {
            @Override
            public void restored(int sourceId, long generation, Targets restoredValues) {
            }

            @Override
            public void authorityLost(int sourceId, long generation) {
            }
        };

        void restored(int sourceId, long generation, Targets restoredValues);
        void authorityLost(int sourceId, long generation);
    }

    @FunctionalInterface
    public interface Dispatcher {
        /**
         * The task re-checks the record, generation, epoch and attempt token under the lock, so a
         * task that runs late or belongs to a replaced record does nothing.
         */
        DispatchResult dispatch(int sourceId, long generation, Runnable task);
    }

    /**
     * Retry delays in ticks, indexed by retry count and capped at the last entry: 1, 2, 4, 8, 16,
     * then 20 for every later retry.
     */
    private static final int[] RETRY_DELAYS = {1, 2, 4, 8, 16, 20};
    /**
     * At most this many records are dispatched per tick call, counting dispatches that are not
     * queued.
     */
    private static final int RESTORATION_BUDGET = 8;

    private final Backend backend;
    private final Validity validity;
    private final RestorationObserver restorationObserver;
    private final String operationPrefix;
    /**
     * Gives each new record a distinct token, so a queued restore for an earlier record of the
     * same source id is ignored.
     */
    private final AtomicLong attemptTokens = new AtomicLong();
    /**
     * Counts update writes skipped because the target was bit-identical to the confirmed value.
     */
    private final AtomicLong exactNoopSuppressions = new AtomicLong();
    /**
     * Insertion-ordered, so when the restoration budget runs out, tick serves records in the order
     * they were first stored.
     */
    private final Map<Integer, OwnershipRecord> records = new LinkedHashMap<>();

    public PropellerAttenuationOwnership(Backend backend, Validity validity) {
        this("propeller", backend, validity, RestorationObserver.NO_OP);
    }

    public PropellerAttenuationOwnership(
            Backend backend,
            Validity validity,
            RestorationObserver restorationObserver
    ) {
        this("propeller", backend, validity, restorationObserver);
    }

    public PropellerAttenuationOwnership(
            String operationPrefix,
            Backend backend,
            Validity validity,
            RestorationObserver restorationObserver
    ) {
        // A null or blank prefix falls back to "propeller"; the prefix starts every operation
        // label and keys the pending-restoration diagnostic.
        this.operationPrefix = operationPrefix == null || operationPrefix.isBlank()
                ? "propeller"
                : operationPrefix.trim();
        this.backend = backend;
        this.validity = validity;
        this.restorationObserver = restorationObserver == null
                ? RestorationObserver.NO_OP
                : restorationObserver;
    }

    /**
     * Acquires ownership on first use or updates owned parameters; stale and terminal records are
     * cleared before the validity checks run.
     */
    public synchronized ApplyOutcome apply(
            int sourceId,
            long generation,
            long contextEpoch,
            Targets targets
    ) {
        // Invalid input is reported as GENERATION_DEAD without touching the map or the backend.
        if (sourceId <= 0 || generation <= 0L || contextEpoch <= 0L || targets == null || !targets.finite()) {
            return ApplyOutcome.failed(State.GENERATION_DEAD);
        }
        OwnershipRecord record = records.get(sourceId);
        // A record from another generation or context epoch is ended without any restore write and
        // dropped, so a reused source id starts over with freshly read originals.
        if (record != null && (record.generation != generation || record.contextEpoch != contextEpoch)) {
            terminal(record, State.GENERATION_DEAD);
            records.remove(sourceId, record);
            record = null;
        }
        if (record != null && record.state.terminal()) {
            records.remove(sourceId, record);
            record = null;
        }
        // While a restore is pending, new targets are refused so they cannot overwrite values that
        // are being written back.
        if (record != null && record.state == State.RESTORE_PENDING) {
            return ApplyOutcome.failed(State.RESTORE_PENDING);
        }
        if (!validity.contextCurrent(contextEpoch)) {
            return ApplyOutcome.failed(State.CONTEXT_LOST);
        }
        if (!validity.generationCurrent(sourceId, generation)) {
            return ApplyOutcome.failed(State.GENERATION_DEAD);
        }
        // A new acquisition needs the backend to confirm the source exists; a failed or empty
        // check is treated as a dead generation.
        if (record == null) {
            Result<Boolean> exists = backend.sourceExists(sourceId, boundary("acquire.exists"));
            if (!exists.success() || !exists.value().orElse(false)) {
                return ApplyOutcome.failed(State.GENERATION_DEAD);
            }
            return acquire(sourceId, generation, contextEpoch, targets);
        }
        // A record that owns the distance model cannot be updated with targets that lack one, and
        // the reverse; the refusal leaves the record unchanged.
        if (record.ownsDistanceModel != (targets.distanceModel() != null)) {
            return ApplyOutcome.failed(State.OWNED);
        }
        return updateOwned(record, targets);
    }

    /**
     * Reads every original before writing anything, so a failed read aborts with the source
     * untouched.
     */
    private ApplyOutcome acquire(
            int sourceId,
            long generation,
            long contextEpoch,
            Targets targets
    ) {
        List<Parameter> parameters = parametersFor(targets);
        EnumMap<Parameter, Float> originals = new EnumMap<>(Parameter.class);
        for (Parameter parameter : parameters) {
            ValueRead read = readValue(sourceId, parameter, boundary("acquire.read." + parameter.boundaryName));
            if (!read.success()) {
                return ApplyOutcome.failed(State.OWNED);
            }
            originals.put(parameter, read.value());
        }

        // The record stays out of the map until every write succeeds or a rollback leaves
        // parameters needing a restore.
        OwnershipRecord provisional = new OwnershipRecord(
                sourceId,
                generation,
                contextEpoch,
                attemptTokens.incrementAndGet(),
                State.OWNED,
                targets.distanceModel() != null
        );
        List<Parameter> written = new ArrayList<>(parameters.size());
        for (Parameter parameter : parameters) {
            float target = targets.value(parameter);
            Result<Void> write = writeValue(
                    sourceId,
                    parameter,
                    target,
                    boundary("acquire.write." + parameter.boundaryName)
            );
            // Example: maximum and reference are written, then rolloff fails; reference and then
            // maximum are written back. If the write-back of maximum fails, only maximum is kept
            // as RESTORE_PENDING, the record is stored due at tick 0 so the next tick restores it,
            // and RESTORE_PENDING is returned. If every write-back succeeds, nothing is stored and
            // RESTORED is returned.
            if (!write.success()) {
                rollbackInitial(provisional, originals, written, targets);
                if (!provisional.parameters.isEmpty()) {
                    provisional.state = State.RESTORE_PENDING;
                    provisional.nextRetryTick = 0L;
                    records.put(sourceId, provisional);
                    updatePendingDiagnostics();
                }
                return ApplyOutcome.failed(provisional.parameters.isEmpty()
                        ? State.RESTORED
                        : State.RESTORE_PENDING);
            }
            written.add(parameter);
        }
        // Parameter entries are filled only after all writes succeed, so a stored OWNED record
        // always holds the full parameter set.
        for (Parameter parameter : parameters) {
            provisional.parameters.put(
                    parameter,
                    new ParameterOwnership(
                            originals.get(parameter),
                            targets.value(parameter),
                            ParameterState.OWNED
                    )
            );
        }
        records.put(sourceId, provisional);
        updatePendingDiagnostics();
        return ApplyOutcome.success(targets, State.OWNED);
    }

    /**
     * Undoes writes in reverse order. A failed write-back keeps the target as lastApplied, so the
     * later restore checks that the source still holds the target before writing the original.
     */
    private void rollbackInitial(
            OwnershipRecord provisional,
            EnumMap<Parameter, Float> originals,
            List<Parameter> written,
            Targets targets
    ) {
        for (int index = written.size() - 1; index >= 0; index--) {
            Parameter parameter = written.get(index);
            Result<Void> restored = writeValue(
                    provisional.sourceId,
                    parameter,
                    originals.get(parameter),
                    boundary("acquire.rollback." + parameter.boundaryName)
            );
            if (!restored.success()) {
                provisional.parameters.put(parameter, new ParameterOwnership(
                        originals.get(parameter),
                        targets.value(parameter),
                        ParameterState.RESTORE_PENDING
                ));
                OpenAlDiagnostics.recordRestorationFailure();
            } else {
                OpenAlDiagnostics.recordRestoredParameter();
            }
        }
    }

    /**
     * Only parameters in OWNED or WRITE_UNCONFIRMED are written; a failed write marks only that
     * parameter and the remaining ones are still tried, while the record stays OWNED either way.
     */
    private ApplyOutcome updateOwned(OwnershipRecord record, Targets targets) {
        boolean success = true;
        for (Parameter parameter : parametersFor(targets)) {
            ParameterOwnership ownership = record.parameters.get(parameter);
            if (ownership == null
                    || ownership.state != ParameterState.OWNED && ownership.state != ParameterState.WRITE_UNCONFIRMED) {
                continue;
            }
            float target = targets.value(parameter);
            // Skip the write only when a confirmed parameter already holds exactly this value;
            // unconfirmed writes are always retried.
            if (ownership.state == ParameterState.OWNED
                    && Float.floatToRawIntBits(ownership.lastApplied) == Float.floatToRawIntBits(target)) {
                // The comparison uses bit patterns, so 0.0 and -0.0 count as different and -0.0
                // (which passes the non-negative check) is written.
                exactNoopSuppressions.incrementAndGet();
                continue;
            }
            Result<Void> write = writeValue(
                    record.sourceId,
                    parameter,
                    target,
                    boundary("update." + parameter.boundaryName)
            );
            if (write.success()) {
                ownership.lastApplied = target;
                ownership.state = ParameterState.OWNED;
            } else {
                ownership.state = ParameterState.WRITE_UNCONFIRMED;
                success = false;
            }
        }
        return success ? ApplyOutcome.success(targets, State.OWNED) : ApplyOutcome.failed(State.OWNED);
    }

    /**
     * A generation of zero or less matches any generation. Returns false for an absent, mismatched
     * or terminal record, and true again for one already pending.
     */
    public synchronized boolean requestRelease(int sourceId, long generation, long currentTick, String reason) {
        OwnershipRecord record = records.get(sourceId);
        if (record == null
                || generation > 0L && record.generation != generation
                || record.state.terminal()) {
            return false;
        }
        record.state = State.RESTORE_PENDING;
        record.releaseReason = reason == null ? "unspecified" : reason;
        // Makes the record due no later than now, even if an earlier failure scheduled a later
        // retry; the retry count is kept, so later backoff continues from it.
        record.nextRetryTick = Math.min(record.nextRetryTick, currentTick);
        // Parameters in other states, such as ones already restored or left pending by a rollback,
        // keep their state.
        for (ParameterOwnership parameter : record.parameters.values()) {
            if (parameter.state == ParameterState.OWNED
                    || parameter.state == ParameterState.WRITE_UNCONFIRMED) {
                parameter.state = ParameterState.RESTORE_PENDING;
            }
        }
        updatePendingDiagnostics();
        return true;
    }

    /**
     * Passes each record's own generation, so the count is the number of non-terminal records,
     * including ones already pending.
     */
    public synchronized int requestReleaseAll(long currentTick, String reason) {
        int requested = 0;
        for (OwnershipRecord record : records.values()) {
            if (requestRelease(record.sourceId, record.generation, currentTick, reason)) {
                requested++;
            }
        }
        return requested;
    }

    /**
     * Dispatches due RESTORE_PENDING records and ends those whose context or generation is no
     * longer current; returns the number of dispatch calls made.
     */
    public synchronized int tick(long currentTick, Dispatcher dispatcher) {
        int dispatched = 0;
        for (OwnershipRecord record : List.copyOf(records.values())) {
            if (dispatched >= RESTORATION_BUDGET) {
                break;
            }
            if (record.state != State.RESTORE_PENDING
                    || record.inFlight
                    || record.nextRetryTick > currentTick) {
                continue;
            }
            if (!validity.contextCurrent(record.contextEpoch)) {
                terminal(record, State.CONTEXT_LOST);
                continue;
            }
            if (!validity.generationCurrent(record.sourceId, record.generation)) {
                terminal(record, State.GENERATION_DEAD);
                continue;
            }
            // inFlight is set before dispatch so later ticks skip the record until executeRestore
            // clears it or the dispatch is refused.
            record.inFlight = true;
            long token = record.attemptToken;
            DispatchResult result = dispatcher.dispatch(
                    record.sourceId,
                    record.generation,
                    () -> executeRestore(record.sourceId, record.generation, record.contextEpoch, token, currentTick)
            );
            dispatched++;
            if (result != DispatchResult.QUEUED) {
                OwnershipRecord current = records.get(record.sourceId);
                // The retry is scheduled only if the map still holds this record with the same
                // token; a replaced record is left alone.
                if (current == record && current.attemptToken == token) {
                    current.inFlight = false;
                    scheduleRetry(current, currentTick);
                }
            }
        }
        updatePendingDiagnostics();
        return dispatched;
    }

    /**
     * Writes originals back for pending parameters whose current value still matches what was last
     * written, ending the record as RESTORED or EXTERNAL_OWNERSHIP_CONFLICT, or scheduling a retry
     * after a failed read or write.
     */
    private synchronized void executeRestore(
            int sourceId,
            long generation,
            long contextEpoch,
            long attemptToken,
            long currentTick
    ) {
        OwnershipRecord record = records.get(sourceId);
        // Any mismatch means the task is stale, and it is only counted in the diagnostics.
        if (record == null
                || record.generation != generation
                || record.contextEpoch != contextEpoch
                || record.attemptToken != attemptToken
                || record.state != State.RESTORE_PENDING) {
            OpenAlDiagnostics.recordChannelGenerationMismatch();
            return;
        }
        record.inFlight = false;
        if (!validity.contextCurrent(contextEpoch)) {
            terminal(record, State.CONTEXT_LOST);
            return;
        }
        if (!validity.generationCurrent(sourceId, generation)) {
            terminal(record, State.GENERATION_DEAD);
            return;
        }
        Result<Boolean> exists = backend.sourceExists(sourceId, boundary("restore.exists"));
        // A failed existence check is retried, while a source confirmed absent ends the record.
        if (!exists.success()) {
            scheduleRetry(record, currentTick);
            return;
        }
        if (!exists.value().orElse(false)) {
            terminal(record, State.GENERATION_DEAD);
            return;
        }

        OpenAlDiagnostics.recordRestorationAttempt();
        boolean retry = false;
        // Parameters not in RESTORE_PENDING are skipped, so a retry does not rewrite ones already
        // restored or in conflict.
        for (Parameter parameter : List.copyOf(record.parameters.keySet())) {
            ParameterOwnership ownership = record.parameters.get(parameter);
            if (ownership == null || ownership.state != ParameterState.RESTORE_PENDING) {
                continue;
            }
            ValueRead current = readValue(sourceId, parameter, boundary("restore.read." + parameter.boundaryName));
            if (!current.success()) {
                retry = true;
                OpenAlDiagnostics.recordRestorationFailure();
                continue;
            }
            // Example: last written 32.0, now reads 32.002; the tolerance is 0.0032, so the
            // original is written back. A reading of 40.0 is a conflict and the parameter is left
            // as it is.
            if (!parameter.matches(current.value(), ownership.lastApplied)) {
                ownership.state = ParameterState.EXTERNAL_OWNERSHIP_CONFLICT;
                OpenAlDiagnostics.recordRestorationConflict();
                continue;
            }
            Result<Void> restored = writeValue(
                    sourceId,
                    parameter,
                    ownership.original,
                    boundary("restore.write." + parameter.boundaryName)
            );
            if (restored.success()) {
                ownership.state = ParameterState.RESTORED;
                OpenAlDiagnostics.recordRestoredParameter();
            } else {
                retry = true;
                OpenAlDiagnostics.recordRestorationFailure();
            }
        }
        // Only failed reads or writes cause a retry; conflicts alone do not, and a retry keeps the
        // conflicted parameters for the final check.
        if (retry) {
            scheduleRetry(record, currentTick);
            return;
        }
        // A conflict on any single parameter ends the whole record as a conflict.
        boolean conflict = record.parameters.values().stream()
                .anyMatch(value -> value.state == ParameterState.EXTERNAL_OWNERSHIP_CONFLICT);
        if (conflict) {
            terminal(record, State.EXTERNAL_OWNERSHIP_CONFLICT);
            restorationObserver.authorityLost(sourceId, generation);
        } else {
            terminal(record, State.RESTORED);
            Targets restoredTargets = restoredTargets(record);
            // No restored values are reported when the record lacks the full parameter set, such
            // as a record left by a partial rollback.
            if (restoredTargets == null) {
                restorationObserver.authorityLost(sourceId, generation);
            } else {
                restorationObserver.restored(sourceId, generation, restoredTargets);
            }
        }
    }

    /**
     * A generation of zero or less ends the record for any generation; no values are written back.
     */
    public synchronized void generationDead(int sourceId, long generation) {
        OwnershipRecord record = records.get(sourceId);
        if (record != null && (generation <= 0L || record.generation == generation)) {
            terminal(record, State.GENERATION_DEAD);
        }
    }

    /**
     * Every record, including ones already terminal, is overwritten to CONTEXT_LOST; records stay
     * in the map.
     */
    public synchronized void contextLost() {
        for (OwnershipRecord record : records.values()) {
            terminal(record, State.CONTEXT_LOST);
        }
    }

    /**
     * Returns a copy, so changes after the call are not reflected.
     */
    public synchronized Optional<RecordSnapshot> snapshot(int sourceId) {
        OwnershipRecord record = records.get(sourceId);
        return record == null ? Optional.empty() : Optional.of(record.snapshot());
    }

    public synchronized List<RecordSnapshot> snapshots() {
        return records.values().stream().map(OwnershipRecord::snapshot).toList();
    }

    public synchronized int trackedCount() {
        return records.size();
    }

    /**
     * Counts only record states; parameters pending inside other records are not counted.
     */
    public synchronized int pendingCount() {
        return (int) records.values().stream()
                .filter(value -> value.state == State.RESTORE_PENDING)
                .count();
    }

    /**
     * Not synchronized; the atomic counter makes a lock-free read possible.
     */
    public long exactNoopSuppressions() {
        return exactNoopSuppressions.get();
    }

    /**
     * Also resets the token counter, so tokens issued afterwards repeat earlier ones.
     */
    public synchronized void resetForTests() {
        records.clear();
        attemptTokens.set(0L);
        exactNoopSuppressions.set(0L);
        updatePendingDiagnostics();
    }

    /**
     * Example: retryCount 2 at tick 50 gives delay 4, so the next attempt is due at tick 54 and
     * the count becomes 3.
     */
    private void scheduleRetry(OwnershipRecord record, long currentTick) {
        int delay = RETRY_DELAYS[Math.min(record.retryCount, RETRY_DELAYS.length - 1)];
        record.retryCount++;
        record.nextRetryTick = currentTick + delay;
        OpenAlDiagnostics.recordRestorationRetry();
    }

    /**
     * Sets the end state without writing to OpenAL; parameter states are overwritten only for
     * GENERATION_DEAD and CONTEXT_LOST, so RESTORED and conflict records keep their per-parameter
     * detail.
     */
    private void terminal(OwnershipRecord record, State state) {
        record.state = state;
        record.inFlight = false;
        for (ParameterOwnership parameter : record.parameters.values()) {
            if (state == State.GENERATION_DEAD) {
                parameter.state = ParameterState.GENERATION_DEAD;
            }
            if (state == State.CONTEXT_LOST) {
                parameter.state = ParameterState.CONTEXT_LOST;
            }
        }
        if (state == State.GENERATION_DEAD) {
            OpenAlDiagnostics.recordGenerationDead();
        }
        if (state == State.CONTEXT_LOST) {
            OpenAlDiagnostics.recordContextLost();
        }
        updatePendingDiagnostics();
    }

    /**
     * Republishes the pending count under the prefix after each change, so the diagnostic tracks
     * the map.
     */
    private void updatePendingDiagnostics() {
        OpenAlDiagnostics.pendingRestorations(operationPrefix, pendingCount());
    }

    private String boundary(String suffix) {
        return operationPrefix + "." + suffix;
    }

    /**
     * The distance model is read as an int; float reads must also be finite to count as
     * successful.
     */
    private ValueRead readValue(int sourceId, Parameter parameter, String operation) {
        if (parameter.integer) {
            Result<Integer> result = backend.readInt(sourceId, parameter.openAlParameter, operation);
            return result == null
                    || !result.success()
                    || result.value().isEmpty()
                    ? ValueRead.failed()
                    : new ValueRead(true, result.requireValue());
        }
        Result<Float> result = backend.readFloat(sourceId, parameter.openAlParameter, operation);
        return result == null
                || !result.success()
                || result.value().filter(Float::isFinite).isEmpty()
                ? ValueRead.failed()
                : new ValueRead(true, result.requireValue());
    }

    /**
     * Integer parameters are rounded to the nearest int before writing.
     */
    private Result<Void> writeValue(int sourceId, Parameter parameter, float value, String operation) {
        return parameter.integer
                ? backend.writeInt(sourceId, parameter.openAlParameter, Math.round(value), operation)
                : backend.writeFloat(sourceId, parameter.openAlParameter, value, operation);
    }

    /**
     * The list order drives both write order and reverse rollback order, with the distance model
     * last.
     */
    private static List<Parameter> parametersFor(Targets targets) {
        return targets.distanceModel() == null
                ? List.of(Parameter.MAXIMUM_DISTANCE, Parameter.REFERENCE_DISTANCE, Parameter.ROLLOFF_FACTOR)
                : List.of(
                Parameter.MAXIMUM_DISTANCE,
                Parameter.REFERENCE_DISTANCE,
                Parameter.ROLLOFF_FACTOR,
                Parameter.DISTANCE_MODEL
        );
    }

    private record ValueRead(boolean success, float value) {
        private static ValueRead failed() {
            return new ValueRead(false, Float.NaN);
        }
    }

    /**
     * Mutable per-source record; it is read and changed only under this object's lock.
     */
    private static final class OwnershipRecord {
        private final int sourceId;
        private final long generation;
        private final long contextEpoch;
        private final long attemptToken;
        private final EnumMap<Parameter, ParameterOwnership> parameters = new EnumMap<>(Parameter.class);
        /**
         * Fixed at acquisition; decides whether apply accepts targets with a distance model and
         * how many parameters restoredTargets expects.
         */
        private final boolean ownsDistanceModel;
        private State state;
        private int retryCount;
        /**
         * Starts at 0, so a record is due as soon as it becomes pending unless a retry has pushed
         * it later.
         */
        private long nextRetryTick;
        private boolean inFlight;
        /**
         * Stays "none" until requestRelease sets it; a null reason becomes "unspecified".
         */
        private String releaseReason = "none";

        private OwnershipRecord(
                int sourceId,
                long generation,
                long contextEpoch,
                long attemptToken,
                State state,
                boolean ownsDistanceModel
        ) {
            this.sourceId = sourceId;
            this.generation = generation;
            this.contextEpoch = contextEpoch;
            this.attemptToken = attemptToken;
            this.state = state;
            this.ownsDistanceModel = ownsDistanceModel;
        }

        /**
         * Copies the values into an immutable map keyed by boundary name.
         */
        private RecordSnapshot snapshot() {
            Map<String, ParameterSnapshot> values = new LinkedHashMap<>();
            for (Map.Entry<Parameter, ParameterOwnership> entry : parameters.entrySet()) {
                ParameterOwnership value = entry.getValue();
                values.put(
                        entry.getKey().boundaryName,
                        new ParameterSnapshot(value.original, value.lastApplied, value.state)
                );
            }
            return new RecordSnapshot(
                    sourceId,
                    generation,
                    contextEpoch,
                    attemptToken,
                    state,
                    Map.copyOf(values),
                    retryCount,
                    nextRetryTick,
                    inFlight,
                    releaseReason
            );
        }
    }

    /**
     * original is fixed at acquisition; lastApplied changes only after a confirmed update write
     * and is what a restore expects to find.
     */
    private static final class ParameterOwnership {
        private final float original;
        private float lastApplied;
        private ParameterState state;

        private ParameterOwnership(float original, float lastApplied, ParameterState state) {
            this.original = original;
            this.lastApplied = lastApplied;
            this.state = state;
        }
    }

    /**
     * Relative tolerance of 0.01% of the larger magnitude, with a floor of 0.0001. Example: 500
     * and 500.04 give 0.050004, and 0.5 and 0.50005 use the floor.
     */
    private static double tolerance(float left, float right) {
        double scale = Math.max(Math.abs((double) left), Math.abs((double) right));
        return Math.max(0.0001D, scale * 0.0001D);
    }

    /**
     * Non-finite values are never equal, not even to themselves, so a NaN reading always counts as
     * a conflict.
     */
    public static boolean approximatelyEqual(float left, float right) {
        return Float.isFinite(left)
                && Float.isFinite(right)
                && Math.abs((double) left - right) <= tolerance(left, right);
    }

    @Nullable
    private static Targets restoredTargets(OwnershipRecord record) {
        int expected = record.ownsDistanceModel ? 4 : 3;
        if (record.parameters.size() != expected) {
            return null;
        }
        ParameterOwnership maximum = record.parameters.get(Parameter.MAXIMUM_DISTANCE);
        ParameterOwnership reference = record.parameters.get(Parameter.REFERENCE_DISTANCE);
        ParameterOwnership rolloff = record.parameters.get(Parameter.ROLLOFF_FACTOR);
        if (maximum == null || reference == null || rolloff == null) {
            return null;
        }
        ParameterOwnership model = record.parameters.get(Parameter.DISTANCE_MODEL);
        return new Targets(
                maximum.original,
                reference.original,
                rolloff.original,
                model == null ? null : Math.round(model.original)
        );
    }

    /**
     * The integer flag selects int reads and writes and rounded comparison; boundaryName feeds
     * operation labels and snapshot keys.
     */
    private enum Parameter {
        // OpenAL parameter ids: AL_MAX_DISTANCE, AL_REFERENCE_DISTANCE, AL_ROLLOFF_FACTOR, AL_DISTANCE_MODEL
        MAXIMUM_DISTANCE(4131, "maximum", false),
        REFERENCE_DISTANCE(4128, "reference", false),
        ROLLOFF_FACTOR(4129, "rolloff", false),
        DISTANCE_MODEL(53248, "distance_model", true);

        private final int openAlParameter;
        private final String boundaryName;
        private final boolean integer;

        Parameter(int openAlParameter, String boundaryName, boolean integer) {
            this.openAlParameter = openAlParameter;
            this.boundaryName = boundaryName;
            this.integer = integer;
        }

        /**
         * Integer parameters match when they round to the same int; floats use the relative
         * tolerance.
         */
        private boolean matches(float first, float second) {
            return integer
                    ? Math.round(first) == Math.round(second)
                    : approximatelyEqual(first, second);
        }
    }
}
