/*
 * Lets members of one propeller group share a single traced environmental reflection field, keyed
 * by the group's stable id, so at most one entry exists per group. The caller builds an Authority
 * with authority() and passes it to acquire. acquire looks up an entry whose Authority equals it
 * and whose work-budget capture is still current. On a hit it returns the cached field tagged by
 * the tick it was published in. On a miss it runs the tracer, returns the traced field as fresh,
 * and tries to publish it for siblings. completeFor must pass before either a lookup or a publish
 * touches the map. Entries leave the map on a tick rollback, on member destruction, on clear, or
 * by eviction once there are more than 256 groups.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.config.QualitySettings;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.integration.voicechat.AudioChannel;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Exact reuse of environmental reflection fields across members of one
 * propeller group.
 *
 * <p>Entries live in a bounded insertion-ordered map behind a single lock.
 * Publication, rollback rejection, eviction, and explicit invalidation all
 * pass through the same critical section.</p>
 */
final class PropellerReflectionFieldCache {
    /**
     * Limits the number of groups cached, not the number of sources.
     */
    private static final int MAX_ENTRIES = 256;

    /**
     * FRESH_TRACE means the caller traced the field itself. The other two mean it came from an
     * entry published in the same tick or in an earlier one.
     */
    enum ReuseKind {
        FRESH_TRACE,
        SAME_TICK_SIBLING,
        CROSS_TICK_EXACT
    }

    record SourceBlockAuthority(
            String acousticSpaceId,
            BlockPos localPosition,
            BlockState blockState,
            FluidState fluidState
    ) {
        /**
         * A null space id becomes "unknown". completeFor then fails, because the id must equal the
         * source geometry's id, and complete() rejects "unknown" for that geometry.
         */
        SourceBlockAuthority {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            Objects.requireNonNull(localPosition, "localPosition");
            Objects.requireNonNull(blockState, "blockState");
            Objects.requireNonNull(fluidState, "fluidState");
        }
    }

    /**
     * Floating inputs are kept as raw bit patterns, so the record's generated equals, used as the
     * exact reuse key, compares them bit for bit. completeFor decodes them again for its range
     * checks.
     */
    record Authority(
            PropellerGroupControlEpoch.EpochAuthority physicalEmitter,
            SourceBlockAuthority sourceBlock,
            AdaptiveReflectionBudget.Budget budget,
            int effectiveRays,
            int effectiveBounces,
            int maxDistanceBits,
            int reciprocalTotalRaysBits,
            boolean skipReverb,
            long centerOcclusionBits,
            int absorptionCoefficientBits,
            int reverbAttenuationDistanceBits,
            long maxSoundProcessingDistanceBits,
            int attenuationFactorBits,
            boolean soundDirectionEvaluation,
            boolean redirectNonOccludedSounds,
            boolean voicechatSound,
            @Nullable Object reflectivityConfiguration,
            long configurationGeneration,
            boolean exactCrossTickSceneAuthority
    ) {
        /**
         * Returns true only if four stages pass in order: basic flags and generations, decoded
         * numeric values, group and geometry consistency, and then a scan confirming every member
         * is still live and the consumer itself is a member.
         */
        boolean completeFor(int currentSourceId) {
            // Comparing the generation against clientReloadGeneration means a config reload after
            // the authority was built makes it incomplete.
            if (skipReverb || voicechatSound ||
                    physicalEmitter == null ||
                    sourceBlock == null ||
                    budget == null ||
                    reflectivityConfiguration == null ||
                    effectiveRays <= 0 ||
                    effectiveBounces <= 0 ||
                    budget.rays() != effectiveRays ||
                    budget.bounces() != effectiveBounces ||
                    configurationGeneration <= 0 ||
                    configurationGeneration != physicalEmitter.tuningGeneration() ||
                    configurationGeneration != SoundPhysicsConfig.clientReloadGeneration()) {
                return false;
            }

            // Decoded values must be finite and consistent with the ray budget.
            if (!finite(Float.intBitsToFloat(maxDistanceBits)) ||
                    Float.intBitsToFloat(maxDistanceBits) <= 0.0f ||
                    reciprocalTotalRaysBits != Float.floatToRawIntBits(1.0f / (effectiveRays * effectiveBounces)) ||
                    !finite(Double.longBitsToDouble(centerOcclusionBits)) ||
                    !finite(Float.intBitsToFloat(absorptionCoefficientBits)) ||
                    !finite(Float.intBitsToFloat(reverbAttenuationDistanceBits)) ||
                    !finite(Double.longBitsToDouble(maxSoundProcessingDistanceBits)) ||
                    !finite(Float.intBitsToFloat(attenuationFactorBits))) {
                return false;
            }

            PropellerGroupControlEpoch.EpochAuthority authority = physicalEmitter;
            // A group with fewer than two members has nobody to share with, so it is rejected.
            if (authority.stableGroupId() <= 0 ||
                    authority.membershipRevision() <= 0 ||
                    authority.canonicalSourceId() <= 0 ||
                    authority.canonicalLoopKind() == null ||
                    authority.members().size() < 2 ||
                    authority.acousticDomain() == null ||
                    !authority.acousticDomain().known() ||
                    authority.scene() == null ||
                    authority.scene().geometryIdentity() == null ||
                    (authority.relativePoseRequired() &&
                            authority.relativePoseSignature() == Long.MIN_VALUE) ||
                    !finite(authority.sourceWorldPosition()) ||
                    !finite(authority.sourceLocalPosition()) ||
                    !complete(authority.sourceGeometry()) ||
                    !finite(authority.listenerWorldPosition()) ||
                    !finite(authority.listenerLocalPosition()) ||
                    !complete(authority.listenerGeometry()) ||
                    authority.emitter() == null ||
                    !complete(authority.emitter()) ||
                    authority.physicalOwnerToken() <= 0 ||
                    unknown(authority.sourceAcousticSpaceId()) ||
                    !Objects.equals(sourceBlock.acousticSpaceId(), authority.sourceGeometry().acousticSpaceId()) ||
                    !Objects.equals(sourceBlock.localPosition(), authority.sourceGeometry().localBlock()) ||
                    authority.emitter().physicalOwnerToken() != authority.physicalOwnerToken() ||
                    !Objects.equals(authority.emitter().acousticSpaceId(), authority.sourceAcousticSpaceId())) {
                return false;
            }

            // If the consumer has no current generation (zero or less), containsCurrentSource
            // stays false and the method returns false.
            long currentGeneration = AudioSourceLifecycle.generationFor(currentSourceId);
            boolean containsCurrentSource = false;
            for (int index = 0; index < authority.members().size(); index++) {
                PropellerGroupControlEpoch.MemberKey member = authority.members().get(index);
                // A single member with a stale or non-positive generation invalidates the whole
                // authority.
                if (member.sourceGeneration() <= 0 ||
                        !AudioSourceLifecycle.isCurrentGeneration(member.sourceId(), member.sourceGeneration())) {
                    return false;
                }
                if (currentGeneration > 0 &&
                        member.sourceId() == currentSourceId &&
                        member.sourceGeneration() == currentGeneration) {
                    containsCurrentSource = true;
                }
            }
            return containsCurrentSource;
        }

        /**
         * A sourceGeneration of zero or less matches any generation of that source id.
         */
        boolean containsMember(int sourceId, long sourceGeneration) {
            if (physicalEmitter == null) {
                return false;
            }
            for (int index = 0; index < physicalEmitter.members().size(); index++) {
                PropellerGroupControlEpoch.MemberKey member = physicalEmitter.members().get(index);
                if (member.sourceId() == sourceId &&
                        (sourceGeneration <= 0 || member.sourceGeneration() == sourceGeneration)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean complete(PropellerLargeEmitterOcclusion.DirectGeometryBucket bucket) {
            return bucket != null
                    && bucket.worldBlock() != null
                    && bucket.localBlock() != null
                    && !unknown(bucket.acousticSpaceId());
        }

        /**
         * The lengthSqr bound rejects a zero or near-zero rotation axis.
         */
        private static boolean complete(PropellerGroupControlEpoch.EmitterAuthority emitter) {
            return finite(emitter.center()) &&
                    finite(emitter.sampleCenter()) &&
                    finite(emitter.axis()) &&
                    emitter.axis().lengthSqr() > 1.0e-12 &&
                    finite(emitter.radius()) &&
                    emitter.radius() > 0.0 &&
                    finite(emitter.rpm()) &&
                    emitter.directSamples() > 0 &&
                    emitter.routeSampleLimit() > 0 &&
                    finite(emitter.centerWeight()) &&
                    finite(emitter.innerRadiusFactor()) &&
                    finite(emitter.outerRadiusFactor()) &&
                    finite(emitter.angularPhase()) &&
                    !unknown(emitter.acousticSpaceId());
        }

        /**
         * Null, blank, and the literal "unknown" are all treated as an unknown acoustic space.
         */
        private static boolean unknown(@Nullable String value) {
            return value == null || value.isBlank() || "unknown".equals(value);
        }

        private static boolean finite(Vec3 vector) {
            return vector != null && finite(vector.x) && finite(vector.y) && finite(vector.z);
        }

        private static boolean finite(double value) {
            return Double.isFinite(value);
        }
    }

    /**
     * publicationGameTick fixes which tick the field belongs to. lastHitGameTick moves forward on
     * each hit, under LOCK, and is what rollback detection compares against.
     */
    private static final class Entry {
        private final int publisherSourceId;
        private final Authority authority;
        private final EnvironmentalReflectionField field;
        private final long publicationGameTick;
        private long lastHitGameTick;
        private final QualitySettings.EarlyReflectionWork.Measurement work;

        private Entry(
                int publisherSourceId,
                Authority authority,
                EnvironmentalReflectionField field,
                long publicationGameTick,
                long lastHitGameTick,
                QualitySettings.EarlyReflectionWork.Measurement work
        ) {
            this.publisherSourceId = publisherSourceId;
            this.authority = authority;
            this.field = field;
            this.publicationGameTick = publicationGameTick;
            this.lastHitGameTick = lastHitGameTick;
            this.work = work;
        }
    }

    /**
     * shared() is true for both reuse kinds, meaning the field came from the cache rather than
     * this caller's own trace.
     */
    record Lease(EnvironmentalReflectionField field, ReuseKind reuseKind) {
        boolean shared() {
            return reuseKind != ReuseKind.FRESH_TRACE;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, and re-putting an existing key keeps its original position, so eviction
     * removes the group first inserted even if it was republished recently.
     */
    private static final Map<Long, Entry> ENTRIES = new LinkedHashMap<>();

    private PropellerReflectionFieldCache() {
    }

    /**
     * All five conditions must hold; for example, a group with branchCount 1 or with bounce
     * rendering enabled never shares.
     */
    static boolean sharingAllowed(
            boolean eligibleGroup,
            int branchCount,
            boolean reverbSkipped,
            boolean rayEvaluationActive,
            boolean bounceRenderingEnabled
    ) {
        return eligibleGroup &&
                branchCount > 1 &&
                !reverbSkipped &&
                !rayEvaluationActive &&
                !bounceRenderingEnabled;
    }

    /**
     * The tracer runs outside the lock, so siblings that miss at the same moment may each trace.
     * The last of them to publish replaces the entry.
     */
    static Lease acquire(
            int sourceId,
            long gameTick,
            @Nullable Authority authority,
            Supplier<EnvironmentalReflectionField> tracer
    ) {
        Objects.requireNonNull(tracer, "tracer");
        // Captured before tracing so a reload in between prevents publication.
        ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();

        // Also returns null for a null or incomplete authority, which sends the caller down the
        // fresh-trace path.
        Entry cached = lookup(sourceId, gameTick, authority, work);
        if (cached != null) {
            // A field published in the current tick is reported as sibling reuse; any earlier tick
            // counts as cross-tick reuse.
            ReuseKind reuseKind = cached.publicationGameTick == gameTick
                    ? ReuseKind.SAME_TICK_SIBLING
                    : ReuseKind.CROSS_TICK_EXACT;
            SoundPhysicsPerfDiagnostics.recordReflectionFieldReuse(
                    reuseKind == ReuseKind.SAME_TICK_SIBLING
            );
            return new Lease(cached.field, reuseKind);
        }

        // A null result from the tracer throws instead of being published or returned.
        EnvironmentalReflectionField traced = Objects.requireNonNull(tracer.get(), "traced field");
        SoundPhysicsPerfDiagnostics.recordReflectionFieldFreshTrace();
        // Publishing can decline silently, for an incomplete authority, a stale capture, or an
        // identical entry. The traced field is returned to the caller either way.
        publish(sourceId, gameTick, authority, traced, work);
        return new Lease(traced, ReuseKind.FRESH_TRACE);
    }

    /**
     * Builds the exact reuse key for one evaluation, or {@code null} when any
     * required input or the client configuration is unavailable.
     */
    @Nullable
    static Authority authority(
            @Nullable PropellerGroupControlEpoch.EpochAuthority physicalEmitter,
            AcousticBlockRef sourceBlock,
            ResourceLocation soundId,
            AdaptiveReflectionBudget.Budget budget,
            int effectiveRays,
            int effectiveBounces,
            float maxDistance,
            float reciprocalTotalRays,
            boolean skipReverb,
            double centerOcclusion,
            float absorptionCoefficient,
            boolean exactCrossTickSceneAuthority
    ) {
        // A missing config yields no authority, so the evaluation can neither reuse nor publish.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (physicalEmitter == null ||
                sourceBlock == null ||
                budget == null ||
                config == null) {
            return null;
        }

        // Any throw while reading config values or building the records, such as a null source
        // position, yields null. acquire then treats it as unavailable.
        try {
            return new Authority(
                    physicalEmitter,
                    new SourceBlockAuthority(
                            sourceBlock.space().acousticId(),
                            sourceBlock.pos(),
                            sourceBlock.blockState(),
                            sourceBlock.fluidState()
                    ),
                    budget,
                    effectiveRays,
                    effectiveBounces,
                    Float.floatToRawIntBits(maxDistance),
                    Float.floatToRawIntBits(reciprocalTotalRays),
                    skipReverb,
                    Double.doubleToRawLongBits(centerOcclusion),
                    Float.floatToRawIntBits(absorptionCoefficient),
                    Float.floatToRawIntBits(config.reverbAttenuationDistance.get().floatValue()),
                    Double.doubleToRawLongBits(config.maxSoundProcessingDistance.get().doubleValue()),
                    Float.floatToRawIntBits(config.attenuationFactor.get().floatValue()),
                    config.soundDirectionEvaluation.get(),
                    config.redirectNonOccludedSounds.get(),
                    AudioChannel.isVoicechatSound(soundId),
                    SoundPhysicsMod.REFLECTIVITY_CONFIG,
                    SoundPhysicsConfig.clientReloadGeneration(),
                    exactCrossTickSceneAuthority
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Drops every group entry that lists the destroyed source. A generation of zero or less drops
     * it regardless of which generation was recorded.
     */
    static void onSourceDestroyed(int sourceId, long sourceGeneration) {
        synchronized (LOCK) {
            ENTRIES.entrySet().removeIf(entry -> entry.getValue().authority.containsMember(sourceId, sourceGeneration));
        }
    }

    static void clear() {
        synchronized (LOCK) {
            ENTRIES.clear();
        }
    }

    static void resetForTests() {
        clear();
    }

    static int entryCountForTests() {
        synchronized (LOCK) {
            return ENTRIES.size();
        }
    }

    /**
     * The checks run in order: completeness, presence, rollback, exact key and budget, own-entry
     * exclusion, and cross-tick eligibility. Only a full pass updates lastHitGameTick.
     */
    private static @Nullable Entry lookup(
            int consumerSourceId,
            long gameTick,
            @Nullable Authority authority,
            ReflectionWorkBudget.Capture work
    ) {
        if (authority == null || !authority.completeFor(consumerSourceId)) {
            // Without a complete authority there is no exact key to consult.
            SoundPhysicsPerfDiagnostics.recordReflectionFieldUnavailableAuthority();
            return null;
        }

        synchronized (LOCK) {
            long groupId = authority.physicalEmitter().stableGroupId();
            Entry entry = ENTRIES.get(groupId);
            if (entry == null) {
                return null;
            }
            // A tick earlier than the last hit means time went backwards; for example, lastHit 100
            // and gameTick 98 removes the entry.
            if (gameTick < entry.lastHitGameTick) {
                ENTRIES.remove(groupId);
                SoundPhysicsPerfDiagnostics.recordReflectionFieldRollbackInvalidation();
                return null;
            }

            // A mismatch leaves the entry in place, so the miss that follows lets this caller's
            // publish replace it.
            if (!entry.authority.equals(authority) ||
                    !entry.work.equals(work.measurement()) ||
                    !ReflectionWorkBudget.current(work)) {
                SoundPhysicsPerfDiagnostics.recordReflectionFieldAuthorityMismatch();
                return null;
            }
            // The publisher never reuses its own same-tick entry.
            if (entry.publicationGameTick == gameTick && entry.publisherSourceId == consumerSourceId) {
                return null;
            }
            // Cross-tick reuse needs both the caller's scene authority and the field itself to
            // allow it; same-tick reuse needs neither.
            if (entry.publicationGameTick != gameTick &&
                    (!authority.exactCrossTickSceneAuthority() || !entry.field.exactCrossTickReusable())) {
                SoundPhysicsPerfDiagnostics.recordReflectionFieldUnavailableAuthority();
                return null;
            }
            entry.lastHitGameTick = gameTick;
            return entry;
        }
    }

    private static void publish(
            int publisherSourceId,
            long gameTick,
            @Nullable Authority authority,
            EnvironmentalReflectionField field,
            ReflectionWorkBudget.Capture work
    ) {
        // Incomplete authorities never enter the map, so every stored key already passed
        // completeFor.
        if (authority == null || !authority.completeFor(publisherSourceId)) {
            return;
        }
        synchronized (LOCK) {
            // Checked again under the lock because the capture was taken before the trace.
            if (!ReflectionWorkBudget.current(work)) {
                // The capture went stale during the trace; the result stays
                // with its caller and is not cached.
                return;
            }
            long groupId = authority.physicalEmitter().stableGroupId();

            Entry existing = ENTRIES.get(groupId);
            // Returning early keeps the existing entry and its lastHitGameTick instead of
            // resetting it.
            if (existing != null &&
                    existing.publicationGameTick == gameTick &&
                    existing.publisherSourceId == publisherSourceId &&
                    existing.authority.equals(authority) &&
                    existing.work.equals(work.measurement())) {
                // This publisher already installed an identical entry this tick.
                return;
            }

            // Replaces any entry for the group, even one from another publisher or an earlier
            // tick, and starts lastHitGameTick at the publication tick.
            ENTRIES.put(groupId, new Entry(
                    publisherSourceId,
                    authority,
                    field,
                    gameTick,
                    gameTick,
                    work.measurement()
            ));
            // A single put adds at most one key, so this normally removes one entry, the
            // first-inserted group.
            while (ENTRIES.size() > MAX_ENTRIES) {
                Iterator<?> oldest = ENTRIES.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
    }

    static int maximumEntriesForTests() {
        return MAX_ENTRIES;
    }
}
