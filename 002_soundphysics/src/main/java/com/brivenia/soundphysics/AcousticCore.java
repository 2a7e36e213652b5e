package com.brivenia.soundphysics;

import javax.annotation.Nullable;

/**
 * The reverb lane arithmetic of one evaluation. Each traced reflection adds energy to the four
 * reverb lanes by its delay: short paths feed the short-decay lane 0, long paths the long-decay
 * lane 3, with a linear crossfade between neighbouring lanes so a path never jumps lanes.
 */
final class AcousticCore {
    static final int LANES = 4;
    /** Path length, in blocks, between the delay centres of neighbouring lanes. */
    private static final float LANE_SPACING_BLOCKS = 16.0F;
    /** The lanes with longer decay get more energy per ray, since their tails carry more of the room. */
    private static final float[] LANE_WEIGHTS = {4.0F, 8.0F, 8.0F, 8.0F};

    private AcousticCore() {
    }

    enum ReflectionSuppressionReason {
        NONE,
        SHARED_AIRSPACE_ONLY
    }

    /**
     * How much one traced path counts. The weight multiplies the path's energy; a suppressed path
     * contributes nothing and names its reason.
     */
    record ReflectionPathWeight(
            double pathLength,
            double excessLength,
            double listenerDistance,
            double openness,
            int bounceCount,
            boolean suppressed,
            double materialWeight,
            double distanceWeight,
            double directionWeight,
            double weight,
            ReflectionSuppressionReason suppressionReason,
            boolean listenerVisible) {
    }

    /** The energy one reflection put into each lane. */
    record ReflectionLaneContribution(float lane0, float lane1, float lane2, float lane3) {
        float lane(int index) {
            return switch (index) {
                case 0 -> lane0;
                case 1 -> lane1;
                case 2 -> lane2;
                // Any index other than 0 to 2 reads lane 3.
                default -> lane3;
            };
        }
    }

    /** Accumulates the reflections of one sound and turns them into lane send gains. */
    static final class Evaluation {
        private final float reverbDistance;
        private final float[] lanes = new float[LANES];
        private final float[] firstOrder = new float[LANES];
        private @Nullable EarlyReflection early;

        /** reverbDistance stretches every path's delay: above 1 the room sounds larger. */
        Evaluation(float reverbDistance) {
            // A negative value counts as 0, which gives every path delay 0, so all energy lands in
            // lane 0.
            this.reverbDistance = Math.max(0.0F, reverbDistance);
        }

        /**
         * The delay of a path grows with its length and with how reflective its last surface is:
         * a dead surface returns little late energy even from far away.
         */
        ReflectionLaneContribution addReflection(float totalRayDistance, float blockReflectivity,
                                                 float energyTowardsPlayer, float reciprocalTotalRays) {
            // Delay is measured in lane steps. A 24-block path with reflectivity 1 and
            // reverbDistance 1 gives 24 / 16 = 1.5.
            float delay = Math.max(0.0F, totalRayDistance) / LANE_SPACING_BLOCKS * Math.max(0.0F, blockReflectivity)
                    * reverbDistance;
            float energy = Math.max(0.0F, energyTowardsPlayer) * reciprocalTotalRays;
            float[] contribution = new float[LANES];
            for (int lane = 0; lane < LANES; lane++) {
                // Lanes 0 to 2 take a triangle around their own index; lane 3 takes everything
                // past delay 2. Delay 1.5 gives shares 0, 0.5, 0.5 and 0, and delay 5 puts all of
                // it in lane 3. For any delay of 0 or more the shares sum to 1.
                float share = lane == LANES - 1
                        ? clamp01(delay - (LANES - 2))
                        : 1.0F - clamp01(Math.abs(delay - lane));
                // With weights 4 and 8, lane 0 gets half the energy per share that the longer
                // lanes get.
                contribution[lane] = share * energy * LANE_WEIGHTS[lane];
                lanes[lane] += contribution[lane];
            }
            return new ReflectionLaneContribution(contribution[0], contribution[1], contribution[2], contribution[3]);
        }

        /** Single-bounce paths are also kept apart; they carry the room's first reflections. */
        void firstOrder(ReflectionLaneContribution contribution) {
            for (int lane = 0; lane < LANES; lane++) firstOrder[lane] += contribution.lane(lane);
        }

        /** The one early return path found for this sound, if any (the last one offered wins). */
        void earlyReturn(@Nullable EarlyReflection early) {
            // Null leaves an earlier early return in place.
            if (early != null) this.early = early;
        }

        @Nullable EarlyReflection earlyReturn() {
            return early;
        }

        /**
         * The early return adds its power to the short lane, so a sound with a strong nearby wall
         * is heard with that wall's first reflection even when few random rays found it. A lone
         * echo only becomes reverb as far as the sound is enclosed: in the open (few rays hit
         * anything) it adds little, in a closed room all of it.
         */
        float[] sendGains(float reverbGain, float enclosure) {
            float[] gains = new float[LANES];
            for (int lane = 0; lane < LANES; lane++) gains[lane] = lanes[lane];
            // The early power is capped at 1 before scaling, so power 2 at enclosure 0.5 adds 0.5.
            if (early != null) gains[0] += (float) Math.min(1.0, early.power()) * clamp01(enclosure);
            // The clamp comes after reverbGain, so each send stays within 0 to 1 whatever the
            // gain.
            for (int lane = 0; lane < LANES; lane++) gains[lane] = clamp01(gains[lane] * reverbGain);
            return gains;
        }
    }

    static float clamp01(float value) {
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }
}
