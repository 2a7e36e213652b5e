/*
 * Decides whether a moving sound source gets dynamic acoustic work, returning an admitted flag and
 * a single reason. Callers measure the mechanical flags into Input and can set the acoustic policy
 * flag afterwards with withAcousticPolicyAdmitted. evaluate checks the flags in a fixed order and
 * reports only the first one that rejects, so a source with several disqualifying flags names just
 * one of them.
 */
package com.brivenia.soundphysics.acoustic;

/** Admission policy for moving-source acoustic work. */
public final class DynamicAcousticSoundPolicy {
    private DynamicAcousticSoundPolicy() {}

    public enum Reason {
        ADMITTED,
        UNRESOLVED,
        NON_POSITIONAL,
        NOT_UNDERLYING_TICKABLE,
        NOT_SPRA_OWNED,
        ACOUSTIC_POLICY,
        RECORD,
        RELATIVE,
        NO_ATTENUATION,
        MANAGED_EMITTER,
        NATIVE_TRAIN_BODY,
        STATIONARY_WHISTLE,
        PROPELLER,
        THRUSTER
    }

    /** Mechanical inputs are caller-measured; the acoustic policy flag is composed separately. */
    public record Input(
            boolean resolved,
            boolean positional,
            boolean underlyingTickable,
            boolean spraOwned,
            boolean acousticPolicyAdmitted,
            boolean record,
            boolean relative,
            boolean noAttenuation,
            boolean managedEmitter,
            boolean nativeTrainBody,
            boolean stationaryWhistle,
            boolean propeller,
            boolean thruster
    ) {
        /**
         * Copies every other field unchanged and replaces only the acoustic policy flag.
         */
        public Input withAcousticPolicyAdmitted(boolean admitted) {
            return new Input(resolved, positional, underlyingTickable, spraOwned,
                    admitted, record, relative, noAttenuation, managedEmitter,
                    nativeTrainBody, stationaryWhistle, propeller, thruster);
        }
    }

    public record Decision(boolean admitted, Reason reason) {
        private static Decision admit() {
            return new Decision(true, Reason.ADMITTED);
        }

        private static Decision reject(Reason reason) {
            return new Decision(false, reason);
        }
    }

    /**
     * The checks run in this order: resolution, positional, tickable, ownership, then the
     * exclusions from record to thruster, and the acoustic policy flag last. For example, a record
     * sound that also fails the acoustic policy is rejected with RECORD.
     */
    public static Decision evaluate(Input input) {
        // A null input is treated as unresolved instead of throwing.
        if (input == null || !input.resolved()) {
            return Decision.reject(Reason.UNRESOLVED);
        }
        if (!input.positional()) {
            return Decision.reject(Reason.NON_POSITIONAL);
        }
        if (!input.underlyingTickable()) {
            return Decision.reject(Reason.NOT_UNDERLYING_TICKABLE);
        }
        if (!input.spraOwned()) {
            return Decision.reject(Reason.NOT_SPRA_OWNED);
        }
        if (input.record()) return Decision.reject(Reason.RECORD);
        if (input.relative()) return Decision.reject(Reason.RELATIVE);
        if (input.noAttenuation()) return Decision.reject(Reason.NO_ATTENUATION);
        if (input.managedEmitter()) return Decision.reject(Reason.MANAGED_EMITTER);
        if (input.nativeTrainBody()) return Decision.reject(Reason.NATIVE_TRAIN_BODY);
        if (input.stationaryWhistle()) return Decision.reject(Reason.STATIONARY_WHISTLE);
        if (input.propeller()) return Decision.reject(Reason.PROPELLER);
        if (input.thruster()) return Decision.reject(Reason.THRUSTER);
        // This check comes after all the mechanical exclusions, so ACOUSTIC_POLICY is reported
        // only for sources that are otherwise admissible.
        if (!input.acousticPolicyAdmitted()) return Decision.reject(Reason.ACOUSTIC_POLICY);
        return Decision.admit();
    }
}
