/*
 * Routes final-volume composition, source events and lifecycle events to one swappable Provider,
 * which defaults to a no-op that returns the existing volume. Volume composition and source
 * binding catch runtime exceptions, count them and log one warning per kind. The other callbacks
 * are forwarded without a catch, so an exception from the provider reaches their caller. The
 * counters and warning flags are static and shared until the test reset clears them.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Optional final-volume integration point for propeller propagation.
 *
 * <p>Failures of the provider while composing volume or binding a source are isolated and
 * counted; the fallback volume is the existing volume passed in.
 */
public final class PropellerPropagationBridge {
  /**
   * Every method has a default, so an implementation overrides only the events it needs.
   */
  public interface Provider {
    default float composeFinalVolume(
        @Nullable SoundInstance sound, float existingVolume) {
      return existingVolume;
    }

    /** Notification that a native source has been bound; runtime failures are isolated. */
    default void onSourceBound(
        @Nullable SoundInstance sound,
        @Nullable SoundInstanceResolver.ResolvedSound resolved,
        int sourceId,
        long generation) {}

    default void onSourceDestroyed(int sourceId, long generation) {}

    default void onAudioContextLost() {}

    default void onAudioLibraryReset() {}

    default void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {}

    default void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {}

    default void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) {}
  }

  private static final Provider NOOP = new Provider() {};

  /**
   * Volatile, so a provider installed on one thread is used by calls on any thread.
   */
  private static volatile Provider provider = NOOP;
  private static final AtomicLong composeFailures = new AtomicLong();
  /**
   * Turns true on the first failure so the warning is logged once, while the counter keeps
   * counting every failure.
   */
  private static final AtomicBoolean composeFailureWarningLogged = new AtomicBoolean();
  private static final AtomicLong sourceBindingFailures = new AtomicLong();
  private static final AtomicBoolean sourceBindingFailureWarningLogged = new AtomicBoolean();

  private PropellerPropagationBridge() {}

  /** Installs the optional provider; null restores the no-op provider. */
  public static void installProvider(@Nullable Provider value) {
    provider = value == null ? NOOP : value;
  }

  /** Removes the provider if it is the given instance, or unconditionally when null. */
  public static void clearProvider(@Nullable Provider expected) {
    // The comparison is by reference, so an owner removing itself leaves in place a provider
    // installed after it.
    if (expected == null || provider == expected) {
      provider = NOOP;
    }
  }

  public static float composeFinalVolume(@Nullable SoundInstance sound, float existingVolume) {
    try {
      return provider.composeFinalVolume(sound, existingVolume);
    } catch (RuntimeException failure) {
      composeFailures.incrementAndGet();
      // compareAndSet lets exactly one failing call log, even when failures happen concurrently.
      if (composeFailureWarningLogged.compareAndSet(false, true)) {
        Loggers.warn(
            "Optional propeller propagation integration failed while composing final volume ({}); "
                + "SPRA will retain the existing volume; further occurrences are counted in diagnostics",
            failure.getClass().getName());
      }
      return existingVolume;
    }
  }

  /**
   * Warning flags appear as 1 or 0 beside their counts.
   */
  static String diagnosticsSummaryForTests() {
    return "composeFailures="
        + composeFailures.get()
        + ", composeFailureWarnings="
        + (composeFailureWarningLogged.get() ? 1 : 0)
        + ", sourceBindingFailures="
        + sourceBindingFailures.get()
        + ", sourceBindingFailureWarnings="
        + (sourceBindingFailureWarningLogged.get() ? 1 : 0);
  }

  static void resetDiagnosticsForTests() {
    composeFailures.set(0L);
    composeFailureWarningLogged.set(false);
    sourceBindingFailures.set(0L);
    sourceBindingFailureWarningLogged.set(false);
  }

  public static void onSourceBound(
      @Nullable SoundInstance sound,
      @Nullable SoundInstanceResolver.ResolvedSound resolved,
      int sourceId,
      long generation) {
    try {
      provider.onSourceBound(sound, resolved, sourceId, generation);
    } catch (RuntimeException failure) {
      sourceBindingFailures.incrementAndGet();
      if (sourceBindingFailureWarningLogged.compareAndSet(false, true)) {
        Loggers.warn(
            "Optional propeller propagation integration failed while binding a source ({}); "
                + "native playback will continue and reconciliation may retry; further occurrences are counted in diagnostics",
            failure.getClass().getName());
      }
    }
  }

  /**
   * Unlike onSourceBound, this forwards with no catch.
   */
  public static void onSourceDestroyed(int sourceId, long generation) {
    provider.onSourceDestroyed(sourceId, generation);
  }

  public static void onAudioContextLost() {
    provider.onAudioContextLost();
  }

  public static void onAudioLibraryReset() {
    provider.onAudioLibraryReset();
  }

  public static void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {
    provider.onWorldChanged(context);
  }

  public static void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {
    provider.onDisconnect(context);
  }

  public static void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) {
    provider.onConfigurationReload(context);
  }
}
