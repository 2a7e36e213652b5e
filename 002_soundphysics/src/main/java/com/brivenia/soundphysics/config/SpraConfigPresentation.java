package com.brivenia.soundphysics.config;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * How a configuration entry is offered to the player: whether it can be edited now, and if not,
 * which switch or missing integration is the reason.
 */
public final class SpraConfigPresentation {
    private SpraConfigPresentation() {
    }

    public enum Availability {
        AVAILABLE,
        MASTER_OFF,
        MISSING_CAPABILITY,
        READ_ONLY,
        DISTANT_MACHINERY_OFF,
        TERRAIN_OFF,
        DOPPLER_OFF,
        OPENINGS_OFF,
        MACHINERY_OFF,
        ROOM_OFF,
        WINDRUSH_OFF,
        VOICE_OFF,
        PROPAGATION_OFF,
        BOOMS_OFF;

        /** Only an available entry takes input; every other state is shown disabled. */
        public boolean interactive() {
            return this == AVAILABLE;
        }

        public String translationKey() {
            return "spra.config.availability." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The entry's own rules: its integration must be present, legacy and provenance entries are
     * read-only, and everything but the master switch follows the master switch.
     */
    public static Availability availability(SpraConfigCatalog.Descriptor descriptor, Map<String, String> values,
                                            Set<SpraConfigCatalog.Capability> capabilities) {
        // Order matters: a missing integration outranks read-only, and read-only outranks master
        // off.
        if (!descriptor.available(capabilities)) return Availability.MISSING_CAPABILITY;
        if (!descriptor.editable()) return Availability.READ_ONLY;
        // Only the exact text "false" turns entries off; a missing or other value leaves them
        // available. The master switch itself is never MASTER_OFF.
        if (!descriptor.key().equals("enabled") && "false".equals(values.get("enabled"))) return Availability.MASTER_OFF;
        return Availability.AVAILABLE;
    }
}
