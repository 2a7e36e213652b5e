package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The plain-text report the diagnostics page shows and copies: version, integrations, the player
 * choices as displayed, the preset status and every value of the draft that differs from its
 * default, each with the part of the mod that owns it.
 */
public final class SpraDiagnosticReport {
    private SpraDiagnosticReport() {
    }

    public static String create(SpraConfigEditSession session, Set<SpraConfigCatalog.Capability> capabilities, String version) {
        Map<String, String> values = session.values();
        List<String> lines = new ArrayList<>();
        lines.add("Sound Physics diagnostic report");
        lines.add("Version: " + version);
        // Sorted so the line does not depend on set order; no integrations leaves the line empty
        // after the colon.
        lines.add("Integrations: " + capabilities.stream().map(Enum::name).sorted().collect(Collectors.joining(", ")));
        // Compares the draft with the last saved state, not with the file.
        lines.add("Unsaved changes: " + (session.dirty() ? "yes" : "no"));
        lines.add("Preset status: " + SpraPresetCatalog.status(session.config(), values).name().toLowerCase(Locale.ROOT));
        for (SpraPlayerControls.Control control : SpraPlayerControls.PRIMARY) {
            if (control.kind() == SpraPlayerControls.Kind.CHOICE) {
                lines.add("Player " + control.id() + ": " + SpraPlayerControls.displayed(values, control.id()));
            }
        }
        lines.add("Customized quality choices: " + SpraPlayerControls.customized(values));
        lines.add("Values changed from defaults:");
        var entries = SpraConfigCatalog.bind(session.config());
        for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
            var entry = entries.get(descriptor.key());
            // Every catalog key must be in the draft and bound; a missing one throws here.
            String value = values.get(descriptor.key());
            // The control state is bookkeeping of the choices listed above, not a setting.
            if (!descriptor.key().equals(SpraPlayerControls.STATE) && !value.equals(defaultText(entry))) {
                lines.add("  " + descriptor.key() + "=" + value + " (" + SpraPlayerControls.disposition(descriptor) + ")");
            }
        }
        // Lines are joined with "\n" and carry no trailing newline.
        return String.join("\n", lines);
    }

    private static <T> String defaultText(ConfigEntry<T> entry) {
        return SpraConfigEditSession.serialize(entry, entry.getDefault());
    }
}
