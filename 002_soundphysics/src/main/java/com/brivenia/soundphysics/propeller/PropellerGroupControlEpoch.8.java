/*
 * Keeps one lock-guarded state object per propeller group id and decides when direct-clearing and
 * physical multipath presentations may hand off to each other. Renderer callbacks first record the
 * applied direct gain and cutoff (confirmDirect). They then record a physical presentation
 * (confirmPhysicalPresentation), which is accepted only against a matching, recent direct
 * confirmation. Later, directPresentation and entryScalarSeedRoute read these confirmations,
 * together with the last successful transport control, to seed new envelopes or routes. Ownership
 * checks compare presentation objects by identity and member source id and generation against the
 * group's current snapshot.
 */
package com.brivenia.soundphysics.propeller;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class PropellerGroupControlEpoch {
    /**
     * Looked up by group id. In the public methods, each GroupState instance is also the monitor
     * that guards its own fields.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();

    /**
     * Pairs a published transport control with the snapshot it was built from, so later drafts can
     * test whether that control still applies.
     */
    private record LastSuccessfulTransportControl(PropellerGroupTransportControl control,
            ControlSnapshot snapshot) {
        /**
         * Returns false for a null snapshot. Unlike compatiblePreviousPresentation, it also
         * requires the same publisher generation and loop kind, so any republish makes it fail.
         */
        boolean matches(@Nullable ControlSnapshot current) {
            return current != null
                    && Objects.equals(snapshot.groupId(), current.groupId())
                    && Objects.equals(snapshot.acousticDomain(), current.acousticDomain())
                    && snapshot.physicalOwnerToken() == current.physicalOwnerToken()
                    && snapshot.publisherGeneration() == current.publisherGeneration()
                    && snapshot.canonicalSourceId() == current.canonicalSourceId()
                    && snapshot.canonicalLoopKind() == current.canonicalLoopKind()
                    && Objects.equals(snapshot.canonicalSound(), current.canonicalSound())
                    && snapshot.members().equals(current.members());
        }
    }

    /**
     * ownsPresentation treats only PUBLISHED_CURRENT and REUSED_CURRENT as owning the
     * presentation; the other two states never pass ownership checks.
     */
    public enum TransportDisposition {
        PUBLISHED_CURRENT,
        REUSED_CURRENT,
        HELD_LAST_KNOWN_GOOD,
        DIRECT_ONLY_CURRENT
    }

    /**
     * The contextEpoch is taken from MultipathAudioRenderer.currentContextEpoch() when the
     * confirmation is recorded, not supplied by the caller.
     */
    private record DirectConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
            PropellerDirectClearingResponse.Value value,
            @Nullable MultipathAudioRenderer.GroupPresentation presentation) {}

    /**
     * power is body power plus portal power; highPower is body power times the squared cutoff plus
     * portal high power, as built in confirmPhysicalPresentation.
     */
    private record PhysicalConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
            MultipathAudioRenderer.GroupPresentation presentation, double power, double highPower,
            @Nullable MultipathAudioRenderer.HandoffSpectralDomain spectralDomain) {}

    /**
     * Returns the stable id of the single incoming route when a recent confirmed physical
     * presentation and measured exterior receiver evidence can seed it, otherwise null.
     */
    private static @Nullable String entryScalarSeedRoute(GroupState state, ControlSnapshot current,
            PropellerGroupTransportControl.Draft draft) {
        // The draft must carry a current-configuration physical transfer with exactly one route,
        // and the direct path must now be sampled and fully closed (no open samples).
        if (draft.physicalTransfer() == null || !draft.physicalTransfer().currentConfiguration()
                || draft.renderPlan().routes().size() != 1 || !current.directVisibility().applied()
                || current.directVisibility().samples() <= 0
                || current.directVisibility().openSampleCount() != 0) return null;
        // These three inputs are the previous control and the two renderer confirmations; all
        // three must be present for seeding.
        var last = state.transport.lastSuccessfulTransportControl();
        var physical = state.physicalConfirmation;
        var direct = state.directConfirmation;
        long now = PropellerDirectClearingResponse.nowNanos();
        // The previous control must have seen an open direct path, had recoverable power, a
        // transfer-free single-route physical-only presentation. Both confirmations must name that
        // same presentation object, source, generation and epoch, be recent, and keep a live
        // handoff context. The negated < also rejects a NaN cutoff.
        if (last == null || physical == null || direct == null
                || !compatiblePreviousPresentation(last, current)
                || last.snapshot().directVisibility().openSampleCount() <= 0
                || last.control().recoveryAllocation().recoverablePower() <= 1.0e-9
                || last.control().groupPresentation() == null
                || last.control().groupPresentation().transfer() != null
                || last.control().renderPlan().routes().size() != 1
                || !last.control().onlyPhysicalContributions()
                || physical.presentation() != last.control().groupPresentation()
                || direct.presentation() != physical.presentation()
                || direct.sourceId() != physical.sourceId()
                || direct.generation() != physical.generation()
                || direct.contextEpoch() != physical.contextEpoch()
                || !recent(now, physical.nanos()) || !recent(now, direct.nanos())
                || physical.spectralDomain() == null
                || !MultipathAudioRenderer.currentHandoffContext(physical.sourceId(),
                        physical.generation(), physical.contextEpoch())
                || !MultipathAudioRenderer.compatibleHandoffDomain(
                        physical.sourceId(), physical.generation(), physical.spectralDomain())
                || !(draft.environmentalDirectCutoff() < direct.value().cutoff())) return null;
        // Safe to take the first route because both plans were checked to hold exactly one.
        var incoming = draft.renderPlan().routes().getFirst();
        var route = incoming.candidate();
        var previousRoute = last.control().renderPlan().routes().getFirst().candidate();
        var presented = physical.presentation().stateAt(route.stableId(), physical.nanos());
        // Example: routeCutoff 0.8, far-field multiplier 0.9 and terrain multiplier 0.5 give
        // min(0.8, 0.45) = 0.45.
        double hf = Math.min(incoming.routeCutoff(),
                draft.farFieldCutoffMultiplier() * draft.distantTerrainCutoffMultiplier());
        // The presented state is sampled at the physical confirmation time. The new route must be
        // louder and brighter than it and than the environmental direct cutoff. Both routes need
        // zero excess length, proven exterior evidence, and the same canonical aperture id.
        if (presented == null || !(presented.gain() > 0.0)
                || !(incoming.gain() > presented.gain())
                || !(hf > draft.environmentalDirectCutoff())
                || !(hf > presented.cutoff()) || route.excessLength() != 0.0
                || previousRoute.excessLength() != 0.0
                || !PropellerExposureRecovery.isProvenPhysicalExterior(route)
                || !Objects.equals(route.exteriorEvidence().canonicalAperture()
                        .canonicalApertureId(), previousRoute.exteriorEvidence()
                        .canonicalAperture().canonicalApertureId())) return null;
        // Scans receiver observations for one that measured this exact route for this group and
        // emitter.
        for (var observation : current.exteriorReceiverVoicing()) {
            var key = observation.key();
            // Age is counted in game ticks. Example: published 1005, produced 998 gives 7, which
            // is accepted; produced 1006 gives -1, which is rejected. The accepted range is 0 to
            // 10 inclusive.
            long age = current.publishedGameTime() - observation.producedTick();
            // An observation qualifies only if it is measured, not a fallback, has complete direct
            // sampling, a finite exterior HF and a final route HF of at least hf. Its key must
            // match group, domain, source host, owner token, aperture and the exact current member
            // generations.
            if (!route.stableId().equals(observation.routeId()) || !observation.available()
                    || observation.fallback() || !"measured".equals(observation.reason())
                    || age < 0L || age > 10L
                    || observation.totalDirectSamples() <= 0
                    || observation.completedDirectSamples()
                            != observation.totalDirectSamples()
                    || observation.completedExposureDirections() <= 0
                    || observation.worldReceiver() == null
                    || !Double.isFinite(observation.exteriorReceiverHf())
                    || observation.finalRouteHf() < hf || key == null
                    || key.sourceId() != current.canonicalSourceId()
                    || !Objects.equals(key.groupId(), state.multipathGroupId)
                    || !Objects.equals(key.domain(), current.acousticDomain())
                    || !Objects.equals(key.sourceHost(), current.emitterGeometry().acousticSpaceId())
                    || key.physicalOwnerToken() != current.physicalOwnerToken()
                    || !Objects.equals(key.apertureLifecycle(),
                            route.exteriorEvidence().canonicalAperture().canonicalApertureId())
                    || key.members().size() != current.members().size()
                    || current.members().stream().anyMatch(member -> !Objects.equals(
                            key.members().get(member.sourceId()), member.sourceGeneration()))
                    || !Objects.equals(key.members().get(key.sourceId()),
                            key.sourceGeneration())) continue;
            // The first qualifying observation wins; the returned id is the single incoming
            // route's id, not the observation's.
            return route.stableId();
        }
        // Reached when no observation passes; the caller gets no seed.
        return null;
    }

    /**
     * The same identity test as matches, minus publisher generation and loop kind, so a
     * republished but otherwise identical group still counts as compatible.
     */
    private static boolean compatiblePreviousPresentation(LastSuccessfulTransportControl last,
            ControlSnapshot current) {
        var previous = last.snapshot();
        return Objects.equals(previous.groupId(), current.groupId())
                && Objects.equals(previous.acousticDomain(), current.acousticDomain())
                && previous.physicalOwnerToken() == current.physicalOwnerToken()
                && previous.canonicalSourceId() == current.canonicalSourceId()
                && Objects.equals(previous.canonicalSound(), current.canonicalSound())
                && previous.members().equals(current.members());
    }

    /**
     * A null id or an unknown group does nothing. The direct confirmation is kept, but
     * entryScalarSeedRoute and physical handoff in directPresentation stay off until a new
     * physical confirmation arrives.
     */
    public static void invalidatePhysicalConfirmation(@Nullable String groupId) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state != null) synchronized (state) { state.physicalConfirmation = null; }
    }

    /**
     * Presentation is compared by reference, so an equal but different instance does not own.
     * Other methods call this while already holding the same monitor, which Java permits because
     * monitors are reentrant.
     */
    public static boolean ownsPresentation(String groupId, int sourceId, long generation,
            MultipathAudioRenderer.GroupPresentation presentation) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            var snapshot = state.snapshot;
            return snapshot != null && snapshot.transportControl() != null
                    && (snapshot.transportDisposition() == TransportDisposition.PUBLISHED_CURRENT
                    || snapshot.transportDisposition() == TransportDisposition.REUSED_CURRENT)
                    && snapshot.transportControl().groupPresentation() == presentation
                    && snapshot.members().stream().anyMatch(member -> member.sourceId() == sourceId
                            && member.sourceGeneration() == generation);
        }
    }

    /**
     * Carries the tuning generation and lifecycle it was built under, so the next call can detect
     * changes against it.
     */
    public record NativePublication(PropellerGroupTransportControl control,
                                    LifecycleAuthority lifecycle, long tuningGeneration,
                                    Vec3 sourcePosition, Vec3 listenerPosition) {}

    /** Returns the current control for the owning source, or null when it or the lifecycle changed. */
    public static @Nullable NativePublication currentNativePublication(String groupId, int sourceId,
            long generation, @Nullable NativePublication previous) {
        // A null id or an unknown group yields null without locking anything.
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return null;
        synchronized (state) {
            var snapshot = state.snapshot;
            // Since && binds tighter than ||, the comparisons with previous run only when previous
            // is non-null. The root identity is compared by reference, and a cleared root identity
            // always yields null.
            if (snapshot == null || snapshot.transportControl() == null
                    || state.lifecycleAuthority == null || !ownsPresentation(groupId, sourceId,
                    generation, snapshot.transportControl().groupPresentation())
                    || state.tuningGeneration != SoundPhysicsConfig.clientReloadGeneration()
                    || state.lifecycleAuthority.acousticDomain().rootIdentity().get() == null
                    || previous != null && (previous.tuningGeneration() != state.tuningGeneration
                            || state.lifecycleAuthority.firstDifferenceReason(previous.lifecycle())
                                    != null
                            || state.lifecycleAuthority.acousticDomain().rootIdentity().get()
                                    != previous.lifecycle().acousticDomain().rootIdentity().get())) {
                return null;
            }
            // Positions come from the same snapshot as the control, so all three describe one
            // publication.
            return new NativePublication(snapshot.transportControl(), state.lifecycleAuthority,
                    state.tuningGeneration, snapshot.emitterGeometry().center(),
                    snapshot.listenerPosition());
        }
    }

    /** Records a physical presentation only while it matches the latest recent direct confirmation. */
    public static boolean confirmPhysicalPresentation(String groupId, int sourceId, long generation,
            long contextEpoch, long now,
            MultipathAudioRenderer.GroupPresentation presentation, double portalPower,
            double portalHighPower,
            @Nullable MultipathAudioRenderer.HandoffSpectralDomain domain) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            // Once this passes, state.snapshot and its transport control are non-null, which the
            // next lines rely on.
            if (!ownsPresentation(groupId, sourceId, generation, presentation)) return false;
            var direct = state.directConfirmation;
            var control = state.snapshot.transportControl();
            // The physical confirmation must pair with the latest direct confirmation: same
            // source, generation, presentation object and context epoch, still recent. Every route
            // in the presentation must be selected.
            if (direct == null || direct.sourceId() != sourceId
                    || direct.generation() != generation || direct.presentation() != presentation
                    || !recent(now, direct.nanos())
                    || direct.contextEpoch() != contextEpoch
                    || !control.onlyPhysicalContributions()
                    || presentation.routes().stream().anyMatch(route -> !route.selected())) {
                return false;
            }
            // Example: direct gain 0.6 gives body 0.36; portal power 0.2 gives total 0.56. Against
            // a target power of 0.5 this is rejected, because 0.56 exceeds 0.5 plus the 2e-8
            // tolerance.
            double body = Math.pow(direct.value().gain(), 2.0);
            double total = body + portalPower;
            if (!Double.isFinite(portalPower) || portalPower < 0.0
                    || !Double.isFinite(portalHighPower) || portalHighPower < 0.0
                    || total <= 0.0
                    || total > control.recoveryAllocation().targetPower() + 2.0e-8) return false;
            // With direct cutoff 0.5, highPower is 0.36 × 0.25 = 0.09 plus portal high power; the
            // timestamp is the caller's now.
            state.physicalConfirmation = new PhysicalConfirmation(sourceId, generation,
                    contextEpoch, now, presentation, total,
                    body * Math.pow(direct.value().cutoff(), 2.0) + portalHighPower, domain);
            return true;
        }
    }

    /**
     * Records the direct gain and cutoff applied for the current group generation. Confirmations
     * older than the stored one are rejected.
     */
    public static boolean confirmDirect(String groupId, int sourceId, long generation, long nowNanos,
            float gain, float cutoff,
            MultipathAudioRenderer.GroupPresentation presentation) {
        var state = GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            if (!ownsPresentation(groupId, sourceId, generation, presentation)) return false;
            // A single slot serves the whole group. A confirmation with an earlier timestamp than
            // the stored one is refused, while an equal timestamp replaces it.
            if (state.directConfirmation != null
                    && nowNanos < state.directConfirmation.nanos()) return false;
            // Replacing the direct confirmation does not clear the physical one;
            // confirmPhysicalPresentation and the seeding code recheck that they pair up.
            state.directConfirmation = new DirectConfirmation(sourceId, generation,
                    MultipathAudioRenderer.currentContextEpoch(), nowNanos,
                    new PropellerDirectClearingResponse.Value(gain, cutoff), presentation);
            var snapshot = state.snapshot;
            // The applied values are forwarded to large-emitter occlusion only when the current
            // presentation actually carries a direct envelope.
            if (snapshot.transportControl() != null
                    && snapshot.transportControl().groupPresentation() != null
                    && snapshot.transportControl().groupPresentation().direct() != null) {
                PropellerLargeEmitterOcclusion.confirmFinalDirect(snapshot.canonicalSourceId(),
                        snapshot.emitterGeometry().center(), snapshot.listenerPosition(),
                        snapshot.publishedGameTime(), snapshot.directVisibility().effectiveOcclusion(),
                        gain, cutoff);
            }
            return true;
        }
    }

    /** Whether the given direct envelope belongs to the current presentation of a member source. */
    public static boolean ownsDirectPresentation(String groupId, int sourceId, long generation,
            PropellerDirectClearingResponse.Envelope envelope) {
        if (groupId == null) return false;
        var state = GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            var snapshot = state.snapshot;
            var control = snapshot == null ? null : snapshot.transportControl();
            // The envelope is compared by reference against the current presentation's direct
            // envelope.
            return control != null && control.groupPresentation() != null
                    && control.groupPresentation().direct() == envelope
                    && snapshot.members().stream().anyMatch(member -> member.sourceId() == sourceId
                            && member.sourceGeneration() == generation);
        }
    }

    /**
     * Builds the direct-clearing envelope for a draft that has an eligible clearing and no
     * selected or planned routes; otherwise returns null. The envelope is retargeted from the
     * previous envelope, or from a seed, toward the draft's environmental gain and cutoff.
     */
    private static @Nullable PropellerDirectClearingResponse.Envelope directPresentation(GroupState state,
            ControlSnapshot current, PropellerGroupTransportControl.Draft draft) {
        var clearing = draft.directClearing();
        if (clearing == null || !clearing.eligible()
                || !draft.selectedRoutes().isEmpty() || !draft.renderPlan().routes().isEmpty()) {
            return null;
        }
        var last = state.transport.lastSuccessfulTransportControl();
        var previousControl = last == null ? null : last.control();
        // Presentation continuity wins when it matches the current lifecycle authority; otherwise
        // the last successful control's presentation is used.
        var previousPresentation = state.presentationContinuity != null
                && state.presentationContinuity.matches(state.lifecycleAuthority)
                ? state.presentationContinuity.presentation()
                : previousControl == null ? null : previousControl.groupPresentation();
        var previous = previousPresentation == null ? null
                : previousPresentation.direct();
        long tuning = SoundPhysicsConfig.clientReloadGeneration();
        var target = new PropellerDirectClearingResponse.Value(
                draft.environmentalDirectGain(), draft.environmentalDirectCutoff());
        // The default seed is the last control's environmental values, or the target itself when
        // there is no previous control.
        var seed = previousControl == null ? target
                : new PropellerDirectClearingResponse.Value(
                        previousControl.environmentalDirectGain(),
                        previousControl.environmentalDirectCutoff());
        var confirmation = state.directConfirmation;
        // With no previous envelope, a direct confirmation from a current member source replaces
        // the seed with the values actually applied.
        if (previous == null && confirmation != null && current.members().stream().anyMatch(member ->
                member.sourceId() == confirmation.sourceId()
                        && member.sourceGeneration() == confirmation.generation())) {
            seed = confirmation.value();
        }
        var physical = state.physicalConfirmation;
        // The default handoff record explains why no seeding happened. Its age is -1 and its power
        // is 0 when no physical confirmation exists.
        var handoff = new PropellerDirectClearingResponse.HandoffSeed(
                false,
                physical == null ? "no_successful_previous_physical_presentation"
                        : "previous_presentation_incompatible_or_stale",
                "not_seeded",
                physical == null ? 0L : physical.nanos(),
                physical == null ? -1L : PropellerDirectClearingResponse.nowNanos() - physical.nanos(),
                current.acousticDomain(),
                physical == null ? 0.0 : physical.power());
        // Seeding from the physical presentation needs no previous envelope, a compatible previous
        // snapshot, and the same presentation object. Both timestamps must be recent, the tick gap
        // must be 0 to 7, the source must still be a member, the handoff context must be live, and
        // any transfer must be current.
        if (previous == null && physical != null && last != null
                && compatiblePreviousPresentation(last, current)
                && physical.presentation() == previousPresentation
                && recent(PropellerDirectClearingResponse.nowNanos(), physical.nanos())
                && recent(PropellerDirectClearingResponse.nowNanos(), last.snapshot().publishedNanos())
                && current.publishedGameTime() >= last.snapshot().publishedGameTime()
                && current.publishedGameTime() - last.snapshot().publishedGameTime() <= 7L
                && current.members().stream().anyMatch(member ->
                        member.sourceId() == physical.sourceId()
                                && member.sourceGeneration() == physical.generation())
                && MultipathAudioRenderer.currentHandoffContext(physical.sourceId(),
                        physical.generation(), physical.contextEpoch())
                && (previousPresentation.transfer() == null
                        || previousPresentation.transfer().currentConfiguration())) {
            // Example: physical power 0.5, target power 0.4 and target gain 0.7 (0.49) give power
            // 0.4, so the seed gain is sqrt(0.4) ≈ 0.632.
            double power = Math.min(physical.power(), Math.min(
                    draft.recoveryAllocation().targetPower(), Math.pow(target.gain(), 2.0)));
            float hf = seed.cutoff();
            boolean spectralCompatible = false;
            if (physical.spectralDomain() != null
                    && MultipathAudioRenderer.compatibleHandoffDomain(physical.sourceId(),
                            physical.generation(), physical.spectralDomain())) {
                // Example: highPower 0.18 over power 0.5 gives sqrt(0.36) = 0.6, capped by the
                // target cutoff. Without a compatible spectral domain, the seed cutoff is kept.
                hf = (float) Math.min(target.cutoff(), Math.sqrt(
                        Math.max(0.0, physical.highPower() / physical.power())));
                spectralCompatible = true;
            }
            seed = new PropellerDirectClearingResponse.Value(
                    (float) Math.sqrt(Math.max(0.0, power)), hf);
            handoff = new PropellerDirectClearingResponse.HandoffSeed(true,
                    "recent_confirmed_physical_presentation",
                    spectralCompatible ? "intrinsic_with_nonnegative_excess"
                            : "native_domain_unavailable_or_changed",
                    physical.nanos(),
                    PropellerDirectClearingResponse.nowNanos() - physical.nanos(),
                    current.acousticDomain(),
                    physical.power());
        }
        // A config reload since the previous envelope discards it and restarts from the target,
        // overwriting any seed chosen above.
        if (previous != null && previous.tuningGeneration() != tuning) {
            previous = null;
            seed = target;
        }
        var response = PropellerDirectClearingResponse.retarget(previous, seed, target,
                PropellerDirectClearingResponse.nowNanos(), tuning, clearing).ownedBy(current.groupId());
        // The handoff record is attached only when the envelope starts fresh, that is, with no
        // previous envelope.
        return previous == null ? response.withHandoff(handoff) : response;
    }

    public record EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                   boolean largeEmitter, boolean basisFallback, double rpm,
                                   String acousticSpaceId, long physicalOwnerToken,
                                   int directSamples, int routeSampleLimit, double centerWeight,
                                   double innerRadiusFactor, double outerRadiusFactor,
                                   double angularPhase, @Nullable Vec3 worldTangent,
                                   @Nullable PropellerEmitterObservation.LocalFrame localFrame) {
        /**
         * A null or blank space id becomes "unknown", which complete() then rejects.
         */
        public EmitterAuthority {
            acousticSpaceId = acousticSpaceId == null || acousticSpaceId.isBlank()
                    ? "unknown" : acousticSpaceId;
        }

        /**
         * Convenience overload with no local frame.
         */
        public EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                boolean largeEmitter, boolean basisFallback, double rpm,
                                String acousticSpaceId, long physicalOwnerToken,
                                int directSamples, int routeSampleLimit, double centerWeight,
                                double innerRadiusFactor, double outerRadiusFactor,
                                double angularPhase, @Nullable Vec3 worldTangent) {
            this(center, sampleCenter, axis, radius, largeEmitter, basisFallback, rpm,
                    acousticSpaceId, physicalOwnerToken, directSamples, routeSampleLimit,
                    centerWeight, innerRadiusFactor, outerRadiusFactor, angularPhase,
                    worldTangent, null);
        }

        /**
         * Convenience overload with neither world tangent nor local frame.
         */
        public EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                boolean largeEmitter, boolean basisFallback, double rpm,
                                String acousticSpaceId, long physicalOwnerToken,
                                int directSamples, int routeSampleLimit, double centerWeight,
                                double innerRadiusFactor, double outerRadiusFactor,
                                double angularPhase) {
            this(center, sampleCenter, axis, radius, largeEmitter, basisFallback, rpm,
                    acousticSpaceId, physicalOwnerToken, directSamples, routeSampleLimit,
                    centerWeight, innerRadiusFactor, outerRadiusFactor, angularPhase, null);
        }

        /**
         * The axis must be non-degenerate (squared length above 1e-12), the radius positive, both
         * sample counts positive and the space id known. The remaining scalars only need to be
         * finite.
         */
        boolean complete() {
            return isFinite(center) && isFinite(sampleCenter) && isFinite(axis)
                    && axis.lengthSqr() > 1.0e-12 && Double.isFinite(radius)
                    && radius > 0.0 && Double.isFinite(rpm) && directSamples > 0
                    && routeSampleLimit > 0 && Double.isFinite(centerWeight)
                    && Double.isFinite(innerRadiusFactor)
                    && Double.isFinite(outerRadiusFactor)
                    && Double.isFinite(angularPhase)
                    && !"unknown".equals(acousticSpaceId);
        }
    }

    /**
     * valid() requires both values to be finite and within 0 to 1 inclusive; NaN fails the
     * finiteness test.
     */
    public record EnvironmentalDirectBaseline(float cutoff, float gain) {
        public boolean valid() {
            return Float.isFinite(cutoff) && Float.isFinite(gain)
                    && cutoff >= 0.0F && cutoff <= 1.0F && gain >= 0.0F && gain <= 1.0F;
        }
    }

}
