/*
 * Captures, validates and compares snapshots of a propeller sound group's control state, so a
 * caller can tell whether a new snapshot still matches an earlier one and, if not, why.
 * EpochAuthority holds the group identity, membership, ownership, acoustic domain, scene and
 * geometry fields. completeFor checks it against an EpochRequest, lifecycleAuthority extracts the
 * identity-and-ownership subset, and firstDifference walks the fields in a fixed priority order.
 * Difference records are built only when richDiagnosticsRequested() is true, and each one built is
 * counted through SoundPhysicsPerfDiagnostics. Domain roots and scene geometry identities are held
 * through WeakReference, so a stored snapshot does not keep them reachable.
 */
package com.brivenia.soundphysics.propeller;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Serves as a namespace only: the class is final and declares no instance fields, just nested
 * records and static helpers.
 */
public final class PropellerGroupControlEpoch {
    /**
     * Names one group member. Record equality over all three components is what makes two member
     * lists equal, so the same source id with a new generation counts as a different member.
     */
    public record MemberKey(
            int sourceId,
            long sourceGeneration,
            PropellerLoopIdentity.LoopKind loopKind
    ) {
    }

    /**
     * Remembers the acoustic domain's root object weakly, plus whether one was present at capture
     * time, so a later capture can be compared against it without holding the root alive.
     */
    public record DomainLifecycleAuthority(WeakReference<Object> rootIdentity, boolean known) {
        static DomainLifecycleAuthority capture(@Nullable AcousticDomainKey domain) {
            // A null domain and a domain whose rootIdentity() is null both end up with known set
            // to false.
            Object root = domain == null ? null : domain.rootIdentity();
            return new DomainLifecycleAuthority(new WeakReference<>(root), root != null);
        }

        /**
         * Answers true only on positive proof: both captures must have had a root, and both
         * referents must still be alive.
         */
        boolean provenDifferent(@Nullable DomainLifecycleAuthority previous) {
            // An unknown side means nothing can be proven, so the answer is false rather than
            // true.
            if (!this.known || previous == null || !previous.known) {
                return false;
            }
            Object currentRoot = this.rootIdentity.get();
            Object previousRoot = previous.rootIdentity.get();
            // A cleared reference also yields false. For example, two known captures whose
            // previous root has been collected are not reported as different, even if the roots
            // were distinct objects.
            return currentRoot != null && previousRoot != null && currentRoot != previousRoot;
        }
    }

    /**
     * Plain copy of scene fields for diagnostic output; it holds the geometry identity only as a
     * class name and hash, never the object itself.
     */
    public record SceneIdentityDiagnostics(
            @Nullable String geometryIdentityClass,
            int geometryIdentityHash,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
    }

    /**
     * Describes why two authorities differ: the reason code, the first differing field with both
     * values rendered as strings, every differing field found, whether the change concerns group
     * membership, and optional scene detail.
     */
    public record AuthorityDifference(
            String reason,
            String firstDifferingField,
            @Nullable String previousValue,
            @Nullable String currentValue,
            List<String> allDifferingFields,
            boolean membership,
            @Nullable SceneIdentityDiagnostics previousScene,
            @Nullable SceneIdentityDiagnostics currentScene,
            @Nullable Boolean geometryIdentitySameReference
    ) {
        /**
         * Builds the single-field form used by firstDifference, leaving the three scene parts null
         * and listing only the given field in allDifferingFields.
         */
        @Nullable
        static AuthorityDifference of(
                String reason,
                String field,
                @Nullable Object previous,
                @Nullable Object current,
                boolean membership
        ) {
            // When rich diagnostics are off, no record is built and nothing is counted, so the
            // caller gets null.
            if (richDiagnosticsRequested()) {
                SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
                return new AuthorityDifference(reason, field, diagnosticValue(previous), diagnosticValue(current), List.of(field), membership, null, null, null);
            }
            return null;
        }

        /**
         * Builds the multi-field form. Unlike of, it does not check richDiagnosticsRequested()
         * itself, so both callers in this class check it before calling.
         */
        static AuthorityDifference detailed(
                String reason,
                String field,
                @Nullable Object previous,
                @Nullable Object current,
                List<String> allFields,
                boolean membership,
                @Nullable SceneIdentityDiagnostics previousScene,
                @Nullable SceneIdentityDiagnostics currentScene,
                @Nullable Boolean geometryIdentitySameReference
        ) {
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            // The field list goes through List.copyOf, so later changes to the caller's ArrayList
            // do not reach the record.
            return new AuthorityDifference(
                    reason,
                    field,
                    diagnosticValue(previous),
                    diagnosticValue(current),
                    List.copyOf(allFields),
                    membership,
                    previousScene,
                    currentScene,
                    geometryIdentitySameReference
            );
        }

        /**
         * Turns a compared value into a short string without calling toString on arbitrary
         * objects. Simple values print directly, a few known types get a fixed format, and
         * anything else becomes its class name and unsigned identity hash.
         */
        @Nullable
        private static String diagnosticValue(@Nullable Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof String string) {
                return string;
            }
            if (value instanceof Number || value instanceof Boolean || value instanceof Enum<?>
                    || value instanceof ResourceLocation) {
                return String.valueOf(value);
            }
            if (value instanceof Vec3 vec3) {
                // Vec3 is written component by component, for example x=1.0,y=64.5,z=-3.0.
                return "x=" + vec3.x + ",y=" + vec3.y + ",z=" + vec3.z;
            }
            if (value instanceof AcousticDomainKey domain) {
                return "diagnostic_name=" + domain.diagnosticName();
            }
            // Lists such as member lists are rendered item by item, comma separated.
            if (value instanceof List<?> values) {
                StringBuilder result = new StringBuilder();
                // At most 16 items are written, which keeps the text bounded for large groups.
                int limit = Math.min(16, values.size());
                for (int index = 0; index < limit; index++) {
                    if (index > 0) {
                        result.append(',');
                    }
                    Object item = values.get(index);
                    // A MemberKey with source 7 and generation 3 prints as 7@3: followed by the
                    // loop kind's enum name.
                    if (item instanceof MemberKey key) {
                        result.append(key.sourceId()).append('@').append(key.sourceGeneration())
                                .append(':').append(key.loopKind().name());
                    } else {
                        // Other items print as simple class name, '@' and unsigned identity hash;
                        // a null item prints as null@0.
                        result.append(item == null ? "null" : item.getClass().getSimpleName())
                                .append('@').append(item == null ? 0 : Integer.toUnsignedString(System.identityHashCode(item)));
                    }
                }
                // With 20 items, indices 0 to 15 are written and then ,truncated=4 is appended.
                if (values.size() > limit) {
                    result.append(",truncated=").append(values.size() - limit);
                }
                return result.toString();
            }
            // The fallback uses the fully qualified class name, so the text identifies the object
            // but not its contents.
            return value.getClass().getName() + "@" + Integer.toUnsignedString(System.identityHashCode(value));
        }
    }

    /**
     * Stored form of a scene for the environmental comparison. The geometry identity is held
     * weakly, and its class name and identity hash are taken at capture, so the old identity can
     * still be described after the referent is collected.
     */
    private record SceneCaptureAuthority(
            WeakReference<Object> geometryIdentity,
            @Nullable String geometryIdentityClass,
            int geometryIdentityHash,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
        /**
         * A null geometry identity stores a null class name and hash 0.
         */
        static SceneCaptureAuthority capture(PropellerLargeEmitterOcclusion.DirectSceneAuthority authority) {
            Object identity = authority.geometryIdentity();
            return new SceneCaptureAuthority(
                    new WeakReference<>(identity),
                    identity == null ? null : identity.getClass().getName(),
                    identity == null ? 0 : System.identityHashCode(identity),
                    authority.sceneType(),
                    authority.sublevelAware(),
                    authority.providerFallback(),
                    authority.fallbackReason()
            );
        }
    }

    /**
     * Full control snapshot for one group at one moment. Field comparisons between two instances
     * drive firstDifference, and completeFor decides whether the snapshot is usable for a given
     * request.
     */
    public record EpochAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            AcousticDomainKey acousticDomain,
            PropellerLargeEmitterOcclusion.DirectSceneAuthority scene,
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
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            long tuningGeneration
    ) {
        public EpochAuthority {
            // Members are passed through EpochRequest.sortedMembers here, so the list equality in
            // completeFor and firstDifference sees the returned list rather than the one the
            // caller built.
            members = EpochRequest.sortedMembers(members);
            // A null domain becomes AcousticDomainKey.unknown(), which keeps acousticDomain
            // non-null for the known() call in completeFor and the diagnosticName() call in
            // environmentalDifference.
            acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
            // Null and blank ids, such as a string of spaces, both become "unknown", so they
            // compare equal to each other.
            sourceAcousticSpaceId = sourceAcousticSpaceId == null || sourceAcousticSpaceId.isBlank()
                    ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Keeps only the identity, membership and ownership fields, plus a weak capture of the
         * domain root. The scene, pose, geometry, underwater and tuning fields are left out.
         */
        LifecycleAuthority lifecycleAuthority() {
            return new LifecycleAuthority(
                    this.stableGroupId,
                    this.membershipRevision,
                    this.canonicalSourceId,
                    this.canonicalLoopKind,
                    this.canonicalSound,
                    this.members,
                    this.physicalOwnerToken,
                    this.sourceAcousticSpaceId,
                    DomainLifecycleAuthority.capture(this.acousticDomain)
            );
        }

        /**
         * Decides whether this snapshot fully describes the group the request names. Every clause
         * must hold, and the && chain short-circuits, so a null scene, geometry bucket or emitter
         * fails before any of its methods is called. The underwater test takes either side: a
         * source underwater with a dry listener gives true, which must equal request.underwater().
         */
        boolean completeFor(EpochRequest request) {
            // Group id, revision, every member generation and tuning generation must be positive.
            // Canonical id, loop kind, sound, members, owner token and space id must match the
            // request, and the request's own member must be listed. The relative pose signature
            // may be Long.MIN_VALUE only when relativePoseRequired is false, all four positions
            // must pass isFinite, and the emitter must agree with this authority's owner token and
            // space id.
            return this.stableGroupId > 0L
                    && this.membershipRevision > 0L
                    && this.canonicalSourceId == request.canonicalSourceId()
                    && this.canonicalLoopKind == request.canonicalLoopKind()
                    && Objects.equals(this.canonicalSound, request.canonicalSound())
                    && this.members.equals(request.members())
                    && this.members.stream().allMatch(member -> member.sourceGeneration() > 0L)
                    && this.members.contains(memberFor(request))
                    && this.acousticDomain.known()
                    && this.scene != null
                    && this.scene.geometryIdentity() != null
                    && (!this.relativePoseRequired || this.relativePoseSignature != Long.MIN_VALUE)
                    && isFinite(this.sourceWorldPosition)
                    && isFinite(this.sourceLocalPosition)
                    && this.sourceGeometry != null
                    && this.sourceGeometry.complete()
                    && isFinite(this.listenerWorldPosition)
                    && isFinite(this.listenerLocalPosition)
                    && this.listenerGeometry != null
                    && this.listenerGeometry.complete()
                    && this.emitter != null
                    && this.emitter.complete()
                    && this.physicalOwnerToken == request.physicalOwnerToken()
                    && Objects.equals(this.sourceAcousticSpaceId, request.sourceAcousticSpaceId())
                    && this.emitter.physicalOwnerToken() == this.physicalOwnerToken
                    && Objects.equals(this.emitter.acousticSpaceId(), this.sourceAcousticSpaceId)
                    && (this.sourceUnderwater || this.listenerUnderwater) == request.underwater()
                    && this.tuningGeneration > 0L;
        }

        /**
         * Compares field by field in a fixed priority order and reports only the first change
         * found: group identity, then membership, ownership, acoustic domain and scene, and
         * finally the pose, geometry, underwater and tuning fields.
         */
        @Nullable
        AuthorityDifference firstDifference(@Nullable EpochAuthority previous) {
            // A missing previous snapshot is reported as authority_unavailable rather than as a
            // change in any field.
            if (previous == null) {
                return AuthorityDifference.of("authority_unavailable", "authority", null, null, false);
            }
            // Every branch returns through AuthorityDifference.of, which yields null when rich
            // diagnostics are off, so a change and no change then both give null. The membership
            // flag is true only for these identity and membership branches.
            if (this.stableGroupId != previous.stableGroupId) {
                return AuthorityDifference.of("group_identity_changed", "stable_group_id", previous.stableGroupId, this.stableGroupId, true);
            }
            if (this.canonicalSourceId != previous.canonicalSourceId) {
                return AuthorityDifference.of("group_identity_changed", "canonical_source_id", previous.canonicalSourceId, this.canonicalSourceId, true);
            }
            if (this.canonicalLoopKind != previous.canonicalLoopKind) {
                return AuthorityDifference.of("group_identity_changed", "canonical_loop_kind", previous.canonicalLoopKind, this.canonicalLoopKind, true);
            }
            if (!Objects.equals(this.canonicalSound, previous.canonicalSound)) {
                return AuthorityDifference.of("group_identity_changed", "canonical_sound", previous.canonicalSound, this.canonicalSound, true);
            }
            if (this.membershipRevision != previous.membershipRevision) {
                return AuthorityDifference.of("membership_revision_changed", "membership_revision", previous.membershipRevision, this.membershipRevision, true);
            }
            // When the lists differ, currentGenerationChanged chooses between generation_changed
            // with field member_generations and membership_changed with field member_source_ids.
            // It is evaluated twice with the same arguments.
            if (!this.members.equals(previous.members)) {
                return AuthorityDifference.of(
                        currentGenerationChanged(previous.members, this.members) ? "generation_changed" : "membership_changed",
                        currentGenerationChanged(previous.members, this.members) ? "member_generations" : "member_source_ids",
                        previous.members,
                        this.members,
                        true
                );
            }
            if (this.physicalOwnerToken != previous.physicalOwnerToken) {
                return AuthorityDifference.of("ownership_changed", "physical_owner_token", previous.physicalOwnerToken, this.physicalOwnerToken, false);
            }
            if (!Objects.equals(this.sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return AuthorityDifference.of("ownership_changed", "source_acoustic_space_id", previous.sourceAcousticSpaceId, this.sourceAcousticSpaceId, false);
            }
            if (!Objects.equals(this.acousticDomain, previous.acousticDomain)) {
                return AuthorityDifference.of("acoustic_domain_changed", "acoustic_domain", previous.acousticDomain, this.acousticDomain, false);
            }
            // Scene changes go to sceneDifference, which lists every differing scene field instead
            // of just the first.
            if (!Objects.equals(this.scene, previous.scene)) {
                return sceneDifference(previous.scene, this.scene);
            }
            // The remaining checks use the same single-field form in this order, so, for example,
            // a topology change hides a pose change made at the same time.
            if (this.sceneTopologyVersion != previous.sceneTopologyVersion) return AuthorityDifference.of("topology_changed", "scene_topology_version", previous.sceneTopologyVersion, this.sceneTopologyVersion, false);
            if (this.scenePoseVersion != previous.scenePoseVersion) return AuthorityDifference.of("pose_changed", "scene_pose_version", previous.scenePoseVersion, this.scenePoseVersion, false);
            if (this.relativePoseSignature != previous.relativePoseSignature) return AuthorityDifference.of("relative_pose_changed", "relative_pose_signature", previous.relativePoseSignature, this.relativePoseSignature, false);
            if (this.relativePoseRequired != previous.relativePoseRequired) return AuthorityDifference.of("relative_pose_changed", "relative_pose_required", previous.relativePoseRequired, this.relativePoseRequired, false);
            if (!Objects.equals(this.sourceWorldPosition, previous.sourceWorldPosition)) return AuthorityDifference.of("source_geometry_changed", "source_world_position", previous.sourceWorldPosition, this.sourceWorldPosition, false);
            if (!Objects.equals(this.sourceLocalPosition, previous.sourceLocalPosition)) return AuthorityDifference.of("source_geometry_changed", "source_local_position", previous.sourceLocalPosition, this.sourceLocalPosition, false);
            if (!Objects.equals(this.sourceGeometry, previous.sourceGeometry)) return AuthorityDifference.of("source_geometry_changed", "source_geometry", previous.sourceGeometry, this.sourceGeometry, false);
            if (!Objects.equals(this.listenerWorldPosition, previous.listenerWorldPosition)) return AuthorityDifference.of("listener_geometry_changed", "listener_world_position", previous.listenerWorldPosition, this.listenerWorldPosition, false);
            if (!Objects.equals(this.listenerLocalPosition, previous.listenerLocalPosition)) return AuthorityDifference.of("listener_geometry_changed", "listener_local_position", previous.listenerLocalPosition, this.listenerLocalPosition, false);
            if (!Objects.equals(this.listenerGeometry, previous.listenerGeometry)) return AuthorityDifference.of("listener_geometry_changed", "listener_geometry", previous.listenerGeometry, this.listenerGeometry, false);
            if (!Objects.equals(this.emitter, previous.emitter)) return AuthorityDifference.of("emitter_geometry_changed", "emitter_geometry", previous.emitter, this.emitter, false);
            if (this.sourceUnderwater != previous.sourceUnderwater) return AuthorityDifference.of("underwater_changed", "source_underwater", previous.sourceUnderwater, this.sourceUnderwater, false);
            if (this.listenerUnderwater != previous.listenerUnderwater) return AuthorityDifference.of("underwater_changed", "listener_underwater", previous.listenerUnderwater, this.listenerUnderwater, false);
            if (this.tuningGeneration != previous.tuningGeneration) return AuthorityDifference.of("tuning_changed", "tuning_generation", previous.tuningGeneration, this.tuningGeneration, false);
            // With diagnostics on, null here means every compared field is equal.
            return null;
        }
    }

    /**
     * Compares a stored EnvironmentalCaptureAuthority with a live EpochAuthority. Unlike
     * firstDifference, it collects every differing field; the first one in check order supplies
     * firstDifferingField and its two values, and reason is passed through from the caller.
     */
    @Nullable
    private static AuthorityDifference environmentalDifference(
            @Nullable EnvironmentalCaptureAuthority previous,
            @Nullable EpochAuthority current,
            String reason
    ) {
        // Nothing is compared when rich diagnostics are off.
        if (!richDiagnosticsRequested()) {
            return null;
        }
        // A missing current authority is reported on its own, with scene detail only for the
        // previous side.
        if (current == null) {
            return AuthorityDifference.detailed(
                    "environmental_authority_unavailable",
                    "authority",
                    previous,
                    null,
                    List.of("authority"),
                    false,
                    sceneDiagnostics(previous == null ? null : previous.scene()),
                    null,
                    null
            );
        }
        // A missing previous side with a present current side yields null, not a difference.
        if (previous == null) {
            return null;
        }
        // firstField stays null until the first mismatch, and each later check fills the first
        // values only while it is still null, so the earliest mismatch wins.
        ArrayList<String> fields = new ArrayList<>();
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;

        // The current domain is reduced to its diagnostic name before being compared with the
        // stored previous value.
        if (!Objects.equals(current.acousticDomain().diagnosticName(), previous.acousticDomain())) {
            fields.add("acoustic_domain");
            firstField = "acoustic_domain";
            firstPrevious = previous.acousticDomain();
            firstCurrent = current.acousticDomain();
        }
        SceneCaptureAuthority previousScene = previous.scene();
        PropellerLargeEmitterOcclusion.DirectSceneAuthority currentScene = current.scene();
        Object currentIdentity = currentScene == null ? null : currentScene.geometryIdentity();
        // The previous identity comes from the weak reference and is null once the referent has
        // been collected. Against a live current identity, that then counts as a geometry identity
        // change.
        Object previousIdentity = previousScene == null ? null : previousScene.geometryIdentity().get();
        // Reference sameness is reported only when both identities are available; otherwise it
        // stays null rather than false.
        Boolean sameIdentityReference = previousIdentity != null && currentIdentity != null
                ? previousIdentity == currentIdentity : null;
        boolean sameIdentityValue = Objects.equals(previousIdentity, currentIdentity);
        // A missing scene on either side marks this field and each of the following scene fields
        // as changed.
        if (previousScene == null || currentScene == null || !sameIdentityValue) {
            if (firstField == null) {
                firstField = "scene.geometry_identity";
                // The previous side is described from the class name and hash taken at capture, so
                // it stays readable after collection. The current side gets the same class-name,
                // '@', unsigned-hash format from the live object.
                firstPrevious = previousScene == null ? null
                        : previousScene.geometryIdentityClass() + "@"
                        + Integer.toUnsignedString(previousScene.geometryIdentityHash());
                firstCurrent = currentIdentity == null ? null
                        : currentIdentity.getClass().getName() + "@"
                        + Integer.toUnsignedString(System.identityHashCode(currentIdentity));
            }
            fields.add("scene.geometry_identity");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.sceneType(), currentScene.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previousScene == null ? null : previousScene.sceneType();
                firstCurrent = currentScene == null ? null : currentScene.sceneType();
            }
            fields.add("scene.type");
        }
        if (previousScene == null || currentScene == null
                || previousScene.sublevelAware() != currentScene.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previousScene == null ? null : previousScene.sublevelAware();
                firstCurrent = currentScene == null ? null : currentScene.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previousScene == null || currentScene == null
                || previousScene.providerFallback() != currentScene.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previousScene == null ? null : previousScene.providerFallback();
                firstCurrent = currentScene == null ? null : currentScene.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.fallbackReason(), currentScene.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previousScene == null ? null : previousScene.fallbackReason();
                firstCurrent = currentScene == null ? null : currentScene.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }

        // Each row pairs a name with the previous and current value. Primitives are boxed, so
        // Objects.equals compares longs and booleans by value, and the row order decides which
        // field becomes the first difference when no earlier check found one.
        Object[][] comparisons = {
                {"scene_topology_version", previous.sceneTopologyVersion(), current.sceneTopologyVersion()},
                {"scene_pose_version", previous.scenePoseVersion(), current.scenePoseVersion()},
                {"relative_pose_signature", previous.relativePoseSignature(), current.relativePoseSignature()},
                {"relative_pose_required", previous.relativePoseRequired(), current.relativePoseRequired()},
                {"source_world_position", previous.sourceWorldPosition(), current.sourceWorldPosition()},
                {"source_local_position", previous.sourceLocalPosition(), current.sourceLocalPosition()},
                {"source_geometry", previous.sourceGeometry(), current.sourceGeometry()},
                {"listener_world_position", previous.listenerWorldPosition(), current.listenerWorldPosition()},
                {"listener_local_position", previous.listenerLocalPosition(), current.listenerLocalPosition()},
                {"listener_geometry", previous.listenerGeometry(), current.listenerGeometry()},
                {"emitter_geometry", previous.emitter(), current.emitter()},
                {"source_underwater", previous.sourceUnderwater(), current.sourceUnderwater()},
                {"listener_underwater", previous.listenerUnderwater(), current.listenerUnderwater()},
                {"tuning_generation", previous.tuningGeneration(), current.tuningGeneration()},
        };
        for (Object[] comparison : comparisons) {
            if (!Objects.equals(comparison[1], comparison[2])) {
                String field = (String) comparison[0];
                if (firstField == null) {
                    firstField = field;
                    firstPrevious = comparison[1];
                    firstCurrent = comparison[2];
                }
                fields.add(field);
            }
        }
        // A result with no differing field is null.
        if (fields.isEmpty()) {
            return null;
        }
        // Scene detail for the previous side comes from the values captured with it; for the
        // current side it comes from the live scene.
        return AuthorityDifference.detailed(
                reason,
                firstField,
                firstPrevious,
                firstCurrent,
                List.copyOf(fields),
                false,
                sceneDiagnostics(previousScene),
                sceneDiagnostics(currentScene),
                sameIdentityReference
        );
    }

    /**
     * Copies the values captured in a SceneCaptureAuthority, so the result never touches the
     * weakly held identity.
     */
    @Nullable
    private static SceneIdentityDiagnostics sceneDiagnostics(@Nullable SceneCaptureAuthority scene) {
        if (scene == null) {
            return null;
        }
        return new SceneIdentityDiagnostics(
                scene.geometryIdentityClass(),
                scene.geometryIdentityHash(),
                scene.sceneType(),
                scene.sublevelAware(),
                scene.providerFallback(),
                scene.fallbackReason()
        );
    }

    /**
     * Computes the class name and identity hash from the live geometry identity. A null identity
     * gives a null class name and hash 0, the same as SceneCaptureAuthority.capture.
     */
    @Nullable
    private static SceneIdentityDiagnostics sceneDiagnostics(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority scene
    ) {
        if (scene == null) {
            return null;
        }
        Object identity = scene.geometryIdentity();
        return new SceneIdentityDiagnostics(
                identity == null ? null : identity.getClass().getName(),
                identity == null ? 0 : System.identityHashCode(identity),
                scene.sceneType(),
                scene.sublevelAware(),
                scene.providerFallback(),
                scene.fallbackReason()
        );
    }

    /**
     * Lists every differing field among five scene fields: geometry identity, type, sublevel
     * awareness, provider fallback and fallback reason. The first one in that order becomes
     * firstDifferingField.
     */
    @Nullable
    private static AuthorityDifference sceneDifference(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority previous,
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority current
    ) {
        // This gate means firstDifference also gets null for a scene change when diagnostics are
        // off.
        if (!richDiagnosticsRequested()) {
            return null;
        }
        // When either side is missing, the individual fields cannot be compared, so only
        // scene.authority is reported.
        if (previous == null || current == null) {
            return AuthorityDifference.detailed(
                    "scene_identity_changed",
                    "scene.authority",
                    previous,
                    current,
                    List.of("scene.authority"),
                    false,
                    sceneDiagnostics(previous),
                    sceneDiagnostics(current),
                    null
            );
        }
        ArrayList<String> fields = new ArrayList<>(5);
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;
        // Geometry identity is compared with Objects.equals here, while the last argument of the
        // result records whether the two identities are the same reference.
        if (!Objects.equals(previous.geometryIdentity(), current.geometryIdentity())) {
            fields.add("scene.geometry_identity");
            firstField = "scene.geometry_identity";
            firstPrevious = previous.geometryIdentity();
            firstCurrent = current.geometryIdentity();
        }
        if (!Objects.equals(previous.sceneType(), current.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previous.sceneType();
                firstCurrent = current.sceneType();
            }
            fields.add("scene.type");
        }
        if (previous.sublevelAware() != current.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previous.sublevelAware();
                firstCurrent = current.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previous.providerFallback() != current.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previous.providerFallback();
                firstCurrent = current.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (!Objects.equals(previous.fallbackReason(), current.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previous.fallbackReason();
                firstCurrent = current.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }
        // When called from firstDifference the scenes were already unequal, so a null here means
        // they differ in a way these five checks do not detect.
        return fields.isEmpty() ? null : AuthorityDifference.detailed(
                "scene_identity_changed",
                firstField,
                firstPrevious,
                firstCurrent,
                List.copyOf(fields),
                false,
                sceneDiagnostics(previous),
                sceneDiagnostics(current),
                previous.geometryIdentity() == current.geometryIdentity()
        );
    }

}
