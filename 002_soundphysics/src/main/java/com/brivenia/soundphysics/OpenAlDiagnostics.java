/*
 * Keeps process-wide counters of OpenAL activity: checked calls and their outcomes, global setup,
 * allocation rollbacks, parameter restoration, and context or generation loss and mismatch. The
 * counters only grow through the record methods. The pending values are gauges that callers
 * overwrite with current sizes, and two strings hold the boundary labels of the latest failure and
 * stale error. snapshot copies everything into an immutable record, statusText formats that record
 * as one line, and reset returns everything to zero and "none". Each field is read separately, so
 * a snapshot taken during updates can mix values from slightly different moments.
 */
package com.brivenia.soundphysics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class OpenAlDiagnostics {
   /**
    * Each checked operation adds one attempt and exactly one success or failure, so attempts equal
    * successes plus failures between resets, apart from updates in flight.
    */
   private static final AtomicLong CHECKED_ATTEMPTS = new AtomicLong();
   private static final AtomicLong CHECKED_SUCCESSES = new AtomicLong();
   private static final AtomicLong CHECKED_FAILURES = new AtomicLong();
   /**
    * Counts results that found an OpenAL error already pending before their own call. This is
    * independent of success, so a stale result can also count as a success.
    */
   private static final AtomicLong STALE_ERRORS = new AtomicLong();
   private static final AtomicLong GLOBAL_SETUP_ATTEMPTS = new AtomicLong();
   private static final AtomicLong GLOBAL_SETUP_SUCCESSES = new AtomicLong();
   private static final AtomicLong GLOBAL_SETUP_ROLLBACKS = new AtomicLong();
   private static final AtomicLong ROLLBACK_DELETIONS = new AtomicLong();
   private static final AtomicLong ORDINARY_ALLOCATION_ROLLBACKS = new AtomicLong();
   private static final AtomicLong MULTIPATH_ALLOCATION_ROLLBACKS = new AtomicLong();
   private static final AtomicLong MULTIPATH_ROLLBACK_DELETIONS = new AtomicLong();
   private static final AtomicLong RESTORATION_ATTEMPTS = new AtomicLong();
   private static final AtomicLong RESTORED_PARAMETERS = new AtomicLong();
   private static final AtomicLong RESTORATION_FAILURES = new AtomicLong();
   private static final AtomicLong RESTORATION_RETRIES = new AtomicLong();
   private static final AtomicLong RESTORATION_CONFLICTS = new AtomicLong();
   private static final AtomicLong GENERATION_DEAD = new AtomicLong();
   private static final AtomicLong CONTEXT_LOST = new AtomicLong();
   private static final AtomicLong CHANNEL_GENERATION_MISMATCHES = new AtomicLong();
   private static final AtomicLong RENDERER_ALLOCATION_MISMATCHES = new AtomicLong();
   /**
    * Gauges, not counters: callers set their current size, and negative inputs are stored as 0.
    */
   private static final AtomicInteger PENDING_ROLLBACK_RESOURCES = new AtomicInteger();
   private static final AtomicInteger PENDING_MULTIPATH_CLEANUP = new AtomicInteger();
   /**
    * Pending restoration counts per owner; an owner set to zero is removed, so the map holds only
    * positive entries.
    */
   private static final ConcurrentMap<String, Integer> PENDING_RESTORATIONS = new ConcurrentHashMap<>();
   /**
    * Boundary labels of the latest failing and stale checked results; both read "none" until one
    * occurs or after reset.
    */
   private static volatile String lastFailureBoundary = "none";
   private static volatile String lastStaleBoundary = "none";

   private OpenAlDiagnostics() {
   }

   /**
    * Stale and failure are tallied independently, so a result that had a pre-existing error and
    * also failed updates both boundary labels.
    */
   static void recordCheckedOperation(final OpenAlOperations.Result<?> result) {
      CHECKED_ATTEMPTS.incrementAndGet();
      if (result.preExistingError() != 0) {
         STALE_ERRORS.incrementAndGet();
         lastStaleBoundary = result.boundary();
      }

      if (result.success()) {
         CHECKED_SUCCESSES.incrementAndGet();
      } else {
         CHECKED_FAILURES.incrementAndGet();
         lastFailureBoundary = result.boundary();
      }
   }

   public static void recordGlobalSetupAttempt() {
      GLOBAL_SETUP_ATTEMPTS.incrementAndGet();
   }

   public static void recordGlobalSetupSuccess() {
      GLOBAL_SETUP_SUCCESSES.incrementAndGet();
   }

   public static void recordGlobalSetupRollback() {
      GLOBAL_SETUP_ROLLBACKS.incrementAndGet();
   }

   public static void recordRollbackDeletion() {
      ROLLBACK_DELETIONS.incrementAndGet();
   }

   public static void recordOrdinaryAllocationRollback() {
      ORDINARY_ALLOCATION_ROLLBACKS.incrementAndGet();
   }

   public static void recordMultipathAllocationRollback() {
      MULTIPATH_ALLOCATION_ROLLBACKS.incrementAndGet();
   }

   public static void recordMultipathRollbackDeletion() {
      MULTIPATH_ROLLBACK_DELETIONS.incrementAndGet();
   }

   public static void recordRestorationAttempt() {
      RESTORATION_ATTEMPTS.incrementAndGet();
   }

   public static void recordRestoredParameter() {
      RESTORED_PARAMETERS.incrementAndGet();
   }

   public static void recordRestorationFailure() {
      RESTORATION_FAILURES.incrementAndGet();
   }

   public static void recordRestorationRetry() {
      RESTORATION_RETRIES.incrementAndGet();
   }

   public static void recordRestorationConflict() {
      RESTORATION_CONFLICTS.incrementAndGet();
   }

   public static void recordGenerationDead() {
      GENERATION_DEAD.incrementAndGet();
   }

   public static void recordContextLost() {
      CONTEXT_LOST.incrementAndGet();
   }

   /**
    * Called by OpenAlContextLifecycle.schedule in two cases: when the expected epoch is already
    * stale at scheduling, and when it goes stale before the queued task runs.
    */
   public static void recordChannelGenerationMismatch() {
      CHANNEL_GENERATION_MISMATCHES.incrementAndGet();
   }

   public static void recordRendererAllocationMismatch() {
      RENDERER_ALLOCATION_MISMATCHES.incrementAndGet();
   }

   /**
    * Overwrites rather than adds: a call with 3 after one with 5 leaves 3, and -2 stores 0.
    */
   public static void pendingRollbackResources(final int count) {
      PENDING_ROLLBACK_RESOURCES.set(Math.max(0, count));
   }

   public static void pendingMultipathCleanup(final int count) {
      PENDING_MULTIPATH_CLEANUP.set(Math.max(0, count));
   }

   /**
    * Callers with a single owner share the "default" key, the same key used for null or blank
    * owners.
    */
   public static void pendingRestorations(final int count) {
      pendingRestorations("default", count);
   }

   public static void pendingRestorations(final String owner, final int count) {
      String key = owner == null || owner.isBlank() ? "default" : owner;
      int safeCount = Math.max(0, count);
      // A count of zero or less removes the owner, so it stops adding to the total. Example: owner
      // "a" at 3 and "b" at 2 total 5; setting "a" to 0 leaves 2.
      if (safeCount == 0) {
         PENDING_RESTORATIONS.remove(key);
      } else {
         PENDING_RESTORATIONS.put(key, safeCount);
      }
   }

   /**
    * The argument order must match the Snapshot components exactly, since the record is built
    * positionally and most components are longs that the compiler cannot tell apart.
    */
   public static OpenAlDiagnostics.Snapshot snapshot() {
      return new OpenAlDiagnostics.Snapshot(
         CHECKED_ATTEMPTS.get(),
         CHECKED_SUCCESSES.get(),
         CHECKED_FAILURES.get(),
         STALE_ERRORS.get(),
         GLOBAL_SETUP_ATTEMPTS.get(),
         GLOBAL_SETUP_SUCCESSES.get(),
         GLOBAL_SETUP_ROLLBACKS.get(),
         ROLLBACK_DELETIONS.get(),
         ORDINARY_ALLOCATION_ROLLBACKS.get(),
         MULTIPATH_ALLOCATION_ROLLBACKS.get(),
         MULTIPATH_ROLLBACK_DELETIONS.get(),
         RESTORATION_ATTEMPTS.get(),
         RESTORED_PARAMETERS.get(),
         RESTORATION_FAILURES.get(),
         RESTORATION_RETRIES.get(),
         RESTORATION_CONFLICTS.get(),
         GENERATION_DEAD.get(),
         CONTEXT_LOST.get(),
         CHANNEL_GENERATION_MISMATCHES.get(),
         RENDERER_ALLOCATION_MISMATCHES.get(),
         PENDING_ROLLBACK_RESOURCES.get(),
         PENDING_MULTIPATH_CLEANUP.get(),
         pendingRestorationTotal(),
         lastFailureBoundary,
         lastStaleBoundary
      );
   }

   public static String statusText() {
      OpenAlDiagnostics.Snapshot value = snapshot();
      // Example fragment: 4 setup attempts with 3 successes print as "globalSetup=3/4". The
      // failure and stale labels appear early, next to the checked counts.
      return "openAlChecked(attempts="
         + value.checkedAttempts()
         + ", successes="
         + value.checkedSuccesses()
         + ", failures="
         + value.checkedFailures()
         + ", staleErrors="
         + value.staleErrors()
         + ", lastFailure="
         + value.lastFailureBoundary()
         + ", lastStale="
         + value.lastStaleBoundary()
         + ", globalSetup="
         + value.globalSetupSuccesses()
         + "/"
         + value.globalSetupAttempts()
         + ", setupRollbacks="
         + value.globalSetupRollbacks()
         + ", rollbackDeletions="
         + value.rollbackDeletions()
         + ", pendingRollback="
         + value.pendingRollbackResources()
         + ", ordinaryAllocationRollbacks="
         + value.ordinaryAllocationRollbacks()
         + ", multipathRollbacks="
         + value.multipathAllocationRollbacks()
         + ", multipathRollbackDeletions="
         + value.multipathRollbackDeletions()
         + ", pendingMultipathCleanup="
         + value.pendingMultipathCleanup()
         + ", restorationAttempts="
         + value.restorationAttempts()
         + ", restoredParameters="
         + value.restoredParameters()
         + ", restorationFailures="
         + value.restorationFailures()
         + ", restorationRetries="
         + value.restorationRetries()
         + ", restorationConflicts="
         + value.restorationConflicts()
         + ", generationDead="
         + value.generationDead()
         + ", contextLost="
         + value.contextLost()
         + ", channelGenerationMismatches="
         + value.channelGenerationMismatches()
         + ", rendererAllocationMismatches="
         + value.rendererAllocationMismatches()
         + ", pendingRestorations="
         + value.pendingRestorations()
         + ")";
   }

   /**
    * Clears every counter, gauge, per-owner entry and both labels, one field at a time rather than
    * as one atomic step.
    */
   public static void reset() {
      CHECKED_ATTEMPTS.set(0L);
      CHECKED_SUCCESSES.set(0L);
      CHECKED_FAILURES.set(0L);
      STALE_ERRORS.set(0L);
      GLOBAL_SETUP_ATTEMPTS.set(0L);
      GLOBAL_SETUP_SUCCESSES.set(0L);
      GLOBAL_SETUP_ROLLBACKS.set(0L);
      ROLLBACK_DELETIONS.set(0L);
      ORDINARY_ALLOCATION_ROLLBACKS.set(0L);
      MULTIPATH_ALLOCATION_ROLLBACKS.set(0L);
      MULTIPATH_ROLLBACK_DELETIONS.set(0L);
      RESTORATION_ATTEMPTS.set(0L);
      RESTORED_PARAMETERS.set(0L);
      RESTORATION_FAILURES.set(0L);
      RESTORATION_RETRIES.set(0L);
      RESTORATION_CONFLICTS.set(0L);
      GENERATION_DEAD.set(0L);
      CONTEXT_LOST.set(0L);
      CHANNEL_GENERATION_MISMATCHES.set(0L);
      RENDERER_ALLOCATION_MISMATCHES.set(0L);
      PENDING_ROLLBACK_RESOURCES.set(0);
      PENDING_MULTIPATH_CLEANUP.set(0);
      PENDING_RESTORATIONS.clear();
      lastFailureBoundary = "none";
      lastStaleBoundary = "none";
   }

   private static int pendingRestorationTotal() {
      // Sums as long so large entries cannot overflow int, then clamps into 0..Integer.MAX_VALUE:
      // two owners at 2,000,000,000 each give 4,000,000,000, reported as 2147483647.
      long total = PENDING_RESTORATIONS.values().stream().mapToLong(Integer::longValue).sum();
      return (int)Math.min(2147483647L, Math.max(0L, total));
   }

   /**
    * Immutable copy of all values at snapshot time. The three int components are the gauges, the
    * two strings are the boundary labels, and the rest are counters.
    */
   public record Snapshot(
      long checkedAttempts,
      long checkedSuccesses,
      long checkedFailures,
      long staleErrors,
      long globalSetupAttempts,
      long globalSetupSuccesses,
      long globalSetupRollbacks,
      long rollbackDeletions,
      long ordinaryAllocationRollbacks,
      long multipathAllocationRollbacks,
      long multipathRollbackDeletions,
      long restorationAttempts,
      long restoredParameters,
      long restorationFailures,
      long restorationRetries,
      long restorationConflicts,
      long generationDead,
      long contextLost,
      long channelGenerationMismatches,
      long rendererAllocationMismatches,
      int pendingRollbackResources,
      int pendingMultipathCleanup,
      int pendingRestorations,
      String lastFailureBoundary,
      String lastStaleBoundary
   ) {
   }
}
