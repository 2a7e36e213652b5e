/*
 * Counts train propagation decision reasons in a process-wide concurrent map and formats them,
 * together with listener and source cache statistics, into two debug lines. reset clears the
 * reason counts and TrainSourceExposure's diagnostics together.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class TrainPropagationDiagnostics {
   private static final ConcurrentHashMap<String, AtomicLong> REASONS = new ConcurrentHashMap<>();

   private TrainPropagationDiagnostics() {
   }

   public static void record(String reason) {
      // Null or blank reasons are counted under "unknown".
      String safe = reason == null || reason.isBlank() ? "unknown" : reason;
      // Once 32 distinct reasons exist, no new keys are added, but reasons already present keep
      // counting.
      if (REASONS.size() < 32 || REASONS.containsKey(safe)) {
         REASONS.computeIfAbsent(safe, ignored -> new AtomicLong()).incrementAndGet();
      }
   }

   public static List<String> lines() {
      TrainSourceExposure.Snapshot source = TrainSourceExposure.snapshot();
      // Sorting by key keeps the order stable, e.g. "authorized:3,listener_enclosed:1"; an empty
      // map prints "none".
      String reasons = REASONS.entrySet().stream()
         .sorted(Map.Entry.comparingByKey())
         .map(entry -> entry.getKey() + ":" + entry.getValue().get())
         .collect(Collectors.joining(","));
      return List.of(
         "trainLargeEmitter listenerCache="
            + PropellerOutsideExposure.sharedCacheSize()
            + " sourceCache="
            + source.cacheSize()
            + " sourceHits="
            + source.cacheHits()
            + " sourceMisses="
            + source.samples()
            + " sourceRays="
            + TrainSourceExposure.totalLogicalRays()
            + " sourceAuthorityFailures="
            + source.authorityFailures()
            + " sourceEvictions="
            + source.evictions()
            + " stalePruned="
            + source.stalePruned(),
         "trainLargeEmitter decisions=" + (reasons.isEmpty() ? "none" : reasons)
      );
   }

   public static void reset() {
      REASONS.clear();
      TrainSourceExposure.resetDiagnostics();
   }
}
