/*
 * Sends emitted-signal snapshots to the flight recorder as critical events. Each event is one line
 * of key=value text per voice, with ledger range, epochs, root count, phase and rates.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.runtime.EmittedSignalPresentation;

public final class SignalDiagnostics {
    private SignalDiagnostics(){}
    public static void record(AcousticVoiceKey key, EmittedSignalLedger ledger, EmittedSignalPresentation previous, EmittedSignalPresentation current, long resourceEpoch, long listenerEpoch, long tick) {
        // Skips entirely when no recorder session is active. Otherwise it records when there is no
        // previous presentation, when the outcome changes, and on every tick divisible by 20 while
        // the outcome holds. current must be non-null, since its outcome is read.
        if (!SpraFlightRecorderHooks.sessionActive() || previous != null && previous.outcome() == current.outcome() && tick % 20 != 0) return;
        // A missing phase or rate is written as unavailable instead of being dereferenced.
        SpraFlightRecorderHooks.critical("emitted_signal", current.outcome().name(),
            "voice=" + key + " signalEpoch=" + ledger.epoch() + " resourceEpoch=" + resourceEpoch + " listenerEpoch=" + listenerEpoch
                + " knownStart=" + ledger.knownStart() + " knownEnd=" + ledger.knownEnd() + " anchor=" + ledger.anchorTime()
                + " completeDomain=" + current.completeDomain() + " roots=" + current.mathematicalRoots() + " reason=" + current.reason()
                + " phase=" + (current.phase() == null ? "unavailable" : current.phase().seconds()) + " physicalRate=" + (current.rate() == null ? "unavailable" : current.rate().physicalRate())
                + " appliedRate=" + (current.rate() == null ? "unavailable" : current.rate().rate()), 1L, tick);
    }
}
