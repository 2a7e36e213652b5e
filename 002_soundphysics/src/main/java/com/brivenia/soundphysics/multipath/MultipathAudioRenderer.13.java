/*
 * Renders extra audio paths for a sound by tracking per-parent state in a concurrent map keyed by
 * parent source id, with each state object used as its own lock during refreshes. Every device
 * call goes through a swappable AudioBackend, which defaults to an OpenAL-backed implementation,
 * and time comes from a replaceable nanosecond clock, so tests can drive refreshes
 * deterministically. Auxiliary lifecycle changes land in a bounded in-memory history and,
 * depending on config, in the flight recorder. The presentation records describe what a group
 * should sound like: per-route smoothed states, an optional power cap, and either a direct
 * envelope or a physical transfer whose leftover power forms the body.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.MemoryStack;

public final class MultipathAudioRenderer {
    /**
     * Parent states keyed by parent source id; lookups that find no entry make the test hooks
     * below return without doing anything, and callers lock the ParentState itself before
     * refreshing it.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    /**
     * Not thread-safe on its own; every access in this file is inside a synchronized block on the
     * deque itself.
     */
    private static final ArrayDeque<LifecycleEvent> LIFECYCLE_EVENTS = new ArrayDeque<>();
    /**
     * Single shared production backend, reused whenever a test backend is cleared or passed as
     * null.
     */
    private static final AudioBackend OPEN_AL_BACKEND = new OpenAlBackend();
    /**
     * Volatile so a backend swap made on one thread is seen by audio threads without further
     * locking.
     */
    private static volatile AudioBackend audioBackend = OPEN_AL_BACKEND;
    /**
     * Nanosecond time source read by nowNanos(); tests replace it to get exact timing.
     */
    private static volatile LongSupplier clock = System::nanoTime;
    record NativeListener(Vec3 position, float metersPerUnit) {}

    /**
     * Logs only when config has loaded and multipath debug logging is on; while config is still
     * null nothing is logged.
     */
    private static void debug(String event, ParentState state, AuxiliaryState auxiliary, String reason) {
        if (SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.multipathDebugLogging.get()) {
            Loggers.log("SPRA multipath {} group={} parent={}/{} auxiliary={} route={} reason={}",
                event, state.groupId, state.parentSourceId, state.parentGeneration,
                auxiliary.sourceId, auxiliary.currentRouteId, reason);
        }
    }

    /**
     * Lowercased enum name, the same string that lifecycle events store as their ownership kind.
     */
    private static String ownershipKind(AuxiliaryState auxiliary) {
        return auxiliary.ownershipKey.kind.name().toLowerCase();
    }

    /**
     * Only physical-opening-lineage owners carry a lineage id; for every other ownership kind this
     * returns null.
     */
    @Nullable
    private static String physicalLineageId(AuxiliaryState auxiliary) {
        return auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
            ? auxiliary.ownershipKey.stableOwnerId
            : null;
    }

    /**
     * Null assignment types are reported as "unknown" so snapshots and events always have a
     * string.
     */
    private static String assignmentType(AuxiliaryState auxiliary) {
        return auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType;
    }

    /**
     * Captures the auxiliary's ids, routes, ownership and last offsets at call time, so later
     * changes to the auxiliary do not alter the stored event.
     */
    private static void recordLifecycle(
        String event,
        ParentState state,
        AuxiliaryState auxiliary,
        String reason
    ) {
        // Wall-clock milliseconds rather than the injectable clock, so event times stay readable
        // even when tests fake the nanosecond clock.
        LifecycleEvent value = new LifecycleEvent(
            System.currentTimeMillis(), event, state.groupId,
            state.parentSourceId, state.parentGeneration, auxiliary.sourceId, auxiliary.bufferId,
            auxiliary.currentRouteId, auxiliary.previousRouteId,
            auxiliary.ownershipKey.kind.name().toLowerCase(), auxiliary.ownershipKey.stableOwnerId,
            auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                ? auxiliary.ownershipKey.stableOwnerId : null,
            auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType,
            auxiliary.allocationEpoch,
            auxiliary.lastParentOffset, auxiliary.lastAuxOffset, reason);
        synchronized (LIFECYCLE_EVENTS) {
            // Keep only the most recent 64 lifecycle events.
            while (LIFECYCLE_EVENTS.size() >= 64) LIFECYCLE_EVENTS.removeFirst();
            // Trimming before adding means the deque holds at most 64 entries after each call;
            // with 64 present, the oldest is removed and the new one appended.
            LIFECYCLE_EVENTS.addLast(value);
        }
        // Unlike debug logging, the flight recorder gets events when config is still null, and
        // afterwards only when recorder detail is enabled.
        if (SoundPhysicsMod.CONFIG == null
            || SoundPhysicsMod.CONFIG.multipathRecorderDetail.get()) {
            SpraFlightRecorderHooks.multipathLifecycle(
                event,
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                auxiliary.sourceId,
                auxiliary.bufferId,
                auxiliary.currentRouteId,
                auxiliary.previousRouteId,
                auxiliary.ownershipKey.kind.name().toLowerCase(),
                auxiliary.ownershipKey.stableOwnerId,
                auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    ? auxiliary.ownershipKey.stableOwnerId : null,
                auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType,
                auxiliary.allocationEpoch,
                auxiliary.lastParentOffset,
                auxiliary.lastAuxOffset,
                reason);
        }
    }

    /**
     * Clears audio-library state before switching, so nothing allocated through the old backend is
     * carried into the new one; a null argument restores OpenAL.
     */
    static void setAudioBackendForTests(AudioBackend backend) {
        onAudioLibraryReset();
        audioBackend = backend == null ? OPEN_AL_BACKEND : backend;
    }

    /**
     * Restores both the OpenAL backend and the real clock, so one call undoes every test override
     * in this section.
     */
    static void resetAudioBackendForTests() {
        onAudioLibraryReset();
        audioBackend = OPEN_AL_BACKEND;
        resetClockForTests();
    }

    /**
     * Rejects null so nowNanos() can never throw from a missing clock later.
     */
    static void setClockForTests(LongSupplier testClock) {
        clock = Objects.requireNonNull(testClock);
    }

    static void resetClockForTests() {
        clock = System::nanoTime;
    }

    /**
     * Zeroing each auxiliary's last drift check time makes every route look overdue, so the
     * refresh below runs the drift check on all of them at once.
     */
    static void forceDriftCheckForTests(int parentSourceId) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        // Same lock the renderer uses for this parent, so the forced refresh cannot interleave
        // with a regular one.
        synchronized (state) {
            state.routes.values().forEach(auxiliary -> auxiliary.lastDriftCheckNanos = 0L);
            // Passes System.nanoTime() directly here, while refreshAtForTests takes an exact
            // caller-chosen time.
            refresh(state, System.nanoTime(), "test_drift_check");
        }
    }

    /**
     * Refreshes one parent at a caller-chosen instant; a parent id with no state is ignored.
     */
    static void refreshAtForTests(int parentSourceId, long nowNanos) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        synchronized (state) {
            refresh(state, nowNanos, "test_exact_refresh");
        }
    }

    /**
     * All renderer timing should read this so test clocks take effect.
     */
    private static long nowNanos() {
        return clock.getAsLong();
    }

    /**
     * Seam between the renderer and the audio device; the defaults let a minimal implementation
     * supply only the abstract source calls, 6-argument applyEnvironment, releaseEnvironment and
     * environmentReady.
     */
    interface AudioBackend {
        /**
         * Defaults to false, so a backend must opt in to per-source spatialization.
         */
        default boolean sourceSpatializeSupported() { return false; }
        /**
         * Default maps a reflection write onto the full environment write with zero air absorption
         * and a band-pass filter: gain becomes direct gain, hf the low-pass gain and lf the
         * low-frequency gain.
         */
        default boolean applyReflectionEnvironment(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            // For a backend that overrides nothing, this chain drops lf and filter kind, then the
            // epoch, and ends in the abstract 6-argument applyEnvironment.
            return applyEnvironment(
                sourceId,
                epoch,
                gain,
                hf,
                0.0F,
                sends,
                cutoffs,
                lf,
                com.brivenia.soundphysics.EfxResourceManager.FilterKind.BANDPASS);
        }
        /**
         * Same mapping as applyReflectionEnvironment but for the read-back check; with no
         * overrides the chain ends at an environmentStateCurrent that returns false.
         */
        default boolean reflectionEnvironmentCurrent(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return environmentStateCurrent(
                sourceId,
                epoch,
                gain,
                hf,
                0.0F,
                sends,
                cutoffs,
                lf,
                com.brivenia.soundphysics.EfxResourceManager.FilterKind.BANDPASS);
        }
        /**
         * UNKNOWN unless a backend can identify the native renderer.
         */
        default PhysicalPortalSpectralTransport.NativeAirConvention nativeAirConvention() {
            return PhysicalPortalSpectralTransport.NativeAirConvention.UNKNOWN;
        }
        /**
         * Null signals that listener position and unit scale cannot be read from this backend.
         */
        @Nullable
        default NativeListener listenerSpectralControls() { return null; }
        /**
         * NaN means no confirmed air gain is known for that send lane, so callers can tell it
         * apart from a real zero.
         */
        default float confirmedSendAirGain(int lane) { return Float.NaN; }
        /**
         * The default still calls SoundPhysics, so even a test backend writes the parent's direct
         * presentation through the real path unless it overrides this.
         */
        default SpraFlightRecorderEvent.OpenAlWriteAction applyParentDirect(
            int parentSourceId,
            long allocationEpoch,
            float gain,
            float lowpassGain,
            @Nullable SoundSource source,
            @Nullable ResourceLocation soundLocation
        ) {
            return SoundPhysics.applyGroupDirectPresentation(
                parentSourceId, allocationEpoch, gain, lowpassGain, source, soundLocation);
        }
        /**
         * Gate checked before environment writes; it has no default, so every backend must answer
         * it.
         */
        boolean environmentReady();
        /**
         * A fixed epoch of 1 for backends without context tracking, which makes epoch 1 the only
         * value contextCurrent accepts by default.
         */
        default long contextEpoch() { return 1L; }
        default boolean contextCurrent(long expectedEpoch) {
            // Epochs of zero or below never count as current, so an unset epoch cannot match;
            // example: expected 1 with the default epoch 1 is true, expected 0 is false.
            return expectedEpoch > 0L && expectedEpoch == contextEpoch();
        }
        default boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            // Without a way to read state back, nothing is reported as confirmed, which leaves
            // callers free to rewrite.
            return false;
        }
        default boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            // Ignores the low-frequency gain and filter kind and falls back to the 7-argument
            // check.
            return environmentStateCurrent(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        boolean isSource(int sourceId);
        int createSource();
        void deleteSource(int sourceId);
        int error();
        int getSourceInt(int sourceId, int parameter);
        float getSourceFloat(int sourceId, int parameter);
        int getBufferInt(int bufferId, int parameter);
        void setSourceInt(int sourceId, int parameter, int value);
        void setSourceFloat(int sourceId, int parameter, float value);
        void setSourcePosition(int sourceId, float x, float y, float z);
        void play(int sourceId);
        void pause(int sourceId);
        void stop(int sourceId);
        boolean applyEnvironment(int sourceId, float gain, float cutoff, float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs);
        void releaseEnvironment(int sourceId);
        /**
         * Default drops the allocation epoch and delegates to the abstract 6-argument write.
         */
        default boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            return applyEnvironment(sourceId, directGain, directLowpassGain, airAbsorptionFactor, sendGains, sendCutoffs);
        }
        /**
         * Default drops the low-frequency gain and filter kind, then delegates to the 7-argument
         * write.
         */
        default boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            return applyEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        /**
         * Default ignores the epoch and the detach flag and releases by source id alone.
         */
        default void releaseEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
            releaseEnvironment(sourceId);
        }
    }

    /**
     * Production backend: thin calls into LWJGL OpenAL and SoundPhysics, which need the current
     * thread to have an OpenAL context.
     */
    private static final class OpenAlBackend implements AudioBackend {
        /**
         * Reads the AL_SOFT_source_spatialize extension flag from the current context's
         * capabilities.
         */
        public boolean sourceSpatializeSupported() {
            return AL.getCapabilities().AL_SOFT_source_spatialize;
        }
        /**
         * The reflection write and its check call the same SoundPhysics method, and only the final
         * boolean differs: false here, true in reflectionEnvironmentCurrent.
         */
        public boolean applyReflectionEnvironment(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return SoundPhysics.reflectionEnvironment(
                sourceId, epoch, gain, hf, sends, cutoffs, lf, false);
        }
        public boolean reflectionEnvironmentCurrent(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return SoundPhysics.reflectionEnvironment(
                sourceId, epoch, gain, hf, sends, cutoffs, lf, true);
        }
        /**
         * Derives the convention from the OpenAL renderer and version strings of the current
         * context.
         */
        public PhysicalPortalSpectralTransport.NativeAirConvention nativeAirConvention() {
            return PhysicalPortalSpectralTransport.NativeAirConvention.from(
                AL10.alGetString(AL10.AL_RENDERER),
                AL10.alGetString(AL10.AL_VERSION));
        }
        /**
         * The position buffer comes from the thread's LWJGL memory stack, so it is valid only
         * inside the try block; the values are copied into a Vec3 before the stack frame is
         * popped.
         */
        public NativeListener listenerSpectralControls() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer position = stack.mallocFloat(3);
                AL10.alGetListenerfv(AL10.AL_POSITION, position);
                // Meters per unit is the EFX listener property, read alongside position so both
                // describe the same listener state.
                return new NativeListener(
                    new Vec3(position.get(0), position.get(1), position.get(2)),
                    AL10.alGetListenerf(EXTEfx.AL_METERS_PER_UNIT));
            }
        }
        public float confirmedSendAirGain(int lane) {
            return EfxResourceManager.instance().confirmedSendAirGain(lane);
        }
        /**
         * Defers to SoundPhysics for whether multipath environment effects can be written.
         */
        public boolean environmentReady() { return SoundPhysics.multipathEnvironmentReady(); }
        @Override
        public long contextEpoch() { return OpenAlContextLifecycle.epoch(); }
        @Override
        public boolean contextCurrent(long expectedEpoch) {
            return OpenAlContextLifecycle.isCurrent(expectedEpoch);
        }
        @Override
        public boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            // Confirms against what SoundPhysics recorded for this source and allocation epoch
            // instead of the default false.
            return SoundPhysics.multipathEnvironmentConfirmed(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            return SoundPhysics.multipathEnvironmentConfirmed(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs,
                directLowFrequencyGain, filterKind);
        }
        public boolean isSource(int sourceId) { return AL10.alIsSource(sourceId); }
        /**
         * Creates one OpenAL source name; failures surface through error() rather than an
         * exception.
         */
        public int createSource() { return AL10.alGenSources(); }
        public void deleteSource(int sourceId) { AL10.alDeleteSources(sourceId); }
        /**
         * alGetError returns the oldest pending error and clears it, so each error is reported
         * only once.
         */
        public int error() { return AL10.alGetError(); }
        public int getSourceInt(int sourceId, int parameter) { return AL10.alGetSourcei(sourceId, parameter); }
        public float getSourceFloat(int sourceId, int parameter) { return AL10.alGetSourcef(sourceId, parameter); }
        public int getBufferInt(int bufferId, int parameter) { return AL10.alGetBufferi(bufferId, parameter); }
        public void setSourceInt(int sourceId, int parameter, int value) { AL10.alSourcei(sourceId, parameter, value); }
        public void setSourceFloat(int sourceId, int parameter, float value) { AL10.alSourcef(sourceId, parameter, value); }
        public void setSourcePosition(int sourceId, float x, float y, float z) { AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z); }
        public void play(int sourceId) { AL10.alSourcePlay(sourceId); }
        public void pause(int sourceId) { AL10.alSourcePause(sourceId); }
        public void stop(int sourceId) { AL10.alSourceStop(sourceId); }
        /**
         * The 6-argument form is the only one without an allocation epoch; the richer overrides
         * below pass the epoch and filter details through.
         */
        public boolean applyEnvironment(int sourceId, float gain, float cutoff, float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs) {
            return SoundPhysics.applyMultipathEnvironment(sourceId, gain, cutoff, airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            return SoundPhysics.applyMultipathEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            return SoundPhysics.applyMultipathEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs,
                directLowFrequencyGain, filterKind);
        }
        public void releaseEnvironment(int sourceId) { SoundPhysics.releaseMultipathEnvironment(sourceId); }
        /**
         * Passes the epoch and detach flag through, unlike the interface default, which drops
         * them.
         */
        public void releaseEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
            SoundPhysics.releaseMultipathEnvironment(sourceId, allocationEpoch, detachCurrentSource);
        }
    }

    /**
     * Point-in-time view of renderer counters, parents and recent lifecycle events; the compact
     * constructor copies both lists into unmodifiable lists, so null lists or null elements throw.
     */
    public record Snapshot(
        long created, long deleted, long resynchronized, long failed,
        long presentationExactLocked,
        long presentationExactReactivated,
        long presentationLineageReused, long presentationLineageAmbiguous, long presentationLineageUnmatched,
        long presentationTransportGuardRejected,
        long presentationLineageMapCollision,
        long activeRouteStateStolen,
        long fundedAuxiliaryReleasePrevented,
        long presentationExteriorTerminalReused,
        long presentationExteriorTerminalRejected,
        long constrainedPresentationProjections,
        long sameOwnerUpdates,
        long sameOwnerReactivations,
        long sameOwnerRouteIdChanges,
        long sameOwnerStateRetargets,
        long sameOwnerTimingRetargets,
        long fallbackLineageHandoffs,
        long fallbackGuardRejections,
        long trueOwnerReleases,
        long ownershipCollisions,
        List<ParentSnapshot> parents, List<LifecycleEvent> lifecycleEvents
    ) { public Snapshot { parents=List.copyOf(parents); lifecycleEvents=List.copyOf(lifecycleEvents);} }
    /**
     * Per-parent view with direct, auxiliary and combined energy next to the cap; the auxiliary
     * list is copied into an unmodifiable list the same way.
     */
    public record ParentSnapshot(
        int parentSourceId, long parentGeneration, String groupId, List<AuxiliarySnapshot> auxiliaries,
        Vec3 physicalSourcePosition, Vec3 listenerPosition,
        double directEnergy, double auxiliaryEnergy, double combinedEnergy, double energyCap
    ) { public ParentSnapshot { auxiliaries = List.copyOf(auxiliaries); } }
    /**
     * Per-auxiliary view: raw, allocated and smoothed gain and cutoff, route air, positions,
     * OpenAL state and offsets, and route timing figures.
     */
    public record AuxiliarySnapshot(
        String routeId, @Nullable String previousRouteId, String ownershipKind,
        String ownershipId, @Nullable String physicalLineageId, String assignmentType, String routeClass,
        int sourceId, long allocationEpoch, int bufferId,
        double rawGain, double allocatedGain, double allocatedEnergy,
        double smoothedGain, double rawCutoff, double smoothedCutoff,
        double targetRouteAir, double smoothedRouteAir, Vec3 position, Vec3 previousPosition,
        Vec3 targetPosition, String lifecycleState, int openAlState, int parentOffset, int auxiliaryOffset, float pitch,
        float openAlGain, long resynchronizations,
        long ageMillis, long routeTimingSeeks, String routeTimingKey,
        long routeTimingEpoch, double desiredExcessDelaySeconds, double actualExcessDelaySeconds,
        double desiredEmissionCursorSeconds, double actualEmissionCursorSeconds,
        double routeTimingGain, String routeTimingState, boolean preEchoPrevented) {}
    /**
     * One entry of the bounded lifecycle history, filled by recordLifecycle from the parent and
     * auxiliary state at that moment.
     */
    public record LifecycleEvent(
        long wallTimeMillis, String event, String groupId, int parentSourceId, long parentGeneration,
        int auxiliarySourceId, int bufferId, String routeId, @Nullable String previousRouteId,
        String ownershipKind, String ownershipId, @Nullable String physicalLineageId,
        String assignmentType,
        long allocationEpoch, int parentOffset, int auxiliaryOffset, String reason
    ) {}
    /**
     * Parent gain and distance-model values; finite() is true only when all four are finite, so
     * any NaN or infinity fails it.
     */
    public record ParentPresentation(
        float gain,float referenceDistance,float maximumDistance,float rolloffFactor
    ){
        private boolean finite(){return Float.isFinite(gain)&&Float.isFinite(referenceDistance)&&
            Float.isFinite(maximumDistance)&&Float.isFinite(rolloffFactor);
        }
    }
    /**
     * Group presentation: the epoch it belongs to, per-route states, a total route power cap, and
     * either a direct envelope or a physical transfer plus an owning group id.
     */
    public record GroupPresentation(long presentationEpoch,List<GroupRoutePresentation> routes,double maximumPower,@Nullable PropellerDirectClearingResponse.Envelope direct,
        @Nullable PhysicalTransfer transfer,@Nullable String ownerGroupId){
        /**
         * Null routes become an empty list; a NaN or infinite cap becomes Double.MAX_VALUE, which
         * stateAt treats as uncapped, and a negative cap is raised to 0.
         */
        public GroupPresentation{routes=List.copyOf(routes==null?List.of():routes);maximumPower=Double.isFinite(maximumPower)?Math.max(0,maximumPower):Double.MAX_VALUE;}
        /**
         * Overloads leave transfer and owner null; the two-argument form is uncapped with no
         * direct envelope.
         */
        public GroupPresentation(long epoch,List<GroupRoutePresentation> routes,double maximum,@Nullable PropellerDirectClearingResponse.Envelope direct){this(epoch,routes,maximum,direct,null,null);}
        public GroupPresentation(long presentationEpoch,List<GroupRoutePresentation> routes){this(presentationEpoch,routes,Double.MAX_VALUE,null);}
        public GroupPresentation(long epoch,List<GroupRoutePresentation> routes,double maximum){this(epoch,routes,maximum,null);}
        /**
         * A published transfer is allowed only with no direct envelope and at least one route, all
         * of them selected; passing null instead clears any transfer while setting the owner.
         */
        public GroupPresentation ownedBy(String group,@Nullable PhysicalTransfer publishedTransfer){
            if(publishedTransfer!=null&&(direct!=null||routes.isEmpty()||routes.stream()
                .anyMatch(route->!route.selected()))){
                throw new IllegalArgumentException("physical transfer needs only current selected routes");
            }
            return new GroupPresentation(
                presentationEpoch,routes,maximumPower,direct,publishedTransfer,group);
        }
        /**
         * Without a transfer, returns the direct envelope's value at that time, or null when there
         * is none. With a transfer, the body carries the transfer power that the routes do not.
         */
        public PropellerDirectClearingResponse.Value bodyAt(long nowNanos){
            if(transfer==null)return direct==null?null:direct.at(nowNanos);
            // Sums the squared gains after the cap is applied; example: totalPower 1.0 with route
            // gains 0.6 and 0 gives routePower 0.36 and a body amplitude of sqrt(0.64) = 0.8.
            double routePower=0;
            for(GroupRoutePresentation route:routes){
                double gain=stateAt(route.routeId(),nowNanos).gain();
                routePower+=gain*gain;
            }
            // Clamped at zero, so routes that already exceed the total power give a silent body
            // instead of a NaN square root.
            return new PropellerDirectClearingResponse.Value((float)Math.sqrt(Math.max(
                0,transfer.totalPower()-routePower)),transfer.cutoff());
        }
        /**
         * A direct-only envelope cannot coexist with selected routes, so a non-null replacement
         * with any selected route throws.
         */
        public GroupPresentation withDirect(@Nullable PropellerDirectClearingResponse.Envelope replacement){
            if(replacement!=null&&routes.stream().anyMatch(GroupRoutePresentation::selected)){
                throw new IllegalArgumentException("direct-only envelope has selected directional routes");
            }
            // Null keeps routes, cap, transfer and owner and just drops the envelope; a
            // replacement empties routes, sets the cap to 0 and drops the transfer, keeping only
            // epoch and owner.
            return replacement==null?new GroupPresentation(presentationEpoch,routes,maximumPower,null,transfer,ownerGroupId):
                new GroupPresentation(presentationEpoch,List.of(),0,replacement,null,ownerGroupId);
        }
        /**
         * Returns the route's state at that time, scaled so that the total squared gain over all
         * routes stays within maximumPower; an unknown route id returns null.
         */
        @Nullable public MultipathRouteSmoother.State stateAt(String routeId,long nowNanos){
            GroupRoutePresentation route=route(routeId);
            if(route==null)return null;
            MultipathRouteSmoother.State state=route.stateAt(nowNanos);
            if(maximumPower==Double.MAX_VALUE)return state;
            // Power is summed over every route, selected or not, each evaluated at the same
            // instant.
            double routePower=0;
            for(GroupRoutePresentation entry:routes){
                double gain=entry.stateAt(nowNanos).gain();routePower+=gain*gain;
            }
            // Under the cap, or effectively silent below 1e-12, the state is returned as-is, which
            // also avoids dividing by a near-zero total.
            if(routePower<=maximumPower||routePower<=1e-12)return state;
            // Each gain is scaled by the same factor, which keeps route ratios; example: gains 0.8
            // and 0.6 (power 1.0) with cap 0.25 scale by 0.5 to 0.4 and 0.3. Cutoff, air, position
            // and timestamp are kept.
            return new MultipathRouteSmoother.State(state.gain()*Math.sqrt(maximumPower/routePower),
                state.cutoff(),state.routeAir(),state.position(),state.updatedNanos());
        }
        /**
         * Linear scan by id; if the same id appears twice, the first entry wins.
         */
        @Nullable GroupRoutePresentation route(String routeId){
            for(GroupRoutePresentation route:routes){if(Objects.equals(route.routeId(),routeId))return route;}
            return null;
        }
    }
    /**
     * Power and cutoff used by bodyAt, stamped with the config generation they were computed
     * under.
     */
    public record PhysicalTransfer(double totalPower,float cutoff,long tuningGeneration){
        /**
         * Turns false once the client config has been reloaded since this transfer was built.
         */
        public boolean currentConfiguration(){return tuningGeneration==SoundPhysicsConfig.clientReloadGeneration();}
    }
    public record GroupRoutePresentation(String routeId,boolean selected,MultipathRouteSmoother.State state,@Nullable MultipathRouteSmoother.Envelope envelope){
        /**
         * Route id and base state are required; only the envelope may be null.
         */
        public GroupRoutePresentation{Objects.requireNonNull(routeId,"routeId");Objects.requireNonNull(state,"state");}
        public GroupRoutePresentation(String routeId,boolean selected,MultipathRouteSmoother.State state){this(routeId,selected,state,null);}
        /**
         * A route with no envelope stays at its fixed state; otherwise the envelope decides the
         * state at that time.
         */
        public MultipathRouteSmoother.State stateAt(long nowNanos){return envelope==null?state:envelope.at(nowNanos);}
    }

    /**
     * Lowercased names of these kinds appear as the ownership kind in events and snapshots.
     */
    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        /**
         * The only kind whose stable owner id is also reported as the physical lineage id.
         */
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }
}
