/*
 * Builds one comma-separated line of the six logging switches, each read from the given config at
 * call time.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/** Reports which runtime log channels the configuration has switched on. */
public final class RuntimeLoggingController {

    private RuntimeLoggingController() {
    }

    public static String statusText(SoundPhysicsConfig config) {
        // For example: "debug=false, occlusion=true, environment=false, …".
        return "debug=" + config.debugLogging.get()
                + ", occlusion=" + config.occlusionLogging.get()
                + ", environment=" + config.environmentLogging.get()
                + ", performance=" + config.performanceLogging.get()
                + ", sound_policy=" + config.soundPhysicsPolicyDebugLogging.get()
                + ", doppler=" + config.dopplerDebugLogging.get();
    }
}
