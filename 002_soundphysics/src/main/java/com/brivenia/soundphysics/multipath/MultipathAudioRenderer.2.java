/*
 * Renders early reflection paths as extra native audio sources attached to a playing parent
 * source, keeping per-source parent state, per-group slot reservations and a shared native-source
 * budget consistent across calls. Both public entry points lead into one synchronized updateEarly.
 * It checks quality admission and plan staleness, filters and normalizes the emissions, and
 * requires every bundle member to have a current, nonzero, audible buffer. It then fits the
 * request into capacity and creates, retargets or retires one auxiliary route per path under the
 * parent's lock. Managed terminal updates coordinate through plan epochs: an older epoch is
 * rejected, an equal epoch merges with the published paths, and a newer epoch retires paths it no
 * longer lists. Each call returns the path ids actually owned with a capability string and records
 * that reason in a bounded per-source status map.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {
    /**
     * Kind half of the key under which a parent's routes are stored; the shown code only builds
     * EARLY_REFLECTION keys.
     */
    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * MANAGED_TERMINAL takes part in group reservations, plan epochs and causal timing and may
     * span a multi-member bundle; ORDINARY_R1 skips all three and is tied to a single source.
     */
    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    /**
     * Key of a parent's routes map; both components are required non-null, so equality and hashing
     * never see null.
     */
    private record RendererOwnershipKey(
            RendererOwnershipKind kind,
            String stableOwnerId
    ) {
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * ACTIVE routes are expected to hold a native source; the retiring states separate loss of
     * plan authority from capacity downshift, and routes in RETIRING_CAPACITY are skipped when
     * updateEarly retires paths for authority loss.
     */
    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    /**
     * Last outcome reported for a source, with the generation it applied to.
     */
    private record EarlyStatus(
            long generation,
            String reason
    ) {
    }

    /**
     * Published claim of a managed group: member source generations, the path ids it renders, the
     * native slots it needs, its expiry time and the plan epoch it came from; slots not yet
     * allocated count against other groups' capacity.
     */
    private record EarlyReservation(
            Map<Integer, Long> members,
            Set<String> paths,
            int slots,
            long expires,
            long planEpoch
    ) {
    }

    /**
     * Causal timing for one path: the voice it belongs to, the excess-delay plan target, and the
     * receive and direct-emission times in seconds.
     */
    private record RendererTimingTarget(
            AcousticVoiceKey voiceKey,
            MultipathRouteTimingPlan.Target target,
            double receiveTimeSeconds,
            double directEmissionTimeSeconds
    ) {
    }

    /**
     * handledPaths lists the path ids the renderer currently owns for the source; capability is
     * the reason or mode string, and fallback results always carry an empty list.
     */
    public record EarlyResult(
            List<String> handledPaths,
            String capability
    ) {
    }

    /**
     * Kept to about 128 sources by earlyStatus.
     */
    private static final ConcurrentMap<Integer, EarlyStatus> EARLY_STATUS = new ConcurrentHashMap<>();

    /**
     * Entry point for managed terminal reflections; members maps each bundle source id to its
     * generation, and planEpoch orders successive plans for the same group.
     */
    public static synchronized EarlyResult updateEarly(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            String group,
            Map<Integer, Long> members,
            List<EarlyReflectionEmission> emissions,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound,
            long planEpoch
    ) {
        return updateEarly(quality, sourceId, generation, group, members, emissions, physicalPosition, listener, air,
                category, sound, planEpoch, EarlyPresentationKind.MANAGED_TERMINAL);
    }

    /**
     * Builds a private group id from source and generation, a one-member bundle and plan epoch 0,
     * so it never reads or publishes a group reservation; example: source 7 at generation 3 uses
     * group ordinary-r1:7:3. The overload it calls is synchronized even though this method is not.
     */
    public static EarlyResult updateOrdinaryReflection(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            EarlyReflectionEmission emission,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound
    ) {
        return updateEarly(quality, sourceId, generation, "ordinary-r1:" + sourceId + ":" + generation,
                Map.of(sourceId, generation), List.of(emission), physicalPosition,
                listener, air, category, sound, 0L, EarlyPresentationKind.ORDINARY_R1);
    }

    private static synchronized EarlyResult updateEarly(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            String group,
            Map<Integer, Long> members,
            List<EarlyReflectionEmission> emissions,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound,
            long planEpoch,
            EarlyPresentationKind presentationKind
    ) {
        boolean ordinaryR1 = presentationKind == EarlyPresentationKind.ORDINARY_R1;
        // A rejected quality policy returns before any cleanup or state change.
        if (!qualityAdmission(quality, true)) {
            return new EarlyResult(List.of(), "quality_unapplied_or_stale");
        }
        long now = nowNanos();
        drainPendingCleanup(4, audioBackend.contextEpoch());
        // Drop reservations that expired or whose members are all gone.
        EARLY_RESERVATIONS.entrySet()
                .removeIf(entry -> entry.getValue().expires() < now
                        || entry.getValue().members().entrySet().stream()
                        .noneMatch(member -> AudioSourceLifecycle.isCurrentGeneration(member.getKey(),
                                member.getValue())));
        // Ordinary paths never consult a group publication.
        EarlyReservation publication = ordinaryR1 ? null : EARLY_RESERVATIONS.get(group);
        // A plan older than the published one changes nothing and reports the paths already owned;
        // example: published epoch 12, incoming 11 gives stale_terminal_publication.
        if (publication != null && planEpoch < publication.planEpoch()) {
            return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                    "stale_terminal_publication");
        }
        // Within one nonzero epoch every member must report the same bundle; a differing member
        // map is rejected instead of overwriting the reservation.
        if (publication != null && planEpoch > 0L && planEpoch == publication.planEpoch()
                && !publication.members().equals(members)) {
            return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                    "terminal_membership_mismatch");
        }
        // All four conditions must hold to render; otherwise control falls through to destroying
        // the parent and returning a fallback result.
        if (EarlyReflectionSolver.enabled() && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)
                && audioBackend.contextCurrent(audioBackend.contextEpoch()) && audioBackend.environmentReady()) {
            // Non-receiving emissions always pass; receiving ones need multipath and aperture
            // enabled and, when prefix evidence exists, evidence that is native-current. The
            // survivors are normalized together.
            List<EarlyReflectionEmission> wanted = TerminalReflectionLevel.normalize(emissions.stream()
                    .filter(emission -> !emission.receiving()
                            || quality.multipath() && quality.opening().apertureEnabled()
                            && (emission.prefixEvidence() == null || emission.prefixEvidence().nativeCurrent()))
                    .toList());
            if (wanted.isEmpty()) {
                // Another member of the same epoch already published paths, so this caller still
                // counts as a consumer of the group: its parent is refreshed and its owned paths
                // are reported rather than dropped.
                if (planEpoch > 0L && publication != null && planEpoch == publication.planEpoch()
                        && !publication.paths().isEmpty()) {
                    ParentState previous = EARLY_PARENTS.get(sourceId);
                    if (previous != null) {
                        refresh(previous, now, "terminal_partial_consumer");
                    }
                    return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                            "terminal_partial_consumer");
                }
                // A managed caller authorized in its own bundle publishes an empty-path
                // reservation for the epoch and retires every sibling route in the group.
                if (!ordinaryR1 && planEpoch > 0L && members != null
                        && Objects.equals(members.get(sourceId), generation)) {
                    // The reservation lasts 750000000 clock units, which the now / 1.0E9
                    // conversion in earlyTarget treats as 0.75 s.
                    EARLY_RESERVATIONS.put(group,
                            new EarlyReservation(Map.copyOf(members), Set.of(),
                                    earlyRequiredSlots(group, members, Set.of()), now + 750000000L, planEpoch));
                    for (ParentState sibling : EARLY_PARENTS.values()) {
                        if (sibling.groupId.equals(group)) {
                            synchronized (sibling) {
                                sibling.routes.values().forEach(auxiliary -> retireEarlyForAuthorityLoss(auxiliary, now));
                            }
                        }
                    }
                }
                // Only a parent of the same generation has its routes retired here.
                ParentState previous = EARLY_PARENTS.get(sourceId);
                if (previous != null && previous.parentGeneration == generation) {
                    synchronized (previous) {
                        previous.routes.values().forEach(auxiliary -> retireEarlyForAuthorityLoss(auxiliary, now));
                        refresh(previous, now, "reflection_search_empty");
                    }
                }
                return earlyFallbackResult(sourceId, generation, group, emissions, "no_validated_return");
            }
            // A missing or empty member map means a one-source bundle.
            Map<Integer, Long> bundle = members != null && !members.isEmpty() ? Map.copyOf(members)
                    : Map.of(sourceId, generation);
            // The caller must itself be a member at its own generation.
            if (!Objects.equals(bundle.get(sourceId), generation)) {
                return earlyFallbackResult(sourceId, generation, group, emissions, "member_not_authorized");
            }
            // Every bundle member needs a static, audible buffer before reflections are rendered.
            double componentLevel = 0.0;
            // Any member without a current nonzero buffer, a finite level or a buffer compatible
            // with the presentation kind revokes the whole group and ends in fallback; passing
            // members add the square of their level clamped at zero. Example: levels 0.5 and -0.2
            // add 0.25 and 0.0.
            for (Map.Entry<Integer, Long> member : bundle.entrySet()) {
                OpenAlOperations.Result<Integer> buffer = sourceInt(member.getKey(), 4105,
                        "reflection.bundle.buffer");
                if (AudioSourceLifecycle.isCurrentGeneration(member.getKey(), member.getValue())
                        && buffer.success() && buffer.value().orElse(0) != 0) {
                    OpenAlOperations.Result<Float> level = sourceFloat(member.getKey(), 4106,
                            "reflection.bundle.level");
                    if (level.success() && Float.isFinite(level.requireValue())) {
                        componentLevel += Math.pow(Math.max(0.0F, level.requireValue()), 2.0);
                        // The incompatibility reason differs per presentation kind and is also
                        // stored in earlyCapability.
                        if (!earlyBufferCompatible(presentationKind, buffer.requireValue())) {
                            if (ordinaryR1) {
                                revokeEarlyGroup(group, "ordinary_multichannel_deferred");
                                earlyCapability = "ordinary_multichannel_deferred";
                            } else {
                                revokeEarlyGroup(group, "static_buffer_spatialization_unavailable");
                                earlyCapability = "source_faithful_efx:static_spatialization_unavailable";
                            }
                            return earlyFallbackResult(sourceId, generation, group, emissions, earlyCapability);
                        }
                        continue;
                    }
                    revokeEarlyGroup(group, "reflection_source_level_unavailable");
                    return earlyFallbackResult(sourceId, generation, group, emissions,
                            "source_faithful_efx:source_level_unavailable");
                }
                revokeEarlyGroup(group, "queued_stream_or_buffer_unavailable");
                earlyCapability = "source_faithful_efx:queued_stream_or_buffer_unavailable";
                return earlyFallbackResult(sourceId, generation, group, emissions, earlyCapability);
            }
            int required = bundle.size() * wanted.size();
            // Levels that are all zero or negative sum to 0 and end as source_silent.
            if (!(componentLevel > 0.0)) {
                revokeEarlyGroup(group, "reflection_source_silent");
                return earlyFallbackResult(sourceId, generation, group, emissions, "source_silent");
            }
            Set<String> desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
            // Same epoch and same bundle: merge with the published paths so a member that found
            // fewer paths does not shrink what the group renders; example: published {a,b} and
            // wanted {b,c} give {a,b,c}.
            if (!ordinaryR1 && publication != null && planEpoch == publication.planEpoch()
                    && publication.members().equals(bundle)) {
                HashSet<String> union = new HashSet<>(desiredPaths);
                union.addAll(publication.paths());
                desiredPaths = Set.copyOf(union);
            }
            required = earlyRequiredSlots(group, bundle, desiredPaths);
            // Only a strictly newer managed plan withdraws sibling routes outside the desired set;
            // an equal epoch leaves them in place.
            for (ParentState sibling : EARLY_PARENTS.values()) {
                if (!ordinaryR1 && sibling.groupId.equals(group) && planEpoch > 0L
                        && (publication == null || planEpoch > publication.planEpoch())) {
                    synchronized (sibling) {
                        Iterator<AuxiliaryState> iterator = sibling.routes.values().iterator();
                        while (iterator.hasNext()) {
                            AuxiliaryState auxiliary = iterator.next();
                            if (!desiredPaths.contains(auxiliary.currentRouteId)) {
                                retireEarlyForAuthorityLoss(auxiliary, now);
                            }
                        }
                    }
                }
            }
            // Outstanding claim of every other group: its reserved slots minus those already
            // allocated, floored at zero.
            int reserved = EARLY_RESERVATIONS.entrySet().stream().filter(entry -> !entry.getKey().equals(group))
                    .mapToInt(entry -> Math.max(0,
                            entry.getValue().slots() - earlyAllocatedSlots(entry.getKey()))).sum();
            int targetCapacity = quality.earlyWork().maxNativeSources();
            // Worked case: capacity 16, 10 allocations, 4 slots outstanding elsewhere, and this
            // group needing 6 with 2 allocated gives 10 + 4 + 4 = 18 > 16, so the filter below
            // runs.
            if (EARLY_ALLOCATIONS.size() + reserved + Math.max(0, required - earlyAllocatedSlots(group))
                    > targetCapacity) {
                // Over capacity: keep only the paths that already hold native sources.
                wanted = wanted.stream().filter(emission -> earlyPathAllocated(group, bundle, emission.pathId())).toList();
                desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
                required = earlyRequiredSlots(group, bundle, desiredPaths);
                // If no already-allocated path survives, owned paths are reported with the
                // capacity reason and no reservation is written.
                if (wanted.isEmpty()) {
                    earlyCapability = "source_faithful_efx:bundle_capacity";
                    return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()), earlyCapability);
                }
            }
            // Paths flagged as capacity retiring are not re-offered even when they fit.
            wanted = wanted.stream().filter(emission -> !capacityRetiringPath(group, emission.pathId())).toList();
            if (wanted.isEmpty()) {
                return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                        "capacity_downshift_draining");
            }
            // The merge repeats because the filters rebuilt desiredPaths from wanted alone,
            // dropping the published paths again.
            desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
            if (!ordinaryR1 && publication != null && planEpoch == publication.planEpoch()
                    && publication.members().equals(bundle)) {
                HashSet<String> union = new HashSet<>(desiredPaths);
                union.addAll(publication.paths());
                desiredPaths = Set.copyOf(union);
            }
            required = earlyRequiredSlots(group, bundle, desiredPaths);
            // Only managed groups publish; each accepted update rewrites the reservation and
            // extends its expiry.
            if (!ordinaryR1) {
                EARLY_RESERVATIONS.put(group,
                        new EarlyReservation(bundle, Set.copyOf(desiredPaths), required, now + 750000000L, planEpoch));
            }
            ParentState state = EARLY_PARENTS.get(sourceId);
            // A parent from another generation, context epoch, group or presentation kind is
            // destroyed and rebuilt rather than reused.
            if (state != null && (state.parentGeneration != generation
                    || state.contextEpoch != audioBackend.contextEpoch() || !state.groupId.equals(group)
                    || state.presentationKind != presentationKind)) {
                destroyEarlyParent(sourceId, state.parentGeneration, "reflection_owner_replaced");
                state = null;
            }
            if (state == null) {
                state = new ParentState(sourceId, generation, audioBackend.contextEpoch(), group, presentationKind);
                state.earlyOnly = true;
                EARLY_PARENTS.put(sourceId, state);
            }
            EarlyResult result;
            // Parent fields and routes change only under the parent's monitor, the same lock
            // earlyFallbackReady and the sibling retire loops take.
            synchronized (state) {
                state.physicalSourcePosition = physicalPosition;
                state.listenerPosition = listener;
                state.airAbsorption = air;
                state.category = category;
                state.sound = sound;
                // Energy is the square of the summed transferred amplitudes, a coherent sum;
                // example: transfers 0.3 and 0.2 give 0.25.
                state.auxiliaryEnergy = Math.pow(wanted.stream()
                        .mapToDouble(emission -> TerminalReflectionLevel.transfer(emission.amplitude())).sum(), 2.0);
                state.combinedEnergy = state.auxiliaryEnergy;
                state.energyCap = 1.0;
                if (!ordinaryR1) {
                    // Ordinary parents get no expiry from this method.
                    state.earlyExpires = now + 750000000L;
                }
                state.parentMirror.requirePresentationRefresh();
                Set<String> ids = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
                Iterator<Map.Entry<RendererOwnershipKey, AuxiliaryState>> it = state.routes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<RendererOwnershipKey, AuxiliaryState> entry = it.next();
                    // Routes outside this caller's own wanted ids, not the merged set, are retired
                    // only when no equal-or-newer publication protects them and never when already
                    // retiring for capacity.
                    if (!ids.contains(entry.getValue().currentRouteId)
                            && (planEpoch == 0L || publication == null || planEpoch > publication.planEpoch())
                            && entry.getValue().earlyState != EarlyState.RETIRING_CAPACITY) {
                        retireEarlyForAuthorityLoss(entry.getValue(), now);
                    }
                }
                List<String> withheldForTiming = new ArrayList<>();
                for (EarlyReflectionEmission emission : wanted) {
                    // A null target means timing authority is unavailable or the extra delay is
                    // too long; any existing route for that path is destroyed and the path is
                    // reported as withheld.
                    RendererTarget target = earlyTarget(state, emission, now);
                    if (target == null) {
                        AuxiliaryState previous = state.routes.remove(
                                new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, emission.pathId()));
                        if (previous != null) {
                            destroyAuxiliary(state, previous, "reflection_timing_authority_unavailable");
                        }
                        withheldForTiming.add(emission.pathId());
                        continue;
                    }
                    AuxiliaryState auxiliary = state.routes.get(target.ownershipKey);
                    // New routes get initial timing setup; existing ones are retargeted,
                    // reactivated and reconfigured without initial setup.
                    if (auxiliary == null) {
                        auxiliary = new AuxiliaryState(target.ownershipKey, target);
                        configureRouteTiming(state, auxiliary, target, now, true);
                        state.routes.put(target.ownershipKey, auxiliary);
                        continue;
                    }
                    auxiliary.target = target;
                    auxiliary.lastTarget = target;
                    activateEarly(auxiliary);
                    configureRouteTiming(state, auxiliary, target, now, false);
                }
                // Ownership is read after the refresh so it reflects this update's routes.
                refresh(state, now, "early_reflection_update");
                List<String> rendered = List.copyOf(earlyOwnership(sourceId, generation).keySet());
                // The deferral flag is consumed here so it is reported once.
                boolean ordinaryBufferDeferred = state.ordinaryBufferDeferred;
                state.ordinaryBufferDeferred = false;
                // Active paths that still have no native source after the refresh have failed.
                Stream<AuxiliaryState> failedPaths = state.routes.values().stream()
                        .filter(auxiliary -> auxiliary.sourceId == 0
                                && auxiliary.earlyState == EarlyState.ACTIVE
                                && (auxiliary.timingCursor == null || timingGain(auxiliary, now) > 0.0));
                // A path with a timing cursor whose gain is still 0 counts as waiting, not failed;
                // a failed path's incompatible-buffer flag turns the reason into
                // ordinary_multichannel_deferred and is then cleared.
                for (AuxiliaryState failed : failedPaths.toList()) {
                    String failureReason = failed.incompatibleBuffer ? "ordinary_multichannel_deferred"
                            : "reflection_path_native_failure";
                    ordinaryBufferDeferred |= failed.incompatibleBuffer;
                    failed.incompatibleBuffer = false;
                    revokeEarlyPath(group, failed.currentRouteId, failureReason);
                }
                // Waiting covers withheld paths, an unready bundle, or any route whose timing gain
                // is exactly 0.
                boolean waiting = !withheldForTiming.isEmpty() || !earlyBundleReady(state)
                        || state.routes.values().stream().anyMatch(auxiliary -> timingGain(auxiliary, now) == 0.0);
                // Priority is deferral, then waiting, then directional_static_pcm when every
                // wanted path is owned; example: 3 wanted, 2 owned and nothing waiting gives
                // source_faithful_efx:native_unavailable.
                earlyCapability = ordinaryBufferDeferred ? "ordinary_multichannel_deferred"
                        : waiting ? "waiting_causal_history_or_authored_bundle"
                        : rendered.size() == wanted.size() ? "directional_static_pcm"
                        : "source_faithful_efx:native_unavailable";
                earlyStatus(sourceId, generation, earlyCapability);
                result = new EarlyResult(rendered, earlyCapability);
            }
            return result;
        }
        // Reached when the solver, generation, context or environment check fails; the parent for
        // this generation is destroyed before falling back.
        destroyEarlyParent(sourceId, generation, "reflection_disabled_or_unavailable");
        return earlyFallbackResult(sourceId, generation, group, emissions, "disabled_or_unavailable");
    }

    /**
     * Returns the route target for one path, or null to withhold it; only managed parents with
     * acoustic propagation enabled get a timing target, and ordinary parents or disabled
     * propagation get none.
     */
    @Nullable
    private static RendererTarget earlyTarget(ParentState state, EarlyReflectionEmission emission, long now) {
        String id = emission.pathId();
        RendererTimingTarget timing = null;
        if (state.presentationKind != EarlyPresentationKind.ORDINARY_R1
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get()) {
            ManagedAcousticPresentationRegistry.Snapshot managed = ManagedAcousticPresentationRegistry.current(
                    state.parentSourceId, state.parentGeneration);
            ManagedLongRangeEmitterMetadata metadata = ManagedLongRangeSourceRegistry.metadata(state.parentSourceId);
            // An emitter with a propagation descriptor whose managed presentation does not match
            // is withheld.
            if (metadata != null && metadata.propagationDescriptor() != null
                    && !ManagedRouteTimingResolver.matchesPresentation(metadata, managed)) {
                return null;
            }
            double speed = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
            // Part of the path length is already represented by the managed direct delay.
            double represented = managed == null ? 0.0 : managed.presentation().directDelaySeconds() * speed;
            // Example: speed 343, length 120 and a 0.2 s direct delay give represented 68.6,
            // already 68.6, excess 51.4 and an extra delay of about 0.15 s.
            double already = Math.min(emission.length(), represented);
            double excess = emission.length() - already;
            // Paths needing more than 6.35 s of extra delay are withheld.
            if (excess / speed > 6.35) {
                return null;
            }
            // Without a managed snapshot a generic voice key is built from the parent source id
            // and generation, and receive and emission times both fall back to now in seconds.
            AcousticVoiceKey voice = managed == null
                    ? new AcousticVoiceKey(
                            new PhysicalAcousticOwnerKey(OwnerKind.GENERIC,
                                    state.parentSourceId + ":" + state.parentGeneration),
                            new LongRangeEmitterKey("reflection_parent",
                                    state.parentSourceId + ":" + state.parentGeneration),
                            "authored_pcm")
                    : managed.voiceKey();
            double receive = managed == null ? now / 1.0E9 : managed.presentation().receiveTimeSeconds();
            double emitted = managed == null ? receive : managed.presentation().emissionFrame().sourceTimeSeconds();
            timing = new RendererTimingTarget(voice,
                    new MultipathRouteTimingPlan.Target(id, emission.length(), already, excess, excess / speed),
                    receive, emitted);
        }
        double hf = emission.highFrequency();
        // The ownership key and route id are both the path id, so a repeated path id maps to the
        // same route.
        return new RendererTarget(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, id), null, id, null,
                null, "reflection", emission.amplitude(), emission.amplitude() * emission.amplitude(), hf,
                emission.lowFrequency(), false, emission.reflection().position(), emission.length(), 0.0, 1, 0,
                List.of(), null, timing, emission);
    }

    /**
     * With propagation disabled this is always true; otherwise true only when a same-generation
     * parent has a route for the path whose timing gain is positive at the current clock.
     */
    public static boolean earlyFallbackReady(int source, long generation, String path) {
        if (!SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get()) return true;
        ParentState state = EARLY_PARENTS.get(source);
        if (state == null || state.parentGeneration != generation) return false;
        synchronized (state) {
            return state.routes.values().stream().anyMatch(auxiliary ->
                    path.equals(auxiliary.currentRouteId) && timingGain(auxiliary, clock.getAsLong()) > 0.0D);
        }
    }

    /**
     * Records the reason, emits at most two flight-recorder samples marked fallback with zeroed
     * numeric fields when detailed metrics are requested, and returns no handled paths.
     */
    private static EarlyResult earlyFallbackResult(
            int source,
            long generation,
            String group,
            List<EarlyReflectionEmission> emissions,
            String reason
    ) {
        earlyStatus(source, generation, reason);
        if (SpraFlightRecorderHooks.detailedMetricsRequested()) {
            for (EarlyReflectionEmission emission : emissions.stream().limit(2).toList()) {
                SpraFlightRecorderHooks.earlyReflectionPresentation(
                        group,
                        source,
                        generation,
                        emission,
                        0,
                        0L,
                        false,
                        "fallback",
                        0.0,
                        0.0,
                        reason
                );
            }
        }
        return new EarlyResult(List.of(), reason);
    }

    private static void earlyStatus(int source, long generation, String reason) {
        // When 128 sources are held and a new one arrives, one key is evicted, chosen by the map's
        // iteration order; updating an existing source never evicts.
        if (EARLY_STATUS.size() >= 128 && !EARLY_STATUS.containsKey(source)) {
            EARLY_STATUS.keySet().stream().findFirst().ifPresent(EARLY_STATUS::remove);
        }
        EARLY_STATUS.put(source, new EarlyStatus(generation, reason));
    }

    /**
     * Replaceable backend for context, environment and epoch checks; volatile so a replacement is
     * seen by later calls.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
    /**
     * Time source in nanoseconds; earlyFallbackReady reads it directly.
     */
    private static volatile LongSupplier clock = System::nanoTime;
    /**
     * Parent state per parent source id, at most one per source.
     */
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    /**
     * Reservation per group id; expired or memberless entries are pruned at the start of each
     * update.
     */
    private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * Its size counts allocated native sources against maxNativeSources in the capacity check.
     */
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
    /**
     * Last capability string set by any update, shared across all sources.
     */
    private static volatile String earlyCapability = "not_requested";
}
