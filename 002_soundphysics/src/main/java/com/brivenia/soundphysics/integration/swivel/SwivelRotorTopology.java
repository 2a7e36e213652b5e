/*
 * Walks sub-levels depth-first from a root, following each assembled swivel actor to the sub-level
 * it carries, and records the visited nodes and the swivel edges as an immutable Snapshot. An
 * exceeded bound, a revisited sub-level, a missing node, a removed bearing or a return to the root
 * bearing fails the whole walk, and discover returns null, so a Snapshot describes only a complete
 * closure. The controller leases the swivel of every edge in the snapshot it qualified.
 */
package com.brivenia.soundphysics.integration.swivel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Bounded, cycle-checked, depth-first topology closure for swivel bearings. It knows only
 * assembled child presence and the explicit bounds.
 */
final class SwivelRotorTopology {
    /**
     * The root is depth 0, so at most nine levels; the other limits count across the whole walk,
     * not per node.
     */
    static final int MAX_DEPTH = 8;
    static final int MAX_SUBLEVELS = 32;
    static final int MAX_SWIVELS = 64;
    static final int MAX_ACTORS = 2048;

    interface Lookup { @Nullable Node find(UUID id); }

    record Node(UUID id, Object identity, Iterable<?> actors) {}
    record Edge(UUID parent, SwivelPropellerAccess swivel, UUID child, BlockPos plate) {}
    record Snapshot(List<Node> nodes, Set<Edge> edges) {
        Snapshot {
            nodes = List.copyOf(nodes);
            edges = Set.copyOf(edges);
        }

        /**
         * Order-independent: nodes match by id and by reference equality of identity, so a new
         * sub-level object with the same id does not match.
         */
        boolean sameStructure(Snapshot other) {
            if (other == null || !edges.equals(other.edges)
                    || nodes.size() != other.nodes.size()) return false;
            for (Node node : nodes) {
                if (other.nodes.stream().noneMatch(n -> n.id.equals(node.id)
                        && n.identity == node.identity)) return false;
            }
            return true;
        }
    }

    static @Nullable Snapshot discover(Lookup lookup, UUID root, SwivelPropellerAccess bearing) {
        Builder builder = new Builder(lookup, bearing);
        return builder.visit(root, 0) ? new Snapshot(builder.nodes, builder.edges) : null;
    }

    private static final class Builder {
        final Lookup lookup;
        final SwivelPropellerAccess root;
        final Set<UUID> visited = new HashSet<>();
        final List<Node> nodes = new ArrayList<>();
        final Set<Edge> edges = new HashSet<>();
        int actors;
        int swivels;

        Builder(Lookup lookup, SwivelPropellerAccess root) {
            this.lookup = lookup;
            this.root = root;
        }

        boolean visit(UUID id, int depth) {
            // visited.add fails on a second visit, so a cycle or a sub-level reached through two
            // swivels rejects the walk; the 33rd distinct sub-level fails too.
            if (id == null || depth > MAX_DEPTH || !visited.add(id)
                    || visited.size() > MAX_SUBLEVELS) return false;
            Node node = lookup.find(id);
            if (node == null) return false;
            nodes.add(node);
            for (Object actor : node.actors) {
                // Every actor counts toward the limit, swivel or not, before the type check.
                if (++actors > MAX_ACTORS) return false;
                if (!(actor instanceof SwivelPropellerAccess child)) continue;
                // Meeting the root bearing again means the walk has looped back to its start.
                if (++swivels > MAX_SWIVELS || child == root) return false;
                // A removed bearing fails the closure; an unassembled one is skipped.
                if (child.spra$asBlockEntity().isRemoved()) return false;
                if (!child.spra$isAssembled()) continue;
                UUID attached = child.spra$attachedSubLevelId();
                BlockPos plate = child.spra$attachedPlatePos();
                if (attached == null || plate == null) return false;
                // The plate is stored immutable so that later changes to a mutable position cannot
                // alter the edge or its equality in the set.
                edges.add(new Edge(id, child, attached, plate.immutable()));
                if (!visit(attached, depth + 1)) return false;
            }
            return true;
        }
    }
}
