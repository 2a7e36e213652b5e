/*
 * Voxels are fed in path order through observe, which compares each voxel with the previous one to
 * find run boundaries and returns that voxel's effective loss. snapshot reports the running totals
 * at any point without resetting them.
 */
package com.brivenia.soundphysics.multipath;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges a source-to-listener voxel sequence into thin and thick material runs.
 * Contiguous voxels of the same thin material count once, so a thin shell's
 * loss is applied only once per run.
 */
public final class MaterialBoundaryAccumulator {
    public record Step(double effectiveAttenuation, boolean regionEntry, boolean thinContinuation) {}

    public record Snapshot(
            int voxelHits,
            int materialRegions,
            int boundaryEntries,
            int boundaryExits,
            double effectiveThickness,
            double rawAttenuation,
            double correctedAttenuation,
            List<String> thinMaterials
    ) {
        public Snapshot {
            thinMaterials = List.copyOf(thinMaterials);
        }
    }

    private final Set<String> thinMaterials = new LinkedHashSet<>();
    private String previousMaterial;
    private String previousSpace;
    private int previousX;
    private int previousY;
    private int previousZ;
    private boolean previousThin;
    private boolean hasPrevious;
    private int voxels;
    private int regions;
    private int entries;
    private int exits;
    private double effectiveThickness;
    private double rawAttenuation;
    private double correctedAttenuation;

    /**
     * A new region starts when there is no previous voxel or when material, space or position
     * changes. Positions count as contiguous within one step on every axis, diagonals included.
     * Three contiguous thin voxels of attenuation 0.3 give raw 0.9, corrected 0.3, one entry and
     * thickness 1.
     */
    public Step observe(
            String material,
            String acousticSpaceId,
            int x,
            int y,
            int z,
            boolean thinShell,
            double attenuation) {
        // NaN, infinite and negative attenuation all count as 0.
        double stepAttenuation = Math.max(0.0D, Double.isFinite(attenuation) ? attenuation : 0.0D);
        voxels++;
        rawAttenuation += stepAttenuation;

        boolean contiguous = hasPrevious
                && previousMaterial.equals(material)
                && previousSpace.equals(acousticSpaceId)
                && Math.abs(x - previousX) <= 1 && Math.abs(y - previousY) <= 1 && Math.abs(z - previousZ) <= 1;
        boolean regionEntry = !contiguous;
        if (regionEntry) {
            // An exit is counted only when a thin run ends; non-thin regions record no exits.
            if (previousThin) {
                exits++;
            }
            regions++;
        }

        double effective = stepAttenuation;
        boolean continuation = thinShell && contiguous && previousThin;
        if (thinShell) {
            // A thin voxel following a non-thin one of the same material and space counts as a
            // fresh entry even though no new region starts.
            if (regionEntry || !previousThin) {
                entries++;
                effectiveThickness += 1.0D;
            } else {
                effective = 0.0D;
            }
            // Keeps at most eight distinct thin material names, in first-seen order.
            if (thinMaterials.size() < 8) {
                thinMaterials.add(material);
            }
        } else {
            effectiveThickness += 1.0D;
        }
        correctedAttenuation += effective;

        previousMaterial = material;
        previousSpace = acousticSpaceId;
        previousX = x;
        previousY = y;
        previousZ = z;
        previousThin = thinShell;
        hasPrevious = true;
        return new Step(effective, regionEntry, continuation);
    }

    public Snapshot snapshot() {
        // A thin run still open at the last voxel counts as exited here without changing the
        // stored count, so repeated snapshots agree.
        int completedExits = exits + (previousThin ? 1 : 0);
        return new Snapshot(
                voxels,
                regions,
                entries,
                completedExits,
                effectiveThickness,
                rawAttenuation,
                correctedAttenuation,
                List.copyOf(thinMaterials));
    }
}
