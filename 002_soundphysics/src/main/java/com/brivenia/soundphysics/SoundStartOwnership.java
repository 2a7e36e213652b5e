/*
 * Captures a sound's resolved identity when the sound starts and parks it in a Slot until the
 * matching Channel.play takes it. The expected order is capture, then bind, then one
 * consumeOrFallback per play. Taking the identity empties the slot, so each identity is used once.
 * When nothing is bound, a fallback identity is built from a supplied global context. Static
 * counters record bound starts, fallback starts and failed bindings, and each warning is logged
 * once until resetDiagnostics.
 */
package com.brivenia.soundphysics;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Connects one captured Minecraft sound start to its playback channel.
 */
public final class SoundStartOwnership {

    /**
     * These counters are shared by every Slot and are read by diagnosticsSummaryText.
     */
    private static final AtomicLong channelBoundStarts = new AtomicLong();
    private static final AtomicLong globalFallbackStarts = new AtomicLong();
    private static final AtomicLong unavailableBindings = new AtomicLong();
    /**
     * The once-only warning guards are re-armed by resetDiagnostics.
     */
    private static final AtomicBoolean fallbackWarningLogged = new AtomicBoolean();
    private static final AtomicBoolean unavailableBindingWarningLogged = new AtomicBoolean();

    private SoundStartOwnership() {
    }

    public interface Carrier {

        void spra$bindSoundStart(StartIdentity identity);

        void spra$clearSoundStart();
    }

    /**
     * The original sound's id and class name come from the resolved record, which may read the
     * original's location again.
     */
    public static StartIdentity capture(
            SoundInstanceResolver.ResolvedSound resolved,
            SoundInstance original,
            SoundSource category,
            boolean streaming) {
        Objects.requireNonNull(resolved, "resolved");
        Objects.requireNonNull(original, "original");
        SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                resolved, original, category, streaming, true);
        return new StartIdentity(context, original, resolved.originalSoundId(), resolved.originalClassName(),
                resolved.soundId(), resolved.className(), resolved.delegatingClassName(), resolved.unwrapped(),
                resolved.unwrapPath());
    }

    /**
     * Always counts the event. A null identity is logged as "unknown", and only the first
     * occurrence is logged.
     */
    public static void recordUnavailableBinding(@Nullable StartIdentity identity) {
        unavailableBindings.incrementAndGet();
        if (unavailableBindingWarningLogged.compareAndSet(false, true)) {
            Loggers.warn("Unable to bind sound start {} to its channel; compatibility fallback will be used (further occurrences are counted in diagnostics)",
                    identity == null ? "unknown" : identity.context().soundId());
        }
    }

    /**
     * Produces text such as "soundStartOwnership(channelBound=3, globalFallback=1,
     * unavailableBindings=0)".
     */
    public static String diagnosticsSummaryText() {
        return "soundStartOwnership(channelBound=" + channelBoundStarts.get()
                + ", globalFallback=" + globalFallbackStarts.get()
                + ", unavailableBindings=" + unavailableBindings.get() + ")";
    }

    static long channelBoundStartsForTests() {
        return channelBoundStarts.get();
    }

    static long globalFallbackStartsForTests() {
        return globalFallbackStarts.get();
    }

    static long unavailableBindingsForTests() {
        return unavailableBindings.get();
    }

    static void resetForTests() {
        resetDiagnostics();
    }

    public static void resetDiagnostics() {
        channelBoundStarts.set(0);
        globalFallbackStarts.set(0);
        unavailableBindings.set(0);
        fallbackWarningLogged.set(false);
        unavailableBindingWarningLogged.set(false);
    }

    public enum ResolutionPath {
        CHANNEL_BOUND,
        GLOBAL_FALLBACK
    }

    public record StartIdentity(
            SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable SoundInstance originalSoundInstance,
            @Nullable ResourceLocation originalSoundId,
            @Nullable String originalClassName,
            @Nullable ResourceLocation effectiveSoundId,
            @Nullable String effectiveClassName,
            @Nullable String delegatingClassName,
            boolean unwrapped,
            String unwrapPath) {

        public StartIdentity {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(unwrapPath, "unwrapPath");
        }

        /**
         * Has no sound instance and uses the context's id and class name for both original and
         * effective. The delegating name is set only when that class name looks like a moving
         * delegate.
         */
        private static StartIdentity compatibilityFallback(SoundPhysicsSoundPolicy.SoundContext context) {
            return new StartIdentity(context,
                    null,
                    context.soundId(),
                    context.soundInstanceClassName(),
                    context.soundId(),
                    context.soundInstanceClassName(),
                    SoundInstanceResolver.isMovingSoundInstanceDelegate(context.soundInstanceClassName())
                            ? context.soundInstanceClassName() : null,
                    false,
                    "compatibility-global-fallback");
        }
    }

    public record Resolution(StartIdentity identity, ResolutionPath path) {

        public Resolution {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(path, "path");
        }
    }

    /**
     * Holds a pending start identity until the next Channel.play consumes it.
     */
    public static final class Slot {

        /**
         * Holds at most one identity, and a second bind before a play replaces the first one.
         */
        private final AtomicReference<StartIdentity> pending = new AtomicReference<>();

        public void bind(StartIdentity identity) {
            pending.set(Objects.requireNonNull(identity, "identity"));
        }

        public Resolution consumeOrFallback(Supplier<SoundPhysicsSoundPolicy.SoundContext> fallback) {
            // getAndSet takes and clears in one atomic step, so two consumers can never both
            // receive the same identity.
            StartIdentity identity = pending.getAndSet(null);
            if (identity != null) {
                channelBoundStarts.incrementAndGet();
                return new Resolution(identity, ResolutionPath.CHANNEL_BOUND);
            }

            globalFallbackStarts.incrementAndGet();
            if (fallbackWarningLogged.compareAndSet(false, true)) {
                Loggers.warn("Channel.play has no bound sound identity; using the compatibility global sound context fallback");
            }
            // A null supplier, or a supplier that returns null, leads to SoundContext.of(null,
            // null).
            SoundPhysicsSoundPolicy.SoundContext fallbackContext = fallback == null ? null : fallback.get();
            if (fallbackContext == null) {
                fallbackContext = SoundPhysicsSoundPolicy.SoundContext.of(null, null);
            }
            return new Resolution(StartIdentity.compatibilityFallback(fallbackContext), ResolutionPath.GLOBAL_FALLBACK);
        }

        /**
         * Discards a pending identity without changing any counter.
         */
        public void clear() {
            pending.set(null);
        }

        boolean hasPendingIdentityForTests() {
            return pending.get() != null;
        }
    }
}
