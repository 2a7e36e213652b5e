/*
 * Holds per-group control state for propeller sound loops, plus the immutable value types that
 * decide whether earlier acoustic results still apply to the current request. Request and
 * authority records normalize themselves when built: null strings become "unknown" and member
 * lists are sorted and made unmodifiable, so list equality ignores the caller's ordering.
 * LifecycleAuthority yields a single first-difference reason in a fixed priority order. When rich
 * diagnostics are requested, lifecycleDifference and snapshotRequestDifference instead gather
 * every changed field through AuthorityDifferenceCollector. Domain roots and scene geometry are
 * held by weak reference, so identity comparisons succeed only while those objects are still
 * reachable.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EnvironmentalReflectionField;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Only nested types and static helpers appear here; the mutable per-group state lives in
 * GroupState instances, and everything else is an immutable record.
 */
public final class PropellerGroupControlEpoch {

    /**
     * Ties a group presentation and its mouth constraints to the lifecycle authority that was
     * current when they were produced.
     */
    private record PresentationContinuity(
            LifecycleAuthority authority,
            MultipathAudioRenderer.GroupPresentation presentation,
            Map<String, ApertureMouthConstraint> constraints) {
        // Continuity holds only while the group, owner, live domain root and space agree
        // and at least one shared member is still the current generation.
        boolean matches(LifecycleAuthority current) {
            if (current == null) return false;
            // The root is read once; if the domain root has been collected, get() returns null and
            // continuity fails even when every id still agrees.
            Object root = authority.acousticDomain().rootIdentity().get();
            // Roots are compared by reference, not equals. The member test calls List.contains for
            // each current member, so its cost grows with the product of the two list sizes.
            return authority.stableGroupId() == current.stableGroupId()
                    && authority.physicalOwnerToken() == current.physicalOwnerToken()
                    && root != null
                    && root == current.acousticDomain().rootIdentity().get()
                    && Objects.equals(authority.sourceAcousticSpaceId(), current.sourceAcousticSpaceId())
                    && current.members().stream().anyMatch(member -> authority.members().contains(member)
                            && AudioSourceLifecycle.isCurrentGeneration(member.sourceId(),
                                    member.sourceGeneration()));
        }
    }

    /**
     * Records a direct-clearing result together with the source id, generation, context epoch and
     * time it was taken at; the presentation may be absent.
     */
    private record DirectConfirmation(
            int sourceId,
            long generation,
            long contextEpoch,
            long nanos,
            PropellerDirectClearingResponse.Value value,
            @Nullable MultipathAudioRenderer.GroupPresentation presentation) {
    }

    /**
     * Physical confirmation: the presentation is required here, alongside overall and high-band
     * power and an optional spectral handoff domain.
     */
    private record PhysicalConfirmation(
            int sourceId,
            long generation,
            long contextEpoch,
            long nanos,
            MultipathAudioRenderer.GroupPresentation presentation,
            double power,
            double highPower,
            @Nullable MultipathAudioRenderer.HandoffSpectralDomain spectralDomain) {
    }

    /**
     * Mutable bookkeeping for one group. Fields start empty or at their defaults and are replaced
     * as reflection, confirmation, lifecycle and transport results arrive.
     */
    private static final class GroupState {
        @Nullable private EpochAuthority rawAuthority;
        @Nullable private RawDirectEvidence rawDirect;
        private long reflectionEpoch;
        @Nullable private ReflectionAuthority reflectionAuthority;
        @Nullable private EnvironmentalReflectionField reflectionField;
        @Nullable private TerminalReflectionPlan terminalReflections;
        /**
         * Placeholder strings are used until a reflection evaluation writes a real reason or
         * difference.
         */
        private String reflectionReason = "not_evaluated";
        private String reflectionDifference = "none";
        private long reflectionPublications;
        private long reflectionRevocations;
        /**
         * Starts at -1 rather than 0, unlike the other counters.
         */
        private long lastReflectionPublication = -1L;
        @Nullable private ControlSnapshot snapshot;
        @Nullable private DirectConfirmation directConfirmation;
        @Nullable private PhysicalConfirmation physicalConfirmation;
        @Nullable private LifecycleAuthority lifecycleAuthority;
        private long tuningGeneration;
        @Nullable private EnvironmentalCaptureAuthority captureAuthority;
        /**
         * Membership uses MemberKey record equality: source id, generation and loop kind must all
         * match.
         */
        private final Set<MemberKey> consumed = new HashSet<>();
        /**
         * Starts from empty() so it is never null; later updates swap in new immutable copies.
         */
        private PropellerGroupTransportState transport = PropellerGroupTransportState.empty();
        @Nullable private PresentationContinuity presentationContinuity;
        @Nullable private String multipathGroupId;
        private long lastTouchedNanos;
        private String lastFailure = "none";

        /**
         * Maps the request to its member key via memberFor and reports whether that key is already
         * in the consumed set.
         */
        boolean consumedBefore(EpochRequest request) {
            return consumed.contains(memberFor(request));
        }
    }

    /**
     * Immutable transport and presentation state. Each change builds a new instance, so a
     * reference that has been read never changes underneath its reader.
     */
    private record PropellerGroupTransportState(
            long presentationEpoch,
            @Nullable PropellerGroupTransportControl.PresentationSignature presentationSignature,
            Map<String, MultipathRouteSmoother.State> routePresentationStates,
            Map<String, ApertureMouthConstraint> routeMouthConstraints,
            @Nullable PropellerGroupTransportControl lastFundedTransportControl,
            @Nullable LastSuccessfulTransportControl lastSuccessfulTransportControl,
            boolean holdConsumed
    ) {
        /**
         * Null maps become empty, and Map.copyOf makes both maps unmodifiable and detaches them
         * from the caller's map. Map.copyOf throws on null keys or values.
         */
        private PropellerGroupTransportState {
            routePresentationStates = Map.copyOf(routePresentationStates == null
                    ? Map.of() : routePresentationStates);
            routeMouthConstraints = Map.copyOf(routeMouthConstraints == null
                    ? Map.of() : routeMouthConstraints);
        }

        /**
         * Presentation epoch 0, no signature, no route state, no controls, hold not consumed.
         */
        static PropellerGroupTransportState empty() {
            return new PropellerGroupTransportState(0L, null, Map.of(), Map.of(),
                    null, null, false);
        }

        /**
         * Copy that changes only the last funded control; every other component is carried over.
         */
        PropellerGroupTransportState withLastFundedTransportControl(
                @Nullable PropellerGroupTransportControl control) {
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, routePresentationStates, routeMouthConstraints,
                    control, lastSuccessfulTransportControl, holdConsumed);
        }

        /**
         * Copy that changes only the hold-consumed flag.
         */
        PropellerGroupTransportState withHoldConsumed(boolean value) {
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, routePresentationStates, routeMouthConstraints,
                    lastFundedTransportControl, lastSuccessfulTransportControl, value);
        }

        /**
         * Also resets holdConsumed to false, so a hold may be consumed again after a hard
         * invalidation.
         */
        PropellerGroupTransportState clearForHardInvalidation() {
            // Keeps the presentation epoch and signature; drops route state and transport controls.
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, Map.of(), Map.of(), null, null, false);
        }
    }

    /**
     * Pairs a transport control with the snapshot it succeeded under, so it can be reused only
     * while a later snapshot agrees on identity.
     */
    private record LastSuccessfulTransportControl(
            PropellerGroupTransportControl control,
            ControlSnapshot snapshot
    ) {
        /**
         * Returns false for a null current snapshot. Only the listed identity fields are compared,
         * and members use list equality, so it depends on both lists being in the same sorted
         * order.
         */
        boolean matches(@Nullable ControlSnapshot current) {
            ControlSnapshot expected = snapshot;
            return current != null
                    && Objects.equals(expected.groupId(), current.groupId())
                    && Objects.equals(expected.acousticDomain(), current.acousticDomain())
                    && expected.physicalOwnerToken() == current.physicalOwnerToken()
                    && expected.publisherGeneration() == current.publisherGeneration()
                    && expected.canonicalSourceId() == current.canonicalSourceId()
                    && expected.canonicalLoopKind() == current.canonicalLoopKind()
                    && Objects.equals(expected.canonicalSound(), current.canonicalSound())
                    && expected.members().equals(current.members());
        }
    }

    /**
     * Value-keyed identity of one member loop; it is used in sets and in sorted lists.
     */
    public record MemberKey(int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind) {
    }

    /**
     * One source's request for a group epoch, carrying the canonical identity, the member list,
     * the clock and the ownership/domain context.
     */
    public record EpochRequest(
            String groupId,
            int sourceId,
            long sourceGeneration,
            PropellerLoopIdentity.LoopKind loopKind,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            long gameTime,
            long nowNanos,
            String acousticDomain,
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            boolean underwater,
            @Nullable EpochAuthority authority,
            @Nullable String multipathGroupId) {
        /**
         * Normalizes before the fields are assigned, so every accessor returns a non-null group,
         * domain and space id, a sorted members list, and either null or a non-blank multipath id.
         */
        public EpochRequest {
            groupId = groupId == null ? "unknown" : groupId;
            acousticDomain = acousticDomain == null ? "unknown" : acousticDomain;
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
            // A blank id such as "  " becomes null, the same as an absent id.
            multipathGroupId = multipathGroupId == null || multipathGroupId.isBlank()
                    ? null : multipathGroupId;
            members = sortedMembers(members);
        }

        /**
         * Overload without a multipath group id; it forwards null, which the canonical constructor
         * keeps as null.
         */
        public EpochRequest(String groupId, int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind, int canonicalSourceId,
                            PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            @Nullable ResourceLocation canonicalSound, List<MemberKey> members,
                            long gameTime, long nowNanos, String acousticDomain,
                            long physicalOwnerToken, String sourceAcousticSpaceId,
                            boolean underwater, @Nullable EpochAuthority authority) {
            this(groupId, sourceId, sourceGeneration, loopKind, canonicalSourceId,
                    canonicalLoopKind, canonicalSound, members, gameTime, nowNanos,
                    acousticDomain, physicalOwnerToken, sourceAcousticSpaceId,
                    underwater, authority, null);
        }

        /**
         * Null becomes an empty list. Sorting is by source id, then generation, then the loop
         * kind's enum order. For example, (7,2),(3,5),(7,1) becomes (3,5),(7,1),(7,2). List.copyOf
         * rejects null elements and returns an unmodifiable list.
         */
        private static List<MemberKey> sortedMembers(List<MemberKey> values) {
            List<MemberKey> sorted = new ArrayList<>(values == null ? List.of() : values);
            sorted.sort(Comparator
                    .comparingInt(MemberKey::sourceId)
                    .thenComparingLong(MemberKey::sourceGeneration)
                    .thenComparing(MemberKey::loopKind));
            return List.copyOf(sorted);
        }
    }

    /**
     * Target values for one route's presentation: gain, cutoff, route air, position, and optional
     * mouth and visible-segment constraints.
     */
    private record PresentationTarget(
            double gain,
            double cutoff,
            double routeAir,
            Vec3 position,
            @Nullable ApertureMouthConstraint mouthConstraint,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint) {
    }

    /**
     * Result of advancing presentation: new per-route smoother states and constraints, plus the
     * resulting group presentation.
     */
    private record PresentationAdvance(
            Map<String, MultipathRouteSmoother.State> states,
            Map<String, ApertureMouthConstraint> constraints,
            MultipathAudioRenderer.GroupPresentation presentation) {
    }

    /**
     * Lifecycle identity of a group; it is compared against the previous authority to decide
     * whether cached results survive.
     */
    public record LifecycleAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            DomainLifecycleAuthority acousticDomain) {
        /**
         * Uses the same member sort and the same "unknown" space default as EpochRequest, so the
         * two kinds of member lists compare alike.
         */
        public LifecycleAuthority {
            members = EpochRequest.sortedMembers(members);
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Checks run in a fixed priority and the first hit wins. For example, if both the
         * membership revision and the owner token differ, the result is
         * "membership_revision_changed". Returns null when nothing differs.
         */
        @Nullable String firstDifferenceReason(@Nullable LifecycleAuthority previous) {
            if (previous == null) return "lifecycle_authority_unavailable";
            if (stableGroupId != previous.stableGroupId) return "group_identity_changed";
            if (membershipRevision != previous.membershipRevision) return "membership_revision_changed";
            if (canonicalSourceId != previous.canonicalSourceId
                    || canonicalLoopKind != previous.canonicalLoopKind
                    || !Objects.equals(canonicalSound, previous.canonicalSound)) {
                return "group_identity_changed";
            }
            // currentGenerationChanged decides between labelling a member-list change as a
            // generation change or as a membership change.
            if (!members.equals(previous.members)) {
                return currentGenerationChanged(previous.members, members)
                        ? "generation_changed" : "membership_changed";
            }
            if (physicalOwnerToken != previous.physicalOwnerToken
                    || !Objects.equals(sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return "ownership_changed";
            }
            // A domain change counts only when provenDifferent confirms it, so an unknown or
            // collected root never yields this reason.
            return acousticDomain.provenDifferent(previous.acousticDomain)
                    ? "acoustic_domain_changed" : null;
        }

        /**
         * Apart from a null previous, the result comes from lifecycleDifference, which returns
         * null whenever rich diagnostics are off, even if fields differ. firstDifferenceReason
         * does not depend on diagnostics.
         */
        @Nullable AuthorityDifference firstDifference(@Nullable LifecycleAuthority previous) {
            if (previous == null) {
                return AuthorityDifference.of("lifecycle_authority_unavailable",
                        "lifecycle_authority", null, null, false);
            }
            return lifecycleDifference(previous, this);
        }
    }

    /**
     * Makes nine add calls in the same priority order as firstDifferenceReason. The collector
     * records every changed field name but keeps the reason and values of the first one.
     */
    @Nullable private static AuthorityDifference lifecycleDifference(
            LifecycleAuthority oldAuthority, LifecycleAuthority current) {
        if (!richDiagnosticsRequested()) return null;
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        differences.add("group_identity_changed", "stable_group_id",
                oldAuthority.stableGroupId(), current.stableGroupId(), true,
                oldAuthority.stableGroupId() != current.stableGroupId());
        differences.add("membership_revision_changed", "membership_revision",
                oldAuthority.membershipRevision(), current.membershipRevision(), true,
                oldAuthority.membershipRevision() != current.membershipRevision());
        differences.add("group_identity_changed", "canonical_source_id",
                oldAuthority.canonicalSourceId(), current.canonicalSourceId(), true,
                oldAuthority.canonicalSourceId() != current.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                oldAuthority.canonicalLoopKind(), current.canonicalLoopKind(), true,
                oldAuthority.canonicalLoopKind() != current.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                oldAuthority.canonicalSound(), current.canonicalSound(), true,
                !Objects.equals(oldAuthority.canonicalSound(), current.canonicalSound()));
        boolean membersChanged = !oldAuthority.members().equals(current.members());
        boolean generationChanged = membersChanged && currentGenerationChanged(
                oldAuthority.members(), current.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                oldAuthority.members(), current.members(), true, membersChanged);
        differences.add("ownership_changed", "physical_owner_token",
                oldAuthority.physicalOwnerToken(), current.physicalOwnerToken(), false,
                oldAuthority.physicalOwnerToken() != current.physicalOwnerToken());
        differences.add("ownership_changed", "source_acoustic_space_id",
                oldAuthority.sourceAcousticSpaceId(), current.sourceAcousticSpaceId(), false,
                !Objects.equals(oldAuthority.sourceAcousticSpaceId(),
                        current.sourceAcousticSpaceId()));
        // Old and new values are recorded as null for the domain root; only the provenDifferent
        // outcome is reported.
        differences.add("acoustic_domain_changed", "acoustic_domain_root", null, null, false,
                current.acousticDomain().provenDifferent(oldAuthority.acousticDomain()));
        return differences.build();
    }

    /**
     * Returns fromAuthority unchanged when diagnostics are off or there is no old snapshot.
     * Otherwise it compares the snapshot with the request, checking members first, and falls back
     * to fromAuthority only if none of these fields changed.
     */
    @Nullable private static AuthorityDifference snapshotRequestDifference(
            @Nullable ControlSnapshot oldSnapshot, EpochRequest request,
            @Nullable AuthorityDifference fromAuthority) {
        if (!richDiagnosticsRequested() || oldSnapshot == null) return fromAuthority;
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        boolean membersChanged = !oldSnapshot.members().equals(request.members());
        boolean generationChanged = membersChanged
                && currentGenerationChanged(oldSnapshot.members(), request.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                oldSnapshot.members(), request.members(), true, membersChanged);
        differences.add("group_identity_changed", "canonical_source_id",
                oldSnapshot.canonicalSourceId(), request.canonicalSourceId(), true,
                oldSnapshot.canonicalSourceId() != request.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                oldSnapshot.canonicalLoopKind(), request.canonicalLoopKind(), true,
                oldSnapshot.canonicalLoopKind() != request.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                oldSnapshot.canonicalSound(), request.canonicalSound(), true,
                !Objects.equals(oldSnapshot.canonicalSound(), request.canonicalSound()));
        differences.add("ownership_changed", "physical_owner_token",
                oldSnapshot.physicalOwnerToken(), request.physicalOwnerToken(), false,
                oldSnapshot.physicalOwnerToken() != request.physicalOwnerToken());
        // The snapshot's space id is taken from its emitter geometry, since the snapshot is
        // compared with the request's source space.
        differences.add("ownership_changed", "source_acoustic_space_id",
                oldSnapshot.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId(), false,
                !Objects.equals(oldSnapshot.emitterGeometry().acousticSpaceId(),
                        request.sourceAcousticSpaceId()));
        AuthorityDifference specific = differences.build();
        return specific == null ? fromAuthority : specific;
    }

    /**
     * Accumulates the changed field names in call order; the reason, values and membership flag of
     * the first changed field are frozen on arrival.
     */
    private static final class AuthorityDifferenceCollector {
        private final ArrayList<String> fields = new ArrayList<>(8);
        @Nullable private String reason;
        @Nullable private String firstField;
        @Nullable private Object previous;
        @Nullable private Object current;
        private boolean membership;

        private void add(String nextReason, String nextField, @Nullable Object oldValue,
                         @Nullable Object newValue, boolean membership, boolean changed) {
            // Unchanged fields are ignored, and at most 16 names are kept. The shown callers make
            // at most nine calls, so the cap is not reached by them.
            if (!changed || fields.size() >= 16) return;
            fields.add(nextField);
            if (firstField == null) {
                reason = nextReason; firstField = nextField; this.previous = oldValue;
                this.current = newValue; this.membership = membership;
            }
        }

        /**
         * Null when no field changed; the three trailing detailed arguments are always passed as
         * null.
         */
        @Nullable private AuthorityDifference build() {
            return firstField == null ? null : AuthorityDifference.detailed(reason, firstField,
                    previous, current, List.copyOf(fields), membership, null, null, null);
        }
    }

    /**
     * Weakly holds a domain root. The known flag records whether a root existed at capture, which
     * is distinct from a reference that has since been cleared.
     */
    public record DomainLifecycleAuthority(
            WeakReference<Object> rootIdentity,
            boolean known) {
        /**
         * A null domain or a null root yields known=false, which never proves a difference.
         */
        static DomainLifecycleAuthority capture(@Nullable AcousticDomainKey domain) {
            Object root = domain == null ? null : domain.rootIdentity();
            return new DomainLifecycleAuthority(new WeakReference<>(root), root != null);
        }

        /**
         * Reports a difference only when both sides were known, both roots are still alive, and
         * they are distinct objects. If either root has been collected, it returns false.
         */
        boolean provenDifferent(@Nullable DomainLifecycleAuthority older) {
            if (!known || older == null || !older.known) return false;
            Object current = rootIdentity.get();
            Object previous = older.rootIdentity.get();
            return current != null && previous != null && current != previous;
        }
    }

    /**
     * Copies an EpochAuthority's environmental inputs into a record so they can be compared later
     * without holding the authority itself.
     */
    private record EnvironmentalCaptureAuthority(
            String acousticDomain,
            SceneCaptureAuthority scene,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            Vec3 sourceWorldPosition,
            Vec3 sourceLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket sourceGeometry,
            Vec3 listenerWorldPosition,
            Vec3 listenerLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket listenerGeometry,
            EmitterAuthority emitter,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            long tuningGeneration) {
        static EnvironmentalCaptureAuthority capture(EpochAuthority authority) {
            // Each capture increments the detailed-snapshot diagnostic counter before the record
            // is built.
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            // The acoustic domain is stored only by its diagnostic name, not as the key object.
            return new EnvironmentalCaptureAuthority(authority.acousticDomain().diagnosticName(),
                    SceneCaptureAuthority.capture(authority.scene()), authority.scenePoseVersion(),
                    authority.sceneTopologyVersion(), authority.relativePoseSignature(),
                    authority.relativePoseRequired(),
                    authority.sourceWorldPosition(), authority.sourceLocalPosition(),
                    authority.sourceGeometry(), authority.listenerWorldPosition(),
                    authority.listenerLocalPosition(), authority.listenerGeometry(),
                    authority.emitter(), authority.sourceUnderwater(), authority.listenerUnderwater(),
                    authority.tuningGeneration());
        }
    }

    /**
     * Weakly holds the scene geometry, while keeping its class name and identity hash so they can
     * still be read after the geometry is collected.
     */
    private record SceneCaptureAuthority(
            WeakReference<Object> geometryIdentity,
            @Nullable String geometryIdentityClass,
            int geometryIdentityHash,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason) {
        static SceneCaptureAuthority capture(PropellerLargeEmitterOcclusion.DirectSceneAuthority value) {
            Object geometry = value.geometryIdentity();
            // A null geometry gives a null class name and hash 0, and a weak reference to null.
            return new SceneCaptureAuthority(new WeakReference<>(geometry),
                    geometry == null ? null : geometry.getClass().getName(),
                    geometry == null ? 0 : System.identityHashCode(geometry), value.sceneType(),
                    value.sublevelAware(), value.providerFallback(), value.fallbackReason());
        }
    }

}
