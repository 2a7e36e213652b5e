/*
 * Records whether the listener and the sound source are underwater, and decides which underwater
 * effects apply.
 */
package com.brivenia.soundphysics;

/** Underwater DSP state derived from submergence at both acoustic endpoints. */
final class UnderwaterAcoustics {
    private UnderwaterAcoustics() {
    }

    static State classify(boolean listenerUnderwater, boolean sourceUnderwater) {
        return new State(listenerUnderwater, sourceUnderwater);
    }

    record State(boolean listenerUnderwater, boolean sourceUnderwater) {
        boolean applyListenerFilter() {
            return listenerUnderwater;
        }

        /**
         * True when either end is underwater, while the listener filter applies only when the
         * listener is.
         */
        boolean propellerUnderwaterGuard() {
            return listenerUnderwater || sourceUnderwater;
        }
    }
}
