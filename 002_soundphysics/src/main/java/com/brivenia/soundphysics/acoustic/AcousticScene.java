package com.brivenia.soundphysics.acoustic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Provider-relative ray casting facade used by the acoustic rendering algorithms.
 */
public interface AcousticScene {

    /** Casts a ray in the same coordinate frame as the source and listener. */
    AcousticRayHit rayCast(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore);

    /**
     * Returns whether {@link #traceOcclusionSegment} is backed by ordered
     * provider collision data.
     */
    default boolean supportsOrderedOcclusionSegments() {
        // Without ordered support, callers are expected to fall back to rayCast.
        return false;
    }

    /**
     * Complete ordered source/listener segment query, stamped with this scene's
     * geometry identity and versions.
     */
    default OcclusionSegmentTrace traceOcclusionSegment(Vec3 from, Vec3 to,
                                                        @Nullable AcousticBlockRef ignore,
                                                        int maxIntersections) {
        // The builder clamps a negative maxIntersections to 0, which yields an empty trace.
        var builder = new OcclusionSegmentTrace.Builder(from, to, maxIntersections, ignore);
        collectOcclusionSegment(builder, from, to);
        // finish returns a trace with a null authority, so this scene's identity and versions are
        // stamped on afterwards.
        return builder.finish(ignore).withAuthority(this);
    }

    /**
     * Adds this scene's provider-relative intersections to a composite builder.
     * Unsupported by default.
     */
    default void collectOcclusionSegment(
            OcclusionSegmentTrace.Builder builder, Vec3 from, Vec3 to) {
        // Throws unless an implementation overrides it; the default traceOcclusionSegment relies
        // on this method.
        throw new UnsupportedOperationException("ordered segment unavailable");
    }

    /** Reads a block in the same coordinate frame as {@link #rayCast}. */
    AcousticBlockRef blockAt(Vec3 position);

    /**
     * Resolves a serialized provider-relative block identity, or {@code null}
     * when the scene cannot resolve it.
     */
    @Nullable
    default AcousticBlockRef resolveBlockRef(String acousticSpaceId, BlockPos localPosition) {
        return null;
    }

    /** Compatibility scenes may reject a provider segment and provide their own ray fallback. */
    default boolean isSegmentAuthoritative(Vec3 from, Vec3 to) {
        // By default no segment is authoritative, so the failure key below is always
        // "provider_segment_unavailable".
        return false;
    }

    /** Stable diagnostic aggregation key for a rejected authoritative segment. */
    default String segmentAuthorityFailure(Vec3 from, Vec3 to) {
        return isSegmentAuthoritative(from, to) ? "none" : "provider_segment_unavailable";
    }

    /** The root or dynamic-level host identity whose lifetime owns remembered geometry. */
    default AcousticDomainKey acousticDomainKey() {
        // Scenes that do not override this share one unknown domain.
        return AcousticDomainKey.unknown();
    }

    /**
     * Returns the identity of coordinate frames captured by this scene.
     * It must change whenever a dynamic provider may move those frames.
     */
    default Object geometryCacheIdentity() {
        // Defaults to the scene instance, so cached geometry is only reused for the same scene
        // object.
        return this;
    }

    /**
     * Identity for geometry returned by this scene. Direction is not part of it;
     * the default combines the geometry identity with the topology and acoustic versions.
     */
    default Object reflectionGeometryIdentity(Vec3 center, double radius) {
        // The center and radius are ignored here; any change to the topology or acoustic version
        // produces a new identity.
        return List.of(geometryCacheIdentity(), Long.valueOf(acousticTopologyVersion()),
                Long.valueOf(acousticVersion()));
    }

    /**
     * Source-independent, direction-independent authority for local walls.
     * Defaults to {@link #reflectionGeometryIdentity}.
     */
    default Object reflectionLocalGeometryIdentity(Vec3 center, double radius) {
        return reflectionGeometryIdentity(center, radius);
    }

    /** Structural identity for portal region discovery. */
    default Object portalRegionIdentity(String space, BlockPos center, int radius) {
        // Unlike the reflection identity, acousticVersion is left out here, so pose-only changes
        // keep the same portal regions.
        return List.of(geometryCacheIdentity(), Long.valueOf(acousticTopologyVersion()));
    }

    /** Source-independent, direction-independent authority for one portal pose. */
    default long portalRelativePoseSignature(Vec3 center, double radius) {
        // Without a pose model, every version bump counts as a pose change.
        return acousticVersion();
    }

    /** Concrete physical-block identity scoped to this portal discovery authority. */
    default PortalBlockKey portalBlockIdentity(AcousticBlockRef ref) {
        // The default ignores the ref, so all blocks share one key within a given topology
        // revision.
        return new PortalBlockKey(geometryCacheIdentity(), acousticTopologyVersion());
    }

    /** Opaque concrete-block key used only by one portal search. */
    record PortalBlockKey(Object identity, long revision) {}

    // ---- Geometry-provider coordinate helpers -------------------------------

    /** Converts a world position to the selected geometry provider's local frame. */
    default Vec3 toLocalPosition(AcousticBlockRef blockRef, Vec3 worldPosition) {
        return worldPosition;
    }

    /** Converts a provider-local position to world coordinates. */
    default Vec3 toWorldPosition(AcousticBlockRef blockRef, Vec3 localPosition) {
        return localPosition;
    }

    /** Converts a world direction to the selected geometry provider's local frame. */
    default Vec3 toLocalDirection(AcousticBlockRef blockRef, Vec3 worldDirection) {
        return worldDirection;
    }

    /** Converts a provider-local direction to world coordinates. */
    default Vec3 toWorldDirection(AcousticBlockRef blockRef, Vec3 localDirection) {
        return localDirection;
    }

    /** Converts a coordinate in the given acoustic space to world coordinates. */
    @Nullable
    default Vec3 toWorldPosition(String acousticSpaceId, Vec3 localPosition) {
        // Identity transforms: the default scene has a single world frame.
        return localPosition;
    }

    /**
     * Converts a world coordinate to the given acoustic space's frame.
     * Implementations may return {@code null} when the space is absent from this scene.
     */
    @Nullable
    default Vec3 toLocalPosition(String acousticSpaceId, Vec3 worldPosition) {
        // The default never returns null, even for an unknown space id.
        return worldPosition;
    }

    /** Converts a direction in the given acoustic space to world coordinates. */
    @Nullable
    default Vec3 toWorldDirection(String acousticSpaceId, Vec3 localDirection) {
        return localDirection;
    }

    /** Returns this provider's scene metadata for diagnostics and policy decisions. */
    default AcousticSceneInfo sceneInfo() {
        return AcousticSceneInfo.unknown();
    }

    /**
     * Compact diagnostic reason for portal features that require native provider geometry,
     * or {@code "none"} when no fallback applies.
     */
    default String portalGeometryUnavailableReason() {
        AcousticSceneInfo info = sceneInfo();
        // Having no Sable spaces is a normal state and is not reported as a fallback.
        if (!info.providerFallback() || "no_sable_spaces".equals(info.fallbackReason())) return "none";
        return info.fallbackReason();
    }

    /**
     * Version for this scene's block and coordinate authorities.
     * Dynamic providers must increment it whenever a cache keyed by this instance or
     * an acoustic-space id could otherwise observe different data.
     */
    default long acousticVersion() {
        // A constant 0 means the default scene never invalidates caches that are keyed on its
        // version.
        return 0L;
    }

    /** Returns the block-shape topology version; defaults to {@link #acousticVersion()}. */
    default long acousticTopologyVersion() {
        // Shape-only caches can override this to skip invalidation when only poses change.
        return acousticVersion();
    }

    /**
     * Off by default, so reflections are recomputed every tick unless a scene opts in.
     */
    default boolean supportsExactCrossTickReflectionReuse() {
        return false;
    }

    /** Returns a direction-independent signature for the poses of the given spaces. */
    default long relativePoseSignature(List<String> acousticSpaceIds) {
        // Zero or one space has no relative pose, so it gets the constant 0.
        return acousticSpaceIds == null || acousticSpaceIds.size() <= 1 ? 0L : acousticVersion();
    }
}
