/*
 * Holds the OpenAL context and device handles that were current when audio was opened, as an
 * immutable Snapshot stamped with an epoch. The epoch rises on every successful open and every
 * invalidate. Callers capture the epoch and later pass it to isCurrent or schedule. schedule
 * checks the epoch once when queuing and again when the task runs on the bound audio executor, so
 * work meant for a replaced or lost context is counted as a mismatch instead of run. Writers are
 * synchronized, while readers see current and audioExecutor through their volatile fields without
 * locking.
 */
package com.brivenia.soundphysics;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.lwjgl.openal.ALC10;

public final class OpenAlContextLifecycle {
   /**
    * Only incremented here or raised by setForTests, so issued epochs start at 1 and epoch 0 marks
    * only absent snapshots.
    */
   private static final AtomicLong NEXT_EPOCH = new AtomicLong();
   private static volatile OpenAlContextLifecycle.Snapshot current = OpenAlContextLifecycle.Snapshot.absent("not initialized");
   @Nullable
   private static volatile OpenAlContextLifecycle.Executor audioExecutor;

   private OpenAlContextLifecycle() {
   }

   public static synchronized OpenAlContextLifecycle.Snapshot openCurrentContext(
      final String reason, @Nullable final OpenAlContextLifecycle.Executor executor
   ) {
      // With no current context, or no device for it, the result is an absent snapshot with epoch
      // 0. Otherwise both handles are queried again through OpenAlOperations.alc, and both queries
      // must succeed and return the same values before an epoch is taken, e.g. 1 on the first
      // success. Every branch stores the executor, even a failing one.
      long discoveredContext = ALC10.alcGetCurrentContext();
      if (discoveredContext == 0L) {
         current = OpenAlContextLifecycle.Snapshot.absent(reason + " (missing context)");
         audioExecutor = executor;
         return current;
      } else {
         long discoveredDevice = ALC10.alcGetContextsDevice(discoveredContext);
         if (discoveredDevice == 0L) {
            current = OpenAlContextLifecycle.Snapshot.absent(reason + " (missing device)");
            audioExecutor = executor;
            return current;
         } else {
            OpenAlOperations.Result<Long> contextResult = OpenAlOperations.alc(
               discoveredDevice, "context.discovery.current", ALC10::alcGetCurrentContext
            );
            OpenAlOperations.Result<Long> deviceResult = OpenAlOperations.alc(
               discoveredDevice, "context.discovery.device", () -> ALC10.alcGetContextsDevice(discoveredContext)
            );
            if (contextResult.success()
               && deviceResult.success()
               && contextResult.value().orElse(0L) == discoveredContext
               && deviceResult.value().orElse(0L) == discoveredDevice) {
               // A failed open takes no epoch, so its snapshot keeps epoch 0 and isCurrent rejects
               // it.
               long epoch = NEXT_EPOCH.incrementAndGet();
               current = new OpenAlContextLifecycle.Snapshot(discoveredContext, discoveredDevice, epoch, reason, true);
               audioExecutor = executor;
               return current;
            } else {
               current = OpenAlContextLifecycle.Snapshot.absent(reason + " (context/device validation failed)");
               audioExecutor = executor;
               return current;
            }
         }
      }
   }

   public static synchronized void bindAudioExecutor(@Nullable final OpenAlContextLifecycle.Executor executor) {
      audioExecutor = executor;
   }

   public static OpenAlContextLifecycle.Snapshot snapshot() {
      return current;
   }

   public static long epoch() {
      return current.epoch();
   }

   /**
    * Needs a valid snapshot and a positive matching epoch; the epoch > 0 check stops epoch 0 from
    * matching an absent snapshot.
    */
   public static boolean isCurrent(final long epoch) {
      OpenAlContextLifecycle.Snapshot value = current;
      return value.valid() && epoch > 0L && value.epoch() == epoch;
   }

   public static synchronized OpenAlContextLifecycle.Snapshot invalidate(final String reason) {
      // Example: an open at epoch 1, then invalidate moves to epoch 2 with valid false, and a
      // reopen gets 3. Anything still holding 1 now fails isCurrent and schedule. Clearing the
      // executor means a later schedule cannot reach it until an open or bindAudioExecutor sets
      // one again.
      long epoch = NEXT_EPOCH.incrementAndGet();
      current = new OpenAlContextLifecycle.Snapshot(0L, 0L, epoch, reason, false);
      audioExecutor = null;
      return current;
   }

   /**
    * Returns INVALID for a null action or a non-positive epoch. Returns STALE_CONTEXT, and counts
    * a mismatch, when the current snapshot is invalid or carries another epoch. Returns
    * NO_EXECUTOR when none is bound, REJECTED when the executor throws, and otherwise QUEUED.
    * QUEUED does not mean the action has run.
    */
   public static OpenAlContextLifecycle.ScheduleResult schedule(final long expectedEpoch, final String boundary, final Runnable action) {
      if (action != null && expectedEpoch > 0L) {
         OpenAlContextLifecycle.Snapshot captured = current;
         OpenAlContextLifecycle.Executor dispatcher = audioExecutor;
         if (captured.valid() && captured.epoch() == expectedEpoch) {
            if (dispatcher == null) {
               return OpenAlContextLifecycle.ScheduleResult.NO_EXECUTOR;
            } else {
               try {
                  dispatcher.execute(() -> {
                     // The context may have been replaced before the task ran
                     if (!isCurrent(expectedEpoch)) {
                        OpenAlDiagnostics.recordChannelGenerationMismatch();
                     } else {
                        action.run();
                     }
                  });
                  return OpenAlContextLifecycle.ScheduleResult.QUEUED;
               } catch (Throwable throwable) {
                  Loggers.warn("Failed scheduling OpenAL operation {}: {}", boundary, throwable.getMessage());
                  return OpenAlContextLifecycle.ScheduleResult.REJECTED;
               }
            }
         } else {
            OpenAlDiagnostics.recordChannelGenerationMismatch();
            return OpenAlContextLifecycle.ScheduleResult.STALE_CONTEXT;
         }
      } else {
         return OpenAlContextLifecycle.ScheduleResult.INVALID;
      }
   }

   static synchronized void setForTests(final long context, final long device, final long epoch, @Nullable final OpenAlContextLifecycle.Executor executor) {
      // Raising the counter to at least the forced epoch keeps later opens and invalidates above
      // it: forcing 5 while the counter is 2 sets it to 5, so the next open gets 6.
      NEXT_EPOCH.accumulateAndGet(epoch, Math::max);
      // valid only when context, device and epoch are all non-zero.
      current = new OpenAlContextLifecycle.Snapshot(context, device, epoch, "test", context != 0L && device != 0L && epoch > 0L);
      audioExecutor = executor;
   }

   static synchronized void resetForTests() {
      NEXT_EPOCH.set(0L);
      current = OpenAlContextLifecycle.Snapshot.absent("test reset");
      audioExecutor = null;
   }

   public static enum ScheduleResult {
      QUEUED,
      NO_EXECUTOR,
      STALE_CONTEXT,
      INVALID,
      REJECTED;
   }

   @FunctionalInterface
   public interface Executor {
      void execute(Runnable task);
   }

   public record Snapshot(long context, long device, long epoch, String reason, boolean valid) {
      /**
       * Absent snapshots share epoch 0 and keep a reason that says why no context was recorded.
       */
      private static OpenAlContextLifecycle.Snapshot absent(final String reason) {
         return new OpenAlContextLifecycle.Snapshot(0L, 0L, 0L, reason, false);
      }
   }
}
