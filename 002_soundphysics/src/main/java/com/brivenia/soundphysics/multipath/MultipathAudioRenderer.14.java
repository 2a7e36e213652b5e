/*
 * Holds the bookkeeping the multipath renderer keeps for each parent sound source: the parent's
 * state, one auxiliary voice state per route owner, mirrors of the last property values confirmed
 * on native sources, and a queue of pending source cleanups. RendererTarget.from turns an engine
 * render route into an immutable target, and ownershipKey decides which auxiliary state that
 * target lands in. That key is a physical-opening lineage id when the exterior aperture evidence
 * is complete, and otherwise the candidate's exact stable id. The matches/confirm method pairs
 * store floats as raw bit patterns, so a caller can skip a native write when the new value's bits
 * equal the last confirmed ones. The cleanup queue is a shared static map, and the shown test
 * reader locks on the map itself before reading it.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {

    /**
     * Insertion-ordered and keyed by context epoch, source id and allocation epoch, so it holds at
     * most one pending cleanup per key. The map is not synchronized by itself, so access must hold
     * its monitor, as pendingCleanupCountForTests does.
     */
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();

    /**
     * Volatile so that replacing the backend on one thread is seen by readers on other threads
     * without locking. It starts as the OpenAL backend constant.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;

    record NativeListener(Vec3 position, float metersPerUnit) {
    }

    /**
     * Gain and distance-attenuation values reported for a parent source, which
     * ParentMirror.confirm records.
     */
    public record ParentPresentation(
            float gain,
            float referenceDistance,
            float maximumDistance,
            float rolloffFactor) {
        /**
         * True only when all four values are finite. A NaN or infinity in any one of them makes
         * ParentMirror.confirm request a refresh instead of recording anything.
         */
        private boolean finite() {
            return Float.isFinite(gain)
                    && Float.isFinite(referenceDistance)
                    && Float.isFinite(maximumDistance)
                    && Float.isFinite(rolloffFactor);
        }
    }

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    /**
     * Snapshot of an ordinary direct path, tagged with the parent generation and context epoch it
     * belongs to.
     */
    private record OrdinaryR1DirectState(
            long generation,
            long contextEpoch,
            SoundPhysics.OrdinaryDirectBasis basis,
            boolean restorationPending,
            float gain,
            float cutoff,
            @Nullable net.minecraft.sounds.SoundSource category,
            @Nullable net.minecraft.resources.ResourceLocation sound) {
        /**
         * Returns this instance when it is already pending, and otherwise a copy with only
         * restorationPending set to true. Repeated calls therefore allocate at most once, and
         * every other field carries over unchanged.
         */
        OrdinaryR1DirectState pending() {
            return restorationPending
                    ? this
                    : new OrdinaryR1DirectState(
                            generation, contextEpoch, basis, true, gain, cutoff, category, sound);
        }
    }

    private record RendererOwnershipKey(
            RendererOwnershipKind kind,
            String stableOwnerId) {
        /**
         * Rejects a null kind or owner id, so equality and hashing as a map key are always defined
         * on both parts.
         */
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * Per-parent state. Its identity (source id, generation, context epoch) is fixed at
     * construction, while presentation, energy and timing fields change with updates. Routes are
     * keyed by ownership key in insertion order.
     */
    private static final class ParentState {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        /**
         * Volatile so that a write from one thread is visible to reads on another without the
         * state being locked.
         */
        private volatile boolean qualityRetiring;
        @Nullable private PropellerDirectClearingResponse.Value qualityRestoreTarget;
        private String groupId;
        private boolean earlyOnly;
        @Nullable private EarlyPresentationKind presentationKind;
        private boolean ordinaryBufferDeferred;
        private long earlyExpires;
        private long earlyPausedAt;
        @Nullable private PhysicalPortalSpectralTransport.NativeAirConvention spectralBackendConvention;
        @Nullable private NativeListener nativeListener;
        private final Map<RendererOwnershipKey, AuxiliaryState> routes =
                new LinkedHashMap<>();
        private final ParentMirror parentMirror = new ParentMirror();
        private Vec3 physicalSourcePosition = Vec3.ZERO;
        private Vec3 listenerPosition = Vec3.ZERO;
        private float airAbsorption;
        private float spectralCeiling = 1.0f;
        private PropellerExposureRecovery.MonitorMode monitorMode =
                PropellerExposureRecovery.MonitorMode.COMBINED;
        private float portalMonitorScalar = 1.0f;
        /**
         * Both send arrays hold four entries, matching the four-send length that
         * AuxiliaryState.environmentMatches requires. Gains start at zero and cutoffs at 1.0.
         */
        private float[] sendGains = new float[4];
        private float[] sendCutoffs = {1.0f, 1.0f, 1.0f, 1.0f};
        @Nullable private net.minecraft.sounds.SoundSource category;
        @Nullable private net.minecraft.resources.ResourceLocation sound;
        private double directEnergy;
        private double auxiliaryEnergy;
        private double combinedEnergy;
        private double energyCap;
        private long updateSequence;
        private long lastDirectRefreshNanos;
        @Nullable private AcousticVoiceKey timingVoiceKey;
        private long nextRouteTimingEpoch;
        @Nullable
        private GroupPresentation groupPresentation;
        @Nullable
        private PropellerGroupControlEpoch.NativePublication nativePublication;
        private boolean nativeBodyPending;

        /**
         * Delegates with a null presentation kind.
         */
        private ParentState(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                String groupId) {
            this(parentSourceId, parentGeneration, contextEpoch, groupId, null);
        }

        private ParentState(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                String groupId,
                @Nullable EarlyPresentationKind presentationKind) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.groupId = groupId;
            this.presentationKind = presentationKind;
        }
    }

    /**
     * Last parent-source values confirmed as applied. Each value has its own confirmed flag,
     * because its bits are meaningless until that flag is set. Floats are kept as raw int bits, so
     * comparisons are exact on bit pattern.
     */
    private static final class ParentMirror {
        private boolean bufferConfirmed;
        private int buffer;
        private boolean loopingConfirmed;
        private int looping;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean referenceConfirmed;
        private int referenceBits;
        private boolean maximumConfirmed;
        private int maximumBits;
        private boolean rolloffConfirmed;
        private int rolloffBits;
        private boolean playbackStateConfirmed;
        private int playbackState;
        private boolean presentationRefreshRequired;

        /**
         * A null presentation changes nothing, including the refresh flag. A non-finite one sets
         * the flag and records nothing. A finite one records gain and attenuation and clears the
         * flag.
         */
        private void confirm(@Nullable ParentPresentation presentation) {
            if (presentation == null) {
                return;
            }
            if (!presentation.finite()) {
                presentationRefreshRequired = true;
                return;
            }
            confirmGain(presentation.gain());
            confirmAttenuation(
                    presentation.referenceDistance(),
                    presentation.maximumDistance(),
                    presentation.rolloffFactor());
            presentationRefreshRequired = false;
        }

        /**
         * Buffer, looping and playback state are recorded without checks. Pitch, gain and each
         * attenuation field are recorded only when finite, and a skipped field keeps its earlier
         * flag, which presentationConfirmed will show. The refresh flag is cleared either way.
         */
        private void confirmCreation(
                int buffer,
                int looping,
                float pitch,
                float gain,
                float reference,
                float maximum,
                float rolloff,
                int playbackState) {
            this.buffer = buffer;
            bufferConfirmed = true;
            this.looping = looping;
            loopingConfirmed = true;
            confirmPitch(pitch);
            confirmGain(gain);
            confirmAttenuation(reference, maximum, rolloff);
            confirmPlaybackState(playbackState);
            presentationRefreshRequired = false;
        }

        /**
         * A non-finite pitch leaves the earlier bits and flag untouched.
         */
        private void confirmPitch(float pitch) {
            if (!Float.isFinite(pitch)) {
                return;
            }
            pitchBits = Float.floatToRawIntBits(pitch);
            pitchConfirmed = true;
        }

        private void confirmGain(float gain) {
            if (!Float.isFinite(gain)) {
                return;
            }
            gainBits = Float.floatToRawIntBits(gain);
            gainConfirmed = true;
        }

        /**
         * Confirms each of the three fields on its own. For example, reference 1.0, maximum NaN
         * and rolloff 2.0 records the reference and rolloff and keeps maximum's previous bits and
         * flag. The refresh flag is not touched here.
         */
        private void confirmAttenuation(float reference, float maximum, float rolloff) {
            confirmReferenceDistance(reference);
            if (Float.isFinite(maximum)) {
                maximumBits = Float.floatToRawIntBits(maximum);
                maximumConfirmed = true;
            }
            if (Float.isFinite(rolloff)) {
                rolloffBits = Float.floatToRawIntBits(rolloff);
                rolloffConfirmed = true;
            }
        }

        /*
         * Confirms the attenuation tuple only when all three fields are finite; otherwise
         * a presentation refresh is requested.
         */
        private void confirmAuthoritativeAttenuation(
                float reference,
                float maximum,
                float rolloff) {
            // Unlike confirmAttenuation, a partly finite tuple records none of its fields.
            if (!Float.isFinite(reference)
                    || !Float.isFinite(maximum)
                    || !Float.isFinite(rolloff)) {
                presentationRefreshRequired = true;
                return;
            }
            confirmAttenuation(reference, maximum, rolloff);
            presentationRefreshRequired = false;
        }

        private void confirmReferenceDistance(float reference) {
            if (!Float.isFinite(reference)) {
                return;
            }
            referenceBits = Float.floatToRawIntBits(reference);
            referenceConfirmed = true;
        }

        /**
         * The value is an int, so it needs no finiteness check and is always recorded.
         */
        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            playbackStateConfirmed = true;
        }

        /**
         * Covers only pitch, gain and the three attenuation fields. Buffer, looping and playback
         * state are tracked separately.
         */
        private boolean presentationConfirmed() {
            return pitchConfirmed && gainConfirmed && referenceConfirmed
                    && maximumConfirmed && rolloffConfirmed;
        }

        private boolean presentationRefreshRequired() {
            return presentationRefreshRequired;
        }

        private void requirePresentationRefresh() {
            presentationRefreshRequired = true;
        }

        /**
         * Before the matching flag is set, this and the accessors below return 0.0f from zero
         * bits, so callers must check confirmation first.
         */
        private float pitch() {
            return Float.intBitsToFloat(pitchBits);
        }

        private float gain() {
            return Float.intBitsToFloat(gainBits);
        }

        private float referenceDistance() {
            return Float.intBitsToFloat(referenceBits);
        }

        private float maximumDistance() {
            return Float.intBitsToFloat(maximumBits);
        }

        private float rolloffFactor() {
            return Float.intBitsToFloat(rolloffBits);
        }

        /*
         * An unconfirmed read-back is not reported as looping.
         */
        private boolean looping() {
            return loopingConfirmed && looping == 1;
        }
    }

    /**
     * State of one auxiliary voice, owned by a route ownership key. The position, pitch, gain,
     * environment and playback fields mirror what was last confirmed on its native source, and
     * each has its own confirmed flag.
     */
    private static final class AuxiliaryState {
        private RendererOwnershipKey ownershipKey;
        private String currentRouteId;
        @Nullable private RendererTarget target;
        @Nullable private RendererTarget lastTarget;
        @Nullable private MultipathRouteSmoother.State smoother;
        private Vec3 previousPosition = Vec3.ZERO;
        private int sourceId;
        private long allocationEpoch;
        private int bufferId;
        private long lastDriftCheckNanos;
        private int lastParentOffset;
        private int lastAuxOffset;
        private long resyncCount;
        private long routeTimingSeekCount;
        private int routeTimingBufferFrames;
        private int routeTimingBufferFrequency;
        private long createdNanos;
        private long releaseStartedNanos;
        private EarlyState earlyState = EarlyState.ACTIVE;
        private boolean incompatibleBuffer;
        private boolean activeAtUpdate;
        private boolean ownershipLocked;
        @Nullable private String previousRouteId;
        @Nullable private String assignmentType;

        private boolean positionConfirmed;
        private int positionXBits;
        private int positionYBits;
        private int positionZBits;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean environmentConfirmed;
        private int environmentGainBits;
        private int environmentCutoffBits;
        private int environmentAirBits;
        private int environmentLowFrequencyGainBits;
        private EfxResourceManager.FilterKind environmentFilterKind = EfxResourceManager.FilterKind.LOWPASS;
        private final int[] environmentSendGainBits = new int[4];
        private final int[] environmentSendCutoffBits = new int[4];
        private boolean playbackStateConfirmed;
        private int playbackState;
        private long lastEarlyDiagnosticNanos;
        private float earlyUnmonitoredGain;
        private float outputMonitorScalar = 1.0f;
        private String lastEarlyDiagnosticState;
        @Nullable private ParentPresentation copiedAttenuation;
        @Nullable private PhysicalPortalSpectralTransport.Result spectralTransport;
        @Nullable private RouteExcessDelayCursor timingCursor;
        @Nullable private RouteExcessDelayCursor.Update timingUpdate;

        /**
         * The current route id comes from the target's exact route id, and target and lastTarget
         * start as the same object. Only the lineage kind gets the "physical_lineage_assigned"
         * label; every other kind, early reflections included, is labelled "exact_route_assigned".
         */
        private AuxiliaryState(
                RendererOwnershipKey ownershipKey,
                RendererTarget target) {
            this.ownershipKey = ownershipKey;
            this.currentRouteId = target.exactRouteId;
            this.target = target;
            this.lastTarget = target;
            this.assignmentType = ownershipKey.kind
                    == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    ? "physical_lineage_assigned"
                    : "exact_route_assigned";
        }

        /**
         * False until the first confirmation. Coordinates are compared after narrowing to float,
         * so a double x of 1.00000001 becomes 1.0f and matches a confirmed 1.0f.
         */
        private boolean positionMatches(float x, float y, float z) {
            return positionConfirmed
                    && positionXBits == Float.floatToRawIntBits(x)
                    && positionYBits == Float.floatToRawIntBits(y)
                    && positionZBits == Float.floatToRawIntBits(z);
        }

        /**
         * Narrows the double coordinates with the same float casts that callers use before
         * positionMatches, so a confirmed position compares equal to itself later.
         */
        private void confirmPosition(Vec3 position) {
            confirmPosition(
                    (float) position.x,
                    (float) position.y,
                    (float) position.z);
        }

        private void confirmPosition(float x, float y, float z) {
            positionXBits = Float.floatToRawIntBits(x);
            positionYBits = Float.floatToRawIntBits(y);
            positionZBits = Float.floatToRawIntBits(z);
            positionConfirmed = true;
        }

        /**
         * The comparison is on bits, so a confirmed 0.0f does not match -0.0f (bits 0 and
         * 0x80000000), while a NaN with identical bits does match.
         */
        private boolean pitchMatches(float pitch) {
            return pitchConfirmed
                    && pitchBits == Float.floatToRawIntBits(pitch);
        }

        private void confirmPitch(float pitch) {
            pitchBits = Float.floatToRawIntBits(pitch);
            pitchConfirmed = true;
        }

        private boolean gainMatches(float gain) {
            return gainConfirmed
                    && gainBits == Float.floatToRawIntBits(gain);
        }

        private void confirmGain(float gain) {
            gainBits = Float.floatToRawIntBits(gain);
            gainConfirmed = true;
        }

        /**
         * Returns false if the environment was never confirmed, if any scalar bit pattern or the
         * filter kind differs, or if either array is null or shorter than four. Only the first
         * four send entries are compared, so longer arrays match on that prefix.
         */
        private boolean environmentMatches(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs,
                float lowFrequencyGain,
                EfxResourceManager.FilterKind filterKind) {
            if (!environmentConfirmed
                    || environmentGainBits != Float.floatToRawIntBits(gain)
                    || environmentCutoffBits != Float.floatToRawIntBits(cutoff)
                    || environmentAirBits != Float.floatToRawIntBits(air)
                    || environmentLowFrequencyGainBits
                            != Float.floatToRawIntBits(lowFrequencyGain)
                    || environmentFilterKind != filterKind
                    || sendGains == null
                    || sendCutoffs == null
                    || sendGains.length < 4
                    || sendCutoffs.length < 4) {
                return false;
            }
            for (int index = 0; index < 4; index++) {
                if (environmentSendGainBits[index]
                                != Float.floatToRawIntBits(sendGains[index])
                        || environmentSendCutoffBits[index]
                                != Float.floatToRawIntBits(sendCutoffs[index])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Requires both arrays to be non-null with at least four entries, since indexes 0 to 3 are
         * read without checks. Any further entries are ignored, which keeps this consistent with
         * environmentMatches.
         */
        private void confirmEnvironment(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs,
                float lowFrequencyGain,
                EfxResourceManager.FilterKind filterKind) {
            environmentGainBits = Float.floatToRawIntBits(gain);
            environmentCutoffBits = Float.floatToRawIntBits(cutoff);
            environmentAirBits = Float.floatToRawIntBits(air);
            environmentLowFrequencyGainBits =
                    Float.floatToRawIntBits(lowFrequencyGain);
            environmentFilterKind = filterKind;
            for (int index = 0; index < 4; index++) {
                environmentSendGainBits[index] =
                        Float.floatToRawIntBits(sendGains[index]);
                environmentSendCutoffBits[index] =
                        Float.floatToRawIntBits(sendCutoffs[index]);
            }
            environmentConfirmed = true;
        }

        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            playbackStateConfirmed = true;
        }
    }

    private record LineageHandoff(
            AuxiliaryState auxiliary,
            RendererTarget target,
            boolean sameExteriorTerminal) {
    }

    /**
     * Reads the size while holding the map's lock and returns it after the lock is released.
     */
    static int pendingCleanupCountForTests() {
        int size;
        synchronized (PENDING_CLEANUP) {
            size = PENDING_CLEANUP.size();
        }
        return size;
    }

    /**
     * Drains using the current backend's context epoch, read through the volatile field.
     */
    static void drainPendingCleanupForTests() {
        drainPendingCleanup(4, audioBackend.contextEpoch());
    }

    /**
     * A source awaiting release. Its identity fields are final, while attempts, lastAttemptNanos
     * and staleAllocationOnly change as cleanup is retried.
     */
    private static final class PendingCleanup {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        private final int sourceId;
        private final long allocationEpoch;
        private final boolean committed;
        private final boolean requiresPhysicalMute;
        private int attempts;
        private long lastAttemptNanos;
        private boolean staleAllocationOnly;

        /**
         * Rebuilds the key from context epoch, source id and allocation epoch only. Two cleanups
         * that differ only in parent id or generation therefore share a queue slot.
         */
        private CleanupKey key() {
            return new CleanupKey(contextEpoch, sourceId, allocationEpoch);
        }

        /**
         * Defaults requiresPhysicalMute to false.
         */
        private PendingCleanup(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                int sourceId,
                long allocationEpoch,
                boolean committed) {
            this(
                    parentSourceId,
                    parentGeneration,
                    contextEpoch,
                    sourceId,
                    allocationEpoch,
                    committed,
                    false);
        }

        private PendingCleanup(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                int sourceId,
                long allocationEpoch,
                boolean committed,
                boolean requiresPhysicalMute) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.sourceId = sourceId;
            this.allocationEpoch = allocationEpoch;
            this.committed = committed;
            this.requiresPhysicalMute = requiresPhysicalMute;
        }
    }

    /**
     * Immutable snapshot of one route as the renderer will present it. Its ownership key selects
     * the AuxiliaryState it belongs to, and exactRouteId keeps the candidate's own stable id even
     * when a lineage owns the target.
     */
    private record RendererTarget(
            RendererOwnershipKey ownershipKey,
            @Nullable String physicalLineageId,
            String exactRouteId,
            MultipathRouteSearch.Candidate candidate,
            MultipathRouteSearch.RouteClass routeClass,
            String acousticSpaceId,
            double targetGain,
            double targetEnergy,
            double boundedTargetCutoff,
            double lowFrequencyGain,
            boolean physicalPortalRole,
            Vec3 targetPosition,
            double targetRouteLength,
            double targetRouteAir,
            int bendCount,
            int materialCrossings,
            List<String> materials,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable RendererTimingTarget routeTiming,
            @Nullable EarlyReflectionEmission early) {

        /**
         * The position is the audible image point when the listener image is resolved. Otherwise
         * it is the arrival position when there is no mouth constraint, or else the arrival
         * position projected onto that constraint. Timing is attached only when a plan exists and
         * holds a target for this candidate's stable id. The early field is always null from here.
         */
        private static RendererTarget from(
                MultipathEngine.RenderRoute route,
                double baseAirAbsorption,
                double spectralCeiling,
                Vec3 listenerPosition,
                @Nullable MultipathRouteTimingPlan timingPlan) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            MultipathRouteSearch.ListenerAudibleImage listenerImage =
                    candidate.listenerAudibleImage();
            boolean resolvedListenerImage = listenerImage != null && listenerImage.resolved();
            Vec3 position = resolvedListenerImage
                    ? listenerImage.audibleImagePoint()
                    : candidate.mouthConstraint() == null
                    ? candidate.arrivalPosition()
                    : candidate.mouthConstraint()
                            .projectWorld(candidate.arrivalPosition())
                            .worldPosition();
            // The listener distance is clamped to at least 0.01, so a position at the listener
            // gives 0.01 instead of zero.
            double routeAir = routeAirAbsorption(
                    baseAirAbsorption,
                    candidate.routeLength(),
                    Math.max(0.01, position.distanceTo(listenerPosition)));
            MultipathRouteTimingPlan.Target timingTarget = timingPlan == null
                    ? null
                    : timingPlan.target(candidate.stableId());
            RendererTimingTarget timing = timingTarget == null
                    ? null
                    : new RendererTimingTarget(
                            timingPlan.voiceKey(),
                            timingTarget,
                            timingPlan.receiveTimeSeconds(),
                            timingPlan.directEmissionTimeSeconds());
            RendererOwnershipKey ownershipKey = MultipathAudioRenderer.ownershipKey(candidate);
            // Set only for the lineage kind, where it equals the owner id; exact-route targets
            // carry null.
            String physicalLineageId =
                    ownershipKey.kind
                            == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                            ? ownershipKey.stableOwnerId
                            : null;
            return new RendererTarget(
                    ownershipKey,
                    physicalLineageId,
                    candidate.stableId(),
                    candidate,
                    candidate.routeClass(),
                    candidate.acousticSpaceId(),
                    route.gain(),
                    route.energy(),
                    boundedRouteCutoff(route.routeCutoff(), spectralCeiling),
                    route.lowFrequencyGain(),
                    route.physicalPortalRole(),
                    position,
                    candidate.routeLength(),
                    routeAir,
                    candidate.bendCount(),
                    candidate.materialCrossings(),
                    candidate.materials(),
                    resolvedListenerImage
                            ? listenerImage.presentationConstraint()
                            : null,
                    timing,
                    null);
        }

        /**
         * Checks every double field and each position coordinate, and also guards against a null
         * position. Counts, strings and lists are not checked.
         */
        private boolean finite() {
            return Double.isFinite(targetGain)
                    && Double.isFinite(targetEnergy)
                    && Double.isFinite(boundedTargetCutoff)
                    && Double.isFinite(targetRouteLength)
                    && Double.isFinite(lowFrequencyGain)
                    && Double.isFinite(targetRouteAir)
                    && targetPosition != null
                    && Double.isFinite(targetPosition.x)
                    && Double.isFinite(targetPosition.y)
                    && Double.isFinite(targetPosition.z);
        }
    }

    /**
     * Produces a lineage key only for exterior-aperture candidates whose evidence has a canonical
     * aperture. That aperture's physical descriptor and mouth are then dereferenced without null
     * checks, so they must be present. For example, an exterior candidate whose canonical id is
     * "none" falls through to an exact-route key built from its stable id.
     */
    private static RendererOwnershipKey ownershipKey(
            MultipathRouteSearch.Candidate candidate) {
        MultipathRouteSearch.CanonicalApertureDescriptor aperture =
                canonicalAperture(candidate);
        if (candidate.routeClass()
                        == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                && aperture != null) {
            MultipathRouteSearch.PhysicalApertureDescriptor physical =
                    aperture.physicalAperture();
            MultipathRouteSearch.PhysicalMouthDescriptor mouth =
                    physical.physicalMouth();
            String lineageId = aperture.canonicalApertureId();
            /*
             * A physical lineage owner requires available aperture geometry, an available
             * mouth constraint with surface authority, and a real owner id; otherwise the
             * exact route owns the target.
             */
            if (physical.geometryAvailable()
                    && mouth.available()
                    && mouth.constraint() != null
                    && mouth.constraint().available()
                    && mouth.surfaceAuthority()
                            != MultipathRouteSearch.PhysicalMouthDescriptor.SurfaceAuthority.UNAVAILABLE
                    && realOwnerId(lineageId)) {
                return new RendererOwnershipKey(
                        RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE,
                        lineageId);
            }
        }
        return new RendererOwnershipKey(
                RendererOwnershipKind.EXACT_ROUTE,
                candidate.stableId());
    }

    /**
     * Null when the candidate carries no exterior evidence, which makes ownershipKey choose the
     * exact route.
     */
    @Nullable
    private static MultipathRouteSearch.CanonicalApertureDescriptor canonicalAperture(
            MultipathRouteSearch.Candidate candidate) {
        MultipathRouteSearch.ExteriorApertureEvidence evidence =
                candidate.exteriorEvidence();
        return evidence == null ? null : evidence.canonicalAperture();
    }

    /**
     * Rejects null, blank or whitespace-only ids, and "unknown", "none" and "unavailable" in any
     * letter case. For example, "NONE" and " " are both rejected.
     */
    private static boolean realOwnerId(@Nullable String value) {
        return value != null
                && !value.isBlank()
                && !value.equalsIgnoreCase("unknown")
                && !value.equalsIgnoreCase("none")
                && !value.equalsIgnoreCase("unavailable");
    }

    /**
     * Pairs a plan target with the plan's voice key, receive time and direct emission time, all
     * copied from the same plan in RendererTarget.from.
     */
    private record RendererTimingTarget(
            AcousticVoiceKey voiceKey,
            MultipathRouteTimingPlan.Target target,
            double receiveTimeSeconds,
            double directEmissionTimeSeconds) {
    }

    /**
     * Record equality covers all three fields, so a source id reused under a new allocation epoch
     * or context epoch is a distinct key.
     */
    private record CleanupKey(long contextEpoch, int sourceId, long allocationEpoch) {
    }
}
