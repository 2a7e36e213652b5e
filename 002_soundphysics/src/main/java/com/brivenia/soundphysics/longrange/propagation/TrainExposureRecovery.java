/*
 * Computes the gain and cutoff that a blocked train sound is raised toward when exposure evidence
 * authorizes recovery, and how much power may be allocated. evaluate folds the evidence and five
 * guard conditions into one authorized flag and strength, then picks distance-dependent gain and
 * cutoff floors for the family. It asks ExposureRecoveryPowerCore for an uncapped floor target and
 * caps the cutoff at the family's far-field cutoff. Finally it sums the direct and send power for
 * the scalar allocation. The Evaluation record keeps the floors, terrain scale and reason for
 * inspection.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.propeller.ExposureRecoveryPowerCore;

public final class TrainExposureRecovery {
   private TrainExposureRecovery() {
   }

   public static Evaluation evaluate(
      TrainExposureRecovery.Family family,
      double distance,
      float blockedGain,
      float blockedCutoff,
      float familyFarFieldCutoff,
      float[] blockedSendGains,
      TrainExposureEvidence evidence,
      double distantTerrainStrength,
      boolean directFilterAvailable,
      boolean auxOnly,
      boolean underwater,
      boolean currentGeneration
   ) {
      // Any failing guard, including null evidence, sets the strength to zero, and guardReason
      // then supplies the reason.
      boolean authorized = evidence != null
         && evidence.authorized()
         && directFilterAvailable
         && !auxOnly
         && !underwater
         && currentGeneration;
      double authorization = authorized ? evidence.authorization() : 0.0;
      // Only BODY is reduced by distant terrain, by up to 35%: strength 1 gives a scale of 0.65,
      // while WHISTLE stays at 1.0.
      double terrainScale = family == TrainExposureRecovery.Family.BODY ? 1.0 - 0.35 * unit(distantTerrainStrength) : 1.0;
      // The BODY floor falls from 0.12 at distance 64 to 0.05 at 512, while the WHISTLE floor
      // rises from 0.18 to 0.32 by 384. For example, BODY at 288 (t = 0.5) gives 0.085.
      double gainFloor = family == TrainExposureRecovery.Family.BODY
         ? interpolate(0.12, 0.05, 64.0, 512.0, distance)
         : interpolate(0.18, 0.32, 64.0, 384.0, distance);
      double cutoffFloor = family == TrainExposureRecovery.Family.BODY
         ? interpolate(0.04, 0.02, 64.0, 512.0, distance)
         : interpolate(0.12, 0.04, 64.0, 768.0, distance);
      ExposureRecoveryPowerCore.Target uncapped = ExposureRecoveryPowerCore.floorTarget(
         blockedGain, blockedCutoff, authorization, gainFloor, cutoffFloor, terrainScale
      );
      float cutoffCap = unit(familyFarFieldCutoff);
      // The cutoff is capped at the far-field cutoff but never drops below the blocked cutoff. For
      // example, blocked 0.1, uncapped 0.6 and cap 0.3 give 0.3, and a cap of 0.05 leaves 0.1.
      float targetCutoff = Math.max(uncapped.blockedCutoff(), Math.min(uncapped.targetCutoff(), cutoffCap));
      String reason = authorized
         ? "authorized"
         : guardReason(evidence, directFilterAvailable, auxOnly, underwater, currentGeneration);
      // The rebuilt target keeps the uncapped gains and exposure and replaces only the cutoff and
      // the reason.
      ExposureRecoveryPowerCore.Target target = new ExposureRecoveryPowerCore.Target(
         uncapped.blockedGain(),
         uncapped.blockedCutoff(),
         uncapped.targetGain(),
         targetCutoff,
         uncapped.effectiveExposure(),
         reason
      );
      // Power is the squared direct gain plus each send gain squared after clamping to [0, 1],
      // with non-finite sends counting as zero. For example, direct 0.6 with sends 0.5 and 0.5
      // gives 0.36 + 0.25 + 0.25 = 0.86, and the total is then capped at 1.0.
      double blockedTotalPower = blockedGain * blockedGain;
      if (blockedSendGains != null) {
         for (float sendGain : blockedSendGains) {
            double safe = Float.isFinite(sendGain) ? Math.max(0.0, Math.min(1.0, sendGain)) : 0.0;
            blockedTotalPower += safe * safe;
         }
      }

      blockedTotalPower = Math.min(1.0, blockedTotalPower);
      ExposureRecoveryPowerCore.ScalarAllocation allocation = ExposureRecoveryPowerCore.allocateScalar(
         target, blockedTotalPower, authorized, 1.0
      );
      return new TrainExposureRecovery.Evaluation(
         family, target, allocation, gainFloor, cutoffFloor, terrainScale, authorized, reason
      );
   }

   private static String guardReason(
      TrainExposureEvidence evidence,
      boolean directFilterAvailable,
      boolean auxOnly,
      boolean underwater,
      boolean currentGeneration
   ) {
      // Guards are checked in a fixed order, so when several fail, aux_only beats underwater,
      // which beats the filter and then stale generation checks. The evidence's own reason appears
      // only when all of them pass.
      if (auxOnly) {
         return "aux_only";
      } else if (underwater) {
         return "underwater";
      } else if (!directFilterAvailable) {
         return "direct_filter_unavailable";
      } else if (!currentGeneration) {
         return "stale_generation";
      } else {
         return evidence == null ? "missing_exposure" : evidence.reason();
      }
   }

   private static double interpolate(double startValue, double endValue, double startDistance, double endDistance, double distance) {
      // A non-finite distance is treated as the far end of the range, and a negative distance as
      // 0.
      double t = smoothstep(startDistance, endDistance, Double.isFinite(distance) ? Math.max(0.0, distance) : endDistance);
      return startValue + (endValue - startValue) * t;
   }

   private static double smoothstep(double start, double end, double value) {
      if (value <= start) {
         return 0.0;
      } else if (value >= end) {
         return 1.0;
      } else {
         double fraction = (value - start) / (end - start);
         return fraction * fraction * (3.0 - 2.0 * fraction);
      }
   }

   private static double unit(double value) {
      return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
   }

   private static float unit(float value) {
      return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
   }

   public static enum Family {
      BODY,
      WHISTLE;
   }

   public static record Evaluation(
      TrainExposureRecovery.Family family,
      ExposureRecoveryPowerCore.Target target,
      ExposureRecoveryPowerCore.ScalarAllocation allocation,
      double gainFloor,
      double cutoffFloor,
      double terrainScale,
      boolean authorized,
      String reason
   ) {
   }
}
