/*
 * Immutable value for one early reflection: surface ID, reflection point, path length, amplitude,
 * low and high frequency values, the tick it was measured on, and optional Evidence. The shorter
 * constructors set evidence to null and, when no tick is given, take the current
 * ReflectionWorkBudget snapshot tick. Evidence records the geometry and origin of the path with
 * optional Support counts; its shorter constructors default mapped material and path loss to NaN,
 * paths to an empty list and support to null.
 */
package com.brivenia.soundphysics;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record EarlyReflection(
    String surfaceId,
    Vec3 position,
    double pathLength,
    double amplitude,
    double lowFrequency,
    double highFrequency,
    long measuredTick,
    @Nullable Evidence evidence
) {

    public EarlyReflection(
        String surfaceId,
        Vec3 position,
        double pathLength,
        double amplitude,
        double lowFrequency,
        double highFrequency,
        long measuredTick
    ) {
        this(surfaceId, position, pathLength, amplitude, lowFrequency, highFrequency, measuredTick, null);
    }

    public EarlyReflection(
        String surfaceId,
        Vec3 position,
        double pathLength,
        double amplitude,
        double lowFrequency,
        double highFrequency
    ) {
        // A negative snapshot tick is stored as 0.
        this(surfaceId, position, pathLength, amplitude, lowFrequency, highFrequency, Math.max(0L, ReflectionWorkBudget.snapshot().tick()));
    }

    /**
     * Power is amplitude squared, e.g. amplitude 0.5 gives 0.25.
     */
    public double power() {
        return amplitude * amplitude;
    }

    public record Evidence(
        String domain,
        String space,
        Vec3 normal,
        Vec3 source,
        Vec3 listener,
        double sourceLeg,
        double listenerLeg,
        double excessLength,
        String candidateOrigin,
        List<List<Vec3>> paths,
        double mappedMaterial,
        double pathLoss,
        @Nullable Support support
    ) {

        public Evidence(
            String domain,
            String space,
            Vec3 normal,
            Vec3 source,
            Vec3 listener,
            double sourceLeg,
            double listenerLeg,
            double excessLength,
            String candidateOrigin,
            List<List<Vec3>> paths,
            double mappedMaterial,
            double pathLoss
        ) {
            this(
                domain,
                space,
                normal,
                source,
                listener,
                sourceLeg,
                listenerLeg,
                excessLength,
                candidateOrigin,
                paths,
                mappedMaterial,
                pathLoss,
                null
            );
        }

        public Evidence(
            String domain,
            String space,
            Vec3 normal,
            Vec3 source,
            Vec3 listener,
            double sourceLeg,
            double listenerLeg,
            double excessLength,
            String candidateOrigin,
            List<List<Vec3>> paths
        ) {
            // NaN rather than zero keeps an absent mapped material or path loss distinguishable
            // from a measured zero.
            this(
                domain,
                space,
                normal,
                source,
                listener,
                sourceLeg,
                listenerLeg,
                excessLength,
                candidateOrigin,
                paths,
                Double.NaN,
                Double.NaN
            );
        }

        public Evidence(
            String domain,
            String space,
            Vec3 normal,
            Vec3 source,
            Vec3 listener,
            double sourceLeg,
            double listenerLeg,
            double excessLength,
            String candidateOrigin
        ) {
            this(domain, space, normal, source, listener, sourceLeg, listenerLeg, excessLength, candidateOrigin, List.of());
        }

        /**
         * Each inner list is copied and the outer list is rebuilt unmodifiable, so later changes
         * to the caller's lists do not reach the record; a null list or null element throws
         * NullPointerException.
         */
        public Evidence {
            paths = paths.stream().map(List::copyOf).toList();
        }
    }

    /**
     * Plain value carried in the support component of Evidence.
     */
    public record Support(
        int samples,
        int accepted,
        int blocked,
        int unknown,
        double acceptedWeight,
        double measuredPower,
        boolean refined
    ) {
    }
}
