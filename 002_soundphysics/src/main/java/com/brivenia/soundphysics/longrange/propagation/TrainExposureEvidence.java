/*
 * Decides whether train exposure recovery is authorized by merging source-side and listener-side
 * open-air evidence into one record. The record holds a strength in [0, 1] and a reason string.
 * resolve needs both results present, not fail-closed and in the same known domain. It then
 * rejects enclosed listeners and sources that are not open, and finally scales the strength by
 * listener openness. resolveMovingWhistleFromListener uses listener evidence alone. Every
 * rejection still returns a record whose reason explains the outcome, and TrainExposureRecovery
 * reports that reason when none of its own guards apply.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

public record TrainExposureEvidence(
   AcousticDomainKey domain,
   double sourceConfidence,
   double listenerRaw,
   double listenerSmoothed,
   double authorization,
   boolean sourceAuthorized,
   boolean listenerEnclosed,
   boolean authorized,
   int sourceProbeCount,
   boolean sourceCacheHit,
   String reason
) {
   /**
    * Normalises every instance: a null domain becomes unknown, a null reason becomes "unknown",
    * and the four fractions are clamped to [0, 1], with NaN or infinity mapped to 0.
    */
   public TrainExposureEvidence {
      domain = domain == null ? AcousticDomainKey.unknown() : domain;
      sourceConfidence = clamp(sourceConfidence);
      listenerRaw = clamp(listenerRaw);
      listenerSmoothed = clamp(listenerSmoothed);
      authorization = clamp(authorization);
      reason = reason == null ? "unknown" : reason;
   }

   public static TrainExposureEvidence resolve(TrainSourceExposure.Result source, PropellerOutsideExposure.ExposureResult listener) {
      if (source != null && !source.failClosed()) {
         if (listener != null && !listener.failClosed()) {
            if (source.domain().known() && source.domain().equals(listener.domain())) {
               PropellerOutsideExposure.EnclosureEvidence enclosure = listener.enclosure();
               // An enclosure counts only when it is both authoritative and authorized; a
               // non-authoritative result is treated as open air.
               boolean enclosed = enclosure != null && enclosure.authoritative() && enclosure.authorized();
               if (enclosed) {
                  // An enclosed listener gets zero authorization even when the source is open, but
                  // the source flags and listener values are kept for diagnostics.
                  return new TrainExposureEvidence(source.domain(), source.confidence(), listener.raw(), listener.smoothed(), 0.0, source.authorized(), true, false, source.logicalRaysTested(), source.cacheHit(), "listener_enclosed");
               } else if (!source.authorized()) {
                  return new TrainExposureEvidence(source.domain(), source.confidence(), listener.raw(), listener.smoothed(), 0.0, false, false, false, source.logicalRaysTested(), source.cacheHit(), "source_not_open");
               } else {
                  // Worked example: a smoothed listener value of 0.45 gives fraction 0.5 and
                  // weight 0.5; with source confidence 0.8, authorization is min(0.8, 0.5) = 0.5.
                  // Below 0.2 the weight is 0, and from 0.7 up it is 1.
                  double listenerWeight = smoothstep(0.2, 0.7, listener.smoothed());
                  double authorization = Math.min(source.confidence(), listenerWeight);
                  // At exactly 0.2 the weight is still zero, so authorization needs a smoothed
                  // value above 0.2 and a positive source confidence.
                  boolean authorized = listener.smoothed() >= 0.2 && authorization > 0.0;
                  return new TrainExposureEvidence(source.domain(), source.confidence(), listener.raw(), listener.smoothed(), authorization, true, false, authorized, source.logicalRaysTested(), source.cacheHit(), authorized ? "authorized" : "listener_not_open");
               }
            } else {
               return unavailable("domain_mismatch");
            }
         } else {
            // A fail-closed result passes its own reason through, while a null result gets a fixed
            // missing_* reason.
            return unavailable(listener == null ? "missing_listener_evidence" : listener.reason());
         }
      } else {
         return unavailable(source == null ? "missing_source_evidence" : source.reason());
      }
   }

   /**
    * Moving whistles have no source probing — exposure authorization
    * comes only from the smoothed listener exposure. Missing, fail-closed,
    * unknown-domain or domain-mismatched listener evidence yields
    * {@code authorized == false}. Domain-known enclosed listeners also
    * authorize nothing here.
    */
   public static TrainExposureEvidence resolveMovingWhistleFromListener(
      AcousticDomainKey sceneDomain,
      PropellerOutsideExposure.ExposureResult listener
   ) {
      if (sceneDomain != null && sceneDomain.known()) {
         if (listener == null) {
            // A null listener yields an unknown-domain record with zero values, while a present
            // fail-closed listener keeps the scene domain and its raw and smoothed readings.
            return unavailable("listener_fail_closed");
         } else if (listener.failClosed()) {
            return listenerOnlyUnavailable(sceneDomain, listener, "listener_fail_closed");
         } else if (!listener.domain().known()) {
            return listenerOnlyUnavailable(sceneDomain, listener, "listener_domain_unknown");
         } else if (!sceneDomain.equals(listener.domain())) {
            return listenerOnlyUnavailable(sceneDomain, listener, "domain_mismatch");
         } else {
            PropellerOutsideExposure.EnclosureEvidence enclosure = listener.enclosure();
            boolean enclosed = enclosure != null && enclosure.authoritative() && enclosure.authorized();
            if (enclosed) {
               return new TrainExposureEvidence(sceneDomain, 0.0, listener.raw(), listener.smoothed(), 0.0, false, true, false, 0, false, "listener_enclosed");
            } else {
               // The strength comes from PropellerOutsideExposure's recovery compensation curve
               // rather than smoothstep. Any positive value authorizes and sets confidence and
               // sourceAuthorized, while the ray count stays 0 and cacheHit stays false.
               double authorization = PropellerOutsideExposure.compensationExposureForRecovery(listener.smoothed());
               boolean authorized = authorization > 0.0;
               return new TrainExposureEvidence(sceneDomain, authorized ? 1.0 : 0.0, listener.raw(), listener.smoothed(), authorization, authorized, false, authorized, 0, false, authorized ? "moving_whistle_listener_exposure_authorized" : "listener_not_open");
            }
         }
      } else {
         return unavailable("scene_domain_unknown");
      }
   }

   /**
    * Builds an all-zero, unauthorized record in the unknown domain, used where evidence is missing
    * or the domains cannot be compared.
    */
   public static TrainExposureEvidence unavailable(String reason) {
      return new TrainExposureEvidence(AcousticDomainKey.unknown(), 0.0, 0.0, 0.0, 0.0, false, false, false, 0, false, reason);
   }

   private static TrainExposureEvidence listenerOnlyUnavailable(
      AcousticDomainKey sceneDomain,
      PropellerOutsideExposure.ExposureResult listener,
      String reason
   ) {
      return new TrainExposureEvidence(sceneDomain, 0.0, listener.raw(), listener.smoothed(), 0.0, false, false, false, 0, false, reason);
   }

   /**
    * Hermite smoothstep 3f² − 2f³: it returns 0 at or below start and 1 at or above end, e.g. a
    * midpoint gives f = 0.5 and a result of 0.5.
    */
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

   /**
    * NaN and infinities map to 0; finite values are clamped to [0, 1].
    */
   private static double clamp(double value) {
      return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
   }
}
