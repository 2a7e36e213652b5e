/*
 * Holds a fixed, ordered catalog with one descriptor per configuration key. Each descriptor
 * records where the setting is placed (home, section, visibility) and how it is governed
 * (disposition, owner feature, capability, scope, reader status, legacy flag), plus an accessor
 * that fetches its ConfigEntry from a SoundPhysicsConfig. Every element is built by the d factory,
 * which turns any key containing "crosswind" into a legacy tombstone. Descriptor methods derive
 * translation keys and flags from those fields. bind walks the catalog against a live config into
 * a key-to-entry map in catalog order, failing on duplicate or mismatched keys; search filters the
 * catalog by home and text.
 */
package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Catalog of SPRA configuration entries. */
public final class SpraConfigCatalog {
    /**
     * The constructor is private and empty so no instance can be made; callers use the static
     * members ENTRIES, bind and search and the nested types directly.
     */
    private SpraConfigCatalog() {
    }

    /**
     * Tier at which a setting is shown. visibilityKey lowercases the constant name with
     * Locale.ROOT to form a translation key, so EXPERT becomes "spra.config.visibility.expert",
     * and renaming a constant changes the key that translations must supply. The crosswind
     * override in d forces EXPERT whatever tier was passed. In ENTRIES every descriptor with
     * DIAGNOSTIC visibility also has Home.DIAGNOSTICS, but the reverse does not hold for the
     * section: force_root_acoustic_provider is in Section.DIAGNOSTICS yet has EXPERT visibility
     * and home.
     */
    public enum Visibility { BASIC, ADVANCED, EXPERT, DIAGNOSTIC }
    /**
     * Page a setting is placed on. search compares it by identity before any text test, so a
     * descriptor is found only when the caller asks for its own home. In ENTRIES, ROOT is used by
     * the single "enabled" switch, and FEATURES holds the top-level feature toggles such as
     * room_acoustics_enabled and acoustic_propagation_enabled. d rewrites crosswind keys to
     * EXPERT, so they are reachable only through an EXPERT search.
     */
    public enum Home { ROOT, FEATURES, CHARACTER, ADVANCED, EXPERT, DIAGNOSTICS }
    /**
     * How a value is governed. Within this class only PROVENANCE is tested by code, in editable();
     * the other constants are carried for callers. d stores LEGACY_COMPATIBILITY for every
     * crosswind key regardless of what the caller passed.
     */
    public enum Disposition {
        /**
         * Every descriptor with this disposition in ENTRIES names a FeatureComponent owner, e.g.
         * doppler_enabled with DOPPLER. Most also carry Scope.QUALITY, but
         * propeller_diffraction_enabled keeps PRESET_CONTROLLED with Scope.NONE and legacy set to
         * true, so editable() still returns false for it.
         */
        PRESET_CONTROLLED,
        /**
         * The most common disposition in ENTRIES; these descriptors pass a null owner. Three of
         * the crosswind-named keys are passed with this disposition, but d replaces it with
         * LEGACY_COMPATIBILITY before storing them.
         */
        PRESERVED_PREFERENCE,
        /**
         * Independent of the Capability field: sable_acoustics_enabled pairs it with
         * Capability.SABLE, while update_moving_sounds, unsafe_level_access and level_clone_range
         * pair it with Capability.ALWAYS, so available() is not affected by this disposition.
         */
        CAPABILITY_OR_INTEGRATION,
        /**
         * In ENTRIES these descriptors pair with ReaderStatus.DIAGNOSTIC_ONLY, so legacyKey would
         * give the recorder key for them. editable() still returns true, because legacy is false
         * and the disposition is not PROVENANCE.
         */
        DIAGNOSTIC,
        /**
         * Passed directly for retained keys such as propeller_shelter_gain_strength, and also
         * forced by d on crosswind keys. Of the crosswind-named keys, three are passed as
         * PRESERVED_PREFERENCE and two as PRESET_CONTROLLED, yet all end up stored with this
         * value.
         */
        LEGACY_COMPATIBILITY,
        /**
         * The one disposition that editable() rejects even when legacy is false. quality_profile
         * and player_audio_state keep ReaderStatus.ACTIVE and are still reported as not editable.
         */
        PROVENANCE
    }
    /**
     * Whether code reads the value. legacyKey maps DIAGNOSTIC_ONLY to the recorder key,
     * NO_ACTIVE_READER to the no-reader key, and ACTIVE, CONDITIONAL and LEGACY_ONLY to the
     * compatibility key. No direct d call in ENTRIES passes LEGACY_ONLY; it appears only through
     * the crosswind override.
     */
    public enum ReaderStatus { ACTIVE, CONDITIONAL, DIAGNOSTIC_ONLY, LEGACY_ONLY, NO_ACTIVE_READER }
    /**
     * Optional integration a setting depends on. available() treats ALWAYS as satisfied without
     * looking at the caller's set, so only the other five constants need to be present in it.
     * Matching is plain set membership with no hierarchy between constants.
     */
    public enum Capability {
        /**
         * d assigns ALWAYS to crosswind tombstones, so they are reported available for any
         * capability set, including an empty one.
         */
        ALWAYS,
        /**
         * Required by the sonic boom, sail windrush and sable_acoustics_enabled descriptors and by
         * sable_acoustic_debug_logging. doppler_apply_to_sable_delegated_sounds is catalogued with
         * ALWAYS instead, so available() offers it whether or not SABLE is in the set.
         */
        SABLE,
        /**
         * Required by the train and whistle descriptors and by
         * create_contraption_acoustics_enabled. A set holding only CREATE does not satisfy
         * CREATE_PROPULSION descriptors, because available() uses contains and the two constants
         * are unrelated values.
         */
        CREATE,
        /**
         * Required by the create_propulsion_thruster_* descriptors. long_range_emitters_enabled,
         * which lists a thruster class among its readers, is catalogued with ALWAYS and so does
         * not depend on this constant.
         */
        CREATE_PROPULSION,
        /**
         * Required by every distant_horizons_far_propeller_* descriptor, including its debug
         * logging switch, which sits in the DIAGNOSTICS section.
         */
        DISTANT_HORIZONS,
        /**
         * Required by the two simple_voice_chat descriptors, both in Section.VOICE_CHAT with
         * CONDITIONAL reader status.
         */
        VOICE_CHAT
    }
    /**
     * Which reload or sync path a change affects; it is carried on each descriptor for callers,
     * and d sets NONE on crosswind tombstones. Scope does not follow from disposition: QUALITY
     * appears on preset-controlled settings but also on the preserved "enabled" switch and on
     * update_moving_sounds. CLIENT_AND_SERVER marks several train and stationary whistle
     * long-range toggles, while train_stop_long_range_enabled uses CLIENT_RELOAD.
     */
    public enum Scope { QUALITY, CLIENT_RELOAD, CLIENT_AND_SERVER, DIAGNOSTIC, PROVENANCE, NONE }
    /**
     * Grouping shown within a page. sectionKey lowercases the name for its translation key, and
     * search also matches the lowercased name as a substring, so a query of "train" matches every
     * TRAINS descriptor in the requested home even when its key lacks that word. Section and
     * FeatureComponent are separate enums that happen to share some constant names, such as
     * DISTANT_MACHINERY.
     */
    public enum Section {
        SIMULATION,
        REFLECTIONS,
        MACHINERY,
        OPENINGS,
        DISTANT_MACHINERY,
        /**
         * stationary_whistle_level shows the effect on search: its key has no "train", but the
         * section name "trains" contains "train", so search(Home.CHARACTER, "train") returns it
         * alongside train_body_level.
         */
        TRAINS,
        ELIGIBILITY,
        MOTION,
        DISTANT_TERRAIN,
        VOICE_CHAT,
        COMPATIBILITY,
        /**
         * force_root_acoustic_provider sits in this section with Home.EXPERT, so
         * search(Home.DIAGNOSTICS, ...) never returns it, while search(Home.EXPERT, "diagnostics")
         * does, through the section name.
         */
        DIAGNOSTICS,
        /**
         * d puts crosswind keys here, and other retained keys pass it directly. In ENTRIES every
         * descriptor in this section has legacy set to true, so editable() is false for all of
         * them. d does not tie the legacy field to the section, though; they are separate fields.
         */
        LEGACY,
        /**
         * Holds player_audio_state and the four quality_* descriptors. All of them use
         * Disposition.PROVENANCE, so editable() returns false for each while their reader status
         * stays ACTIVE.
         */
        PROVENANCE
    }
    /**
     * Preset feature that owns a setting, stored in Descriptor.owner. It is null for every
     * descriptor that is not PRESET_CONTROLLED and for crosswind tombstones, so any caller that
     * reads owner must handle null.
     */
    public enum FeatureComponent {
        /**
         * The owner does not follow the section: sound_update_interval and
         * record_acoustic_update_interval_ticks belong to Section.SIMULATION yet are owned by this
         * component.
         */
        REVERB_AND_REFLECTION_DETAIL,
        /**
         * Owns propeller settings in MACHINERY and also train_large_emitter_propagation_enabled,
         * which is in Section.TRAINS and requires Capability.CREATE.
         */
        MOVING_MACHINERY_DETAIL,
        /**
         * Owns the multipath opening settings and also propeller_diffraction_enabled, which sits
         * in Section.LEGACY with legacy set, so one owner can span editable and non-editable
         * descriptors.
         */
        SOUND_THROUGH_OPENINGS,
        DISTANT_MACHINERY,
        DOPPLER,
        DISTANT_TERRAIN
    }

    /**
     * Immutable description of one setting. key is the join point: bind requires the ConfigEntry
     * returned by entry to report the same key, and labelKey, descriptionKey and unitKey are all
     * derived from it. readers is free text naming consumers and is not parsed by any method of
     * this class. entry is a function rather than a stored ConfigEntry, so the one static catalog
     * can be bound to any SoundPhysicsConfig instance.
     */
    public record Descriptor(
            String key,
            Section section,
            Visibility visibility,
            Home home,
            Disposition disposition,
            FeatureComponent owner,
            Capability capability,
            ReaderStatus readerStatus,
            Scope scope,
            boolean legacy,
            String readers,
            Function<SoundPhysicsConfig, ConfigEntry<?>> entry
    ) {
        /**
         * Builds the label translation key by appending the raw key to a fixed prefix, with no
         * case change or escaping. reverb_gain yields
         * "cloth_config.sound_physics_remastered.reverb_gain". Because the key is used verbatim,
         * renaming a key in ENTRIES also renames its label and description keys. Crosswind
         * tombstones keep their original label key, because d preserves the key.
         */
        public String labelKey() {
            return "cloth_config.sound_physics_remastered." + key;
        }

        /**
         * Built from labelKey rather than the raw key, so label and description always share the
         * same prefix. For reverb_gain the result is
         * "cloth_config.sound_physics_remastered.reverb_gain.description"; changing the prefix in
         * labelKey moves both keys together.
         */
        public String descriptionKey() {
            return labelKey() + ".description";
        }

        /**
         * Derives the section heading key from the enum constant name. Section.DISTANT_TERRAIN
         * gives "spra.config.section.distant_terrain", and every crosswind tombstone gives
         * "spra.config.section.legacy", whatever section the caller passed.
         */
        public String sectionKey() {
            return "spra.config.section." + section.name().toLowerCase(Locale.ROOT);
        }

        /**
         * Derives the visibility label key the same way as sectionKey. ADVANCED gives
         * "spra.config.visibility.advanced", and crosswind tombstones always give the expert key.
         */
        public String visibilityKey() {
            return "spra.config.visibility." + visibility.name().toLowerCase(Locale.ROOT);
        }

        /**
         * Picks a unit translation key by exact match on the full key string. The unit is not
         * inferred from suffixes such as _ms or _ticks, so a key must be listed here to get a
         * unit; e.g. doppler_update_interval_ticks and doppler_smoothing_time_ms are not listed
         * and receive the none key. Java rejects duplicate case labels at compile time, so each
         * key can map to one unit only.
         */
        public String unitKey() {
            return switch (key) {
                // The two millisecond keys. multipath_owner_work_budget_ms resolves to
                // "spra.config.unit.milliseconds"; other keys ending in _ms, such as
                // multipath_route_attack_ms, fall through to the default.
                case "multipath_owner_work_budget_ms", "direct_filter_smoothing_time_ms" ->
                        "spra.config.unit.milliseconds";
                // Nine distance keys map to blocks. Only exact names match:
                // propeller_long_range_max_distance gets blocks, while its sibling
                // propeller_long_range_min_distance is not listed and gets
                // "spra.config.unit.none".
                case "multipath_max_search_distance",
                     "early_reflection_local_field_radius",
                     "max_sound_processing_distance",
                     "reverb_attenuation_distance",
                     "sound_distance_allowance",
                     "propeller_long_range_max_distance",
                     "distant_horizons_far_propeller_min_distance",
                     "distant_horizons_far_propeller_full_strength_distance",
                     "distant_horizons_far_propeller_max_ray_length" -> "spra.config.unit.blocks";
                // Tick-based intervals. sound_update_interval has no unit in its name yet resolves
                // here to "spra.config.unit.ticks", which is why units come from this list and not
                // from the key text.
                case "sound_update_interval",
                     "record_acoustic_update_interval_ticks",
                     "propeller_outside_exposure_update_ticks",
                     "distant_horizons_far_propeller_probe_interval_ticks" -> "spra.config.unit.ticks";
                // Counts of sampled directions, including the propeller sample counts and the
                // environment ray count. propeller_large_emitter_max_samples is not listed and
                // falls to the default.
                case "environment_evaluation_ray_count",
                     "propeller_large_emitter_small_samples",
                     "propeller_large_emitter_large_samples",
                     "propeller_outside_exposure_samples",
                     "early_reflection_local_field_directions" -> "spra.config.unit.directions";
                // A count of sources rather than directions, so it has its own unit key
                // "spra.config.unit.sources".
                case "early_reflection_max_native_sources" -> "spra.config.unit.sources";
                // The catalog key is acoustic_speed_of_sound_blocks_per_second even though its
                // accessor reads the acousticSpeedOfSound field; matching is on the descriptor
                // key, so this case yields "spra.config.unit.blocks_per_second".
                case "acoustic_speed_of_sound_blocks_per_second" -> "spra.config.unit.blocks_per_second";
                // Every other key, including booleans, lists and crosswind tombstones, lands here,
                // so callers always receive a key string and never null.
                default -> "spra.config.unit.none";
            };
        }

        /**
         * Chooses the translation key for the legacy or retained-value note. It does not check the
         * legacy flag, so it returns a key for any descriptor. Traced mappings:
         * propeller_diffraction_probe_radius (DIAGNOSTIC_ONLY) gives the recorder key,
         * propeller_shelter_gain_strength (NO_ACTIVE_READER) gives the no-reader key, and
         * adaptive_crosswind_max_rays (LEGACY_ONLY after the d override) gives the compatibility
         * key, as would an ACTIVE key such as reverb_gain.
         */
        public String legacyKey() {
            // Checked before the switch because this descriptor's reader status is
            // DIAGNOSTIC_ONLY, which would otherwise produce the recorder key; it gets the
            // openings key instead. The other propeller_diffraction_* retained keys have no such
            // check and still map to the recorder key.
            if (key.equals("propeller_diffraction_enabled")) {
                return "spra.config.legacy.openings";
            }
            // The switch covers two statuses explicitly; ACTIVE, CONDITIONAL and LEGACY_ONLY all
            // share the default. A new ReaderStatus constant would also fall to the compatibility
            // key unless a case is added here.
            return switch (readerStatus) {
                case DIAGNOSTIC_ONLY -> "spra.config.legacy.recorder";
                case NO_ACTIVE_READER -> "spra.config.legacy.no_reader";
                default -> "spra.config.legacy.compatibility";
            };
        }

        /**
         * A descriptor is editable when it is not flagged legacy and is not provenance. Traced:
         * reverb_gain gives true; quality_profile gives false through its disposition;
         * propeller_diffraction_enabled gives false through its legacy flag even though its
         * disposition is PRESET_CONTROLLED; diagnostic switches such as debug_logging give true.
         */
        public boolean editable() {
            return !legacy && disposition != Disposition.PROVENANCE;
        }

        /**
         * Capability.ALWAYS is tested first and short-circuits, so for those descriptors the set
         * is never touched and even a null set returns true. For any other capability the set must
         * be non-null, or contains throws NullPointerException. Traced: with an empty set,
         * reverb_gain gives true and sonic_boom_enabled, which needs SABLE, gives false; with a
         * set of {SABLE} it gives true.
         */
        public boolean available(Set<Capability> capabilities) {
            return capability == Capability.ALWAYS || capabilities.contains(capability);
        }
    }

    /**
     * Factory used for every element of ENTRIES; its short name keeps the long list compact. The
     * crosswind test is a case-sensitive substring match on the key, so any key containing that
     * lowercase word anywhere is rewritten, while "Crosswind" with a capital C would pass through.
     * A null key throws NullPointerException at contains. No other field is validated here.
     */
    private static Descriptor d(
            String key,
            Section section,
            Visibility visibility,
            Home home,
            Disposition disposition,
            FeatureComponent owner,
            Capability capability,
            ReaderStatus readerStatus,
            Scope scope,
            boolean legacy,
            String readers,
            Function<SoundPhysicsConfig, ConfigEntry<?>> entry
    ) {
        // Crosswind inputs are retired: always catalogued as legacy tombstones, whatever the caller passed.
        if (key.contains("crosswind")) {
            // From the caller's arguments only key and entry survive. Traced through Descriptor:
            // sectionKey becomes "spra.config.section.legacy", editable() is false, legacyKey
            // gives the compatibility key, available() is true for any set, and only a Home.EXPERT
            // search finds them. For adaptive_crosswind_max_rays, the REFLECTIONS section, the
            // PRESET_CONTROLLED disposition and the REVERB_AND_REFLECTION_DETAIL owner passed in
            // are all dropped. The accessor is kept, so bind still binds the tombstone and checks
            // its key.
            return new Descriptor(
                    key,
                    Section.LEGACY,
                    Visibility.EXPERT,
                    Home.EXPERT,
                    Disposition.LEGACY_COMPATIBILITY,
                    null,
                    Capability.ALWAYS,
                    ReaderStatus.LEGACY_ONLY,
                    Scope.NONE,
                    true,
                    "Retired input tombstone",
                    entry
            );
        }
        // Every other key is stored exactly as passed. No combination of arguments is checked, so
        // legacy, section, disposition and reader status stay independent;
        // propeller_diffraction_enabled, for instance, keeps PRESET_CONTROLLED with an owner while
        // also sitting in Section.LEGACY with legacy set.
        return new Descriptor(
                key,
                section,
                visibility,
                home,
                disposition,
                owner,
                capability,
                readerStatus,
                scope,
                legacy,
                readers,
                entry
        );
    }

    /**
     * The catalog, in a fixed order that bind's map and search results preserve. List.of makes the
     * list unmodifiable and rejects null elements, and d never returns null. The lambdas only
     * capture a field access and are not run when the class loads, so building ENTRIES needs no
     * config. Key uniqueness and agreement with each ConfigEntry's own key are not checked here;
     * they are enforced the first time bind runs. To add a setting, add a d call whose key equals
     * its entry's key; its position sets where it appears.
     */
    public static final List<Descriptor> ENTRIES = List.of(
        d("player_audio_state", Section.PROVENANCE, Visibility.EXPERT, Home.EXPERT,
            Disposition.PROVENANCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.PROVENANCE, false, "SpraPlayerControls edit-time intent",
            c -> c.playerAudioState),

        d("room_acoustics_enabled", Section.REFLECTIONS, Visibility.BASIC, Home.FEATURES,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, ReverbParams",
            c -> c.roomAcousticsEnabled),

        d("distant_machinery_level", Section.MACHINERY, Visibility.BASIC, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.NONE, false, "DistantMachineryMix after family coloration",
            c -> c.distantMachineryLevel),

        d("sonic_boom_enabled", Section.MACHINERY, Visibility.BASIC, Home.FEATURES,
            Disposition.PRESERVED_PREFERENCE, null, Capability.SABLE, ReaderStatus.CONDITIONAL,
            Scope.NONE, false, "BoomRuntime, SonicBoomPresentationController",
            c -> c.sonicBoomEnabled),

        d("sonic_boom_volume", Section.MACHINERY, Visibility.BASIC, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.SABLE, ReaderStatus.CONDITIONAL,
            Scope.NONE, false, "BoomRuntime, ManagedSonicBoomSound",
            c -> c.sonicBoomVolume),

        d("sail_windrush_enabled", Section.MACHINERY, Visibility.BASIC, Home.FEATURES,
            Disposition.PRESERVED_PREFERENCE, null, Capability.SABLE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SableWindrushClient, WindrushController",
            c -> c.sailWindrushEnabled),

        d("sail_windrush_volume", Section.MACHINERY, Visibility.BASIC, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.SABLE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SableWindrushClient, WindrushController",
            c -> c.sailWindrushVolume),

        d("multipath_owner_work_budget_ms", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "FinitePortalRuntime",
            c -> c.multipathOwnerWorkBudgetMs),

        d("early_reflection_local_field_directions", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "ReceiverReflectionField",
            c -> c.earlyReflectionLocalFieldDirections),

        d("early_reflection_local_field_radius", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "ReceiverReflectionField",
            c -> c.earlyReflectionLocalFieldRadius),

        d("early_reflection_supplemental_casts_per_emission", Section.REFLECTIONS, Visibility.EXPERT,
            Home.EXPERT, Disposition.PRESET_CONTROLLED,
            FeatureComponent.REVERB_AND_REFLECTION_DETAIL, Capability.ALWAYS,
            ReaderStatus.ACTIVE, Scope.QUALITY, false, "ReflectionWorkBudget",
            c -> c.earlyReflectionSupplementalCastsPerEmission),

        d("propeller_early_reflection_rescue_casts", Section.LEGACY, Visibility.EXPERT,
            Home.EXPERT, Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS,
            ReaderStatus.NO_ACTIVE_READER, Scope.NONE, true,
            "Retained serialized value; repaired propeller reflections use the shared per-emission budget",
            c -> c.propellerEarlyReflectionRescueCasts),

        d("early_reflection_supplemental_casts_per_tick", Section.REFLECTIONS, Visibility.EXPERT,
            Home.EXPERT, Disposition.PRESET_CONTROLLED,
            FeatureComponent.REVERB_AND_REFLECTION_DETAIL, Capability.ALWAYS,
            ReaderStatus.ACTIVE, Scope.QUALITY, false, "ReflectionWorkBudget",
            c -> c.earlyReflectionSupplementalCastsPerTick),

        d("early_reflection_max_native_sources", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "MultipathAudioRenderer",
            c -> c.earlyReflectionMaxNativeSources),

        d("enabled", Section.SIMULATION, Visibility.BASIC, Home.ROOT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.enabled),

        d("attenuation_factor", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerReflectionFieldCache, ReflectedArrivalCollector, ReflectedAudio",
            c -> c.attenuationFactor),

        d("reverb_attenuation_distance", Section.REFLECTIONS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerReflectionFieldCache, SoundPhysics",
            c -> c.reverbAttenuationDistance),

        d("reverb_gain", Section.REFLECTIONS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "ReverbParams",
            c -> c.reverbGain),

        d("reverb_brightness", Section.REFLECTIONS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "ReverbParams",
            c -> c.reverbBrightness),

        d("reverb_distance", Section.REFLECTIONS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.reverbDistance),

        d("block_absorption", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.blockAbsorption),

        d("occlusion_variation", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.occlusionVariation),

        d("direct_filter_smoothing_time_ms", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.directFilterSmoothingTimeMs),

        d("default_block_reflectivity", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "ReflectivityConfig",
            c -> c.defaultBlockReflectivity),

        d("default_block_occlusion_factor", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, OcclusionConfig",
            c -> c.defaultBlockOcclusionFactor),

        d("sound_distance_allowance", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundEventMixin",
            c -> c.soundDistanceAllowance),

        d("air_absorption", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.airAbsorption),

        d("underwater_filter", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.underwaterFilter),

        d("evaluate_ambient_sounds", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.evaluateAmbientSounds),

        d("environment_evaluation_ray_count", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.environmentEvaluationRayCount),

        d("environment_evaluation_ray_bounces", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.environmentEvaluationRayBounces),

        d("early_reflections_enabled", Section.REFLECTIONS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.earlyReflectionsEnabled),

        d("adaptive_reflection_budget_enabled", Section.REFLECTIONS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveReflectionBudgetEnabled),

        d("non_full_block_occlusion_factor", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.nonFullBlockOcclusionFactor),

        d("max_occlusion_rays", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.maxOcclusionRays),

        d("max_occlusion", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.maxOcclusion),

        d("strict_occlusion", Section.SIMULATION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.strictOcclusion),

        d("sound_direction_evaluation", Section.REFLECTIONS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerReflectionFieldCache, ReflectedAudio",
            c -> c.soundDirectionEvaluation),

        d("redirect_non_occluded_sounds", Section.REFLECTIONS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerReflectionFieldCache, ReflectedAudio",
            c -> c.redirectNonOccludedSounds),

        d("update_moving_sounds", Section.SIMULATION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.CAPABILITY_OR_INTEGRATION, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.updateMovingSounds),

        d("sound_update_interval", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.soundUpdateInterval),

        d("record_acoustic_update_interval_ticks", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.recordAcousticUpdateIntervalTicks),

        d("max_sound_processing_distance", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerReflectionFieldCache, ReflectedArrivalCollector, ReflectedAudio",
            c -> c.maxSoundProcessingDistance),

        d("sound_physics_trace_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController",
            c -> c.soundPhysicsTraceLogging),

        d("openal_error_checks", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "DiagnosticRuntimeOverrides, RuntimeLoggingController",
            c -> c.openAlErrorChecks),

        d("sable_acoustics_enabled", Section.COMPATIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.CAPABILITY_OR_INTEGRATION, null, Capability.SABLE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DiagnosticRuntimeOverrides, SableAcousticWorldProvider, SableDopplerKinematicsProvider",
            c -> c.sableAcousticsEnabled),

        d("create_contraption_acoustics_enabled", Section.COMPATIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.CAPABILITY_OR_INTEGRATION, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateContraptionAcousticIntegration",
            c -> c.createContraptionAcousticsEnabled),

        d("force_root_acoustic_provider", Section.DIAGNOSTICS, Visibility.EXPERT, Home.EXPERT,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.CLIENT_RELOAD, false, "DiagnosticRuntimeOverrides, SableDopplerKinematicsProvider",
            c -> c.forceRootAcousticProvider),

        d("sable_acoustic_debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.SABLE, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "DiagnosticRuntimeOverrides, RuntimeLoggingController",
            c -> c.sableAcousticDebugLogging),

        d("sound_physics_apply_to_weather_sounds", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToWeatherSounds),

        d("sound_physics_apply_to_positional_ambient_sounds", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToPositionalAmbientSounds),

        d("sound_physics_apply_to_positional_ambient_machinery", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToPositionalAmbientMachinery),

        d("sound_physics_apply_to_records", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToRecords),

        d("sound_physics_apply_to_music", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToMusic),

        d("sound_physics_apply_to_crosswind_wind", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsApplyToCrosswindWind),

        d("sound_physics_sound_allowlist", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsConfig.reloadSoundPolicyMatchers -> sound eligibility matcher",
            c -> c.soundPhysicsSoundAllowlist),

        d("sound_physics_sound_denylist", Section.ELIGIBILITY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsConfig.reloadSoundPolicyMatchers -> sound eligibility matcher",
            c -> c.soundPhysicsSoundDenylist),

        d("sound_policy_debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController, SoundPhysicsSoundPolicy, DopplerEngine",
            c -> c.soundPhysicsPolicyDebugLogging),

        d("doppler_enabled", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.DOPPLER, Capability.ALWAYS,
            ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "DiagnosticRuntimeOverrides, DopplerSoundPolicy",
            c -> c.dopplerEnabled),

        d("doppler_strength", Section.MOTION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false,
            "DiagnosticRuntimeOverrides, LongRangeDopplerPolicy",
            c -> c.dopplerStrength),

        d("train_doppler_strength", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "LongRangeDopplerPolicy",
            c -> c.trainDopplerStrength),

        d("propeller_doppler_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "LongRangeDopplerPolicy",
            c -> c.propellerDopplerStrength),

        d("acoustic_propagation_enabled", Section.MOTION, Visibility.BASIC, Home.FEATURES,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, MultipathAudioRenderer, SablePropellerPropagationClient",
            c -> c.acousticPropagationEnabled),

        d("acoustic_speed_of_sound_blocks_per_second", Section.MOTION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, DopplerEngine, MultipathAudioRenderer",
            c -> c.acousticSpeedOfSound),

        d("doppler_min_pitch_multiplier", Section.MOTION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DiagnosticRuntimeOverrides",
            c -> c.dopplerMinPitchMultiplier),

        d("doppler_max_pitch_multiplier", Section.MOTION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DiagnosticRuntimeOverrides",
            c -> c.dopplerMaxPitchMultiplier),

        d("doppler_update_interval_ticks", Section.MOTION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DopplerEngine",
            c -> c.dopplerUpdateIntervalTicks),

        d("doppler_smoothing_time_ms", Section.MOTION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DiagnosticRuntimeOverrides",
            c -> c.dopplerSmoothingTimeMs),

        d("doppler_apply_to_block_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToBlockSounds),

        d("doppler_apply_to_entity_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToEntitySounds),

        d("doppler_apply_to_weather_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToWeatherSounds),

        d("doppler_apply_to_ambient_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToAmbientSounds),

        d("doppler_apply_to_positional_ambient_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToPositionalAmbientSounds),

        d("doppler_apply_to_sable_delegated_sounds", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerEngine, DopplerSoundPolicy",
            c -> c.dopplerApplyToSableDelegatedSounds),

        d("doppler_apply_to_music", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToMusic),

        d("doppler_apply_to_records", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, DopplerSoundPolicy",
            c -> c.dopplerApplyToRecords),

        d("doppler_apply_to_aeronautics_propellers", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.dopplerApplyToAeronauticsPropellers),

        d("doppler_apply_to_positional_ambient_machinery", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.dopplerApplyToPositionalAmbientMachinery),

        d("doppler_apply_to_crosswind_wind", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.dopplerApplyToCrosswindWind),

        d("doppler_sound_allowlist", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsConfig.reloadSoundPolicyMatchers -> sound eligibility matcher",
            c -> c.dopplerSoundAllowlist),

        d("doppler_sound_denylist", Section.MOTION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsConfig.reloadSoundPolicyMatchers -> sound eligibility matcher",
            c -> c.dopplerSoundDenylist),

        d("doppler_max_listener_speed_blocks_per_second", Section.MOTION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DopplerEngine",
            c -> c.dopplerMaxListenerSpeed),

        d("doppler_max_source_speed_blocks_per_second", Section.MOTION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "DopplerEngine",
            c -> c.dopplerMaxSourceSpeed),

        d("doppler_debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController, DopplerEngine",
            c -> c.dopplerDebugLogging),

        d("long_range_emitters_enabled", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.DISTANT_MACHINERY,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "SoundPhysicsSoundPolicy, CreatePropulsionThrusterAudio, CreateStationaryWhistleClient",
            c -> c.longRangeEmittersEnabled),

        d("create_propulsion_thruster_long_range_enabled", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy, CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterLongRangeEnabled),

        d("create_propulsion_thruster_min_distance", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterMinDistance),

        d("create_propulsion_thruster_max_distance", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterMaxDistance),

        d("create_propulsion_thruster_absolute_cap_blocks", Section.DISTANT_MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterAbsoluteCapBlocks),

        d("create_propulsion_thruster_thrust_floor_kn", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterThrustFloorKn),

        d("create_propulsion_thruster_reference_thrust_kn", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterReferenceThrustKn),

        d("create_propulsion_thruster_power_exponent", Section.DISTANT_MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterPowerExponent),

        d("create_propulsion_thruster_reference_distance_fraction", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterReferenceDistanceFraction),

        d("create_propulsion_thruster_rolloff_factor", Section.DISTANT_MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE_PROPULSION, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreatePropulsionThrusterAudio",
            c -> c.createPropulsionThrusterRolloffFactor),

        d("create_train_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_AND_SERVER, false,
            "SoundPhysicsSoundPolicy, CreateStationaryWhistleClient, CreateTrainLongRangeClient",
            c -> c.createTrainLongRangeEnabled),

        d("train_body_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_AND_SERVER, false, "CreateTrainLongRangeClient, CreateTrainLongRangeServer",
            c -> c.trainBodyLongRangeEnabled),

        d("train_body_max_range", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainLongRangeClient",
            c -> c.trainBodyMaxRange),

        d("train_body_level", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainLongRangeClient, CreateTrainSoundscapeMixClient",
            c -> c.trainBodyLevel),

        d("train_body_tone", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.trainBodyTone),

        d("train_large_emitter_propagation_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.CREATE, ReaderStatus.CONDITIONAL, Scope.QUALITY, false,
            "SoundPhysics",
            c -> c.trainLargeEmitterPropagationEnabled),

        d("train_whistle_level", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainWhistleClient",
            c -> c.trainWhistleLevel),

        d("stationary_whistle_level", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateStationaryWhistleClient",
            c -> c.stationaryWhistleLevel),

        d("train_stop_level", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainStopClient",
            c -> c.trainStopLevel),

        d("train_chuff_level", Section.TRAINS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainSteamChuffClient",
            c -> c.trainChuffLevel),

        d("train_stop_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "CreateTrainStopClient",
            c -> c.trainStopLongRangeEnabled),

        d("stationary_whistle_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_AND_SERVER, false, "CreateStationaryWhistleClient, CreateStationaryWhistleServer",
            c -> c.stationaryWhistleLongRangeEnabled),

        d("train_manual_whistle_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_AND_SERVER, false, "SoundPhysicsSoundPolicy, CreateTrainWhistleClient, CreateTrainWhistleServer",
            c -> c.trainManualWhistleLongRangeEnabled),

        d("train_arrival_whistle_long_range_enabled", Section.TRAINS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.CREATE, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_AND_SERVER, false, "SoundPhysicsSoundPolicy, CreateTrainWhistleClient, CreateTrainWhistleServer",
            c -> c.trainArrivalWhistleLongRangeEnabled),

        d("propeller_long_range_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundEventMixin, PropellerLongRangeAudio",
            c -> c.propellerLongRangeEnabled),

        d("propeller_long_range_profile", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeProfile),

        d("propeller_long_range_max_distance", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeMaxDistance),

        d("propeller_long_range_min_distance", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeMinDistance),

        d("propeller_long_range_absolute_cap_blocks", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeAbsoluteCapBlocks),

        d("propeller_long_range_max_processing_distance", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeAudio",
            c -> c.propellerLongRangeMaxProcessingDistance),

        d("propeller_long_range_small_fallback_sails", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerAudioProfileResolver",
            c -> c.propellerLongRangeSmallFallbackSails),

        d("propeller_long_range_large_fallback_sails", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerAudioProfileResolver, PropellerLongRangeAudio",
            c -> c.propellerLongRangeLargeFallbackSails),

        d("propeller_long_range_size_reference_sails", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeSizeReferenceSails),

        d("propeller_long_range_rpm_reference", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerAudioProfileResolver, PropellerLongRangeTuning",
            c -> c.propellerLongRangeRpmReference),

        d("propeller_long_range_size_exponent", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeSizeExponent),

        d("propeller_long_range_rpm_exponent", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeRpmExponent),

        d("propeller_long_range_pitch_at_reference_rpm", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerAudioProfileResolver",
            c -> c.propellerLongRangePitchAtReferenceRpm),

        d("propeller_long_range_reference_distance_fraction", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeReferenceDistanceFraction),

        d("propeller_long_range_reference_distance_min", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeReferenceDistanceMin),

        d("propeller_long_range_reference_distance_max", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeReferenceDistanceMax),

        d("propeller_long_range_rolloff_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeRolloffFactor),

        d("propeller_long_range_apply_in_safe_mode", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeAudio",
            c -> c.propellerLongRangeApplyInSafeMode),

        d("propeller_long_range_apply_to_crosswind_vehicle_propellers", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeAudio",
            c -> c.propellerLongRangeApplyToCrosswindVehiclePropellers),

        d("propeller_long_range_close_end_blocks", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeCloseEndBlocks),

        d("propeller_long_range_mid_end_blocks", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeMidEndBlocks),

        d("propeller_long_range_mid_gain", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeMidGain),

        d("propeller_long_range_far_min_gain", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerLongRangeFarMinGain),

        d("propeller_far_field_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerFarFieldEffect, PropellerLongRangeAudio",
            c -> c.propellerFarFieldEnabled),

        d("propeller_far_field_start_fraction", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerFarFieldEffect",
            c -> c.propellerFarFieldStartFraction),

        d("propeller_far_field_start_blocks", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldStartBlocks),

        d("propeller_far_field_full_blocks", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldFullBlocks),

        d("propeller_far_field_start_ratio", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldStartRatio),

        d("propeller_far_field_full_ratio", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldFullRatio),

        d("propeller_far_field_direct_cutoff_at_max", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldDirectCutoffAtMax),

        d("propeller_far_field_direct_gain_at_max", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldDirectGainAtMax),

        d("propeller_far_cutoff_min", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarCutoffMin),

        d("propeller_far_field_air_absorption_bonus", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarFieldAirAbsorptionBonus),

        d("propeller_far_compensate_high_source_volume", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarCompensateHighSourceVolume),

        d("propeller_far_source_volume_compensation_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeTuning",
            c -> c.propellerFarSourceVolumeCompensationStrength),

        d("propeller_far_field_skip_reverb_after_distance", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLongRangeAudio",
            c -> c.propellerFarFieldSkipReverbAfterDistance),

        d("propeller_outside_exposure_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerOutsideExposureEnabled),

        d("propeller_outside_exposure_samples", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerOutsideExposureSamples),

        d("propeller_outside_exposure_ray_length", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "MultipathRouteSearch, PropellerExteriorReceiverVoicing, PropellerOpenFieldAuthorization",
            c -> c.propellerOutsideExposureRayLength),

        d("propeller_outside_exposure_update_ticks", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerOutsideExposureUpdateTicks),

        d("propeller_outside_exposure_smoothing_alpha", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideExposureSmoothingAlpha),

        d("propeller_outside_compensation_mode", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideCompensationMode),

        d("propeller_outside_exposure_upward_bias", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideExposureUpwardBias),

        d("propeller_outside_exposure_horizontal_bias", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideExposureHorizontalBias),

        d("propeller_outside_exposure_downward_bias", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideExposureDownwardBias),

        d("propeller_outside_compensation_start", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true,
            "Retained serialized value; positive measured exposure now uses a threshold-free response",
            c -> c.propellerOutsideCompensationStart),

        d("propeller_outside_compensation_full", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerOutsideExposure",
            c -> c.propellerOutsideCompensationFull),

        d("propeller_outside_gain_compensation_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerOutsideExposure",
            c -> c.propellerOutsideGainCompensationStrength),

        d("propeller_outside_cutoff_compensation_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerOutsideExposure",
            c -> c.propellerOutsideCutoffCompensationStrength),

        d("propeller_outside_min_gain_at_full_exposure", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideMinGainAtFullExposure),

        d("propeller_outside_min_cutoff_at_full_exposure", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerOutsideMinCutoffAtFullExposure),

        d("propeller_outside_occlusion_reduction_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerOutsideExposure",
            c -> c.propellerOutsideOcclusionReductionStrength),

        d("propeller_outside_min_occlusion_scale", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerOutsideExposure",
            c -> c.propellerOutsideMinOcclusionScale),

        d("propeller_shelter_suppression_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion, PropellerOutsideExposure",
            c -> c.propellerShelterSuppressionEnabled),

        d("propeller_shelter_exposure_full", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterExposureFull),

        d("propeller_shelter_exposure_start", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterExposureStart),

        d("propeller_shelter_max_extra_occlusion", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterMaxExtraOcclusion),

        d("propeller_shelter_occlusion_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterOcclusionStrength),

        d("propeller_shelter_gain_strength", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.propellerShelterGainStrength),

        d("propeller_shelter_cutoff_strength", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.propellerShelterCutoffStrength),

        d("propeller_shelter_near_field_strength", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerShelterNearFieldStrength),

        d("propeller_shelter_near_field_min_scale", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerShelterNearFieldMinScale),

        d("propeller_shelter_distance_start", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterDistanceStart),

        d("propeller_shelter_distance_full", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerOutsideExposure",
            c -> c.propellerShelterDistanceFull),

        d("propeller_large_emitter_occlusion_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerLargeEmitterOcclusionEnabled),

        d("propeller_large_emitter_small_samples", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerLargeEmitterSmallSamples),

        d("propeller_large_emitter_large_samples", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerLargeEmitterLargeSamples),

        d("propeller_large_emitter_max_samples", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.MOVING_MACHINERY_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.propellerLargeEmitterMaxSamples),

        d("propeller_large_emitter_inner_radius_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterInnerRadiusFactor),

        d("propeller_large_emitter_outer_radius_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterOuterRadiusFactor),

        d("propeller_large_emitter_center_weight", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterCenterWeight),

        d("propeller_large_emitter_trim_worst_fraction", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterTrimWorstFraction),

        d("propeller_large_emitter_open_sample_occlusion", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterOpenSampleOcclusion),

        d("propeller_minor_occluders_enabled", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccludersEnabled),

        d("propeller_minor_occluder_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderFactor),

        d("propeller_minor_occluder_far_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderFarFactor),

        d("propeller_minor_occluder_close_factor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderCloseFactor),

        d("propeller_minor_occluder_volume_threshold", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderVolumeThreshold),

        d("propeller_minor_occluder_max_contribution", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderMaxContribution),

        d("propeller_minor_occluder_distance_start", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderDistanceStart),

        d("propeller_minor_occluder_distance_full", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerExteriorReceiverVoicing",
            c -> c.propellerMinorOccluderDistanceFull),

        d("propeller_near_field_gain_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerNearFieldGainFloor),

        d("propeller_near_field_cutoff_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerNearFieldCutoffFloor),

        d("propeller_near_field_distance_start", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerNearFieldDistanceStart),

        d("propeller_near_field_distance_full", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerNearFieldDistanceFull),

        d("propeller_near_field_scale_distance_by_radius", Section.MACHINERY, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerNearFieldScaleDistanceByRadius),

        d("propeller_diffraction_enabled", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY, Scope.NONE, true,
            "SpraFlightRecorderSession",
            c -> c.propellerDiffractionEnabled),

        d("propeller_diffraction_probe_radius", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionProbeRadius),

        d("propeller_diffraction_probe_samples", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionProbeSamples),

        d("propeller_diffraction_max_candidates", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionMaxCandidates),

        d("propeller_diffraction_source_samples", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion, PropellerObstructedPath",
            c -> c.propellerDiffractionSourceSamples),

        d("propeller_diffraction_route_percentile", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionRoutePercentile),

        d("propeller_diffraction_cache_ttl_ticks", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionCacheTtlTicks),

        d("propeller_diffraction_switch_margin", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionSwitchMargin),

        d("propeller_diffraction_confirmations", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.NONE, true, "SpraFlightRecorderSession",
            c -> c.propellerDiffractionConfirmations),

        d("multipath_enabled", Section.OPENINGS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.multipathEnabled),

        d("multipath_max_routes_per_group", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathMaxRoutesPerGroup),

        d("multipath_aperture_enabled", Section.OPENINGS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "EnvironmentalEarlyReflections, SoundPhysics, MultipathAudioRenderer",
            c -> c.multipathApertureEnabled),

        d("multipath_edge_diffraction_enabled", Section.OPENINGS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathEdgeDiffractionEnabled),

        d("multipath_route_attack_ms", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, MultipathAudioRenderer",
            c -> c.multipathRouteAttackMs),

        d("multipath_route_release_ms", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, MultipathAudioRenderer",
            c -> c.multipathRouteReleaseMs),

        d("multipath_route_switch_ms", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathRouteSwitchMs),

        d("multipath_max_search_distance", Section.OPENINGS, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerExteriorReceiverVoicing, PropellerObstructedPath, PropellerOutsideExposure",
            c -> c.multipathMaxSearchDistance),

        d("multipath_max_search_nodes", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathMaxSearchNodes),

        d("multipath_max_candidates", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.SOUND_THROUGH_OPENINGS,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathMaxCandidates),

        d("multipath_min_directional_separation", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathMinDirectionalSeparation),

        d("multipath_energy_cap", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics, PropellerObstructedPath",
            c -> c.multipathEnergyCap),

        d("multipath_direct_min_energy_share", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery, PropellerObstructedPath",
            c -> c.multipathDirectMinEnergyShare),

        d("multipath_portal_max_energy_share", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExposureRecovery",
            c -> c.multipathPortalMaxEnergyShare),

        d("multipath_portal_low_frequency_gain", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "MultipathRouteSearch, PropellerExposureRecovery",
            c -> c.multipathPortalLowFrequencyGain),

        d("multipath_perceptual_monitor_mode", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "PropellerExposureRecovery",
            c -> c.multipathPerceptualMonitorMode),

        d("multipath_aperture_gain_scale", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathApertureGainScale),

        d("multipath_aperture_area_exponent", Section.OPENINGS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathApertureAreaExponent),

        d("multipath_aperture_distance_penalty", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathApertureDistancePenalty),

        d("multipath_edge_gain_scale", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathEdgeGainScale),

        d("multipath_edge_bend_penalty", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathEdgeBendPenalty),

        d("multipath_edge_cutoff_scale", Section.OPENINGS, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathEdgeCutoffScale),

        d("multipath_debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "MultipathAudioRenderer",
            c -> c.multipathDebugLogging),

        d("multipath_recorder_detail", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "MultipathAudioRenderer, PropellerObstructedPath, CreatePropulsionThrusterPortalTransport",
            c -> c.multipathRecorderDetail),

        d("propeller_heavy_obstruction_outdoor_cutoff_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerHeavyObstructionOutdoorCutoffFloor),

        d("propeller_heavy_obstruction_outdoor_gain_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerHeavyObstructionOutdoorGainFloor),

        d("propeller_heavy_obstruction_enclosed_cutoff_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerHeavyObstructionEnclosedCutoffFloor),

        d("propeller_heavy_obstruction_enclosed_gain_floor", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerHeavyObstructionEnclosedGainFloor),

        d("propeller_occlusion_smoothing_attack_alpha", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerOcclusionSmoothingAttackAlpha),

        d("propeller_occlusion_smoothing_release_alpha", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerOcclusionSmoothingReleaseAlpha),

        d("propeller_occlusion_smoothing_deadband_blocks", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.propellerOcclusionSmoothingDeadbandBlocks),

        d("propeller_occlusion_smoothing_max_change_per_tick", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.propellerOcclusionSmoothingMaxChangePerTick),

        d("propeller_occlusion_cutoff_max_ratio_per_update", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerOcclusionCutoffMaxRatioPerUpdate),

        d("propeller_occlusion_gain_max_change_per_update", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerOcclusionGainMaxChangePerUpdate),

        d("propeller_occlusion_cache_ttl_ticks", Section.MACHINERY, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerLargeEmitterOcclusion",
            c -> c.propellerOcclusionCacheTtlTicks),

        d("propeller_large_emitter_solid_sample_fraction", Section.MACHINERY, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "PropellerExteriorReceiverVoicing, PropellerLargeEmitterOcclusion",
            c -> c.propellerLargeEmitterSolidSampleFraction),

        d("distant_horizons_far_propeller_occlusion_enabled", Section.DISTANT_TERRAIN, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESET_CONTROLLED, FeatureComponent.DISTANT_TERRAIN,
            Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL, Scope.QUALITY, false,
            "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerOcclusionEnabled),

        d("distant_horizons_far_propeller_min_distance", Section.DISTANT_TERRAIN, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerMinDistance),

        d("distant_horizons_far_propeller_full_strength_distance", Section.DISTANT_TERRAIN, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerFullStrengthDistance),

        d("distant_horizons_far_propeller_probe_interval_ticks", Section.DISTANT_TERRAIN, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.DISTANT_TERRAIN,
            Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL, Scope.QUALITY, false,
            "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerProbeIntervalTicks),

        d("distant_horizons_far_propeller_max_strength", Section.DISTANT_TERRAIN, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerMaxStrength),

        d("distant_horizons_far_propeller_gain_at_full_occlusion", Section.DISTANT_TERRAIN, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerGainAtFullOcclusion),

        d("distant_horizons_far_propeller_cutoff_at_full_occlusion", Section.DISTANT_TERRAIN, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerCutoffAtFullOcclusion),

        d("distant_horizons_far_propeller_max_ray_length", Section.DISTANT_TERRAIN, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.DISTANT_HORIZONS, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerMaxRayLength),

        d("distant_horizons_far_propeller_debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.DISTANT_HORIZONS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "DistantHorizonsAudioBridge",
            c -> c.distantHorizonsFarPropellerDebugLogging),

        d("sound_physics_max_sound_starts_per_tick", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.soundPhysicsMaxSoundStartsPerTick),

        d("sound_physics_max_debug_rays_per_tick", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RaycastRenderer",
            c -> c.soundPhysicsMaxDebugRaysPerTick),

        d("sound_physics_impact_burst_dedupe_enabled", Section.SIMULATION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.soundPhysicsImpactBurstDedupeEnabled),

        d("sound_physics_impact_burst_dedupe_apply_to_tickable_sounds", Section.SIMULATION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysicsSoundPolicy",
            c -> c.soundPhysicsImpactBurstDedupeApplyToTickableSounds),

        d("sound_physics_impact_burst_dedupe_radius", Section.SIMULATION, Visibility.ADVANCED, Home.CHARACTER,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.soundPhysicsImpactBurstDedupeRadius),

        d("sound_physics_impact_burst_dedupe_ticks", Section.SIMULATION, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.soundPhysicsImpactBurstDedupeTicks),

        d("sound_physics_preplay_fallback_enabled", Section.SIMULATION, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "SoundPhysics",
            c -> c.soundPhysicsPreplayFallbackEnabled),

        d("unsafe_level_access", Section.COMPATIBILITY, Visibility.EXPERT, Home.EXPERT,
            Disposition.CAPABILITY_OR_INTEGRATION, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "LevelAccessUtils",
            c -> c.unsafeLevelAccess),

        d("level_clone_range", Section.COMPATIBILITY, Visibility.EXPERT, Home.EXPERT,
            Disposition.CAPABILITY_OR_INTEGRATION, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.CLIENT_RELOAD, false, "LevelAccessUtils",
            c -> c.levelCloneRange),

        d("level_clone_max_retain_ticks", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.levelCloneMaxRetainTicks),

        d("level_clone_max_retain_block_distance", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.levelCloneMaxRetainBlockDistance),

        d("flight_recorder_enabled", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService, SpraFlightRecorderSession",
            c -> c.flightRecorderEnabled),

        d("flight_recorder_auto_session_per_world_join", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService, SpraFlightRecorderSession",
            c -> c.flightRecorderAutoSessionPerWorldJoin),

        d("flight_recorder_high_detail_input_mode", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService",
            c -> c.flightRecorderHighDetailInputMode),

        d("flight_recorder_extreme_detail_input_mode", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService",
            c -> c.flightRecorderExtremeDetailInputMode),

        d("flight_recorder_idle_interval_ticks", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderIdleIntervalTicks),

        d("flight_recorder_flush_interval_ticks", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderFlushIntervalTicks),

        d("flight_recorder_max_buffered_lines", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderMaxBufferedLines),

        d("flight_recorder_max_queued_audio_events", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderMaxQueuedAudioEvents),

        d("flight_recorder_max_audio_events_drained_per_tick", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderMaxAudioEventsDrainedPerTick),

        d("flight_recorder_emit_chat_markers", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService",
            c -> c.flightRecorderEmitChatMarkers),

        d("flight_recorder_emit_log_markers", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderService",
            c -> c.flightRecorderEmitLogMarkers),

        d("flight_recorder_capture_tuning_snapshot_on_marker", Section.LEGACY, Visibility.EXPERT, Home.EXPERT,
            Disposition.LEGACY_COMPATIBILITY, null, Capability.ALWAYS, ReaderStatus.NO_ACTIVE_READER,
            Scope.NONE, true, "No production reader beyond registration and config dumps",
            c -> c.flightRecorderCaptureTuningSnapshotOnMarker),

        d("flight_recorder_include_human_summaries", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderIncludeHumanSummaries),

        d("flight_recorder_extreme_max_ray_samples_per_evaluation", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderExtremeMaxRaySamplesPerEvaluation),

        d("flight_recorder_high_detail_interval_ticks", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderHighDetailIntervalTicks),

        d("flight_recorder_doppler_aggregate_interval_ticks", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "SpraFlightRecorderSession",
            c -> c.flightRecorderDopplerAggregateIntervalTicks),

        d("debug_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController, PropellerLargeEmitterOcclusion",
            c -> c.debugLogging),

        d("occlusion_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController, PropellerLargeEmitterOcclusion",
            c -> c.occlusionLogging),

        d("environment_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController",
            c -> c.environmentLogging),

        d("performance_logging", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "RuntimeLoggingController",
            c -> c.performanceLogging),

        d("render_sound_bounces", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "DiagnosticRuntimeOverrides",
            c -> c.renderSoundBounces),

        d("render_occlusion", Section.DIAGNOSTICS, Visibility.DIAGNOSTIC, Home.DIAGNOSTICS,
            Disposition.DIAGNOSTIC, null, Capability.ALWAYS, ReaderStatus.DIAGNOSTIC_ONLY,
            Scope.DIAGNOSTIC, false, "DiagnosticRuntimeOverrides",
            c -> c.renderOcclusion),

        d("simple_voice_chat_integration", Section.VOICE_CHAT, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.VOICE_CHAT, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SimpleVoiceChatPlugin",
            c -> c.simpleVoiceChatIntegration),

        d("simple_voice_chat_hear_self", Section.VOICE_CHAT, Visibility.ADVANCED, Home.ADVANCED,
            Disposition.PRESERVED_PREFERENCE, null, Capability.VOICE_CHAT, ReaderStatus.CONDITIONAL,
            Scope.CLIENT_RELOAD, false, "SimpleVoiceChatPlugin",
            c -> c.hearSelf),

        d("adaptive_propeller_max_rays", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptivePropellerMaxRays),

        d("adaptive_propeller_max_bounces", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptivePropellerMaxBounces),

        d("adaptive_crosswind_max_rays", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveCrosswindMaxRays),

        d("adaptive_crosswind_max_bounces", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveCrosswindMaxBounces),

        d("adaptive_continuous_max_rays", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveContinuousMaxRays),

        d("adaptive_continuous_max_bounces", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveContinuousMaxBounces),

        d("adaptive_very_far_max_rays", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveVeryFarMaxRays),

        d("adaptive_very_far_max_bounces", Section.REFLECTIONS, Visibility.EXPERT, Home.EXPERT,
            Disposition.PRESET_CONTROLLED, FeatureComponent.REVERB_AND_REFLECTION_DETAIL,
            Capability.ALWAYS, ReaderStatus.ACTIVE, Scope.QUALITY, false,
            "QualityConfiguration -> EffectiveQualityPolicy (Pass-10 typed consumers)",
            c -> c.adaptiveVeryFarMaxBounces),

        d("quality_profile", Section.PROVENANCE, Visibility.EXPERT, Home.EXPERT,
            Disposition.PROVENANCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.PROVENANCE, false, "QualityConfiguration / SpraPresetCatalog provenance; never regenerates explicit values",
            c -> c.qualityProfile),

        d("quality_reference_version", Section.PROVENANCE, Visibility.EXPERT, Home.EXPERT,
            Disposition.PROVENANCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.PROVENANCE, false, "QualityConfiguration / SpraPresetCatalog provenance; never regenerates explicit values",
            c -> c.qualityReferenceVersion),

        d("quality_catalog_version", Section.PROVENANCE, Visibility.EXPERT, Home.EXPERT,
            Disposition.PROVENANCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.PROVENANCE, false, "QualityConfiguration / SpraPresetCatalog provenance; never regenerates explicit values",
            c -> c.qualityCatalogVersion),

        d("quality_base_profile", Section.PROVENANCE, Visibility.EXPERT, Home.EXPERT,
            Disposition.PROVENANCE, null, Capability.ALWAYS, ReaderStatus.ACTIVE,
            Scope.PROVENANCE, false, "QualityConfiguration / SpraPresetCatalog provenance; never regenerates explicit values",
            c -> c.qualityBaseProfile)
    );

    /**
     * Resolves every descriptor against one config instance and returns a key-to-entry map in
     * catalog order. It also checks ENTRIES for consistency: the first descriptor whose entry
     * reports a different key, or whose key is already bound, aborts the call with
     * IllegalStateException, and no partial map is returned. A null config, or an accessor
     * returning null, surfaces as NullPointerException from the lambda or from getKey. The
     * accessors read the config's fields at call time, so the config's entries must already be
     * populated.
     */
    public static Map<String, ConfigEntry<?>> bind(SoundPhysicsConfig config) {
        // LinkedHashMap keeps insertion order, so iterating the result follows ENTRIES order. A
        // plain HashMap would lose that order for anyone that lists entries from this map.
        Map<String, ConfigEntry<?>> result = new LinkedHashMap<>();
        // Walks descriptors sequentially in catalog order; crosswind tombstones are included, so
        // their entries are bound and key-checked like any other.
        for (Descriptor descriptor : ENTRIES) {
            // Runs the descriptor's accessor, e.g. c -> c.reverbGain, against this config. The
            // wildcard type lets one map hold entries of mixed value types, such as booleans,
            // numbers and lists.
            ConfigEntry<?> entry = descriptor.entry().apply(config);
            // The || short-circuits: a key mismatch throws before put runs, so a mismatched entry
            // never lands in the map. When the keys agree, put returns the previous value for that
            // key, which is non-null only if an earlier descriptor already bound it; a second
            // "reverb_gain" descriptor would get the first entry back and throw. equals is
            // case-sensitive, so an entry keyed "Reverb_Gain" under descriptor "reverb_gain" also
            // counts as a mismatch.
            if (!entry.getKey().equals(descriptor.key())
                    || result.put(descriptor.key(), entry) != null) {
                // The message carries only the descriptor key, not which of the two conditions
                // failed; check whether the key appears twice in ENTRIES or whether its accessor
                // points at the wrong field.
                throw new IllegalStateException(
                        "Duplicate or mismatched config descriptor: " + descriptor.key());
            }
        }
        // Returns a read-only view over the local map. Since no other reference to that map
        // escapes, the bindings cannot change afterwards. The ConfigEntry objects are the config's
        // own field values, not copies, so edits made through them reach that config.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns descriptors whose home equals the given home and whose key or lowercased section
     * name contains the query, in catalog order. An empty query matches everything in that home,
     * because every string contains "". A null query throws NullPointerException at toLowerCase. A
     * null home yields an empty list, since every descriptor has a non-null home. Tombstones are
     * included: search(Home.EXPERT, "crosswind") returns the five rewritten crosswind keys.
     */
    public static List<Descriptor> search(Home home, String query) {
        // Only the query is lowercased; keys are compared as stored, which works because every key
        // in ENTRIES is lowercase snake_case. search(Home.CHARACTER, "Reverb_Gain") becomes
        // "reverb_gain" and finds that descriptor. Locale.ROOT keeps the mapping
        // locale-independent, as in sectionKey.
        String needle = query.toLowerCase(Locale.ROOT);
        // The home filter runs first, so text matching never reaches other pages. Traced for
        // search(Home.CHARACTER, "train"): keys such as train_body_level match directly, and
        // stationary_whistle_level matches through its section name "trains". Stream.toList
        // returns an unmodifiable list, so callers must copy it before sorting or editing.
        return ENTRIES.stream()
                .filter(d -> d.home() == home)
                .filter(d -> d.key().contains(needle)
                        || d.section().name().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }
}
