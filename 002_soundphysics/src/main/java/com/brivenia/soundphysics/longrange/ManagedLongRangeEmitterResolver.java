/*
 * Finds the managed long-range emitter view for a playing sound, preferring data carried by the
 * sound instance itself and using an optional sidecar provider only as a fallback. resolve checks
 * the original sound first, then the resolved effective sound when it is a different object, and
 * then the sidecar. The sidecar is held in a shared atomic reference, so it can be installed or
 * cleared from any thread. Its runtime failures are caught and counted, and a warning is logged at
 * most once until the test reset.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;

public final class ManagedLongRangeEmitterResolver {
    /**
     * Null means no sidecar is installed, and resolve then returns null after the native checks.
     */
    private static final AtomicReference<SidecarProvider> SIDECAR = new AtomicReference<>();
    private static final AtomicLong sidecarFailures = new AtomicLong();
    private static final AtomicBoolean sidecarFailureWarningLogged = new AtomicBoolean();

    private ManagedLongRangeEmitterResolver() {
    }

    @Nullable
    public static ManagedLongRangeEmitterView resolve(@Nullable SoundInstance original,
                                                      @Nullable SoundInstanceResolver.ResolvedSound resolved) {
        ManagedLongRangeEmitterView nativeView = nativeView(original);
        if (nativeView != null) {
            return nativeView;
        }
        // Reference comparison: the second native check is skipped when the resolved sound is the
        // same instance as the original.
        if (resolved != null && resolved.effective() != original) {
            nativeView = nativeView(resolved.effective());
            if (nativeView != null) {
                return nativeView;
            }
        }
        SidecarProvider provider = SIDECAR.get();
        if (provider == null || original == null || resolved == null) return null;
        try {
            return provider.resolve(original, resolved);
        } catch (RuntimeException failure) {
            sidecarFailures.incrementAndGet();
            if (sidecarFailureWarningLogged.compareAndSet(false, true)) {
                Loggers.warn("Optional managed long-range sidecar failed while resolving an emitter ({}); SPRA will use the native/no-emitter fallback; further occurrences are counted in diagnostics", failure.getClass().getName());
            }
            return null;
        }
    }

    public static void installSidecarProvider(@Nullable SidecarProvider provider) {
        SIDECAR.set(provider);
    }

    /**
     * Null clears the provider unconditionally; otherwise it is cleared only if the expected
     * provider is still installed, so a stale owner cannot remove a newer one.
     */
    public static void clearSidecarProvider(@Nullable SidecarProvider expected) {
        if (expected == null) SIDECAR.set(null);
        else SIDECAR.compareAndSet(expected, null);
    }

    static String diagnosticsSummaryForTests() {
        return "sidecarFailures=" + sidecarFailures.get() + ", sidecarFailureWarnings=" + (sidecarFailureWarningLogged.get() ? 1 : 0);
    }

    static void resetDiagnosticsForTests() {
        sidecarFailures.set(0L);
        sidecarFailureWarningLogged.set(false);
    }

    @Nullable
    private static ManagedLongRangeEmitterView nativeView(@Nullable SoundInstance sound) {
        if (!(sound instanceof ManagedLongRangeSound managed)) return null;
        // A propagated loop proxy that has thruster data returns that view as it is; otherwise a
        // new view is built from the sound's metadata and Doppler motion, with no thruster
        // snapshot.
        if (sound instanceof ManagedPropagatedLoopSound proxy
                && proxy.thrusterView() != null) {
            return proxy.thrusterView();
        }
        return new ManagedLongRangeEmitterView(managed.spra$managedEmitterMetadata(),
                managed.spra$managedDopplerMotion(), null);
    }

    @FunctionalInterface
    public interface SidecarProvider {
        @Nullable
        ManagedLongRangeEmitterView resolve(SoundInstance original, SoundInstanceResolver.ResolvedSound resolved);
    }
}
