package com.brivenia.soundphysics.longrange;

import java.util.Locale;

/**
 * The kinds of long-range emitter; each family has its own Doppler strength, cadence and
 * presentation rules.
 */
public enum LongRangeEmitterFamily {
    GENERAL,
    TRAIN_BODY,
    TRAIN_STEAM_CHUFF,
    TRAIN_MANUAL_WHISTLE_RELEASE,
    TRAIN_ARRIVAL_WHISTLE,
    TRAIN_STATIONARY_WHISTLE,
    TRAIN_STOP_TRANSIENT,
    AERONAUTICS_PROPELLER,
    CREATE_PROPULSION_THRUSTER,
    SAIL_WINDRUSH;

    /** Lower-case name for logs and recordings, for example "train_body". */
    public String diagnosticName() {
        // Locale.ROOT keeps the name stable under any system locale. The "train_" prefix it yields
        // is what the Doppler policy matches.
        return name().toLowerCase(Locale.ROOT);
    }
}
