/*
 * Holds one published view of the client's contraption acoustic spaces for a single level and game
 * time. It also carries version counters and hash signatures that readers compare to detect pose
 * or topology change, plus per-build failure counts. The compact constructor sorts the spaces by
 * acoustic id and rebuilds or copies the id index so the map and the list agree. relevant()
 * narrows the spaces to those whose world bounds meet an influence envelope. ownershipAt() and
 * selectOwnership() pick the single space that owns a world point, using a fixed preference order.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Complete, immutable acoustic contraption publication. */
record CreateContraptionAcousticSnapshot(
        @Nullable ClientLevel level,
        long gameTime,
        long poseVersion,
        long poseSignature,
        long topologyVersion,
        long topologySignature,
        List<CreateContraptionAcousticSpace> spaces,
        Map<String, CreateContraptionAcousticSpace> byAcousticId,
        Object geometryCacheIdentity,
        int staleExclusions,
        int transformFailures,
        int hostFailures,
        int outOfHostBounds) {
    private static final Object EMPTY_IDENTITY = new Object();
    /**
     * The null level makes currentFor() false for EMPTY against any level, and Long.MIN_VALUE
     * marks it as having no game time.
     */
    static final CreateContraptionAcousticSnapshot EMPTY = new CreateContraptionAcousticSnapshot(
            null, Long.MIN_VALUE, 0L, 0L, 0L, 0L, List.of(), Map.of(), EMPTY_IDENTITY, 0, 0, 0, 0);

    CreateContraptionAcousticSnapshot {
        // A null list becomes empty; otherwise the stream sort gives a stable id order, and
        // toList() yields an unmodifiable list.
        spaces = spaces == null ? List.of() : spaces.stream()
                .sorted(Comparator.comparing(CreateContraptionAcousticSpace::acousticId))
                .toList();
        // A null index or one whose size differs from the list is rebuilt from the sorted spaces.
        // If two spaces share an id, the later one wins the slot, so the map can still be smaller
        // than the list.
        if (byAcousticId == null || byAcousticId.size() != spaces.size()) {
            LinkedHashMap<String, CreateContraptionAcousticSpace> indexed = new LinkedHashMap<>();
            for (CreateContraptionAcousticSpace space : spaces) indexed.put(space.acousticId(), space);
            byAcousticId = Map.copyOf(indexed);
        } else {
            byAcousticId = Map.copyOf(byAcousticId);
        }
        // Every snapshot then has a non-null identity, with all null inputs sharing the one
        // EMPTY_IDENTITY object.
        if (geometryCacheIdentity == null) geometryCacheIdentity = EMPTY_IDENTITY;
    }

    /**
     * Compares by reference, so a null candidate or the EMPTY snapshot never counts as current.
     */
    boolean currentFor(@Nullable ClientLevel candidateLevel) {
        return candidateLevel != null && level == candidateLevel;
    }

    List<CreateContraptionAcousticSpace> relevant(CreateContraptionInfluenceEnvelope envelope) {
        // These early exits return before any candidate counts are recorded.
        if (envelope == null || envelope.empty() || spaces.isEmpty()) return List.of();
        List<CreateContraptionAcousticSpace> relevant = spaces.stream()
                .filter(space -> envelope.intersects(space.worldBounds()))
                .toList();
        CreateContraptionAcousticDiagnostics.recordCandidates(spaces.size(), relevant.size());
        return relevant;
    }

    @Nullable CreateContraptionAcousticSpace.OwnershipCandidate ownershipAt(Vec3 worldPosition) {
        return selectOwnership(spaces, worldPosition);
    }

    static @Nullable CreateContraptionAcousticSpace.OwnershipCandidate selectOwnership(
            List<CreateContraptionAcousticSpace> candidates,
            Vec3 worldPosition) {
        // Positions that CreateContraptionPose.finite rejects get no owner rather than being
        // tested against any space.
        if (!CreateContraptionPose.finite(worldPosition)) return null;
        if (candidates == null) return null;
        CreateContraptionAcousticSpace.OwnershipCandidate selected = null;
        for (CreateContraptionAcousticSpace space : candidates) {
            if (space == null) continue;
            try {
                CreateContraptionAcousticSpace.OwnershipCandidate candidate =
                        space.ownershipAtWorld(worldPosition);
                // Each space that yields a candidate is compared with the best so far; the winner
                // is kept across the loop.
                if (candidate == null || !preferOwnership(candidate, selected)) continue;
                selected = candidate;
            } catch (Throwable ignored) {
                // A space whose query fails is skipped.
            }
        }
        return selected;
    }

    /**
     * Preference runs in this order: occupied before air, then higher directional evidence, then
     * smaller integer bounds volume, then the lexicographically smaller acoustic id. For example,
     * two air candidates with evidence 3 and 5 resolve to the 5. When the ids are equal, compareTo
     * returns 0, so the earlier selection stays.
     */
    private static boolean preferOwnership(
            CreateContraptionAcousticSpace.OwnershipCandidate candidate,
            @Nullable CreateContraptionAcousticSpace.OwnershipCandidate selected) {
        if (selected == null) return true;
        // Solid geometry wins over air.
        if (candidate.occupied() != selected.occupied()) return candidate.occupied();
        if (candidate.directionalEvidence() != selected.directionalEvidence()) {
            return candidate.directionalEvidence() > selected.directionalEvidence();
        }
        long candidateVolume = candidate.space().geometry().integerBoundsVolume();
        long selectedVolume = selected.space().geometry().integerBoundsVolume();
        if (candidateVolume != selectedVolume) return candidateVolume < selectedVolume;
        return candidate.space().acousticId().compareTo(selected.space().acousticId()) < 0;
    }
}
