/*
 * Builds quality-preset recipes, which map config keys to canonical serialized text, and checks a
 * map of current values against them. recipe walks the PRESET_CONTROLLED descriptors in
 * SpraConfigCatalog.ENTRIES. For each one it takes the preset's value from OVERRIDES, or the entry
 * default when there is none, and round-trips it through parse and serialize. componentRecipe cuts
 * a preset recipe down to the keys owned by one feature component, picking the preset from a
 * Choice. componentChoice and status compare value maps with these recipes by deserializing both
 * sides.
 */
package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.AbstractConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class SpraPresetCatalog {
    /**
     * Compared as decimal text with the stored "quality_reference_version" and
     * "quality_catalog_version"; a mismatch in either makes status return CUSTOM.
     */
    public static final int CATALOG_VERSION = 2;
    private SpraPresetCatalog() {}

    /**
     * qualityOrder is the ordinal, so POTATO is 0 and EPIC is 4, and reordering the constants
     * changes it. id is the lowercase name, e.g. HIGH gives "high", which is matched
     * case-insensitively against stored profile strings.
     */
    public enum Preset {
        POTATO(true),
        LOW(true),
        MEDIUM(true),
        HIGH(true),
        EPIC(true);

        private final boolean ready;

        Preset(boolean ready) {
            this.ready = ready;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String labelKey() { return "spra.config.preset." + id(); }
        public String descriptionKey() { return labelKey() + ".description"; }
        public int qualityOrder() { return ordinal(); }
        public boolean applicationReady() { return ready; }
    }

    /**
     * Uses the same names as Preset so that status can convert with Status.valueOf(preset.name());
     * CUSTOM is the only constant with its own label key.
     */
    public enum Status {
        POTATO,
        LOW,
        MEDIUM,
        HIGH,
        EPIC,
        CUSTOM;

        public String labelKey() {
            return this == CUSTOM ? "spra.config.custom" : "spra.config.preset." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static List<Preset> readyPresets() {
        return Arrays.stream(Preset.values()).filter(Preset::applicationReady).toList();
    }

    /**
     * MEDIUM always yields null, so the MEDIUM recipe consists entirely of entry defaults.
     */
    private record PresetOverride(String potato, String low, String high, String epic) {
        String value(Preset preset) {
            return switch (preset) {
                case POTATO -> potato;
                case LOW -> low;
                case MEDIUM -> null;
                case HIGH -> high;
                case EPIC -> epic;
            };
        }
    }

    /**
     * Turns the Integer and Boolean literals in OVERRIDES into text, e.g. 48 becomes "48"; null
     * stays null, which means keep the default.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static Map.Entry<String, PresetOverride> override(String key, Object potato, Object low, Object high, Object epic) {
        return Map.entry(key, new PresetOverride(text(potato), text(low), text(high), text(epic)));
    }

    /**
     * Sets only POTATO and LOW; HIGH and EPIC fall back to the entry default.
     */
    private static Map.Entry<String, PresetOverride> lower(String key, Object potato, Object low) {
        return override(key, potato, low, null, null);
    }

    // Per-preset values for POTATO, LOW, HIGH and EPIC; a null value keeps the entry's default.
    private static final Map<String, PresetOverride> OVERRIDES = Map.ofEntries(
        override("environment_evaluation_ray_count", 8, 16, 48, 64),
        override("environment_evaluation_ray_bounces", 2, 3, null, 6),
        lower("early_reflections_enabled", false, false),
        override("sound_update_interval", 10, 8, 4, 3),
        override("record_acoustic_update_interval_ticks", 10, 8, 4, 3),
        override("adaptive_propeller_max_rays", 4, 4, 8, 8),
        override("adaptive_continuous_max_rays", 8, 12, 24, 32),
        override("adaptive_continuous_max_bounces", 2, 2, null, 4),
        override("adaptive_very_far_max_rays", null, null, null, 12),
        lower("train_large_emitter_propagation_enabled", false, true),
        lower("propeller_far_field_enabled", false, true),
        lower("propeller_outside_exposure_enabled", false, true),
        override("propeller_outside_exposure_samples", 16, 16, 24, 32),
        override("propeller_outside_exposure_update_ticks", 5, 8, 4, 3),
        lower("propeller_shelter_suppression_enabled", false, true),
        lower("propeller_large_emitter_occlusion_enabled", false, true),
        override("propeller_large_emitter_small_samples", 6, 4, 8, 8),
        override("propeller_large_emitter_large_samples", 8, 6, 12, 12),
        lower("propeller_diffraction_enabled", false, false),
        lower("multipath_enabled", false, false),
        lower("multipath_aperture_enabled", false, false),
        lower("multipath_edge_diffraction_enabled", false, false),
        override("multipath_max_search_distance", null, null, 15, 18),
        override("multipath_max_search_nodes", null, null, 2048, 4096),
        override("multipath_owner_work_budget_ms", null, null, 3, 5),
        override("early_reflection_local_field_directions", null, null, 12, 16),
        override("early_reflection_local_field_radius", null, null, 32, 48),
        override("early_reflection_supplemental_casts_per_emission", null, null, 48, 64),
        override("early_reflection_supplemental_casts_per_tick", null, null, 256, 512),
        override("early_reflection_max_native_sources", null, null, 24, 32),
        override("distant_horizons_far_propeller_occlusion_enabled", false, false, true, true),
        override("distant_horizons_far_propeller_probe_interval_ticks", null, null, null, 10),
        lower("long_range_emitters_enabled", false, true),
        lower("doppler_enabled", false, true)
    );


    /**
     * For HIGH, "environment_evaluation_ray_count" gets the canonical text of 48, while
     * "environment_evaluation_ray_bounces" has null for HIGH and uses the entry default. Parsing
     * then serializing makes the text equal to what the serializer itself produces, and the
     * LinkedHashMap keeps ENTRIES order.
     */
    public static Map<String, String> recipe(SoundPhysicsConfig config, Preset preset) {
        requireReady(preset);
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (var descriptor : SpraConfigCatalog.ENTRIES) {
            if (descriptor.disposition() != SpraConfigCatalog.Disposition.PRESET_CONTROLLED) continue;
            ConfigEntry<?> entry = descriptor.entry().apply(config);
            PresetOverride override = OVERRIDES.get(descriptor.key());
            String value = override == null ? null : override.value(preset);
            values.put(descriptor.key(), value == null ? defaultText(entry) : canonicalText(entry, value));
        }
        // Every OVERRIDES key must belong to a PRESET_CONTROLLED descriptor; without this check an
        // override for an unowned key would be silently dropped.
        if (!values.keySet().containsAll(OVERRIDES.keySet())) throw new IllegalStateException("Unowned recipe key");
        return Collections.unmodifiableMap(values);
    }

    private static <T> String defaultText(ConfigEntry<T> entry) {
        return SpraConfigEditSession.serialize(entry, entry.getDefault());
    }

    /**
     * Text the entry cannot parse makes parse fail, and that failure propagates out of recipe.
     */
    private static <T> String canonicalText(ConfigEntry<T> entry, String value) {
        return SpraConfigEditSession.serialize(entry, SpraConfigEditSession.parse(entry, value));
    }

    public enum Choice {
        POTATO, LOW, MEDIUM, HIGH, EPIC,
        BASIC, ECONOMY, BALANCED, DETAILED, MAXIMUM,
        OFF, STANDARD, EXTENDED, WIDE, ON, AUTO;
        public String labelKey() { return "spra.config.choice." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * The switch covers every component. List order matters: componentChoice returns the first
     * match, so earlier choices take priority.
     */
    public static List<Choice> choices(SpraConfigCatalog.FeatureComponent component) {
        return switch (component) {
            case REVERB_AND_REFLECTION_DETAIL -> List.of(Choice.POTATO, Choice.LOW, Choice.MEDIUM, Choice.HIGH, Choice.EPIC);
            case MOVING_MACHINERY_DETAIL -> List.of(Choice.BASIC, Choice.ECONOMY, Choice.BALANCED, Choice.DETAILED, Choice.MAXIMUM);
            case SOUND_THROUGH_OPENINGS -> List.of(Choice.OFF, Choice.STANDARD, Choice.EXTENDED, Choice.WIDE);
            case DISTANT_MACHINERY, DOPPLER -> List.of(Choice.OFF, Choice.ON);
            case DISTANT_TERRAIN -> List.of(Choice.OFF, Choice.AUTO);
        };
    }

    public static Map<String, String> componentRecipe(SoundPhysicsConfig config, SpraConfigCatalog.FeatureComponent component, Choice choice) {
        return componentRecipe(config, component, choice, Preset.MEDIUM);
    }

    /**
     * Choices without an explicit case (MEDIUM, BALANCED, STANDARD, ON) fall to MEDIUM, and OFF
     * uses POTATO. AUTO uses EPIC only when base is EPIC, otherwise HIGH; for example, base LOW
     * with AUTO reads the HIGH recipe.
     */
    public static Map<String, String> componentRecipe(SoundPhysicsConfig config, SpraConfigCatalog.FeatureComponent component, Choice choice, Preset base) {
        if (!choices(component).contains(choice)) throw new IllegalArgumentException("Invalid component choice");
        Preset source = switch (choice) {
            case POTATO, BASIC, OFF -> Preset.POTATO;
            case LOW, ECONOMY -> Preset.LOW;
            case HIGH, DETAILED, EXTENDED -> Preset.HIGH;
            case EPIC, MAXIMUM, WIDE -> Preset.EPIC;
            case AUTO -> base == Preset.EPIC ? Preset.EPIC : Preset.HIGH;
            default -> Preset.MEDIUM;
        };
        Map<String, String> global = recipe(config, source);
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (var descriptor : SpraConfigCatalog.ENTRIES) {
            // Copies only the keys this component owns; an owned key that the preset recipe lacks
            // is stored with a null value.
            if (descriptor.owner() == component) values.put(descriptor.key(), global.get(descriptor.key()));
        }
        // The key is put after the copy so that it overrides the preset's value, and it is added
        // even if the component does not own that key.
        if (choice == Choice.AUTO) values.put("distant_horizons_far_propeller_occlusion_enabled", "true");
        return Collections.unmodifiableMap(values);
    }

    public static Optional<Choice> componentChoice(SoundPhysicsConfig config, Map<String, String> values, SpraConfigCatalog.FeatureComponent component) {
        // Builds each choice's recipe using the base read from values and returns the first that
        // matches. For DISTANT_TERRAIN, OFF is tested before AUTO. Returns empty when no choice
        // matches.
        return choices(component).stream().filter(choice -> matches(config, values, componentRecipe(config, component, choice, base(values)))).findFirst();
    }

    /**
     * A missing key is read as "medium", and any id that names no preset, "reference" included,
     * also yields MEDIUM.
     */
    static Preset base(Map<String, String> values) {
        String id = values.getOrDefault("quality_base_profile", "medium");
        return Arrays.stream(Preset.values()).filter(p -> p.id().equalsIgnoreCase(id)).findFirst().orElse(Preset.MEDIUM);
    }

    /**
     * Treats "reference" as medium. Unlike base, an unrecognised id produces the unknown_base key
     * rather than the MEDIUM label.
     */
    public static String baseLabelKey(Map<String, String> values) {
        String base = values.getOrDefault("quality_base_profile", "medium");
        if (base.equalsIgnoreCase("reference")) base = Preset.MEDIUM.id();
        for (Preset preset : Preset.values()) {
            if (preset.id().equalsIgnoreCase(base)) return preset.labelKey();
        }
        return "spra.config.unknown_base";
    }

    /**
     * Missing version keys default to "", which never equals the version text, so the result is
     * CUSTOM. Only the preset named by quality_profile is tested: values that match HIGH while the
     * profile says "low" still give CUSTOM.
     */
    public static Status status(SoundPhysicsConfig config, Map<String, String> values) {
        String profile = values.getOrDefault("quality_profile", Status.MEDIUM.name().toLowerCase(Locale.ROOT));
        if (!Integer.toString(CATALOG_VERSION).equals(values.getOrDefault("quality_reference_version", ""))
            || !Integer.toString(CATALOG_VERSION).equals(values.getOrDefault("quality_catalog_version", ""))) {
            return Status.CUSTOM;
        }
        if (profile.equalsIgnoreCase("reference")) profile = Preset.MEDIUM.id();
        for (Preset preset : readyPresets()) {
            if (preset.id().equalsIgnoreCase(profile) && matches(config, values, recipe(config, preset))) return Status.valueOf(preset.name());
        }
        return Status.CUSTOM;
    }

    public static boolean matchesMedium(SoundPhysicsConfig config, Map<String, String> values) {
        return matches(config, values, recipe(config, Preset.MEDIUM));
    }

    /**
     * Compares deserialized objects rather than text, and only for keys that both appear in the
     * recipe and have a descriptor in ENTRIES. A RuntimeException while deserializing either side
     * counts as a mismatch instead of propagating.
     */
    private static boolean matches(SoundPhysicsConfig config, Map<String, String> values, Map<String, String> recipe) {
        for (var descriptor : SpraConfigCatalog.ENTRIES) {
            if (!recipe.containsKey(descriptor.key())) continue;
            ConfigEntry<?> entry = descriptor.entry().apply(config);
            try {
                Object actual = ((AbstractConfigEntry) entry).getSerializer().deserialize(values.get(entry.getKey()));
                Object expected = ((AbstractConfigEntry) entry).getSerializer().deserialize(recipe.get(entry.getKey()));
                if (!Objects.equals(expected, actual)) return false;
            } catch (RuntimeException invalid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws for a preset whose applicationReady is false; recipe calls this before building
     * anything.
     */
    public static void requireReady(Preset preset) {
        if (!preset.applicationReady()) {
            throw new IllegalArgumentException("Incomplete acoustic recipe: " + preset.id());
        }
    }
}
