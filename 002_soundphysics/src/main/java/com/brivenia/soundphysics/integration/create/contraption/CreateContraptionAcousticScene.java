/*
 * Layers contraption block spaces over a base acoustic scene: every query first asks the base
 * scene or falls back to it, then adds or overrides results from contraption spaces held in the
 * snapshot. Ray casts, occlusion segments and segment-authority checks only consider spaces whose
 * world bounds overlap a slightly inflated box around the segment. For those spaces they move the
 * endpoints into the space's local frame, clip them to its local bounds and trace there. Transform
 * errors are not rethrown; they clear authority or mark the occlusion builder, and are recorded in
 * diagnostics. Cache identities, versions and pose signatures combine base values with the
 * snapshot's pose and topology data, so cached results are told apart when either side changes.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.OcclusionSegmentTrace;
import com.brivenia.soundphysics.acoustic.ReflectionGeometryAuthority;
import com.brivenia.soundphysics.utils.RaycastUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps a base scene and is built from one snapshot, so its answers reflect contraption poses as
 * of that snapshot. Rays, occlusion and block lookup use relevantSpaces, while reflection
 * identities and portal pose signatures walk every space in the snapshot.
 */
final class CreateContraptionAcousticScene implements AcousticScene {
    /**
     * World-space margin added around a segment's bounding box before the per-space overlap test,
     * so spaces that only touch the segment's ends are still examined.
     */
    private static final double RAY_BOUNDS_INFLATION = 0.125;
    /**
     * Grows local bounds slightly so a segment lying exactly on a bounding face is not clipped
     * away by rounding.
     */
    private static final double LOCAL_CLIP_INFLATION = 1.0e-7;
    /**
     * Per-axis delta at or below this counts as parallel in clipAxis; rayCast also uses it as the
     * smallest accepted squared normal length.
     */
    private static final double CLIP_AXIS_EPSILON = 1.0e-12;
    /**
     * Relative tolerance under which two squared hit distances count as a tie in prefer.
     */
    private static final double RELATIVE_DISTANCE_TIE_EPSILON = 1.0e-9;
    private final AcousticScene base;
    private final CreateContraptionAcousticSnapshot snapshot;
    private final List<CreateContraptionAcousticSpace> relevantSpaces;
    private final CreateSceneGeometryAuthority geometryAuthority;

    CreateContraptionAcousticScene(
        AcousticScene base,
        CreateContraptionAcousticSnapshot snapshot,
        List<CreateContraptionAcousticSpace> relevantSpaces
    ) {
        this.base = base;
        this.snapshot = snapshot;
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach this scene.
        this.relevantSpaces = List.copyOf(relevantSpaces);
        // Captured once at construction, so the identity reflects the base and snapshot versions
        // at that moment, not later ones.
        this.geometryAuthority = new CreateSceneGeometryAuthority(
            base.geometryCacheIdentity(),
            snapshot.geometryCacheIdentity(),
            base.acousticVersion(),
            base.acousticTopologyVersion(),
            snapshot.poseVersion(),
            snapshot.topologyVersion()
        );
    }

    @Override
    public AcousticRayHit rayCast(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore) {
        // Starts from the base hit; each contraption hit must be strictly nearer, or tie and win
        // by id, to replace it.
        AcousticRayHit best = base.rayCast(from, to, ignore);
        // Authority starts as the base's and is cleared by any space that fails, even one that
        // would not have produced the nearest hit, since a lost hit could have been nearer.
        boolean authoritative = best.authoritative();
        // Squared distances throughout, so comparisons stay consistent without square roots; a
        // base miss becomes infinity so any finite contraption hit beats it.
        double bestDistance = best.localHit().getType() == HitResult.Type.BLOCK
            ? from.distanceToSqr(best.worldLocation())
            : Double.POSITIVE_INFINITY;
        // Null on a base miss; otherwise the id takes part in prefer's tie rule.
        String bestId = best.localHit().getType() == HitResult.Type.BLOCK ? best.space().acousticId() : null;
        AABB segmentBounds = CreateContraptionInfluenceEnvelope.segmentBounds(from, to).inflate(RAY_BOUNDS_INFLATION);
        for (CreateContraptionAcousticSpace space : relevantSpaces) {
            if (!space.intersectsWorldBounds(segmentBounds)) {
                continue;
            }
            try {
                Vec3 localFrom = space.toLocal(from);
                Vec3 localTo = space.toLocal(to);
                // Tracing only the clipped part keeps the local ray cast inside the space's
                // geometry; no overlap with the inflated local bounds means no hit is possible.
                ClippedSegment clipped = clip(localFrom, localTo, space.geometry().localBounds().inflate(LOCAL_CLIP_INFLATION));
                if (clipped == null) {
                    continue;
                }
                // The ignored block only applies when it belongs to this same space; a position
                // from another space names a different block here.
                BlockPos ignoredPos = ignore != null && space.acousticId().equals(ignore.space().acousticId())
                    ? ignore.pos()
                    : null;
                BlockHitResult localHit = RaycastUtils.rayCast(space, clipped.from(), clipped.to(), ignoredPos);
                if (localHit.getType() != HitResult.Type.BLOCK) {
                    continue;
                }
                Vec3 worldLocation = space.toWorld(localHit.getLocation());
                // The face direction's unit step is the local normal; normalToWorld carries it
                // into the world frame.
                Vec3 worldNormal = space.normalToWorld(new Vec3(localHit.getDirection().step()));
                // A non-finite location or degenerate normal cannot be ranked, so the hit is
                // dropped and the whole result marked non-authoritative.
                if (!CreateContraptionPose.finite(worldLocation) || !CreateContraptionPose.finite(worldNormal) || worldNormal.lengthSqr() <= CLIP_AXIS_EPSILON) {
                    authoritative = false;
                    continue;
                }
                double candidateDistance = from.distanceToSqr(worldLocation);
                if (prefer(candidateDistance, space.acousticId(), bestDistance, bestId)) {
                    bestDistance = candidateDistance;
                    bestId = space.acousticId();
                    best = new AcousticRayHit(localHit, space, worldLocation, worldNormal);
                }
            } catch (Throwable throwable) {
                authoritative = false;
                CreateContraptionAcousticDiagnostics.recordTransformFailure("ray_space_transform", throwable);
            }
        }
        // Records whether the winning hit came from a create: space.
        CreateContraptionAcousticDiagnostics.recordRay(isCreateId(bestId));
        // The hit is only rebuilt when the authority flag changed, otherwise the chosen hit object
        // is returned unchanged.
        return authoritative == best.authoritative()
            ? best
            : new AcousticRayHit(
                best.localHit(),
                best.space(),
                best.worldLocation(),
                best.worldNormal(),
                authoritative
            );
    }

    @Override
    public boolean supportsOrderedOcclusionSegments() {
        return base.supportsOrderedOcclusionSegments();
    }

    @Override
    public void collectOcclusionSegment(OcclusionSegmentTrace.Builder builder, Vec3 from, Vec3 to) {
        // Base segments go into the builder first, then one entry per overlapping space whose
        // clipped segment is not empty.
        base.collectOcclusionSegment(builder, from, to);
        AABB bounds = CreateContraptionInfluenceEnvelope.segmentBounds(from, to).inflate(RAY_BOUNDS_INFLATION);
        for (CreateContraptionAcousticSpace space : relevantSpaces) {
            if (!space.intersectsWorldBounds(bounds)) {
                continue;
            }
            try {
                Vec3 localFrom = space.toLocal(from);
                Vec3 localTo = space.toLocal(to);
                // A space whose transform gives non-finite local endpoints cannot be traced, so
                // the builder is marked unavailable instead of receiving a bad segment.
                if (!CreateContraptionPose.finite(localFrom) || !CreateContraptionPose.finite(localTo)) {
                    builder.unavailable();
                    continue;
                }
                ClippedSegment clipped = clip(localFrom, localTo, space.geometry().localBounds().inflate(LOCAL_CLIP_INFLATION));
                if (clipped == null) {
                    continue;
                }
                // Passes both the full and clipped local endpoints plus the space's transforms, so
                // the builder can map local results back to world coordinates.
                builder.add(
                    space,
                    localFrom,
                    localTo,
                    clipped.from(),
                    clipped.to(),
                    space::toWorld,
                    space::normalToWorld,
                    OcclusionSegmentTrace.Kind.CREATE
                );
            } catch (Throwable failure) {
                // An exception from a space is reported as a provider failure, separate from the
                // unavailable state used for non-finite coordinates.
                builder.providerFailed();
                CreateContraptionAcousticDiagnostics.recordTransformFailure("segment_space_transform", failure);
            }
        }
        // Checked after the loop, so base and space contributions are already in the builder when
        // it is marked unavailable.
        if (!CreateContraptionPose.finite(from) || !CreateContraptionPose.finite(to)) {
            builder.unavailable();
        }
    }

    @Override
    public AcousticBlockRef blockAt(Vec3 worldPosition) {
        CreateContraptionAcousticSpace.OwnershipCandidate selected =
            CreateContraptionAcousticSnapshot.selectOwnership(relevantSpaces, worldPosition);
        CreateContraptionAcousticDiagnostics.recordLookup(selected);
        return selected == null
            ? base.blockAt(worldPosition)
            : new AcousticBlockRef(selected.space(), selected.localCell());
    }

    @Override
    @Nullable
    public AcousticBlockRef resolveBlockRef(String acousticSpaceId, BlockPos localPosition) {
        // A null position yields null before any space lookup.
        if (localPosition == null) {
            return null;
        }
        CreateContraptionAcousticSpace create = currentCreateSpace(acousticSpaceId);
        if (create != null) {
            return new AcousticBlockRef(create, localPosition);
        }
        // A create: id missing from the current snapshot resolves to null and is never handed to
        // the base scene.
        if (isCreateId(acousticSpaceId)) {
            return null;
        }
        // Other ids reach the base only when baseMayOwn accepts them.
        return baseMayOwn(acousticSpaceId) ? base.resolveBlockRef(acousticSpaceId, localPosition) : null;
    }

    @Override
    public boolean isSegmentAuthoritative(Vec3 from, Vec3 to) {
        // Non-finite endpoints are never authoritative, checked before the base is asked.
        if (!CreateContraptionPose.finite(from) || !CreateContraptionPose.finite(to)) {
            return false;
        }
        try {
            // Base authority is required first; contraption spaces can only take authority away,
            // never grant it.
            if (!base.isSegmentAuthoritative(from, to)) {
                return false;
            }
            AABB segment = CreateContraptionInfluenceEnvelope.segmentBounds(from, to).inflate(RAY_BOUNDS_INFLATION);
            for (CreateContraptionAcousticSpace space : relevantSpaces) {
                if (!space.intersectsWorldBounds(segment)) {
                    continue;
                }
                // Only the transforms are checked here, without clipping or tracing; a non-finite
                // local endpoint in any overlapping space fails the segment.
                Vec3 localFrom = space.toLocal(from);
                Vec3 localTo = space.toLocal(to);
                if (!CreateContraptionPose.finite(localFrom) || !CreateContraptionPose.finite(localTo)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable throwable) {
            CreateContraptionAcousticDiagnostics.recordTransformFailure("segment_authority", throwable);
            return false;
        }
    }

    @Override
    public AcousticDomainKey acousticDomainKey() {
        return base.acousticDomainKey();
    }

    @Override
    public Object geometryCacheIdentity() {
        // Record equality compares all six components, so two scenes built from equal base and
        // snapshot identities and versions give equal cache identities.
        return geometryAuthority;
    }

    @Override
    public Object reflectionGeometryIdentity(Vec3 center, double radius) {
        return reflectionDependencies(center, radius, base.reflectionGeometryIdentity(center, radius));
    }

    @Override
    public Object reflectionLocalGeometryIdentity(Vec3 center, double radius) {
        return reflectionDependencies(center, radius, base.reflectionLocalGeometryIdentity(center, radius));
    }

    /**
     * Lists every snapshot space overlapping the cube of half-side radius around center, keeping
     * its id, geometry identity and the world images of its local origin and three unit axes,
     * which fix its placement. The portal failure reason is included, so an incomplete snapshot
     * gives a different identity.
     */
    private Object reflectionDependencies(Vec3 center, double radius, Object baseIdentity) {
        ArrayList<ReflectionGeometryAuthority.Space> dependencies = new ArrayList<>();
        AABB bounds = new AABB(center, center).inflate(radius);
        for (CreateContraptionAcousticSpace space : snapshot.spaces()) {
            if (!space.intersectsWorldBounds(bounds)) {
                continue;
            }
            dependencies.add(new ReflectionGeometryAuthority.Space(
                space.acousticId(),
                space.geometry().geometryIdentity(),
                space.toWorld(Vec3.ZERO),
                space.toWorld(new Vec3(1.0, 0.0, 0.0)),
                space.toWorld(new Vec3(0.0, 1.0, 0.0)),
                space.toWorld(new Vec3(0.0, 0.0, 1.0))
            ));
        }
        return new ReflectionGeometryAuthority(baseIdentity, portalGeometryUnavailableReason(), dependencies);
    }

    @Override
    public Object portalRegionIdentity(String space, BlockPos center, int radius) {
        // Combines the base region identity with the snapshot's geometry identity and topology
        // version, so a change in either side yields an unequal key.
        return List.of(base.portalRegionIdentity(space, center, radius), snapshot.geometryCacheIdentity(), snapshot.topologyVersion());
    }

    @Override
    public AcousticScene.PortalBlockKey portalBlockIdentity(AcousticBlockRef ref) {
        // For a contraption block the key depends only on the space's geometry identity with a
        // zero second value, so all blocks of that space share one key; other blocks use the base
        // key.
        return ref.space() instanceof CreateContraptionAcousticSpace space
            ? new AcousticScene.PortalBlockKey(space.geometry().geometryIdentity(), 0L)
            : base.portalBlockIdentity(ref);
    }

    @Override
    public long portalRelativePoseSignature(Vec3 center, double radius) {
        // Mixes into the base hash each overlapping snapshot space's id and the world positions of
        // its local origin and unit axes, in the order snapshot.spaces() yields them.
        long hash = base.portalRelativePoseSignature(center, radius);
        AABB bounds = new AABB(center, center).inflate(radius);
        for (CreateContraptionAcousticSpace space : snapshot.spaces()) {
            if (!space.intersectsWorldBounds(bounds)) {
                continue;
            }
            hash = CreateAcousticHash.mix(hash, space.acousticId());
            hash = CreateAcousticHash.mix(hash, space.toWorld(Vec3.ZERO));
            hash = CreateAcousticHash.mix(hash, space.toWorld(new Vec3(1.0, 0.0, 0.0)));
            hash = CreateAcousticHash.mix(hash, space.toWorld(new Vec3(0.0, 1.0, 0.0)));
            hash = CreateAcousticHash.mix(hash, space.toWorld(new Vec3(0.0, 0.0, 1.0)));
        }
        return hash;
    }

    @Override
    public String segmentAuthorityFailure(Vec3 from, Vec3 to) {
        // The base reason wins; contraption checks are only consulted when the base reports
        // "none".
        String baseFailure = base.segmentAuthorityFailure(from, to);
        if (!baseFailure.equals("none")) {
            return baseFailure;
        }
        return isSegmentAuthoritative(from, to) ? "none" : "create_snapshot_segment_unavailable";
    }

    @Override
    public Vec3 toLocalPosition(AcousticBlockRef blockRef, Vec3 worldPosition) {
        // An id absent from the snapshot falls through to the base here, even a create: id, unlike
        // the string-keyed overloads below.
        CreateContraptionAcousticSpace space = currentCreateSpace(blockRef.space().acousticId());
        return space == null ? base.toLocalPosition(blockRef, worldPosition) : space.toLocal(worldPosition);
    }

    @Override
    public Vec3 toWorldPosition(AcousticBlockRef blockRef, Vec3 localPosition) {
        CreateContraptionAcousticSpace space = currentCreateSpace(blockRef.space().acousticId());
        return space == null ? base.toWorldPosition(blockRef, localPosition) : space.toWorld(localPosition);
    }

    @Override
    public Vec3 toLocalDirection(AcousticBlockRef blockRef, Vec3 worldDirection) {
        CreateContraptionAcousticSpace space = currentCreateSpace(blockRef.space().acousticId());
        return space == null ? base.toLocalDirection(blockRef, worldDirection) : space.directionToLocal(worldDirection);
    }

    @Override
    public Vec3 toWorldDirection(AcousticBlockRef blockRef, Vec3 localDirection) {
        CreateContraptionAcousticSpace space = currentCreateSpace(blockRef.space().acousticId());
        return space == null ? base.toWorldDirection(blockRef, localDirection) : space.directionToWorld(localDirection);
    }

    @Override
    @Nullable
    public Vec3 toWorldPosition(String acousticSpaceId, Vec3 localPosition) {
        CreateContraptionAcousticSpace space = currentCreateSpace(acousticSpaceId);
        if (space != null) {
            return space.toWorld(localPosition);
        }
        // A create: id missing from the snapshot, or an id the base cannot own, yields null.
        return !isCreateId(acousticSpaceId) && baseMayOwn(acousticSpaceId)
            ? base.toWorldPosition(acousticSpaceId, localPosition)
            : null;
    }

    @Override
    @Nullable
    public Vec3 toLocalPosition(String acousticSpaceId, Vec3 worldPosition) {
        CreateContraptionAcousticSpace space = currentCreateSpace(acousticSpaceId);
        if (space != null) {
            return space.toLocal(worldPosition);
        }
        return !isCreateId(acousticSpaceId) && baseMayOwn(acousticSpaceId)
            ? base.toLocalPosition(acousticSpaceId, worldPosition)
            : null;
    }

    @Override
    @Nullable
    public Vec3 toWorldDirection(String acousticSpaceId, Vec3 localDirection) {
        CreateContraptionAcousticSpace space = currentCreateSpace(acousticSpaceId);
        if (space != null) {
            return space.directionToWorld(localDirection);
        }
        return !isCreateId(acousticSpaceId) && baseMayOwn(acousticSpaceId)
            ? base.toWorldDirection(acousticSpaceId, localDirection)
            : null;
    }

    @Override
    public AcousticSceneInfo sceneInfo() {
        // Tags the base scene info with a create overlay.
        return base.sceneInfo().withOverlay("create");
    }

    @Override
    public String portalGeometryUnavailableReason() {
        String baseFailure = base.portalGeometryUnavailableReason();
        if (!baseFailure.equals("none")) {
            return baseFailure;
        }
        // Any recorded transform or host failure in the snapshot marks portal geometry incomplete.
        return snapshot.transformFailures() <= 0 && snapshot.hostFailures() <= 0
            ? "none"
            : "create_snapshot_incomplete";
    }

    @Override
    public long acousticVersion() {
        // Mixing in the snapshot's pose version makes the scene version change when contraptions
        // move, even if the base is unchanged.
        return CreateAcousticHash.mix(base.acousticVersion(), snapshot.poseVersion());
    }

    @Override
    public long acousticTopologyVersion() {
        return CreateAcousticHash.mix(base.acousticTopologyVersion(), snapshot.topologyVersion());
    }

    @Override
    public boolean supportsExactCrossTickReflectionReuse() {
        // Exact reuse needs the base to allow it, a level, positive versions, signatures other
        // than Long.MIN_VALUE (the same value relativePoseSignature returns on failure) and no
        // snapshot failures.
        return base.supportsExactCrossTickReflectionReuse()
            && snapshot.level() != null
            && snapshot.poseVersion() > 0L
            && snapshot.topologyVersion() > 0L
            && snapshot.poseSignature() != Long.MIN_VALUE
            && snapshot.topologySignature() != Long.MIN_VALUE
            && snapshot.transformFailures() == 0
            && snapshot.hostFailures() == 0;
    }

    @Override
    public long relativePoseSignature(List<String> acousticSpaceIds) {
        if (acousticSpaceIds == null) {
            return 0L;
        }
        // Null and blank ids are dropped, duplicates removed and the rest sorted, so the result
        // ignores order; for example, [b, a, null, a] becomes [a, b] with reference a.
        List<String> ids = acousticSpaceIds.stream()
            .filter(id -> id != null && !id.isBlank())
            .distinct()
            .sorted()
            .toList();
        // With fewer than two distinct spaces there is no relative pose, so the signature is 0.
        if (ids.size() <= 1) {
            return 0L;
        }
        String referenceId = ids.getFirst();
        if (!known(referenceId)) {
            return Long.MIN_VALUE;
        }
        // Fixed non-zero seed for the mix chain.
        long hash = 0xcbf29ce484222325L;
        for (String id : ids) {
            if (!known(id)) {
                return Long.MIN_VALUE;
            }
            hash = CreateAcousticHash.mix(hash, id);
            // Each space's local origin and unit axes are taken to world space, then into the
            // reference space's frame, so the hash depends on poses relative to the reference; a
            // shared motion of all spaces changes it only through rounding.
            Vec3 origin = spaceToWorld(id, Vec3.ZERO);
            Vec3 x = spaceToWorld(id, new Vec3(1.0, 0.0, 0.0));
            Vec3 y = spaceToWorld(id, new Vec3(0.0, 1.0, 0.0));
            Vec3 z = spaceToWorld(id, new Vec3(0.0, 0.0, 1.0));
            if (!CreateContraptionPose.finite(origin)
                || !CreateContraptionPose.finite(x)
                || !CreateContraptionPose.finite(y)
                || !CreateContraptionPose.finite(z)
            ) {
                // An unknown id, missing transform or non-finite point makes the whole signature
                // Long.MIN_VALUE.
                return Long.MIN_VALUE;
            }
            Vec3 referenceOrigin = worldToSpace(referenceId, origin);
            Vec3 referenceX = worldToSpace(referenceId, x);
            Vec3 referenceY = worldToSpace(referenceId, y);
            Vec3 referenceZ = worldToSpace(referenceId, z);
            if (!CreateContraptionPose.finite(referenceOrigin)
                || !CreateContraptionPose.finite(referenceX)
                || !CreateContraptionPose.finite(referenceY)
                || !CreateContraptionPose.finite(referenceZ)
            ) {
                return Long.MIN_VALUE;
            }
            hash = CreateAcousticHash.mix(hash, referenceOrigin);
            hash = CreateAcousticHash.mix(hash, referenceX);
            hash = CreateAcousticHash.mix(hash, referenceY);
            hash = CreateAcousticHash.mix(hash, referenceZ);
        }
        return hash;
    }

    List<CreateContraptionAcousticSpace> relevantSpaces() {
        // The unmodifiable copy made in the constructor.
        return relevantSpaces;
    }

    @Nullable
    private CreateContraptionAcousticSpace currentCreateSpace(String id) {
        // Looks up only the snapshot this scene was built from; null when the id is absent.
        return snapshot.byAcousticId().get(id);
    }

    private boolean known(String id) {
        // Snapshot spaces are known directly; base ids must be ownable and map their origin to a
        // non-null world point.
        if (snapshot.byAcousticId().containsKey(id)) {
            return true;
        }
        if (!baseMayOwn(id)) {
            return false;
        }
        try {
            return base.toWorldPosition(id, Vec3.ZERO) != null;
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Nullable
    private Vec3 spaceToWorld(String id, Vec3 local) {
        CreateContraptionAcousticSpace space = currentCreateSpace(id);
        // The base may return null for ids it does not own; callers check known first.
        return space == null ? base.toWorldPosition(id, local) : space.toWorld(local);
    }

    @Nullable
    private Vec3 worldToSpace(String id, Vec3 world) {
        CreateContraptionAcousticSpace space = currentCreateSpace(id);
        return space == null ? base.toLocalPosition(id, world) : space.toLocal(world);
    }

    private boolean baseMayOwn(String id) {
        // && binds tighter than ||, so "root" is always accepted and sable: ids only when the base
        // scene is sublevel-aware.
        return "root".equals(id) || id != null && id.startsWith("sable:") && base.sceneInfo().sublevelAware();
    }

    private static boolean isCreateId(String id) {
        return id != null && id.startsWith("create:");
    }

    /**
     * A non-finite candidate never wins and any finite candidate beats an infinite best. Ties go
     * to the lexicographically smaller id; since "create:" sorts before "root", a tied contraption
     * hit replaces a root hit.
     */
    private static boolean prefer(
        double candidateDistance,
        String candidateId,
        double bestDistance,
        @Nullable String bestId
    ) {
        if (!Double.isFinite(candidateDistance)) {
            return false;
        }
        if (!Double.isFinite(bestDistance)) {
            return true;
        }
        // The tolerance scales with the larger distance, never below the absolute floor: for best
        // 100 and candidate 100.00000005, epsilon is about 1.0e-7, the difference 5e-8 is a tie,
        // and the id decides.
        double epsilon = RELATIVE_DISTANCE_TIE_EPSILON
            * Math.max(1.0, Math.max(Math.abs(candidateDistance), Math.abs(bestDistance)));
        if (candidateDistance < bestDistance - epsilon) {
            return true;
        }
        return Math.abs(candidateDistance - bestDistance) <= epsilon
            && (bestId == null || candidateId.compareTo(bestId) < 0);
    }

    @Nullable
    private static ClippedSegment clip(Vec3 from, Vec3 to, AABB bounds) {
        Vec3 delta = to.subtract(from);
        double[] interval = {0.0, 1.0};
        if (!clipAxis(from.x, delta.x, bounds.minX, bounds.maxX, interval)
            || !clipAxis(from.y, delta.y, bounds.minY, bounds.maxY, interval)
            || !clipAxis(from.z, delta.z, bounds.minZ, bounds.maxZ, interval)
        ) {
            return null;
        }
        return new ClippedSegment(from.add(delta.scale(interval[0])), from.add(delta.scale(interval[1])));
    }

    private static boolean clipAxis(
        double origin,
        double delta,
        double minimum,
        double maximum,
        double[] interval
    ) {
        // A near-zero delta means the segment runs parallel to this slab, so it passes only if the
        // origin lies inside, leaving the interval unchanged.
        if (Math.abs(delta) <= CLIP_AXIS_EPSILON) {
            return origin >= minimum && origin <= maximum;
        }
        double first = (minimum - origin) / delta;
        double second = (maximum - origin) / delta;
        // A negative delta makes the maximum plane come first; for origin 2, delta -4 and bounds
        // 0..1, t is 0.5 and 0.25, swapped to 0.25..0.5.
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
        }
        // The shared interval is narrowed in place even when the method returns false; clip
        // abandons it then.
        interval[0] = Math.max(interval[0], first);
        interval[1] = Math.min(interval[1], second);
        return interval[0] <= interval[1];
    }

    private record ClippedSegment(Vec3 from, Vec3 to) {
    }

    /**
     * Value key for geometry caches; two instances are equal only when every base and contraption
     * identity and version matches.
     */
    record CreateSceneGeometryAuthority(
        Object baseGeometryIdentity,
        Object createGeometryIdentity,
        long basePoseVersion,
        long baseTopologyVersion,
        long createPoseVersion,
        long createTopologyVersion
    ) {
    }
}
