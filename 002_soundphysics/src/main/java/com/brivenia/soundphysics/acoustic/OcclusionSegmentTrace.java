/*
 * Builds and holds an ordered list of block hits along a source-to-listener segment, merged across
 * several coordinate spaces of ROOT, SABLE or CREATE kind. Each Builder.add call runs one
 * collision query in a space's local frame and keeps the raw collisions, together with functions
 * that map local results to world coordinates. After the add calls, finish repeatedly picks the
 * nearest next hit across all providers and advances an origin along the world segment. The
 * resulting trace records whether it is authoritative, along with traversal and failure counters.
 * withAuthority then stamps it with the scene's geometry identity and versions.
 */
package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.utils.RaycastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Immutable, end-to-end source-to-listener hit trace. */
public record OcclusionSegmentTrace(List<AcousticRayHit> hits, boolean authoritative,
        int rootTraversals, int sableTraversals, int createTraversals,
        int candidateVisits, int retainedShapeClips, int providerFailures,
        @Nullable Authority authority) {
    /**
     * The pose version comes from acousticVersion and the topology version from
     * acousticTopologyVersion. Together with the identity, they let a consumer check whether a
     * trace still matches its scene.
     */
    public record Authority(Object geometryIdentity, long poseVersion, long topologyVersion) {}

    public OcclusionSegmentTrace {
        // List.copyOf makes the hits immutable and rejects null elements.
        hits = List.copyOf(hits);
    }

    public OcclusionSegmentTrace(
            List<AcousticRayHit> hits, boolean authoritative,
            int rootTraversals, int sableTraversals, int createTraversals,
            int candidateVisits, int retainedShapeClips,
            @Nullable Authority authority) {
        // Sets the provider failure count to zero.
        this(hits, authoritative, rootTraversals, sableTraversals, createTraversals,
                candidateVisits, retainedShapeClips, 0, authority);
    }

    /**
     * Returns a new trace; this one keeps its existing authority.
     */
    public OcclusionSegmentTrace withAuthority(AcousticScene scene) {
        return new OcclusionSegmentTrace(hits, authoritative,
                rootTraversals, sableTraversals, createTraversals,
                candidateVisits, retainedShapeClips, providerFailures,
                new Authority(scene.geometryCacheIdentity(), scene.acousticVersion(),
                        scene.acousticTopologyVersion()));
    }

    public enum Kind { ROOT, SABLE, CREATE }

    public static final class Builder {
        private final Vec3 from, to;
        private final int limit;
        @Nullable private final AcousticBlockRef initialIgnore;
        private final List<Provider> providers = new ArrayList<>();
        private boolean authoritative = true;
        private int roots, sables, creates, visits, failures;

        public Builder(Vec3 from, Vec3 to, int limit, @Nullable AcousticBlockRef initialIgnore) {
            this.from = from;
            this.to = to;
            // A negative limit is clamped to 0. With a limit of 0, add does nothing and finish
            // returns no hits.
            this.limit = Math.max(0, limit);
            this.initialIgnore = initialIgnore;
        }

        /**
         * Unlike providerFailed, this counts no failure, so finish still collects hits but the
         * trace is non-authoritative.
         */
        public void unavailable() {
            authoritative = false;
        }

        /** Marks the trace as non-authoritative and counts a provider failure. */
        public void providerFailed() {
            authoritative = false;
            failures++;
        }

        public void add(AcousticSpace space, Vec3 localFrom, Vec3 localTo,
                Function<Vec3, Vec3> worldPosition, Function<Vec3, Vec3> worldNormal,
                Kind kind) {
            add(space, localFrom, localTo, localFrom, localTo,
                    worldPosition, worldNormal, kind);
        }

        /**
         * Traverses the given traversal segment while keeping the original
         * local segment as the reference for ordering and clipping.
         */
        public void add(AcousticSpace space, Vec3 localFrom, Vec3 localTo,
                Vec3 traversalFrom, Vec3 traversalTo,
                Function<Vec3, Vec3> worldPosition,
                Function<Vec3, Vec3> worldNormal, Kind kind) {
            // With a zero limit, the traversal counters are not incremented either.
            if (limit == 0) return;
            switch (kind) {
                case ROOT -> roots++;
                case SABLE -> sables++;
                case CREATE -> creates++;
                default -> { }
            }
            // CREATE spaces match the initially ignored block by acoustic id string, while other
            // kinds match by space instance. Any other space ignores nothing.
            BlockPos ignoredPosition = initialIgnore == null ? null
                    : kind == Kind.CREATE
                            ? (space.acousticId().equals(initialIgnore.space().acousticId()) ? initialIgnore.pos() : null)
                            : (space == initialIgnore.space() ? initialIgnore.pos() : null);
            var batch = RaycastUtils.segmentCollisions(space, traversalFrom,
                    traversalTo, limit, ignoredPosition);
            visits += batch.candidateVisits();
            // A failed batch is not kept. Because finish loops only while failures is 0, any such
            // failure makes finish return an empty hit list.
            if (batch.failed()) {
                if (kind == Kind.SABLE) SpraFlightRecorderHooks.recordSableFailure();
                providerFailed();
                return;
            }
            providers.add(new Provider(space, localFrom, localTo, worldPosition,
                    worldNormal, kind, batch.collisions(), traversalFrom, traversalTo,
                    new int[] { 0 }));
        }

        public OcclusionSegmentTrace finish(@Nullable AcousticBlockRef ignored) {
            var ordered = new ArrayList<AcousticRayHit>();
            Vec3 origin = from;
            int shapeClips = 0;
            double lengthSquared = from.distanceToSqr(to);

            // Each pass appends at most one hit. The loop stops at the limit, when no provider
            // offers a hit, or once a failure is counted, including failures counted during the
            // pass itself.
            for (int n = 0; n < limit && failures == 0; n++) {
                AcousticRayHit best = null;
                double bestDistance = Double.POSITIVE_INFINITY;
                // t is the origin's projection onto the world segment. For example, from (0,0,0)
                // to (10,0,0) with origin (4,0,0) gives 40 / 100 = 0.4.
                double t = lengthSquared == 0.0 ? 0.0
                        : origin.subtract(from).dot(to.subtract(from)) / lengthSquared;

                for (Provider provider : providers) {
                    try {
                        double localLength = provider.localFrom.distanceToSqr(provider.localTo);
                        // startT places the traversal start on the local segment. The local origin
                        // uses the later of t and startT, so points before the traversal start are
                        // not re-entered.
                        double startT = localLength == 0.0 ? 0.0
                                : provider.traversalFrom.subtract(provider.localFrom)
                                        .dot(provider.localTo.subtract(provider.localFrom))
                                        / localLength;
                        Vec3 localOrigin = provider.localFrom.lerp(provider.localTo,
                                Math.max(t, startT));
                        // The cursor persists across passes, and entries before it are known to
                        // yield no hit from any later origin.
                        for (int index = provider.cursor[0];
                                index < provider.collisions.size(); index++) {
                            var collision = provider.collisions.get(index);
                            // Skips the block chosen in the previous pass, or the initially
                            // ignored block on the first pass, using the same CREATE-by-id and
                            // otherwise-by-instance rule as add.
                            if (ignored != null && collision.pos().equals(ignored.pos())
                                    && (provider.kind == Kind.CREATE
                                    ? provider.space.acousticId().equals(ignored.space().acousticId())
                                    : provider.space == ignored.space())) continue;
                            BlockHitResult hit = collision.entry();
                            // The origin has already passed the entry point, so re-clip from the origin.
                            if (localOrigin.subtract(hit.getLocation())
                                    .dot(provider.localTo.subtract(provider.localFrom)) >= -1e-10) {
                                shapeClips++;
                                hit = collision.clip(localOrigin, provider.traversalTo);
                            }
                            // A null clip means the shape lies wholly behind the origin. The
                            // cursor advances only when this is the cursor's own entry, so later
                            // skipped entries are rechecked next pass.
                            if (hit == null) {
                                if (index == provider.cursor[0]) provider.cursor[0]++;
                                continue;
                            }
                            Vec3 world = provider.worldPosition.apply(hit.getLocation());
                            Vec3 normal = provider.worldNormal.apply(new Vec3(hit.getDirection().step()));
                            double distance = origin.distanceToSqr(world);
                            // A non-finite distance or a near-zero normal counts as a provider
                            // failure and stops scanning this provider.
                            if (!Double.isFinite(distance) || !Double.isFinite(normal.lengthSqr())
                                    || normal.lengthSqr() <= 1.0e-12) { providerFailed(); break; }
                            // The tie tolerance scales with distance; for example, a squared
                            // distance of 100 gives 1e-7.
                            double epsilon = 1.0e-9
                                    * Math.max(1.0, Math.max(distance, bestDistance));
                            // A CREATE hit wins a near tie by the smaller acoustic id, while other
                            // kinds must be strictly closer.
                            boolean prefer = best == null
                                    || (provider.kind == Kind.CREATE
                                    ? distance < bestDistance - epsilon
                                    || (Math.abs(distance - bestDistance) <= epsilon
                                    && provider.space.acousticId().compareTo(best.space().acousticId()) < 0)
                                    : distance < bestDistance);
                            if (prefer) {
                                best = new AcousticRayHit(hit, provider.space, world, normal);
                                bestDistance = distance;
                            }
                            // Only the first surviving collision at or past the cursor is
                            // considered from each provider in each pass.
                            break;
                        }
                    } catch (Throwable providerFailure) {
                        // Any exception from a provider marks the trace as failed, so the outer
                        // loop ends after this pass.
                        providerFailed();
                    }
                }
                if (best == null) break;
                ordered.add(best);
                ignored = best.blockRef();
                Vec3 next = best.worldLocation();
                // When the new hit is within 1e-4 of the origin and is not the endpoint, the
                // origin is nudged 1e-4 toward the listener, so the next pass does not stall on
                // the same point.
                if (origin.distanceToSqr(next) <= 1.0e-8 && next.distanceToSqr(to) > 1.0e-12) {
                    next = next.add(to.subtract(next).normalize().scale(1.0e-4));
                }
                origin = next;
            }
            // The authority is left null here; traceOcclusionSegment adds it with withAuthority.
            return new OcclusionSegmentTrace(ordered, authoritative, roots, sables,
                    creates, visits, shapeClips, failures, null);
        }

        /**
         * The cursor is a one-element array because record fields are final, while finish must
         * advance the cursor in place.
         */
        private record Provider(AcousticSpace space, Vec3 localFrom, Vec3 localTo,
                Function<Vec3, Vec3> worldPosition, Function<Vec3, Vec3> worldNormal,
                Kind kind, List<RaycastUtils.SegmentCollision> collisions,
                Vec3 traversalFrom, Vec3 traversalTo, int[] cursor) {}
    }
}
