/*
 * Picks, for each acoustic portal found by a route search, the best search path that reaches one
 * of its opening faces, rebuilds path labels from the search tree's parent links, and groups
 * exterior routes by mouth pair. Opening faces are indexed by plane and by the unit tile of each
 * patch centre, so a portal only tests faces on its own plane near its patches. Candidates are
 * scored by pathResponse, and ties are broken by bottleneck area, listener path length and a hash,
 * so the chosen anchor does not depend on iteration order. Portal chains read back from a label
 * merge consecutive portals that form one physical throat.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and nested records; every method here is private.
 */
public final class MultipathRouteSearch {

    /**
     * One vertex of the search tree; parentIndex points at the node it was reached from in the
     * shared node list, and a negative parentIndex ends the chain at the root. pathLength and
     * bends are stored as reached, so labels copy them rather than summing edges.
     */
    private record Node(
            ComponentKey key,
            AcousticBlockRef ref,
            CollisionShapeTopology.FreeComponent component,
            Vec3 worldCenter,
            int parentIndex,
            @Nullable OpeningFaceKey incomingFace,
            byte directionOrdinal,
            int depth,
            int bends,
            double pathLength) {
    }

    /**
     * Immutable linked path from the root to nodeIndex, built parent first; bottleneckArea is the
     * smallest throat crossed so far, starting at positive infinity, and stableHash mixes in each
     * incoming face so equal face sequences give equal hashes.
     */
    private record PathLabel(
            int nodeIndex,
            @Nullable PathLabel parent,
            @Nullable OpeningFaceKey incomingFace,
            @Nullable Vec3 incomingWorldDirection,
            double pathLength,
            double bottleneckArea,
            int bends,
            long stableHash) {
    }

    /**
     * Candidate pairing of an opening face with a path label, carrying the values used to rank it.
     */
    private record ResolvedAnchor(
            OpeningFace face,
            PathLabel label,
            double listenerPathLength,
            double bottleneckArea,
            double response) {

        /**
         * Orders by higher response, then wider bottleneck, then shorter listener path, each
         * compared with a tolerance so near-equal values fall through; for example, responses 0.5
         * and 0.5 + 1e-13 count as equal and the bottleneck decides. The final unsigned hash
         * comparison settles full ties, and a null other always loses.
         */
        boolean betterThan(@Nullable ResolvedAnchor other) {
            if (other == null) {
                return true;
            }
            if (response > other.response + 1.0E-12) {
                return true;
            }
            if (response + 1.0E-12 < other.response) {
                return false;
            }
            if (this.bottleneckArea > other.bottleneckArea + 1.0E-8) {
                return true;
            }
            if (this.bottleneckArea + 1.0E-8 < other.bottleneckArea) {
                return false;
            }
            if (this.listenerPathLength + 1.0E-4 < other.listenerPathLength) {
                return true;
            }
            if (this.listenerPathLength > other.listenerPathLength + 1.0E-4) {
                return false;
            }
            return Long.compareUnsigned(this.label.stableHash(), other.label.stableHash()) < 0;
        }
    }

    /**
     * Identifies an axis-aligned integer plane within one acoustic space, so touching faces of
     * neighbouring blocks share a key.
     */
    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        /**
         * Example: a block at x = 5 gives plane x = 6 for its EAST face and x = 5 for its WEST
         * face, so the east face of x = 5 and the west face of x = 6 map to the same key.
         */
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            // Faces on the positive side of a block lie on the next integer plane
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    /**
     * Unit tile on a plane that holds a patch centre; floor keeps negative coordinates in the
     * right tile, so centreU -0.5 maps to u = -1, not 0.
     */
    private record PortalTileKey(int u, int v) {
        static PortalTileKey from(PortalPatch patch) {
            return new PortalTileKey((int) Math.floor(patch.centerU()), (int) Math.floor(patch.centerV()));
        }

        PortalTileKey offset(int deltaU, int deltaV) {
            return new PortalTileKey(u + deltaU, v + deltaV);
        }
    }

    /**
     * Plane plus patch; indexPortalsByFace uses this same key to map a face back to its portal.
     */
    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    /**
     * Portal-facing side of one search node; nodeIndex points into the node list, and fromSpace
     * and toSpace feed the participating spaces of a resolved portal.
     */
    private record OpeningFace(
            OpeningFaceKey key,
            int nodeIndex,
            AcousticBlockRef ref,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction direction,
            double area,
            PortalPatch patch,
            int supportMask,
            String fromSpace,
            String toSpace,
            boolean crossSpace) {
    }

    /**
     * A portal made of one or more patches on one plane, with its listener-side anchor and a path
     * label; resolvePortalPath fills pathLabel with the chosen label.
     */
    private record PortalComponent(
            String stableId,
            AcousticBlockRef ref,
            PortalPlaneKey plane,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            double area,
            double listenerPathLength,
            Vec3 listenerAnchorWorldPosition,
            Vec3 listenerAnchorLocalPosition,
            int representativeNodeIndex,
            double minU,
            double maxU,
            double minV,
            double maxV,
            List<PortalPatch> patches,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            @Nullable PathLabel pathLabel) {
        /**
         * List.copyOf rejects null elements and returns unmodifiable lists, so later changes to a
         * caller's lists do not reach the record.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * Replaces each portal with a copy anchored on its best-scoring opening face and path label,
     * keeping input order. A portal with no matching face is passed through unchanged.
     * labelsByNode must be indexed like nodes.
     */
    private static List<PortalComponent> preferResolvedPaths(Request request,
                                                             List<PortalComponent> portals,
                                                             Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                             List<OpeningFace> openingFaces,
                                                             List<Node> nodes,
                                                             List<List<PathLabel>> labelsByNode,
                                                             Settings settings) {
        // Built once per call so each portal looks up only faces on its own plane.
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane = indexFacesByPlaneAndTile(openingFaces);
        ArrayList<PortalComponent> resolved = new ArrayList<>(portals.size());
        for (PortalComponent portal : portals) {
            ResolvedAnchor best = null;
            Set<PortalPatch> portalPatches = Set.copyOf(portal.patches());
            // Linked set, so a face found from several neighbouring tiles is scored once and in a
            // fixed order.
            LinkedHashSet<OpeningFace> portalFaces = new LinkedHashSet<>();
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.getOrDefault(portal.plane(), Map.of());
            for (PortalPatch patch : portal.patches()) {
                PortalTileKey tile = PortalTileKey.from(patch);
                // Searches the 3x3 block of tiles around each patch centre, so faces whose centre
                // falls in a neighbouring tile are still found; for example, centre (2.9, 0.1)
                // searches u 1..3 and v -1..1.
                for (int deltaU = -1; deltaU <= 1; deltaU++) {
                    for (int deltaV = -1; deltaV <= 1; deltaV++) {
                        portalFaces.addAll(spatialFaces.getOrDefault(tile.offset(deltaU, deltaV), List.of()));
                    }
                }
            }
            for (OpeningFace face : portalFaces) {
                // The tile search only narrows the set; membership in the portal's own patches
                // decides.
                if (!portalPatches.contains(face.patch())) {
                    continue;
                }
                Node node = nodes.get(face.nodeIndex());
                List<PathLabel> labels = labelsByNode.get(face.nodeIndex());
                // A node with no labels still yields one candidate: the path rebuilt from its
                // parent links.
                if (labels.isEmpty()) {
                    labels = List.of(fifoPathLabel(face.nodeIndex(), nodes, portalsByFace));
                }
                for (PathLabel label : labels) {
                    // Listener path is the label's length to the node plus the straight hop from
                    // the node centre to the face; for example, label 12.0 with the face 0.5 from
                    // the centre gives 12.5.
                    double listenerPath = label.pathLength() + node.worldCenter().distanceTo(face.worldPosition());
                    // The portal can be narrower than anything on the path, so its own area also
                    // caps the bottleneck.
                    double bottleneck = Math.min(portal.area(), label.bottleneckArea());
                    double response = pathResponse(bottleneck, listenerPath, label.bends(), settings);
                    ResolvedAnchor candidate = new ResolvedAnchor(face, label, listenerPath, bottleneck, response);
                    if (candidate.betterThan(best)) {
                        best = candidate;
                    }
                }
            }
            resolved.add(best == null ? portal : resolvePortalPath(request, portal, best, nodes));
        }
        return List.copyOf(resolved);
    }

    /**
     * Cheaper variant that uses only the portal's representative node and its parent-chain path,
     * with no scoring between candidates. The first face found for that node wins, and a portal
     * with none is kept as is.
     */
    private static List<PortalComponent> preferRepresentativeFifoPaths(Request request,
                                                                       List<PortalComponent> portals,
                                                                       Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                                       List<OpeningFace> openingFaces,
                                                                       List<Node> nodes,
                                                                       Settings settings) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane = indexFacesByPlaneAndTile(openingFaces);
        ArrayList<PortalComponent> resolved = new ArrayList<>(portals.size());
        for (PortalComponent portal : portals) {
            OpeningFace representative = null;
            Set<PortalPatch> portalPatches = Set.copyOf(portal.patches());
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.getOrDefault(portal.plane(), Map.of());
            for (PortalPatch patch : portal.patches()) {
                // Unlike preferResolvedPaths, only the patch's own tile is searched, not its
                // neighbours.
                for (OpeningFace face : spatialFaces.getOrDefault(PortalTileKey.from(patch), List.of())) {
                    if (face.nodeIndex() == portal.representativeNodeIndex() && portalPatches.contains(face.patch())) {
                        representative = face;
                        break;
                    }
                }
                // Stops at the first patch that yields a match, so patch order decides which face
                // is used when several qualify.
                if (representative != null) {
                    break;
                }
            }
            if (representative == null) {
                resolved.add(portal);
                continue;
            }
            PathLabel label = fifoPathLabel(representative.nodeIndex(), nodes, portalsByFace);
            Node node = nodes.get(representative.nodeIndex());
            double listenerPath = label.pathLength() + node.worldCenter().distanceTo(representative.worldPosition());
            double bottleneck = Math.min(portal.area(), label.bottleneckArea());
            ResolvedAnchor anchor = new ResolvedAnchor(
                    representative,
                    label,
                    listenerPath,
                    bottleneck,
                    pathResponse(bottleneck, listenerPath, label.bends(), settings));
            resolved.add(resolvePortalPath(request, portal, anchor, nodes));
        }
        return List.copyOf(resolved);
    }

    /**
     * Two-level index of plane key, then tile of patch centre; faces keep their input order inside
     * each tile list.
     */
    private static Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> indexFacesByPlaneAndTile(List<OpeningFace> faces) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> result = new HashMap<>();
        for (OpeningFace face : faces) {
            result.computeIfAbsent(face.key().plane(), ignored -> new HashMap<>())
                    .computeIfAbsent(PortalTileKey.from(face.patch()), ignored -> new ArrayList<>())
                    .add(face);
        }
        return result;
    }

    /**
     * Maps every plane-and-patch pair to the portal that owns it; if two portals list the same
     * patch on one plane, the later one in the list wins.
     */
    private static Map<OpeningFaceKey, PortalComponent> indexPortalsByFace(List<PortalComponent> portals) {
        Map<OpeningFaceKey, PortalComponent> result = new HashMap<>();
        for (PortalComponent portal : portals) {
            for (PortalPatch patch : portal.patches()) {
                result.put(new OpeningFaceKey(portal.plane(), patch), portal);
            }
        }
        return result;
    }

    /**
     * Rebuilds a label by walking parent indices from the node up to the root, then replaying the
     * chain root first so each label's parent already exists. The parent chain must end at a
     * negative index, and the returned label's nodeIndex is the requested node.
     */
    private static PathLabel fifoPathLabel(int nodeIndex, List<Node> nodes, Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        ArrayDeque<Integer> chain = new ArrayDeque<>();
        // Stops when parentIndex is negative, so the root's own index ends up first in the chain.
        for (int currentIndex = nodeIndex; currentIndex >= 0; currentIndex = nodes.get(currentIndex).parentIndex()) {
            chain.addFirst(currentIndex);
        }
        // Stable hash is FNV-style: seeded with the 64-bit offset basis, mixed with the 64-bit prime
        PathLabel label = new PathLabel(chain.removeFirst(), null, null, null, 0.0D, Double.POSITIVE_INFINITY, 0, -3750763034362895579L);
        while (!chain.isEmpty()) {
            int childIndex = chain.removeFirst();
            Node child = nodes.get(childIndex);
            Node parent = nodes.get(child.parentIndex());
            Vec3 delta = child.worldCenter().subtract(parent.worldCenter());
            // Coincident centres get a zero direction instead of normalizing a zero-length vector.
            Vec3 worldDirection = delta.lengthSqr() <= 1.0E-12 ? Vec3.ZERO : delta.normalize();
            OpeningFaceKey incoming = child.incomingFace();
            // Only edges that cross a face narrow the bottleneck; until the first such edge it
            // stays infinite.
            double bottleneck = incoming == null
                    ? label.bottleneckArea()
                    : Math.min(label.bottleneckArea(), edgeThroatArea(incoming, portalsByFace));
            // Edges without a face leave the hash unchanged; the int hashCode is sign-extended to
            // long before the XOR.
            long stableHash = incoming == null
                    ? label.stableHash()
                    : (label.stableHash() ^ incoming.hashCode()) * 1099511628211L;
            // pathLength and bends come from the stored child node, not from summing deltas here.
            label = new PathLabel(childIndex, label, incoming, worldDirection, child.pathLength(), bottleneck, child.bends(), stableHash);
        }
        return label;
    }

    /**
     * Rebuilds the portal around the anchor face's block reference, normal and node, keeping its
     * id, plane, bounds, patches and boundary spaces.
     */
    private static PortalComponent resolvePortalPath(Request request,
                                                     PortalComponent portal,
                                                     ResolvedAnchor anchor,
                                                     List<Node> nodes) {
        OpeningFace face = anchor.face();
        // The world position is converted through the face's block reference, so it follows
        // whichever space the anchor face lies in.
        Vec3 world = request.scene().toWorldPosition(face.ref(), portal.localPosition());
        Direction normal = face.direction();
        LinkedHashSet<String> spaces = new LinkedHashSet<>();
        // Collects participating spaces from the anchor label up to the root, then both sides of
        // the face; the linked set drops repeats and keeps first-seen order.
        for (PathLabel label = anchor.label(); label != null; label = label.parent()) {
            spaces.add(nodes.get(label.nodeIndex()).ref().space().acousticId());
        }
        spaces.add(face.fromSpace());
        spaces.add(face.toSpace());
        return new PortalComponent(portal.stableId(), face.ref(), portal.plane(), portal.localPosition(), world, normal,
                portal.area(), anchor.listenerPathLength(), request.scene().toWorldPosition(face.ref(), face.localPosition()),
                face.localPosition(), face.nodeIndex(), portal.minU(), portal.maxU(), portal.minV(), portal.maxV(),
                portal.patches(), portal.boundarySpaces(), List.copyOf(spaces), anchor.label());
    }

    /**
     * Lists the portals crossed by the entry's label, starting with the entry and walking toward
     * the root; faces with no portal in portalsByFace, and portals already kept, are skipped.
     */
    private static List<PortalComponent> listenerPathPortals(Request request,
                                                             PortalComponent sourceEntry,
                                                             Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        ArrayList<PortalComponent> path = new ArrayList<>();
        LinkedHashSet<String> retainedIds = new LinkedHashSet<>();
        path.add(sourceEntry);
        retainedIds.add(sourceEntry.stableId());
        for (PathLabel label = sourceEntry.pathLabel(); label != null; label = label.parent()) {
            OpeningFaceKey incoming = label.incomingFace();
            if (incoming == null) {
                continue;
            }
            PortalComponent portal = portalsByFace.get(incoming);
            if (portal == null || retainedIds.contains(portal.stableId())) {
                continue;
            }
            // When the new portal is the same physical throat as the last kept one, it replaces
            // that portal instead of being appended, so one opening seen from both sides counts
            // once. The replaced id leaves retainedIds, so it could be added again later.
            if (samePhysicalThroat(request, path.get(path.size() - 1), portal)) {
                retainedIds.remove(path.get(path.size() - 1).stableId());
                path.set(path.size() - 1, portal);
                retainedIds.add(portal.stableId());
            } else {
                path.add(portal);
                retainedIds.add(portal.stableId());
            }
        }
        return List.copyOf(path);
    }

    /**
     * Two portals count as one opening if their areas match within 1e-8 and either they have
     * identical patches on adjacent planes of one space, or they lie in different spaces and
     * coincide in the world. Any exception from the scene transforms counts as not the same.
     */
    private static boolean samePhysicalThroat(Request request, PortalComponent first, PortalComponent second) {
        if (Math.abs(first.area() - second.area()) > 1.0E-8) {
            return false;
        }
        // Example: identical patch lists on planes x = 6 and x = 7 of one space are the two faces
        // of a one-block-thick throat.
        boolean adjacentLocalFaces = first.plane().spaceId().equals(second.plane().spaceId())
                && first.plane().axis() == second.plane().axis()
                && Math.abs(first.plane().coordinate() - second.plane().coordinate()) == 1
                && first.patches().equals(second.patches());
        if (adjacentLocalFaces) {
            return true;
        }
        // Portals in the same space that are not on adjacent planes are never compared in world
        // space.
        if (first.plane().spaceId().equals(second.plane().spaceId())) {
            return false;
        }
        // One tolerance serves for position distance, for the normal dot product and for patch
        // containment.
        double tolerance = 0.0016D;
        if (first.worldPosition().distanceToSqr(second.worldPosition()) > tolerance * tolerance) {
            return false;
        }
        try {
            Vec3 firstNormal = request.scene().toWorldDirection(first.ref(), new Vec3(first.localNormal().step()));
            Vec3 secondNormal = request.scene().toWorldDirection(second.ref(), new Vec3(second.localNormal().step()));
            // Normals may point either way, so the absolute dot product is used; 1 - 0.0016 allows
            // about a 3.2 degree tilt.
            if (firstNormal.lengthSqr() <= 1.0E-12 || secondNormal.lengthSqr() <= 1.0E-12
                    || Math.abs(firstNormal.normalize().dot(secondNormal.normalize())) < 1.0D - tolerance) {
                return false;
            }
            // Coverage is checked both ways, so a smaller patch set lying inside a larger one does
            // not match.
            return patchGeometryCoveredInWorld(request, first, second, tolerance)
                    && patchGeometryCoveredInWorld(request, second, first, tolerance);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps the four corners and the centre of each source patch into the target's local space and
     * requires each point to land inside a target patch; a null result at either transform fails
     * the check.
     */
    private static boolean patchGeometryCoveredInWorld(Request request,
                                                       PortalComponent source,
                                                       PortalComponent target,
                                                       double tolerance) {
        for (PortalPatch patch : source.patches()) {
            double[][] samples = {
                    {patch.minU(), patch.minV()},
                    {patch.minU(), patch.maxV()},
                    {patch.maxU(), patch.minV()},
                    {patch.maxU(), patch.maxV()},
                    {patch.centerU(), patch.centerV()}
            };
            for (double[] sample : samples) {
                Vec3 sourceLocal = portalLocalPoint(source.plane(), sample[0], sample[1]);
                Vec3 world = request.scene().toWorldPosition(portalSpaceId(source), sourceLocal);
                Vec3 targetLocal = world == null ? null : request.scene().toLocalPosition(portalSpaceId(target), world);
                if (targetLocal == null || !portalContains(target, targetLocal, tolerance)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The point must lie within tolerance of the plane coordinate and inside at least one patch,
     * with each patch widened by the tolerance on every side.
     */
    private static boolean portalContains(PortalComponent portal, Vec3 localPoint, double tolerance) {
        if (Math.abs(axisValue(localPoint, portal.plane().axis()) - portal.plane().coordinate()) > tolerance) {
            return false;
        }
        // In-plane axes are (y, z) for an X plane, (x, z) for Y and (x, y) for Z; these must agree
        // with the u and v used by portalLocalPoint, or the coverage test in
        // patchGeometryCoveredInWorld fails.
        double u = switch (portal.plane().axis()) {
            case X -> localPoint.y;
            case Y, Z -> localPoint.x;
        };
        double v = switch (portal.plane().axis()) {
            case X -> localPoint.z;
            case Y -> localPoint.z;
            case Z -> localPoint.y;
        };
        return portal.patches().stream().anyMatch(patch ->
                u >= patch.minU() - tolerance && u <= patch.maxU() + tolerance
                        && v >= patch.minV() - tolerance && v <= patch.maxV() + tolerance);
    }

    /**
     * Absolute cosine between the portal normal and the direction from the portal to the source,
     * in the portal's local space: 1 when the source is straight in front or behind, 0 when it
     * lies in the portal plane or cannot be mapped into that space. A source exactly at the portal
     * point counts as aligned.
     */
    private static double sourceAlignment(Request request, PortalComponent portal) {
        Vec3 sourceLocal = request.scene().toLocalPosition(portalSpaceId(portal), request.sourcePosition());
        if (sourceLocal == null) {
            return 0.0D;
        }
        Vec3 delta = sourceLocal.subtract(portal.localPosition());
        if (delta.lengthSqr() <= 1.0E-12D) {
            return 1.0D;
        }
        return Math.abs(delta.normalize().dot(new Vec3(portal.localNormal().step())));
    }

    /**
     * Groups exterior work by the mouth pair of each route's final portal. Unambiguous pairs
     * become one canonical group holding all their route variants. Other work becomes a legacy
     * fallback unless it is ineligible or a canonical group already claims it uniquely. Canonical
     * groups come first in the result, in first-seen order.
     */
    private static CanonicalExteriorResolution canonicalizeExteriorWorks(
            Request request,
            List<PortalComponent> portals,
            List<ExteriorPortalWork> rawWorks,
            Counter rejections,
            MultipathPortalDiagnostics.Collector diagnostics) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> index = indexPortalsByPlaneAndTile(portals);
        LinkedHashMap<String, PortalComponent> arrivals = new LinkedHashMap<>();
        for (ExteriorPortalWork work : rawWorks) {
            // getLast throws on an empty list, so every work needs at least one route portal; for
            // a repeated arrival id, the first instance is kept.
            PortalComponent arrival = work.routePortals().getLast();
            arrivals.putIfAbsent(arrival.stableId(), arrival);
        }
        MouthPairResolution pairResolution = resolveMouthPairs(arrivals.values(), index);
        Map<String, MouthPair> proposed = pairResolution.proposed();
        Set<String> ambiguousArrivals = pairResolution.ambiguousArrivals();
        Set<String> ambiguousPairs = pairResolution.ambiguousPairs();
        LinkedHashMap<String, MutableCanonicalGroup> canonicalGroups = new LinkedHashMap<>();
        ArrayList<LegacyFallbackWork> fallbackWorks = new ArrayList<>();
        for (ExteriorPortalWork work : rawWorks) {
            PortalComponent arrival = work.routePortals().getLast();
            MouthPair pair = proposed.get(arrival.stableId());
            // Work is ambiguous if its arrival or its proposed pair is flagged; work with no pair
            // and no flag is only unpaired.
            boolean ambiguous = ambiguousArrivals.contains(arrival.stableId())
                    || pair != null && ambiguousPairs.contains(pair.stableKey());
            if (pair != null && !ambiguous) {
                MutableCanonicalGroup group = canonicalGroups.computeIfAbsent(pair.stableKey(), ignored -> new MutableCanonicalGroup(pair));
                group.variants.add(work);
            } else {
                fallbackWorks.add(new LegacyFallbackWork(work, ambiguous));
            }
        }
        ArrayList<CanonicalExteriorWork> groups = new ArrayList<>(canonicalGroups.size() + fallbackWorks.size());
        CanonicalEvidenceClaims claims = new CanonicalEvidenceClaims();
        int collapsed = 0;
        int acceptedCanonicalGroups = 0;
        for (MutableCanonicalGroup mutable : canonicalGroups.values()) {
            CanonicalPassage passage = canonicalPassage(request, mutable.pair);
            ExteriorRelevance relevance = classifyCanonicalExteriorRelevance(request, passage);
            // A rejected group registers no claim, and its variants are not retried as fallbacks.
            if (!relevance.eligible()) {
                recordExteriorRelevanceRejection(rejections, relevance.reason());
                continue;
            }
            List<ExteriorPortalWork> variants = List.copyOf(mutable.variants);
            LinkedHashSet<String> rawPortalIds = new LinkedHashSet<>();
            LinkedHashSet<String> rawRouteVariantIds = new LinkedHashSet<>();
            rawPortalIds.add(passage.insideMouth().stableId());
            rawPortalIds.add(passage.outsideMouth().stableId());
            for (ExteriorPortalWork variant : variants) {
                variant.routePortals().stream().map(PortalComponent::stableId).forEach(rawPortalIds::add);
                rawRouteVariantIds.add(variant.variantId());
            }
            // Example: a group of three variants adds two to collapsed.
            collapsed += Math.max(0, variants.size() - 1);
            acceptedCanonicalGroups++;
            // All claims are registered before any fallback is classified, so the fallback loop
            // sees every accepted group.
            claims.claim(mutable.pair.stableKey(), mutable.pair, variants);
            // A group's preScore is the lowest among its variants; each group gets a variant when
            // it is created, so the orElse default is not reached here.
            groups.add(new CanonicalExteriorWork(
                    variants,
                    passage,
                    relevance,
                    variants.stream().mapToDouble(ExteriorPortalWork::preScore).min().orElse(0.0D),
                    passage.structuralId(),
                    "canonical_mouth_pair",
                    List.copyOf(rawPortalIds),
                    List.copyOf(rawRouteVariantIds)));
        }
        int legacyFallbacks = 0;
        int claimedLegacyDuplicatesSuppressed = 0;
        for (LegacyFallbackWork fallback : fallbackWorks) {
            ExteriorPortalWork work = fallback.work();
            ExteriorRelevance relevance = classifyExteriorRelevance(request, work.portal(), work.routePortals());
            if (!relevance.eligible()) {
                recordExteriorRelevanceRejection(rejections, relevance.reason());
                continue;
            }
            // Relevance is tested before the claim, so an ineligible fallback counts as a
            // rejection even when a group claims it.
            CanonicalClaimDecision claim = claims.classify(work);
            if (claim == CanonicalClaimDecision.UNIQUELY_CLAIMED) {
                claimedLegacyDuplicatesSuppressed++;
                continue;
            }
            String reason;
            if (claim == CanonicalClaimDecision.SHARED_AMBIGUOUS) {
                reason = fallback.ambiguous()
                        ? "ambiguous_mouth_pair_legacy_fallback_shared_claim"
                        : "unpaired_legacy_fallback_shared_claim";
            } else {
                reason = fallback.ambiguous()
                        ? "ambiguous_mouth_pair_legacy_fallback_unclaimed"
                        : "unpaired_legacy_fallback_unclaimed";
            }
            groups.add(CanonicalExteriorWork.legacy(work, relevance, reason));
            legacyFallbacks++;
        }
        // The ambiguity count sums the two sets without removing any overlap between them.
        diagnostics.canonicalization(acceptedCanonicalGroups, collapsed, ambiguousArrivals.size() + ambiguousPairs.size(),
                legacyFallbacks, claimedLegacyDuplicatesSuppressed);
        return new CanonicalExteriorResolution(List.copyOf(groups));
    }

    private record ExteriorPortalWork(PortalComponent portal, List<PortalComponent> routePortals, double preScore) {
        /**
         * Joins route portal ids with '>' after a 'route:' prefix; for example, ids a, b and c
         * give route:a>b>c.
         */
        private String variantId() {
            return routePortals.stream().map(PortalComponent::stableId).collect(Collectors.joining(">", "route:", ""));
        }
    }

    private record CanonicalExteriorResolution(List<CanonicalExteriorWork> groups) {
        private CanonicalExteriorResolution {
            groups = List.copyOf(groups);
        }
    }

    /**
     * Collects the route variants of one mouth pair while canonicalizeExteriorWorks is grouping
     * work.
     */
    private static final class MutableCanonicalGroup {
        private final MouthPair pair;
        private final ArrayList<ExteriorPortalWork> variants = new ArrayList<>();

        private MutableCanonicalGroup(MouthPair pair) {
            this.pair = pair;
        }
    }

    /**
     * ambiguous selects the reason text, ambiguous_mouth_pair versus unpaired.
     */
    private record LegacyFallbackWork(ExteriorPortalWork work, boolean ambiguous) {
    }

    /**
     * Result of checking a fallback against canonical claims: uniquely claimed work is suppressed,
     * and the other two outcomes are kept with different reason strings.
     */
    private enum CanonicalClaimDecision {
        UNCLAIMED,
        UNIQUELY_CLAIMED,
        SHARED_AMBIGUOUS
    }

    /**
     * proposed maps an arrival's stable id to its pair; the two sets flag arrival ids and pair
     * keys that must not be grouped.
     */
    private record MouthPairResolution(
            Map<String, MouthPair> proposed,
            Set<String> ambiguousArrivals,
            Set<String> ambiguousPairs) {
    }

    /**
     * Only eligible and reason are read here; an ineligible result's reason goes to the rejection
     * counter.
     */
    private record ExteriorRelevance(
            ExteriorOwnership ownership,
            boolean eligible,
            String reason,
            String canonicalRouteId,
            String ownershipAuthority) {
    }

}
