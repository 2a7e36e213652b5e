/*
 * Places a listener's acoustic anchor inside a free-space component of the block collision
 * topology, or reports why it cannot. resolve looks up the block at the true position and returns
 * it directly when the wrapped local point lies in one of its free components. Otherwise it
 * searches the current block and its six face neighbours, or only one neighbour when the listener
 * stands inside a closed door, clamping the point into each free box to make candidates. Each
 * candidate must survive a world round trip, a sampled segment walk from the true position and a
 * final ray cast. The survivors are ranked with a previous Hint preferred, and near-ties between
 * components are rejected. One WorkSession supplies every topology lookup within a call.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds a free-space component anchor for a listener, falling back to nearby
 * free-space components when the listener position is not inside one.
 */
final class ListenerGeometryAnchorResolver {
    /**
     * Largest world distance a fallback anchor may sit from the true position; candidates beyond
     * this plus POSITION_EPSILON are rejected with NO_NEARBY_COMPONENT.
     */
    static final double MAX_FALLBACK_DISTANCE = 0.35D;
    /**
     * Margin kept between an anchor and each face of its free box, so the anchor lies strictly
     * inside free space; on an axis thinner than twice this margin the box midpoint is used
     * instead.
     */
    static final double FREE_BOX_INSET = 0.002D;
    /**
     * Without a door, this bounds the distance from the true position to the first sample inside
     * the expected component; inside a closed door, it bounds the distance to the first sample
     * outside the door's collision boxes.
     */
    static final double MAX_INITIAL_INVALID_PREFIX = 0.125D;
    /**
     * Distances within this of each other count as a tie, either between the best and alternate
     * components or between the two faces of a door panel; an unhinted tie leaves the listener
     * unresolved as AMBIGUOUS_COMPONENT.
     */
    static final double AMBIGUITY_EPSILON = 0.0001D;

    /**
     * Replaces MAX_FALLBACK_DISTANCE when the listener is inside a closed door and the anchor must
     * come from the neighbour on the chosen side, which may be farther away.
     */
    private static final double CLOSED_DOOR_ENDPOINT_MAX_DISTANCE = 0.55D;
    /**
     * Target spacing between segment samples; because MAX_SEGMENT_SAMPLES caps the step count,
     * segments longer than 0.64 are sampled more sparsely.
     */
    private static final double SEGMENT_SAMPLE_SPACING = 0.01D;
    /**
     * Cap on segment steps; the sampling loop visits steps + 1 points, both ends included.
     */
    private static final int MAX_SEGMENT_SAMPLES = 64;
    /**
     * Tolerance for comparing positions and distances against limits and panel faces, so values
     * that are equal up to rounding do not flip a decision.
     */
    private static final double POSITION_EPSILON = 1.0E-9D;
    /**
     * Face-adjacent directions searched for fallback cells; this order fixes the order in which
     * neighbour cells follow the current block.
     */
    private static final Direction[] FACE_NEIGHBORS = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH,
        Direction.WEST, Direction.UP, Direction.DOWN
    };

    private ListenerGeometryAnchorResolver() {
    }

    /**
     * Outcome codes for a Resolution. EXACT_COMPONENT and the two FALLBACK values are only
     * produced for resolved anchors; the rest explain failures, and failureRank orders some of
     * them when several boxes fail differently.
     */
    enum Reason {
        EXACT_COMPONENT,
        FALLBACK_CURRENT_BLOCK,
        FALLBACK_FACE_NEIGHBOR,
        LOOKUP_FAILED,
        WHOLLY_BLOCKED,
        NO_NEARBY_COMPONENT,
        NON_AUTHORITATIVE_SEGMENT,
        SEGMENT_BLOCKED,
        INITIAL_PENETRATION_TOO_DEEP,
        AMBIGUOUS_COMPONENT
    }

    /**
     * Names the component a previous resolution anchored to, so a later call at the same topology
     * version can prefer it; the compact constructor replaces a null space id or position with
     * defaults.
     */
    record Hint(
        String acousticSpaceId,
        BlockPos blockPos,
        int componentId,
        long topologyVersion
    ) {
        Hint {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            blockPos = blockPos == null ? BlockPos.ZERO : blockPos;
        }
    }

    /**
     * Result of one resolve call. On success the four anchor fields are set and the lookup fields
     * name the anchor block; on failure the anchor fields are null and the lookup fields name the
     * block at the true position, or the defaults when no block was found.
     */
    record Resolution(
        Vec3 trueWorldPosition,
        Vec3 trueListenerLocalPosition,
        @Nullable AcousticBlockRef anchorRef,
        @Nullable CollisionShapeTopology.FreeComponent component,
        @Nullable Vec3 anchorWorldPosition,
        @Nullable Vec3 anchorLocalPosition,
        String lookupSpaceId,
        BlockPos lookupBlockPosition,
        boolean exact,
        double displacement,
        Reason reason
    ) {
        /**
         * Normalises inputs: null positions and ids get defaults, a null local position falls back
         * to the world position, a non-finite or negative displacement becomes 0, and a null
         * reason becomes LOOKUP_FAILED.
         */
        Resolution {
            trueWorldPosition = trueWorldPosition == null ? Vec3.ZERO : trueWorldPosition;
            trueListenerLocalPosition = trueListenerLocalPosition == null
                ? trueWorldPosition
                : trueListenerLocalPosition;
            lookupSpaceId = lookupSpaceId == null ? "unknown" : lookupSpaceId;
            lookupBlockPosition = lookupBlockPosition == null
                ? BlockPos.ZERO
                : lookupBlockPosition;
            displacement = Double.isFinite(displacement)
                ? Math.max(0.0D, displacement)
                : 0.0D;
            reason = reason == null ? Reason.LOOKUP_FAILED : reason;
        }

        /**
         * Success is judged from the anchor fields, all present and finite, not from reason.
         */
        boolean resolved() {
            return anchorRef != null
                && component != null
                && anchorWorldPosition != null
                && anchorLocalPosition != null
                && finite(anchorWorldPosition)
                && finite(anchorLocalPosition);
        }

        /**
         * Builds the Hint for the next call from the anchor's space, block and component, tagged
         * with the caller's topology version; unresolved results give null so no hint is carried
         * forward.
         */
        @Nullable
        Hint hint(long topologyVersion) {
            if (!resolved()) {
                return null;
            }
            return new Hint(
                anchorRef.space().acousticId(),
                anchorRef.pos(),
                component.id(),
                topologyVersion);
        }
    }

    /**
     * A block searched for fallback anchors, paired with its topology; currentBlock marks the
     * block at the true position, which controls how the point is wrapped and which fallback
     * reason is reported.
     */
    private record Cell(
        AcousticBlockRef ref,
        CollisionShapeTopology.Topology topology,
        boolean currentBlock
    ) {
    }

    /**
     * Thin axis of a closed door's collision bounds: the faces on the low and high side of that
     * axis and the panel's extent between them, in block-fractional coordinates.
     */
    private record ClosedDoorPanel(
        Direction negativeSide,
        Direction positiveSide,
        double minimum,
        double maximum
    ) {
    }

    /**
     * Carries the closed door the listener stands in, its collision shape and the side chosen for
     * the anchor through the cell search and segment checks.
     */
    private record ClosedDoorEndpointContext(
        AcousticBlockRef doorRef,
        VoxelShape collisionShape,
        Direction selectedSide
    ) {
    }

    /**
     * A candidate anchor that passed the distance, round-trip, component and segment checks,
     * holding every field candidateComparator ranks by.
     */
    private record ValidCandidate(
        AcousticBlockRef ref,
        CollisionShapeTopology.FreeComponent component,
        Vec3 worldPosition,
        Vec3 localPosition,
        double distance,
        boolean currentBlock,
        boolean hinted
    ) {
        private String spaceId() {
            return ref.space().acousticId();
        }
    }

    /** Best candidate and the best candidate from a different component. */
    record CandidateSelection<T>(
        @Nullable T best,
        @Nullable T alternate,
        boolean hasHintedCandidate
    ) {
    }

    /**
     * What one segment sample found: inside the door's collision boxes, inside a free component,
     * inside the door block but outside its collision, or anything else.
     */
    private enum SampleKind {
        INITIAL_DOOR_COLLISION,
        EXPECTED_COMPONENT,
        CLOSED_DOOR_ENDPOINT_AIR,
        BLOCKED
    }

    /**
     * Result of one segment sample; identity is set only for EXPECTED_COMPONENT samples and is
     * compared with the candidate's component.
     */
    private record Sample(
        Reason reason,
        @Nullable ComponentIdentity identity,
        SampleKind kind
    ) {
        private static Sample valid(ComponentIdentity identity) {
            return new Sample(null, identity, SampleKind.EXPECTED_COMPONENT);
        }

        private static Sample initialDoorCollision() {
            return new Sample(null, null, SampleKind.INITIAL_DOOR_COLLISION);
        }

        private static Sample closedDoorEndpointAir() {
            return new Sample(null, null, SampleKind.CLOSED_DOOR_ENDPOINT_AIR);
        }

        private static Sample invalid(Reason reason) {
            return new Sample(reason, null, SampleKind.BLOCKED);
        }

        private boolean valid() {
            return identity != null;
        }
    }

    /**
     * Space id, block position and component id together, so the same component id in another
     * block does not compare equal.
     */
    private record ComponentIdentity(
        String spaceId,
        BlockPos blockPos,
        int componentId
    ) {
    }

    /**
     * Resolves with no previous hint, at the scene's current topology version, or 0 when the scene
     * is null.
     */
    static Resolution resolve(AcousticScene scene, Vec3 trueWorldPosition) {
        return resolve(scene, trueWorldPosition, null,
            scene == null ? 0L : scene.acousticTopologyVersion());
    }

    /**
     * Opens a fresh structural topology work session for this version and delegates to the full
     * overload.
     */
    static Resolution resolve(
        AcousticScene scene,
        Vec3 trueWorldPosition,
        @Nullable Hint previousHint,
        long topologyVersion
    ) {
        return resolve(scene, trueWorldPosition, previousHint, topologyVersion,
            MultipathStructuralTopologyCache.fresh(scene, topologyVersion));
    }

    /**
     * Tries an exact match first, then the fallback search. Every lookup problem, including thrown
     * exceptions, ends in an unresolved Resolution instead of propagating.
     */
    static Resolution resolve(
        AcousticScene scene,
        Vec3 trueWorldPosition,
        @Nullable Hint previousHint,
        long topologyVersion,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        // A null position is treated as the origin, so the result still carries a position.
        Vec3 truePosition = trueWorldPosition == null ? Vec3.ZERO : trueWorldPosition;
        if (!finite(truePosition)) {
            return unresolved(truePosition, null, truePosition, Reason.LOOKUP_FAILED);
        }
        if (scene == null) {
            return unresolved(truePosition, null, truePosition, Reason.LOOKUP_FAILED);
        }
        AcousticBlockRef exactRef;
        try {
            // Exceptions from the scene lookup are reported as LOOKUP_FAILED, like a missing
            // block.
            exactRef = scene.blockAt(truePosition);
        } catch (Throwable ignored) {
            return unresolved(truePosition, null, truePosition, Reason.LOOKUP_FAILED);
        }
        if (exactRef == null) {
            return unresolved(truePosition, null, truePosition, Reason.LOOKUP_FAILED);
        }
        Vec3 exactLocal;
        try {
            exactLocal = scene.toLocalPosition(exactRef, truePosition);
        } catch (Throwable ignored) {
            return unresolved(truePosition, exactRef, truePosition, Reason.LOOKUP_FAILED);
        }
        if (!finite(exactLocal)) {
            return unresolved(truePosition, exactRef, truePosition, Reason.LOOKUP_FAILED);
        }

        // A block without free components can still hold the listener if it is a closed door; its
        // panel then decides which neighbour receives the anchor. Any other such block fails as
        // WHOLLY_BLOCKED.
        CollisionShapeTopology.Topology exactTopology = structuralWork.topology(exactRef);
        ClosedDoorEndpointContext closedDoorEndpoint = null;
        if (exactTopology.whollyBlocked() || exactTopology.components().isEmpty()) {
            BlockState state = exactRef.blockState();
            if (!isClosedDoor(state)) {
                return unresolved(truePosition, exactRef, exactLocal,
                    Reason.WHOLLY_BLOCKED);
            }
            VoxelShape collision;
            try {
                collision = state.getCollisionShape(
                    exactRef.space(), exactRef.pos());
            } catch (Throwable ignored) {
                return unresolved(truePosition, exactRef, exactLocal,
                    Reason.WHOLLY_BLOCKED);
            }
            // No panel means empty collision boxes or equal X and Z extents, so no thin axis
            // identifies the door's faces.
            ClosedDoorPanel panel = closedDoorPanel(collision);
            if (panel == null) {
                return unresolved(truePosition, exactRef, exactLocal,
                    Reason.WHOLLY_BLOCKED);
            }
            // Passes the wrapped local position because the panel bounds are block-fractional.
            Direction selectedSide = selectClosedDoorSide(
                exactRef,
                panel,
                fractional(exactLocal),
                previousHint,
                topologyVersion,
                structuralWork);
            // A null side means the listener sits at the panel's middle with no usable hint.
            if (selectedSide == null) {
                return unresolved(truePosition, exactRef, exactLocal,
                    Reason.AMBIGUOUS_COMPONENT);
            }
            closedDoorEndpoint = new ClosedDoorEndpointContext(
                exactRef, collision, selectedSide);
        }

        // An exact match is only tried outside the door case. It needs the wrapped local point to
        // lie in a free component; the anchor then equals the true position and the displacement
        // is 0.
        if (closedDoorEndpoint == null) {
            CollisionShapeTopology.FreeComponent exactComponent =
                exactTopology.componentContaining(fractional(exactLocal));
            if (exactComponent != null) {
                return resolved(truePosition, exactLocal, exactRef, exactComponent,
                    truePosition, exactLocal, true, Reason.EXACT_COMPONENT);
            }
        }

        // Capacity for the current block plus all six neighbours.
        List<Cell> cells = new ArrayList<>(1 + FACE_NEIGHBORS.length);
        // In the door case only the neighbour on the chosen side is searched, and only if it has a
        // free component; the door block itself offers none.
        if (closedDoorEndpoint != null) {
            Direction direction = closedDoorEndpoint.selectedSide();
            AcousticBlockRef neighbor = new AcousticBlockRef(
                exactRef.space(), exactRef.pos().relative(direction));
            if (exactRef.space().acousticId()
                .equals(neighbor.space().acousticId())) {
                CollisionShapeTopology.Topology topology =
                    structuralWork.topology(neighbor);
                if (!topology.whollyBlocked() && !topology.components().isEmpty()) {
                    cells.add(new Cell(neighbor, topology, false));
                }
            }
        } else {
            // Otherwise the current block comes first, followed by each face neighbour in the same
            // acoustic space that is not wholly blocked and has at least one component.
            cells.add(new Cell(exactRef, exactTopology, true));
            for (Direction direction : FACE_NEIGHBORS) {
                AcousticBlockRef neighbor = new AcousticBlockRef(
                    exactRef.space(), exactRef.pos().relative(direction));
                if (!exactRef.space().acousticId()
                    .equals(neighbor.space().acousticId())) {
                    continue;
                }
                CollisionShapeTopology.Topology topology =
                    structuralWork.topology(neighbor);
                if (!topology.whollyBlocked() && !topology.components().isEmpty()) {
                    cells.add(new Cell(neighbor, topology, false));
                }
            }
        }

        // failureReason keeps the highest-ranked failure over all boxes, per failureRank; it
        // starts at the lowest ranked one.
        List<ValidCandidate> valid = new ArrayList<>();
        Reason failureReason = Reason.NO_NEARBY_COMPONENT;
        boolean currentTopologyCandidateSeen = false;

        for (Cell cell : cells) {
            Vec3 cellLocal;
            try {
                // Each cell gets its own local position for the same world point; if this fails,
                // only that cell is skipped.
                cellLocal = scene.toLocalPosition(cell.ref(), truePosition);
            } catch (Throwable ignored) {
                failureReason = preferFailure(failureReason, Reason.LOOKUP_FAILED);
                continue;
            }
            if (!finite(cellLocal)) {
                failureReason = preferFailure(failureReason, Reason.LOOKUP_FAILED);
                continue;
            }
            // Without a door endpoint the point is wrapped into 0..1 within its own block. For a
            // face neighbour or the door path it is taken relative to the neighbour cell's origin,
            // so it may lie outside 0..1. Clamping it into the neighbour's boxes then gives the
            // nearest point across the shared face.
            Vec3 cellPoint = closedDoorEndpoint == null && cell.currentBlock()
                ? fractional(cellLocal)
                : cellLocal.subtract(
                    cell.ref().pos().getX(),
                    cell.ref().pos().getY(),
                    cell.ref().pos().getZ());
            // Components and boxes are sorted so that the candidate list, and with it which of
            // several equal candidates wins, does not depend on the topology's collection order.
            List<CollisionShapeTopology.FreeComponent> components =
                cell.topology().components().stream()
                    .sorted(Comparator.comparingInt(
                        CollisionShapeTopology.FreeComponent::id))
                    .toList();
            for (CollisionShapeTopology.FreeComponent component : components) {
                // Set once any cell reaches component search; if none does, the failure is
                // reported as NO_NEARBY_COMPONENT whatever else was recorded.
                currentTopologyCandidateSeen = true;
                List<CollisionShapeTopology.FreeBox> boxes = component.boxes().stream()
                    .sorted(Comparator
                        .comparingDouble(CollisionShapeTopology.FreeBox::minX)
                        .thenComparingDouble(CollisionShapeTopology.FreeBox::minY)
                        .thenComparingDouble(CollisionShapeTopology.FreeBox::minZ)
                        .thenComparingDouble(CollisionShapeTopology.FreeBox::maxX)
                        .thenComparingDouble(CollisionShapeTopology.FreeBox::maxY)
                        .thenComparingDouble(CollisionShapeTopology.FreeBox::maxZ))
                    .toList();
                for (CollisionShapeTopology.FreeBox box : boxes) {
                    // Example: for a box spanning 0..0.5 on X and a cell point with x 0.7,
                    // insetAxis gives 0.498, which is 0.002 inside the face nearest the point.
                    Vec3 candidateFractional = nearestSafePoint(box, cellPoint);
                    // Adds the cell origin back to reach block-local coordinates, then converts to
                    // world space for the distance and lookup checks.
                    Vec3 candidateLocal = new Vec3(
                        cell.ref().pos().getX() + candidateFractional.x,
                        cell.ref().pos().getY() + candidateFractional.y,
                        cell.ref().pos().getZ() + candidateFractional.z);
                    Vec3 candidateWorld;
                    try {
                        candidateWorld = scene.toWorldPosition(
                            cell.ref(), candidateLocal);
                    } catch (Throwable ignored) {
                        failureReason = preferFailure(
                            failureReason, Reason.LOOKUP_FAILED);
                        continue;
                    }
                    if (!finite(candidateWorld)) {
                        failureReason = preferFailure(
                            failureReason, Reason.LOOKUP_FAILED);
                        continue;
                    }
                    double distance = truePosition.distanceTo(candidateWorld);
                    // Door anchors sit in the neighbour beyond the panel, so they get the longer
                    // limit.
                    double maximumDistance = closedDoorEndpoint == null
                        ? MAX_FALLBACK_DISTANCE
                        : CLOSED_DOOR_ENDPOINT_MAX_DISTANCE;
                    if (!Double.isFinite(distance)
                        || distance > maximumDistance + POSITION_EPSILON) {
                        failureReason = preferFailure(
                            failureReason, Reason.NO_NEARBY_COMPONENT);
                        continue;
                    }

                    AcousticBlockRef actualRef;
                    try {
                        // The candidate must still map to the same cell after the world round
                        // trip; landing in another block counts as SEGMENT_BLOCKED.
                        actualRef = scene.blockAt(candidateWorld);
                    } catch (Throwable ignored) {
                        failureReason = preferFailure(
                            failureReason, Reason.LOOKUP_FAILED);
                        continue;
                    }
                    if (actualRef == null
                        || !cell.ref().space().acousticId()
                            .equals(actualRef.space().acousticId())
                        || !cell.ref().pos().equals(actualRef.pos())) {
                        failureReason = preferFailure(
                            failureReason, Reason.SEGMENT_BLOCKED);
                        continue;
                    }
                    Vec3 actualLocal;
                    try {
                        actualLocal = scene.toLocalPosition(actualRef, candidateWorld);
                    } catch (Throwable ignored) {
                        failureReason = preferFailure(
                            failureReason, Reason.LOOKUP_FAILED);
                        continue;
                    }
                    if (!finite(actualLocal)) {
                        failureReason = preferFailure(
                            failureReason, Reason.LOOKUP_FAILED);
                        continue;
                    }
                    // The point must also fall in the very component its box came from, checked
                    // again through the block's own topology.
                    CollisionShapeTopology.Topology actualTopology =
                        structuralWork.topology(actualRef);
                    CollisionShapeTopology.FreeComponent actualComponent =
                        actualTopology.componentContaining(
                            fractional(actualLocal));
                    if (actualComponent == null
                        || actualComponent.id() != component.id()) {
                        failureReason = preferFailure(
                            failureReason, Reason.SEGMENT_BLOCKED);
                        continue;
                    }
                    // The path from the true position to the candidate must stay in the expected
                    // component after an allowed starting prefix; any failure reason is ranked and
                    // the box skipped.
                    Reason segmentFailure = validateSegment(
                        scene,
                        truePosition,
                        candidateWorld,
                        new ComponentIdentity(
                            actualRef.space().acousticId(),
                            actualRef.pos(),
                            actualComponent.id()),
                        closedDoorEndpoint,
                        structuralWork);
                    if (segmentFailure != null) {
                        failureReason = preferFailure(failureReason, segmentFailure);
                        continue;
                    }
                    // The hint flag lets the previous anchor win over closer candidates and
                    // suppresses the ambiguity check.
                    boolean hinted = matchesHint(
                        previousHint, topologyVersion, actualRef, actualComponent);
                    valid.add(new ValidCandidate(
                        actualRef,
                        actualComponent,
                        candidateWorld,
                        actualLocal,
                        distance,
                        cell.currentBlock(),
                        hinted));
                }
            }
        }

        // When no candidate survives, the reported reason is the highest-ranked failure, unless no
        // cell ever reached component search.
        if (valid.isEmpty()) {
            return unresolved(truePosition, exactRef, exactLocal,
                currentTopologyCandidateSeen ? failureReason : Reason.NO_NEARBY_COMPONENT);
        }
        // Best is the overall minimum, and alternate is the best candidate from any other
        // component.
        CandidateSelection<ValidCandidate> selection = selectBestAndAlternate(
            valid,
            candidateComparator(),
            ListenerGeometryAnchorResolver::sameComponent,
            ValidCandidate::hinted);
        ValidCandidate best = selection.best();
        // Example: unhinted candidates at 0.2 and 0.20005 in different components differ by
        // 0.00005, within AMBIGUITY_EPSILON, so the listener stays unresolved instead of picking
        // either one arbitrarily.
        if (!selection.hasHintedCandidate()
            && selection.alternate() != null
            && Math.abs(best.distance() - selection.alternate().distance())
                <= AMBIGUITY_EPSILON) {
            return unresolved(truePosition, exactRef, exactLocal,
                Reason.AMBIGUOUS_COMPONENT);
        }
        // The displacement becomes the distance from the true position to the chosen anchor, and
        // the reason records whether the anchor came from the current block or a neighbour.
        return resolved(
            truePosition,
            exactLocal,
            best.ref(),
            best.component(),
            best.worldPosition(),
            best.localPosition(),
            false,
            best.currentBlock()
                ? Reason.FALLBACK_CURRENT_BLOCK : Reason.FALLBACK_FACE_NEIGHBOR);
    }

    /**
     * The first pass takes the minimum and records whether any candidate is hinted; the second
     * pass takes the minimum among candidates outside best's component. The strict comparison
     * keeps the earliest of equal elements, and an empty list gives null best and alternate.
     */
    static <T> CandidateSelection<T> selectBestAndAlternate(
        List<T> candidates,
        Comparator<? super T> comparator,
        BiPredicate<? super T, ? super T> sameComponent,
        Predicate<? super T> hinted
    ) {
        T best = null;
        boolean hasHintedCandidate = false;
        for (T candidate : candidates) {
            hasHintedCandidate |= hinted.test(candidate);
            if (best == null || comparator.compare(candidate, best) < 0) {
                best = candidate;
            }
        }
        T alternate = null;
        if (best != null) {
            for (T candidate : candidates) {
                if (!sameComponent.test(best, candidate)
                    && (alternate == null
                        || comparator.compare(candidate, alternate) < 0)) {
                    alternate = candidate;
                }
            }
        }
        return new CandidateSelection<>(best, alternate, hasHintedCandidate);
    }

    /**
     * A hinted candidate sorts first because false orders before true. Distance follows, then the
     * current block before neighbours. Space id, block position, component id and world
     * coordinates come last, so distinct candidates get a fixed order.
     */
    private static Comparator<ValidCandidate> candidateComparator() {
        return Comparator
            .comparing((ValidCandidate candidate) -> !candidate.hinted())
            .thenComparingDouble(ValidCandidate::distance)
            .thenComparing(candidate -> candidate.currentBlock() ? 0 : 1)
            .thenComparing(ValidCandidate::spaceId)
            .thenComparing(candidate -> candidate.ref().pos(),
                ListenerGeometryAnchorResolver::compareBlockPos)
            .thenComparingInt(candidate -> candidate.component().id())
            .thenComparingDouble(candidate -> candidate.worldPosition().x)
            .thenComparingDouble(candidate -> candidate.worldPosition().y)
            .thenComparingDouble(candidate -> candidate.worldPosition().z);
    }

    /**
     * Orders by x, then y, then z.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(first.getY(), second.getY());
        return y != 0 ? y : Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Same space id, block position and component id; different boxes of one component count as
     * the same.
     */
    private static boolean sameComponent(ValidCandidate first, ValidCandidate second) {
        return first.ref().space().acousticId()
            .equals(second.ref().space().acousticId())
            && first.ref().pos().equals(second.ref().pos())
            && first.component().id() == second.component().id();
    }

    /**
     * A hint applies only at the exact topology version it was made for and only to the same
     * space, block and component id.
     */
    private static boolean matchesHint(
        @Nullable Hint hint,
        long topologyVersion,
        AcousticBlockRef ref,
        CollisionShapeTopology.FreeComponent component
    ) {
        return hint != null
            && hint.topologyVersion() == topologyVersion
            && hint.componentId() == component.id()
            && hint.blockPos().equals(ref.pos())
            && hint.acousticSpaceId().equals(ref.space().acousticId());
    }

    /**
     * Takes the union bounds of the collision boxes on X and Z, ignoring Y; the thinner extent is
     * the panel's thickness. Example: boxes spanning X 0..0.1875 and Z 0..1 give thickness 0.1875
     * against 1, so the sides are WEST and EAST with bounds 0 and 0.1875.
     */
    @Nullable
    private static ClosedDoorPanel closedDoorPanel(VoxelShape collisionShape) {
        List<AABB> boxes = collisionShape.toAabbs();
        if (boxes.isEmpty()) {
            return null;
        }
        double minimumX = boxes.stream()
            .mapToDouble(box -> box.minX).min().orElse(Double.NaN);
        double maximumX = boxes.stream()
            .mapToDouble(box -> box.maxX).max().orElse(Double.NaN);
        double minimumZ = boxes.stream()
            .mapToDouble(box -> box.minZ).min().orElse(Double.NaN);
        double maximumZ = boxes.stream()
            .mapToDouble(box -> box.maxZ).max().orElse(Double.NaN);
        double thicknessX = maximumX - minimumX;
        double thicknessZ = maximumZ - minimumZ;
        // Equal extents give no thin axis, and non-finite extents come only from empty bounds, so
        // both yield no panel.
        if (!Double.isFinite(thicknessX)
            || !Double.isFinite(thicknessZ)
            || Math.abs(thicknessX - thicknessZ) <= POSITION_EPSILON) {
            return null;
        }
        return thicknessX < thicknessZ
            ? new ClosedDoorPanel(Direction.WEST, Direction.EAST,
                minimumX, maximumX)
            : new ClosedDoorPanel(Direction.NORTH, Direction.SOUTH,
                minimumZ, maximumZ);
    }

    /**
     * Chooses the side a listener inside a closed door belongs to: the side it is already past,
     * then a still-valid hint, then the nearer face. Example: bounds 0..0.1875 with coordinate
     * 0.05 gives 0.05 against 0.1375, so the low side; coordinate 0.09375 ties and returns null.
     */
    @Nullable
    private static Direction selectClosedDoorSide(
        AcousticBlockRef doorRef,
        ClosedDoorPanel panel,
        Vec3 fractionalListener,
        @Nullable Hint previousHint,
        long topologyVersion,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        double coordinate = panel.negativeSide().getAxis() == Direction.Axis.X
            ? fractionalListener.x
            : fractionalListener.z;
        // A listener outside the panel's extent on this axis is clearly on that side, whatever the
        // hint says.
        if (coordinate < panel.minimum() - POSITION_EPSILON) {
            return panel.negativeSide();
        }
        if (coordinate > panel.maximum() + POSITION_EPSILON) {
            return panel.positiveSide();
        }
        // Inside the panel the previous anchor's side is kept when still valid, with the low side
        // checked first.
        if (validClosedDoorSideHint(
            doorRef,
            panel.negativeSide(),
            previousHint,
            topologyVersion,
            structuralWork)) {
            return panel.negativeSide();
        }
        if (validClosedDoorSideHint(
            doorRef,
            panel.positiveSide(),
            previousHint,
            topologyVersion,
            structuralWork)) {
            return panel.positiveSide();
        }

        double negativeDistance = coordinate - panel.minimum();
        double positiveDistance = panel.maximum() - coordinate;
        if (Math.abs(negativeDistance - positiveDistance)
            <= AMBIGUITY_EPSILON) {
            return null;
        }
        return negativeDistance < positiveDistance
            ? panel.negativeSide()
            : panel.positiveSide();
    }

    /**
     * The hint must be at this version, in this space, for the block directly across the given
     * face, and that block must still have a component with the hinted id. Any exception counts as
     * no match.
     */
    private static boolean validClosedDoorSideHint(
        AcousticBlockRef doorRef,
        Direction side,
        @Nullable Hint previousHint,
        long topologyVersion,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        if (previousHint == null
            || previousHint.topologyVersion() != topologyVersion
            || !previousHint.acousticSpaceId().equals(
                doorRef.space().acousticId())
            || !previousHint.blockPos().equals(doorRef.pos().relative(side))) {
            return false;
        }
        try {
            AcousticBlockRef neighbor = new AcousticBlockRef(
                doorRef.space(), doorRef.pos().relative(side));
            CollisionShapeTopology.Topology topology =
                structuralWork.topology(neighbor);
            return topology.components().stream().anyMatch(component ->
                component.id() == previousHint.componentId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the path from the true position to the candidate is acceptable, otherwise
     * the failure reason. Blocked samples are tolerated only at the start, and the remainder is
     * confirmed by a ray cast.
     */
    private static Reason validateSegment(
        AcousticScene scene,
        Vec3 truePosition,
        Vec3 candidate,
        ComponentIdentity expected,
        @Nullable ClosedDoorEndpointContext closedDoorEndpoint,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        try {
            // A segment the scene cannot answer for authoritatively is rejected before any
            // sampling.
            if (!scene.isSegmentAuthoritative(truePosition, candidate)) {
                return Reason.NON_AUTHORITATIVE_SEGMENT;
            }
        } catch (Throwable ignored) {
            return Reason.NON_AUTHORITATIVE_SEGMENT;
        }
        double distance = truePosition.distanceTo(candidate);
        // Example: distance 0.3 gives ceil(30) = 30 steps, and distance 1.0 would give 100 but is
        // capped at 64; a zero distance still takes one step.
        int steps = Math.min(
            MAX_SEGMENT_SAMPLES,
            Math.max(1, (int) Math.ceil(distance / SEGMENT_SAMPLE_SPACING)));
        boolean enteredEndpointAir = false;
        boolean enteredFreeSpace = false;
        Vec3 firstOutsideCollision = null;
        Vec3 firstValid = null;
        // Fractions run from 0 to 1 inclusive, so both the true position and the candidate are
        // sampled.
        for (int index = 0; index <= steps; index++) {
            double fraction = (double) index / steps;
            Vec3 samplePosition = truePosition.lerp(candidate, fraction);
            Sample sample = closedDoorEndpoint == null
                ? freeSample(scene, samplePosition, structuralWork)
                : freeSample(scene, samplePosition, closedDoorEndpoint, structuralWork);
            // Samples inside the door's collision boxes are allowed only at the start, before any
            // door-block air or free space.
            if (sample.kind() == SampleKind.INITIAL_DOOR_COLLISION) {
                if (closedDoorEndpoint == null
                    || enteredEndpointAir
                    || enteredFreeSpace) {
                    return Reason.SEGMENT_BLOCKED;
                }
                continue;
            }
            // Air inside the door block may follow the collision prefix but not come after free
            // space; its first occurrence marks where the collision was left.
            if (sample.kind() == SampleKind.CLOSED_DOOR_ENDPOINT_AIR) {
                if (closedDoorEndpoint == null || enteredFreeSpace) {
                    return Reason.SEGMENT_BLOCKED;
                }
                enteredEndpointAir = true;
                firstOutsideCollision = firstOutsideCollision == null
                    ? samplePosition : firstOutsideCollision;
                continue;
            }
            // Without a door, blocked samples before the first free sample are an allowed starting
            // prefix; with a door, any blocked sample fails.
            if (sample.kind() == SampleKind.BLOCKED) {
                if (closedDoorEndpoint != null || enteredFreeSpace) {
                    return Reason.SEGMENT_BLOCKED;
                }
                continue;
            }
            // Every free sample must be in the candidate's own component; crossing into another
            // component or block fails.
            if (!expected.equals(sample.identity())) {
                return Reason.SEGMENT_BLOCKED;
            }
            // In the plain case the first free sample is also where the listener left blocked
            // space.
            if (firstOutsideCollision == null) {
                firstOutsideCollision = samplePosition;
            }
            if (!enteredFreeSpace) {
                enteredFreeSpace = true;
                firstValid = samplePosition;
                // Door case: the panel must be left within MAX_INITIAL_INVALID_PREFIX of the true
                // position, even if door-block air comes after that.
                if (closedDoorEndpoint != null
                    && truePosition.distanceTo(firstOutsideCollision)
                        > MAX_INITIAL_INVALID_PREFIX
                            + POSITION_EPSILON) {
                    return Reason.INITIAL_PENETRATION_TOO_DEEP;
                }
                // Example: at 0.01 spacing, a first valid sample at index 13 lies 0.13 away and
                // fails, while index 12 at 0.12 passes.
                if (closedDoorEndpoint == null
                    && truePosition.distanceTo(firstValid)
                        > MAX_INITIAL_INVALID_PREFIX + POSITION_EPSILON) {
                    return Reason.INITIAL_PENETRATION_TOO_DEEP;
                }
            }
        }
        // A segment with no free sample never reached the candidate's component.
        if (!enteredFreeSpace || firstValid == null) {
            return Reason.SEGMENT_BLOCKED;
        }
        // When the first valid sample is the candidate itself, no span remains to ray cast.
        if (closedDoorEndpoint == null
            && firstValid.distanceTo(candidate) <= POSITION_EPSILON) {
            return null;
        }
        try {
            // The ray from the first valid sample to the candidate must be authoritative and miss;
            // a hit, a missing local result or an exception rejects it.
            AcousticRayHit hit = scene.rayCast(firstValid, candidate, null);
            if (hit == null || !hit.authoritative()) {
                return Reason.NON_AUTHORITATIVE_SEGMENT;
            }
            if (hit.localHit() != null && hit.localHit().getType() == HitResult.Type.MISS) {
                return null;
            }
            return Reason.SEGMENT_BLOCKED;
        } catch (Throwable ignored) {
            return Reason.SEGMENT_BLOCKED;
        }
    }

    /**
     * Classifies a point by the component containing it in its own block; a missing block, a
     * blocked topology, a non-finite local point, a point outside every component or an exception
     * makes it BLOCKED.
     */
    private static Sample freeSample(
        AcousticScene scene,
        Vec3 position,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        try {
            AcousticBlockRef ref = scene.blockAt(position);
            if (ref == null) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            CollisionShapeTopology.Topology topology = structuralWork.topology(ref);
            if (topology.whollyBlocked() || topology.components().isEmpty()) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            Vec3 local = scene.toLocalPosition(ref, position);
            if (!finite(local)) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            CollisionShapeTopology.FreeComponent component =
                topology.componentContaining(fractional(local));
            return component == null
                ? Sample.invalid(Reason.SEGMENT_BLOCKED)
                : Sample.valid(new ComponentIdentity(
                    ref.space().acousticId(), ref.pos(), component.id()));
        } catch (Throwable ignored) {
            return Sample.invalid(Reason.SEGMENT_BLOCKED);
        }
    }

    /**
     * Like the plain overload, but points in the door block are classified by its collision shape
     * instead of its topology, which has no free component to test.
     */
    private static Sample freeSample(
        AcousticScene scene,
        Vec3 position,
        ClosedDoorEndpointContext closedDoorEndpoint,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        try {
            AcousticBlockRef ref = scene.blockAt(position);
            if (ref == null) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            // The door block's local position is wrapped into 0..1 before testing it against the
            // collision boxes.
            if (sameBlock(ref, closedDoorEndpoint.doorRef())) {
                Vec3 local = scene.toLocalPosition(closedDoorEndpoint.doorRef(), position);
                if (!finite(local)) {
                    return Sample.invalid(Reason.SEGMENT_BLOCKED);
                }
                if (pointInsideCollisionShape(
                    closedDoorEndpoint.collisionShape(), fractional(local))) {
                    return Sample.initialDoorCollision();
                }
                return Sample.closedDoorEndpointAir();
            }
            CollisionShapeTopology.Topology topology =
                structuralWork.topology(ref);
            if (topology.whollyBlocked() || topology.components().isEmpty()) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            Vec3 local = scene.toLocalPosition(ref, position);
            if (!finite(local)) {
                return Sample.invalid(Reason.SEGMENT_BLOCKED);
            }
            CollisionShapeTopology.FreeComponent component =
                topology.componentContaining(fractional(local));
            return component == null
                ? Sample.invalid(Reason.SEGMENT_BLOCKED)
                : Sample.valid(new ComponentIdentity(
                    ref.space().acousticId(), ref.pos(), component.id()));
        } catch (Throwable ignored) {
            return Sample.invalid(Reason.SEGMENT_BLOCKED);
        }
    }

    /**
     * Compares space id and position only, not block state.
     */
    private static boolean sameBlock(
        AcousticBlockRef first, AcousticBlockRef second
    ) {
        return first.space().acousticId().equals(second.space().acousticId())
            && first.pos().equals(second.pos());
    }

    /**
     * Requires a DoorBlock whose OPEN property exists and is false.
     */
    private static boolean isClosedDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock
            && state.hasProperty(DoorBlock.OPEN)
            && !state.getValue(DoorBlock.OPEN);
    }

    /**
     * The test is strict by 1.0E-7 on each side, so a point on a box face counts as outside, as
     * air.
     */
    private static boolean pointInsideCollisionShape(
        VoxelShape shape, Vec3 fractionalPoint
    ) {
        double epsilon = 1.0E-7D;
        return shape.toAabbs().stream().anyMatch(box ->
            fractionalPoint.x > box.minX + epsilon
                && fractionalPoint.x < box.maxX - epsilon
                && fractionalPoint.y > box.minY + epsilon
                && fractionalPoint.y < box.maxY - epsilon
                && fractionalPoint.z > box.minZ + epsilon
                && fractionalPoint.z < box.maxZ - epsilon);
    }

    /**
     * Clamps the point into the box, inset on each axis independently.
     */
    private static Vec3 nearestSafePoint(
        CollisionShapeTopology.FreeBox box,
        Vec3 point
    ) {
        return new Vec3(
            insetAxis(point.x, box.minX(), box.maxX()),
            insetAxis(point.y, box.minY(), box.maxY()),
            insetAxis(point.z, box.minZ(), box.maxZ()));
    }

    /**
     * Example: box 0..0.5 with point -0.2 gives 0.002, and point 0.7 gives 0.498. A box 0..0.003
     * is narrower than 0.004, so it gives the midpoint 0.0015.
     */
    private static double insetAxis(double point, double min, double max) {
        if (max - min < FREE_BOX_INSET * 2.0D) {
            return (min + max) * 0.5D;
        }
        return Math.max(min + FREE_BOX_INSET,
            Math.min(max - FREE_BOX_INSET, point));
    }

    /**
     * Wraps each axis into 0..1 by subtracting the floor, so negatives wrap upward: -0.25 gives
     * 0.75.
     */
    private static Vec3 fractional(Vec3 local) {
        return new Vec3(
            local.x - Math.floor(local.x),
            local.y - Math.floor(local.y),
            local.z - Math.floor(local.z));
    }

    /**
     * The lookup fields and the displacement are taken from the anchor, not from the true
     * position.
     */
    private static Resolution resolved(
        Vec3 truePosition,
        Vec3 trueLocal,
        AcousticBlockRef ref,
        CollisionShapeTopology.FreeComponent component,
        Vec3 anchorWorld,
        Vec3 anchorLocal,
        boolean exact,
        Reason reason
    ) {
        return new Resolution(
            truePosition,
            trueLocal,
            ref,
            component,
            anchorWorld,
            anchorLocal,
            ref.space().acousticId(),
            ref.pos(),
            exact,
            truePosition.distanceTo(anchorWorld),
            reason);
    }

    /**
     * Keeps the looked-up block, if any, for diagnostics; a non-finite local position is replaced
     * by the world position.
     */
    private static Resolution unresolved(
        Vec3 truePosition,
        @Nullable AcousticBlockRef lookupRef,
        Vec3 local,
        Reason reason
    ) {
        return new Resolution(
            truePosition,
            finite(local) ? local : truePosition,
            null,
            null,
            null,
            null,
            lookupRef == null ? "unknown" : lookupRef.space().acousticId(),
            lookupRef == null ? BlockPos.ZERO : lookupRef.pos(),
            false,
            0.0D,
            reason);
    }

    /**
     * Only a strictly higher rank replaces the current reason, so on equal rank the earlier
     * failure stays.
     */
    private static Reason preferFailure(Reason current, Reason candidate) {
        return failureRank(candidate) > failureRank(current) ? candidate : current;
    }

    /**
     * From strongest to weakest: too-deep penetration, non-authoritative segment, blocked segment,
     * lookup failure, no nearby component. Any other reason ranks 0 and never replaces a failure.
     */
    private static int failureRank(Reason reason) {
        return switch (reason) {
            case LOOKUP_FAILED -> 30;
            case NO_NEARBY_COMPONENT -> 20;
            case NON_AUTHORITATIVE_SEGMENT -> 45;
            case SEGMENT_BLOCKED -> 40;
            case INITIAL_PENETRATION_TOO_DEEP -> 50;
            default -> 0;
        };
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(@Nullable Vec3 value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }
}
