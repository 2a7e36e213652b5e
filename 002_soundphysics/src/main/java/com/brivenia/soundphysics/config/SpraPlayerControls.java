/*
 * Turns a flat map of string config values into a player-facing settings menu and writes the
 * player's menu choices back into that map. Control records make up a primary list and named
 * detail pages. Quality domains take their values from recipe rows loaded from classpath
 * properties, with one column per tier. A metadata string kept under STATE holds each domain's
 * choice, its base and a SHA-256 hash of the values it owns. state() parses that string and infers
 * a domain again when its hashed values have changed. choose() and resetQuality() edit a copy of
 * the values and then call persistState(), which stores fresh hashes. selected, displayed,
 * inherited, availability, visible and disposition read the values without changing them.
 */
package com.brivenia.soundphysics.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Holds static tables and functions only; the private constructor blocks instantiation. Static
 * fields initialise in textual order, so each list is declared above the DETAILS block that reads
 * it.
 */
public final class SpraPlayerControls {
    /**
     * Key in the values map whose value is the serialized player state, written by persistState
     * and read by state() and choose().
     */
    public static final String STATE = "player_audio_state";

    private SpraPlayerControls() {
    }

    /**
     * The order is significant: recipe() uses a tier's index here to pick a column from each
     * comma-separated recipe row. For example, "medium" is index 2, so it takes the third field.
     */
    public static final List<String> TIERS = List.of("potato", "low", "medium", "high", "epic");
    /**
     * Domains whose settings come from tiered recipes. Only reverb, machinery and openings offer
     * an "off" choice, because motion and terrain use detailChoices(false), and resolveQuality has
     * an off branch for just those three.
     */
    public static final List<String> QUALITY_DOMAINS = List.of("reverb", "machinery", "openings", "motion", "terrain");
    /**
     * Keys that become the TECHNICAL page in this order. Controls bound to them borrow the
     * cloth_config translation keys instead of the player ones.
     */
    public static final List<String> TECHNICAL_KEYS = List.of(
        "acoustic_speed_of_sound_blocks_per_second", "sound_distance_allowance", "max_sound_processing_distance",
        "reverb_attenuation_distance", "block_absorption", "occlusion_variation", "direct_filter_smoothing_time_ms",
        "non_full_block_occlusion_factor", "max_occlusion", "strict_occlusion", "redirect_non_occluded_sounds",
        "doppler_min_pitch_multiplier", "doppler_max_pitch_multiplier", "doppler_smoothing_time_ms",
        "multipath_route_attack_ms", "multipath_route_release_ms", "multipath_route_switch_ms");

    public enum Kind { CHOICE, SLIDER, NUMBER, TEXT, ACTION }
    public enum Format { PLAIN, PERCENT, MULTIPLIER, BLOCKS, BLOCKS_PER_SECOND, MILLISECONDS, TICKS, INTEGER }

    /**
     * binding means different things depending on kind. It is a config key for sliders, numbers
     * and text, an action name for ACTION, and null for tier choices whose value lives in the
     * state. It can also be a pair key such as "moving_pair" or an "override.*" key stored in
     * state rather than in values. For sliders, secondaryBinding holds the enabling switch key.
     * Every non-null detail in PRIMARY is a key of DETAILS.
     */
    public record Control(
        String id, String section, Kind kind, String binding, String secondaryBinding,
        List<String> choices, String detail, double step, Format format,
        SpraConfigCatalog.Capability capability, boolean hideWhenUnavailable) {
        /**
         * A technical binding such as "max_occlusion" yields
         * "cloth_config.sound_physics_remastered.max_occlusion". Any other control yields
         * "spra.player." plus its id, for example "spra.player.reverb".
         */
        public String labelKey() {
            return binding != null && TECHNICAL_KEYS.contains(binding)
                ? "cloth_config.sound_physics_remastered." + binding : "spra.player." + id;
        }

        /**
         * Derived from labelKey, so the suffix follows the same split: technical keys get
         * ".description" and player keys get ".help".
         */
        public String helpKey() {
            return binding != null && TECHNICAL_KEYS.contains(binding)
                ? labelKey() + ".description" : labelKey() + ".help";
        }
    }

    /**
     * Shorthand for a choice that needs no capability and is never hidden.
     */
    private static Control choice(String id, String section, String binding, List<String> choices, String detail) {
        return choice(id, section, binding, choices, detail, SpraConfigCatalog.Capability.ALWAYS, false);
    }

    /**
     * The choices are copied with List.copyOf, so the record keeps an unmodifiable list, and a
     * null element throws here.
     */
    private static Control choice(String id, String section, String binding, List<String> choices, String detail,
                                  SpraConfigCatalog.Capability capability, boolean hide) {
        return new Control(id, section, Kind.CHOICE, binding, null, List.copyOf(choices), detail,
            0.0, Format.PLAIN, capability, hide);
    }

    private static Control slider(String id, String section, String key, double step, Format format) {
        return slider(id, section, key, null, step, format);
    }

    /**
     * enabledKey is stored as secondaryBinding. The detail is always null for sliders built here.
     */
    private static Control slider(String id, String section, String key, String enabledKey, double step, Format format) {
        return new Control(id, section, Kind.SLIDER, key, enabledKey, List.of(), null, step,
            format, SpraConfigCatalog.Capability.ALWAYS, false);
    }

    private static Control number(String id, String section, String key, Format format) {
        return new Control(id, section, Kind.NUMBER, key, null, List.of(), null, 0.0,
            format, SpraConfigCatalog.Capability.ALWAYS, false);
    }

    private static Control text(String id, String section, String key) {
        return new Control(id, section, Kind.TEXT, key, null, List.of(), null, 0.0,
            Format.PLAIN, SpraConfigCatalog.Capability.ALWAYS, false);
    }

    /**
     * The action string goes into binding. Values starting with "page:" name DETAILS keys
     * ("eligibility", "technical", "rules").
     */
    private static Control action(String id, String section, String action) {
        return new Control(id, section, Kind.ACTION, action, null, List.of(), null, 0.0,
            Format.PLAIN, SpraConfigCatalog.Capability.ALWAYS, false);
    }

    /**
     * Starts with "follow", then the five tiers, and appends "off" only when asked. For example,
     * true gives [follow, potato, low, medium, high, epic, off].
     */
    private static List<String> detailChoices(boolean off) {
        var result = new ArrayList<String>(List.of("follow"));
        result.addAll(TIERS);
        if (off) result.add("off");
        return List.copyOf(result);
    }

    /**
     * Top-level menu. A null binding marks a choice whose value is read from and written to the
     * state string instead of a single key. The booms slider is built directly so it can carry its
     * enabling switch, a detail page and the SABLE capability together.
     */
    public static final List<Control> PRIMARY = List.of(
        choice("enabled", "general", "enabled", List.of("on", "off"), null),
        choice("overall", "general", null, TIERS, null),
        choice("reverb", "detail", null, detailChoices(true), "reverb"),
        choice("machinery", "detail", null, detailChoices(true), "machinery"),
        choice("openings", "detail", null, detailChoices(true), "openings"),
        choice("delay", "character", "acoustic_propagation_enabled", List.of("on", "off"), null),
        choice("distant", "character", null, List.of("off", "quiet", "normal", "loud"), "distant"),
        choice("doppler", "character", null, List.of("off", "subtle", "natural", "dramatic"), "motion"),
        new Control("booms", "character", Kind.SLIDER, "sonic_boom_volume", "sonic_boom_enabled", List.of(),
            "booms", 0.01, Format.PERCENT, SpraConfigCatalog.Capability.SABLE, false),
        choice("windrush", "character", "sail_windrush_enabled", List.of("on", "off"), "windrush"),
        choice("moving", "compatibility", "moving_pair", List.of("on", "off"), "moving"));

    private static final List<Control> REVERB = List.of(
        slider("reverb_amount", "character", "reverb_gain", 0.01, Format.PERCENT),
        slider("reverb_brightness", "character", "reverb_brightness", 0.01, Format.PERCENT),
        slider("reverb_distance", "character", "reverb_distance", 0.1, Format.MULTIPLIER));
    /**
     * The "override.*" bindings here and in OPENINGS are state keys listed in SEMANTIC_DOMAINS.
     * applySemantic turns them into real config keys.
     */
    private static final List<Control> MACHINERY = List.of(
        choice("machinery_occlusion", "machinery_behavior", "override.machinery_occlusion",
            List.of("follow", "on", "off"), null),
        choice("machinery_exposure", "machinery_behavior", "override.machinery_exposure",
            List.of("follow", "on", "off"), null));
    private static final List<Control> OPENINGS = List.of(
        choice("edge_diffraction", "opening_effects", "override.edge_diffraction",
            List.of("follow", "on", "off"), null),
        choice("search_reach", "opening_effects", "override.search_reach",
            List.of("follow", "standard", "extended", "wide"), null));
    /**
     * The "terrain" choice has no binding because its id is itself a quality domain. It has no
     * "off" option; the separate terrain_enabled switch turns the feature off instead.
     */
    private static final List<Control> DISTANT = List.of(
        choice("distant_propellers", "families", "propeller_long_range_enabled", List.of("on", "off"), null),
        choice("distant_trains", "families", "train_pair", List.of("on", "off"), null),
        choice("distant_thrusters", "families", "create_propulsion_thruster_long_range_enabled",
            List.of("on", "off"), null, SpraConfigCatalog.Capability.CREATE_PROPULSION, false),
        choice("terrain_enabled", "terrain", "distant_horizons_far_propeller_occlusion_enabled",
            List.of("on", "off"), null),
        choice("terrain", "terrain", null, detailChoices(false), null));
    private static final List<Control> MOTION = List.of(
        choice("motion", "detail", null, detailChoices(false), null));
    /**
     * Preview actions are matched by their "preview_" id prefix in capability() and
     * availability(). That prefix is what makes them need SABLE and stay subject to the switch
     * checks.
     */
    private static final List<Control> BOOMS = List.of(
        action("preview_small_boom", "audition", "boom_small"),
        action("preview_medium_boom", "audition", "boom_medium"),
        action("preview_large_boom", "audition", "boom_large"));
    private static final List<Control> WINDRUSH = List.of(
        slider("windrush_volume", "character", "sail_windrush_volume", 0.01, Format.PERCENT));
    private static final List<Control> MOVING = List.of(
        choice("sable", "compatibility", "sable_acoustics_enabled", List.of("on", "off"), null),
        choice("create", "compatibility", "create_contraption_acoustics_enabled", List.of("on", "off"), null));

    /**
     * disposition() matches config keys against these bindings. The two voice chat choices are
     * hidden rather than disabled when VOICE_CHAT is missing.
     */
    public static final List<Control> ADVANCED_CONTROLS = List.of(
        action("search", "general_acoustics", "search"),
        slider("attenuation", "general_acoustics", "attenuation_factor", 0.01, Format.MULTIPLIER),
        choice("directional", "general_acoustics", "sound_direction_evaluation", List.of("on", "off"), null),
        choice("adaptive_reflection", "general_acoustics", "override.adaptive_reflection",
            List.of("follow", "on", "off"), null),
        slider("default_reflectivity", "environment_materials", "default_block_reflectivity", 0.01, Format.MULTIPLIER),
        slider("default_occlusion", "environment_materials", "default_block_occlusion_factor", 0.05, Format.MULTIPLIER),
        slider("air_absorption", "environment_materials", "air_absorption", 0.01, Format.MULTIPLIER),
        slider("underwater_filter", "environment_materials", "underwater_filter", 0.01, Format.PERCENT),
        action("sounds_physics", "sound_policy", "page:eligibility"),
        choice("voice_apply", "voice_chat", "simple_voice_chat_integration", List.of("on", "off"), null,
            SpraConfigCatalog.Capability.VOICE_CHAT, true),
        choice("voice_self", "voice_chat", "simple_voice_chat_hear_self", List.of("on", "off"), null,
            SpraConfigCatalog.Capability.VOICE_CHAT, true),
        action("technical_tuning", "technical", "page:technical"),
        action("materials", "maintenance", "materials"),
        action("sound_rates", "maintenance", "sound_rates"),
        action("reset_settings", "maintenance", "reset_settings"),
        action("profiles", "maintenance", "profiles"));
    private static final List<Control> ELIGIBILITY = List.of(
        choice("ambient_sounds", "sound_policy", "evaluate_ambient_sounds", List.of("on", "off"), null),
        choice("weather_sounds", "sound_policy", "sound_physics_apply_to_weather_sounds", List.of("on", "off"), null),
        choice("positional_ambience", "sound_policy", "sound_physics_apply_to_positional_ambient_sounds",
            List.of("on", "off"), null),
        choice("ambient_machinery", "sound_policy", "sound_physics_apply_to_positional_ambient_machinery",
            List.of("on", "off"), null),
        choice("records", "sound_policy", "sound_physics_apply_to_records", List.of("on", "off"), null),
        choice("music", "sound_policy", "sound_physics_apply_to_music", List.of("on", "off"), null),
        action("manual_rules", "sound_policy", "page:rules"));
    /**
     * Every TECHNICAL_KEYS entry has a format here, so the lookup in TECHNICAL never returns null.
     * The two PLAIN keys become on/off choices, so their format is not shown as a number.
     * Map.ofEntries would throw on a duplicate key.
     */
    private static final Map<String, Format> TECHNICAL_FORMATS = Map.ofEntries(
        Map.entry("acoustic_speed_of_sound_blocks_per_second", Format.BLOCKS_PER_SECOND),
        Map.entry("sound_distance_allowance", Format.MULTIPLIER),
        Map.entry("max_sound_processing_distance", Format.BLOCKS),
        Map.entry("reverb_attenuation_distance", Format.BLOCKS),
        Map.entry("block_absorption", Format.MULTIPLIER),
        Map.entry("occlusion_variation", Format.MULTIPLIER),
        Map.entry("direct_filter_smoothing_time_ms", Format.MILLISECONDS),
        Map.entry("non_full_block_occlusion_factor", Format.PERCENT),
        Map.entry("max_occlusion", Format.MULTIPLIER),
        Map.entry("strict_occlusion", Format.PLAIN),
        Map.entry("redirect_non_occluded_sounds", Format.PLAIN),
        Map.entry("doppler_min_pitch_multiplier", Format.MULTIPLIER),
        Map.entry("doppler_max_pitch_multiplier", Format.MULTIPLIER),
        Map.entry("doppler_smoothing_time_ms", Format.MILLISECONDS),
        Map.entry("multipath_route_attack_ms", Format.MILLISECONDS),
        Map.entry("multipath_route_release_ms", Format.MILLISECONDS),
        Map.entry("multipath_route_switch_ms", Format.MILLISECONDS));
    /**
     * Ids gain a "technical_" prefix, so availability() can match them by prefix. For example,
     * "technical_doppler_min_pitch_multiplier" starts with "technical_doppler" and is disabled
     * when Doppler is off.
     */
    public static final List<Control> TECHNICAL = TECHNICAL_KEYS.stream()
        .map(key -> Set.of("strict_occlusion", "redirect_non_occluded_sounds").contains(key)
            ? choice("technical_" + key, technicalSection(key), key, List.of("on", "off"), null)
            : number("technical_" + key, technicalSection(key), key, TECHNICAL_FORMATS.get(key))).toList();

    /**
     * Maps a page key to its controls. The LinkedHashMap keeps insertion order, which sets the
     * order control() searches in after PRIMARY.
     */
    public static final Map<String, List<Control>> DETAILS;

    static {
        var pages = new LinkedHashMap<String, List<Control>>();
        pages.put("reverb", REVERB);
        pages.put("machinery", MACHINERY);
        pages.put("openings", OPENINGS);
        pages.put("distant", DISTANT);
        pages.put("motion", MOTION);
        pages.put("booms", BOOMS);
        pages.put("windrush", WINDRUSH);
        pages.put("moving", MOVING);
        pages.put("rules", List.of(
            text("allowlist", "manual_rules", "sound_physics_sound_allowlist"),
            text("denylist", "manual_rules", "sound_physics_sound_denylist")));
        pages.put("advanced", ADVANCED_CONTROLS);
        pages.put("eligibility", ELIGIBILITY);
        pages.put("technical", TECHNICAL);
        DETAILS = Collections.unmodifiableMap(pages);
    }

    /**
     * The section is picked by key prefix. For example, "multipath_route_attack_ms" goes to
     * "technical_openings", "doppler_smoothing_time_ms" to "technical_doppler", and
     * "max_occlusion" to "technical_general".
     */
    private static String technicalSection(String key) {
        return key.startsWith("doppler") ? "technical_doppler"
            : key.startsWith("multipath") ? "technical_openings" : "technical_general";
    }
    /**
     * Maps each override state key to the quality domain whose recipe supplies its value while the
     * override is "follow". These keys are stored only in the state string, never in values.
     */
    private static final Map<String, String> SEMANTIC_DOMAINS = Map.of(
        "override.machinery_occlusion", "machinery",
        "override.machinery_exposure", "machinery",
        "override.edge_diffraction", "openings",
        "override.search_reach", "openings",
        "override.adaptive_reflection", "reverb");

    /**
     * Each key has the form "domain.configKey", and its value has one comma-separated field per
     * tier. It loads during class initialisation, so a missing file makes the class fail to
     * initialise.
     */
    private static final Properties RECIPES = resource("player-recipes-v1.properties");
    /**
     * Fixed key/value pairs that every non-off distant choice writes. They also belong to the
     * distant domain for hashing.
     */
    private static final Map<String, String> CHARACTER = properties(resource("player-character-v1.properties"));

    /**
     * Reads from the "/spra/" classpath folder. A missing resource throws IllegalStateException,
     * and a read error is wrapped in ExceptionInInitializerError. Properties.load reads the stream
     * as ISO-8859-1.
     */
    private static Properties resource(String name) {
        try (InputStream input = SpraPlayerControls.class.getResourceAsStream("/spra/" + name)) {
            if (input == null) throw new IllegalStateException("Missing player recipe " + name);
            var p = new Properties();
            p.load(input);
            return p;
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    /**
     * Keeps only entries that stringPropertyNames reports and returns an immutable copy.
     */
    private static Map<String, String> properties(Properties properties) {
        var result = new TreeMap<String, String>();
        for (var key : properties.stringPropertyNames()) result.put(key, properties.getProperty(key));
        return Map.copyOf(result);
    }

    /**
     * Collects every recipe key prefixed with the domain and a dot, drops that prefix, and takes
     * the field at the tier's index. For example, a row "reverb.reverb_gain=0.2,0.4,0.6,0.8,1.0"
     * at tier "high" (index 3) gives reverb_gain=0.8. A row whose field count is not five throws.
     * String.split drops trailing empty fields, so a row ending in an empty field also fails that
     * count.
     */
    public static Map<String, String> recipe(String domain, String tier) {
        int index = TIERS.indexOf(tier);
        if (index < 0) throw new IllegalArgumentException("Unknown tier " + tier);
        var result = new TreeMap<String, String>();
        for (var key : RECIPES.stringPropertyNames()) {
            if (key.startsWith(domain + ".")) {
                var row = RECIPES.getProperty(key).split(",");
                if (row.length != TIERS.size()) throw new IllegalStateException("Incomplete recipe " + key);
                result.put(key.substring(domain.length() + 1), row[index]);
            }
        }
        // No matching rows means the domain has no recipe, which is reported the same way as a bad
        // domain name.
        if (result.isEmpty()) throw new IllegalArgumentException("Unknown quality domain " + domain);
        return Map.copyOf(result);
    }

    /**
     * Lists the config keys a domain controls; these feed the hashes in state and the disposition
     * labels. Quality domains use the medium row's keys, which match every tier because each row
     * supplies all five columns. Reverb also owns the room switch, distant owns the CHARACTER keys
     * plus its two switches, and doppler owns its four keys. An unknown domain gives an empty set.
     */
    public static Set<String> owned(String domain) {
        var keys = new TreeSet<String>();
        if (QUALITY_DOMAINS.contains(domain)) keys.addAll(recipe(domain, "medium").keySet());
        if (domain.equals("reverb")) keys.add("room_acoustics_enabled");
        if (domain.equals("distant")) {
            keys.addAll(CHARACTER.keySet());
            keys.addAll(List.of("long_range_emitters_enabled", "distant_machinery_level"));
        }
        if (domain.equals("doppler")) {
            keys.addAll(List.of("doppler_enabled", "doppler_strength", "train_doppler_strength", "propeller_doppler_strength"));
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * The seven domains that get a choice, a _base and a _hash entry in state: the five quality
     * domains followed by distant and doppler. A new mutable list is built on each call.
     */
    private static List<String> domains() {
        var result = new ArrayList<>(QUALITY_DOMAINS);
        result.add("distant");
        result.add("doppler");
        return result;
    }

    /**
     * Parses the stored state and repairs it against the current values. The result is a mutable
     * TreeMap that choose(), inherited() and resetQuality() edit further. After this runs, overall
     * and each entry of domains() are always present.
     */
    public static Map<String, String> state(Map<String, String> values) {
        var state = new TreeMap<String, String>();
        // Stored as "v2;" followed by ';'-separated key=value pairs
        var raw = values.getOrDefault(STATE, "");
        // A string over 8192 characters or without the "v2;" prefix is ignored, and every choice
        // is then inferred from the values. Tokens without "=" or starting with "=" are skipped. A
        // repeated key keeps its last value, and anything after the first "=" stays in the value.
        if (raw.length() <= 8192 && raw.startsWith("v2;")) {
            for (var token : raw.substring(3).split(";")) {
                int eq = token.indexOf('=');
                if (eq > 0) state.put(token.substring(0, eq), token.substring(eq + 1));
            }
        }
        // quality_base_profile in values takes precedence over the stored overall, and any
        // non-tier value becomes "medium". choose() writes both, so the two agree after a menu
        // change.
        var base = values.getOrDefault("quality_base_profile", state.getOrDefault("overall", "medium"));
        if (!TIERS.contains(base)) base = "medium";
        state.put("overall", base);
        // An override holding an unknown or missing value is reset to "follow" before the domains
        // are checked.
        for (var semantic : SEMANTIC_DOMAINS.keySet()) {
            if (!validSemantic(semantic, state.get(semantic))) state.put(semantic, "follow");
        }
        // A domain is inferred again when its choice is missing or invalid, or when the hash of
        // its owned values differs from the stored one. A different hash means those values
        // changed outside this class. For example, editing reverb_gain by hand changes reverb's
        // hash, so reverb is re-derived and may become "imported".
        for (var domain : domains()) {
            var choice = state.get(domain);
            if (choice == null || !validDomainChoice(domain, choice)
                || !Objects.equals(state.get(domain + "_hash"), hash(values, owned(domain)))) {
                var inferred = inferDomain(values, domain, base);
                state.put(domain, inferred);
                // putIfAbsent keeps an existing _base, so the player's last intent survives
                // re-inference. "imported" is stored as "follow" because it is not a tier.
                state.putIfAbsent(domain + "_base", inferred.equals("imported") ? "follow" : inferred);
            } else {
                state.putIfAbsent(domain + "_base", choice.equals("imported") ? "follow" : choice);
            }
        }
        // This runs after the domain loop because semanticMatches reads the _base entries set
        // there. An override whose values disagree with what it implies is marked "custom", unless
        // its domain is off.
        for (var semantic : SEMANTIC_DOMAINS.keySet()) {
            if (!"off".equals(state.get(SEMANTIC_DOMAINS.get(semantic)))
                && !"custom".equals(state.get(semantic)) && !semanticMatches(values, state, semantic)) {
                state.put(semantic, "custom");
            }
        }
        return state;
    }

    /**
     * Only reverb, machinery and openings accept "off" among the quality domains, and every domain
     * accepts "imported". Any domain that is neither a quality domain nor "distant" is checked
     * against the Doppler list.
     */
    private static boolean validDomainChoice(String domain, String choice) {
        if (QUALITY_DOMAINS.contains(domain)) {
            return detailChoices(List.of("reverb", "machinery", "openings").contains(domain)).contains(choice) || choice.equals("imported");
        }
        return domain.equals("distant")
            ? List.of("off", "quiet", "normal", "loud", "imported").contains(choice)
            : List.of("off", "subtle", "natural", "dramatic", "imported").contains(choice);
    }

    /**
     * Every override accepts "follow" and "custom". Search reach also takes its three reach names,
     * and the others take on/off.
     */
    private static boolean validSemantic(String id, String choice) {
        if (choice == null) return false;
        return id.equals("override.search_reach")
            ? List.of("follow", "standard", "extended", "wide", "custom").contains(choice)
            : List.of("follow", "on", "off", "custom").contains(choice);
    }

    /**
     * Builds the values an override implies and checks them against the config. A "follow"
     * override uses its domain's recipe at the domain's _base, or at the domain choice, falling
     * back to overall when that intent is not a tier. Explicit reach names use fixed numbers, and
     * on/off become "true"/"false". This follows the same cases as applySemantic, so a change to
     * one must be copied to the other.
     */
    private static boolean semanticMatches(Map<String, String> values, Map<String, String> state, String semantic) {
        var choice = state.getOrDefault(semantic, "follow");
        if (choice.equals("custom")) return true;
        var expected = new LinkedHashMap<String, String>();
        if (choice.equals("follow")) {
            var domain = SEMANTIC_DOMAINS.get(semantic);
            var intent = state.getOrDefault(domain + "_base", state.getOrDefault(domain, "follow"));
            var tier = TIERS.contains(intent) ? intent : state.get("overall");
            var recipe = recipe(domain, tier);
            switch (semantic) {
                case "override.machinery_occlusion" -> expected.put("propeller_large_emitter_occlusion_enabled", recipe.get("propeller_large_emitter_occlusion_enabled"));
                case "override.machinery_exposure" -> expected.put("propeller_outside_exposure_enabled", recipe.get("propeller_outside_exposure_enabled"));
                case "override.edge_diffraction" -> expected.put("multipath_edge_diffraction_enabled", recipe.get("multipath_edge_diffraction_enabled"));
                case "override.search_reach" -> {
                    expected.put("multipath_max_search_distance", recipe.get("multipath_max_search_distance"));
                    expected.put("multipath_max_search_nodes", recipe.get("multipath_max_search_nodes"));
                }
                case "override.adaptive_reflection" -> expected.put("adaptive_reflection_budget_enabled", recipe.get("adaptive_reflection_budget_enabled"));
                default -> throw new IllegalArgumentException(semantic);
            }
        } else if (semantic.equals("override.search_reach")) {
            switch (choice) {
                case "standard" -> { expected.put("multipath_max_search_distance", "12.0"); expected.put("multipath_max_search_nodes", "1024"); }
                case "extended" -> { expected.put("multipath_max_search_distance", "15.0"); expected.put("multipath_max_search_nodes", "2048"); }
                case "wide" -> { expected.put("multipath_max_search_distance", "18.0"); expected.put("multipath_max_search_nodes", "4096"); }
                default -> throw new IllegalArgumentException(choice);
            }
        } else {
            String key = switch (semantic) {
                case "override.machinery_occlusion" -> "propeller_large_emitter_occlusion_enabled";
                case "override.machinery_exposure" -> "propeller_outside_exposure_enabled";
                case "override.edge_diffraction" -> "multipath_edge_diffraction_enabled";
                case "override.adaptive_reflection" -> "adaptive_reflection_budget_enabled";
                default -> throw new IllegalArgumentException(semantic);
            };
            expected.put(key, Boolean.toString(choice.equals("on")));
        }
        return matches(values, expected);
    }

    /**
     * The first rule that fits decides. For a quality domain, the room switch read as false means
     * reverb is "off", and matching the base tier's recipe wins as "follow". Otherwise the first
     * matching tier is taken, scanning potato to epic. For distant and doppler, their master
     * switch read as false means "off", and otherwise the first preset whose recipe matches.
     * Anything else is "imported".
     */
    private static String inferDomain(Map<String, String> values, String domain, String base) {
        if (QUALITY_DOMAINS.contains(domain)) {
            if (domain.equals("reverb") && "false".equals(values.get("room_acoustics_enabled"))) return "off";
            if (matches(values, recipe(domain, base))) return "follow";
            for (var tier : TIERS) if (matches(values, recipe(domain, tier))) return tier;
        } else if (domain.equals("distant")) {
            if ("false".equals(values.get("long_range_emitters_enabled"))) return "off";
            for (var named : List.of("quiet", "normal", "loud")) if (matches(values, distantRecipe(named))) return named;
        } else {
            if ("false".equals(values.get("doppler_enabled"))) return "off";
            for (var named : List.of("subtle", "natural", "dramatic")) if (matches(values, dopplerRecipe(named))) return named;
        }
        return "imported";
    }

    /**
     * Every recipe key must be equivalent to the value in the map, and an absent key compares
     * against null. An empty recipe matches anything.
     */
    private static boolean matches(Map<String, String> values, Map<String, String> recipe) {
        return recipe.entrySet().stream().allMatch(e -> equivalent(e.getValue(), values.get(e.getKey())));
    }

    /**
     * Equal strings match first, including two nulls. Otherwise both values are compared as
     * doubles, so "1" and "1.0" match. A non-numeric or null value makes parsing throw, which is
     * caught and gives false, so "true" and "TRUE" do not match.
     */
    private static boolean equivalent(String a, String b) {
        if (Objects.equals(a, b)) return true;
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)) == 0; }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Keys are sorted through a TreeSet so the digest does not depend on set order. Each value
     * that parses as a number is normalised with Double.toString, so "1" and "1.0" hash alike. A
     * missing key is hashed as "key=null". The result is 64 lowercase hex characters.
     */
    private static String hash(Map<String, String> values, Set<String> keys) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (var key : new TreeSet<>(keys)) {
                var value = values.get(key);
                try { value = Double.toString(Double.parseDouble(value)); } catch (RuntimeException ignored) {}
                digest.update((key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Searches PRIMARY first and then each detail page in DETAILS order, and returns the first
     * control with that id. It rescans the lists on every call.
     */
    public static Optional<Control> control(String id) {
        return Stream.concat(PRIMARY.stream(), DETAILS.values().stream().flatMap(Collection::stream))
            .filter(c -> c.id().equals(id)).findFirst();
    }

    /**
     * Override controls and tier domains read their value from the parsed state. A pair control
     * returns "on" or "off" when both keys agree and "custom" when they differ; for example, sable
     * true with create false gives "custom". Any other choice maps its boolean key to on/off. An
     * unknown or non-choice id throws.
     */
    public static String selected(Map<String, String> values, String id) {
        var control = control(id).orElse(null);
        if (control != null && control.binding() != null && control.binding().startsWith("override.")) {
            return state(values).get(control.binding());
        }
        if (id.equals("overall") || QUALITY_DOMAINS.contains(id) || id.equals("distant") || id.equals("doppler")) {
            return state(values).getOrDefault(id, "imported");
        }
        if (control != null && control.kind() == Kind.CHOICE) {
            if (control.binding().equals("moving_pair")) {
                boolean a = Boolean.parseBoolean(values.get("sable_acoustics_enabled"));
                boolean b = Boolean.parseBoolean(values.get("create_contraption_acoustics_enabled"));
                return a == b ? (a ? "on" : "off") : "custom";
            }
            if (control.binding().equals("train_pair")) {
                boolean a = Boolean.parseBoolean(values.get("create_train_long_range_enabled"));
                boolean b = Boolean.parseBoolean(values.get("train_body_long_range_enabled"));
                return a == b ? (a ? "on" : "off") : "custom";
            }
            return boolChoice(values, control.binding());
        }
        throw new IllegalArgumentException("Not a choice control: " + id);
    }

    /**
     * Turns a selection into the value the menu shows. Overall shows its tier only while every
     * quality domain still matches that tier's recipe and the room switch is not false; otherwise
     * it shows "custom". "imported" and "mixed" become "custom". A following quality domain is
     * checked against the overall tier's recipe; for example, reverb "follow" with overall "high"
     * shows "high" only if the reverb values equal the high row. Overrides on "follow" show their
     * inherited value.
     */
    public static String displayed(Map<String, String> values, String id) {
        var selected = selected(values, id);
        if (id.equals("overall")) {
            var base = state(values).get("overall");
            return QUALITY_DOMAINS.stream().allMatch(d -> matches(values, recipe(d, base)))
                && !"false".equals(values.get("room_acoustics_enabled")) ? base : "custom";
        }
        if (selected.equals("imported") || selected.equals("mixed")) return "custom";
        if (QUALITY_DOMAINS.contains(id) && !selected.equals("off")) {
            var tier = selected.equals("follow") ? state(values).get("overall") : selected;
            return matches(values, recipe(id, tier)) ? tier : "custom";
        }
        return selected.equals("follow") ? inherited(values, id) : selected;
    }

    /**
     * A quality domain inherits the overall tier. An override is worked out on copies: it is set
     * to "follow" in a copy of the state and applied to a copy of the values, and the resulting
     * key is then read back. The caller's map is never changed. Search reach is named from the
     * distance alone, so a followed recipe distance of 15.0 reads "extended" whatever the node
     * count. Other ids throw.
     */
    public static String inherited(Map<String, String> values, String id) {
        if (QUALITY_DOMAINS.contains(id)) return state(values).get("overall");
        var control = control(id).orElseThrow();
        var resolved = new LinkedHashMap<>(values);
        var intent = state(values);
        intent.put(control.binding(), "follow");
        applySemantic(resolved, intent, control.binding());
        return switch (id) {
            case "search_reach" -> {
                double distance = Double.parseDouble(resolved.get("multipath_max_search_distance"));
                yield distance == 12.0 ? "standard" : distance == 15.0 ? "extended"
                    : distance == 18.0 ? "wide" : "custom";
            }
            case "machinery_occlusion" -> boolChoice(resolved, "propeller_large_emitter_occlusion_enabled");
            case "machinery_exposure" -> boolChoice(resolved, "propeller_outside_exposure_enabled");
            case "edge_diffraction" -> boolChoice(resolved, "multipath_edge_diffraction_enabled");
            case "adaptive_reflection" -> boolChoice(resolved, "adaptive_reflection_budget_enabled");
            default -> throw new IllegalArgumentException(id);
        };
    }

    /**
     * Boolean.parseBoolean treats a missing key and any text other than a case-insensitive "true"
     * as false, so those read "off".
     */
    private static String boolChoice(Map<String, String> values, String key) {
        return Boolean.parseBoolean(values.get(key)) ? "on" : "off";
    }

    /**
     * An explicit capability on the record wins. Otherwise it is inferred from the id:
     * "windrush_volume" and "preview_small_boom" need SABLE, "distant_trains" needs CREATE, and
     * "terrain_enabled" needs DISTANT_HORIZONS.
     */
    public static SpraConfigCatalog.Capability capability(Control c) {
        if (c.capability() != SpraConfigCatalog.Capability.ALWAYS) return c.capability();
        if (c.id().equals("sable") || c.id().startsWith("windrush") || c.id().startsWith("preview_")) return SpraConfigCatalog.Capability.SABLE;
        if (c.id().equals("create") || c.id().equals("distant_trains")) return SpraConfigCatalog.Capability.CREATE;
        if (c.id().startsWith("terrain")) return SpraConfigCatalog.Capability.DISTANT_HORIZONS;
        return SpraConfigCatalog.Capability.ALWAYS;
    }

    /**
     * Controls not flagged for hiding are always shown, except the terrain tier choice. A flagged
     * control, or the terrain choice, is shown only when the caps set contains its capability. For
     * example, voice_apply without VOICE_CHAT is hidden.
     */
    public static boolean visible(Control c, Set<SpraConfigCatalog.Capability> caps) {
        return (!c.hideWhenUnavailable() && !c.id().equals("terrain")) || caps.contains(capability(c));
    }

    /**
     * The checks run in order and the first failure is returned. For example, a boom preview with
     * the master switch off reports MASTER_OFF even when propagation is also off. Only a literal
     * "false" disables a dependent control, so a missing key leaves it available. Actions other
     * than previews are always available.
     */
    public static SpraConfigPresentation.Availability availability(
        Control c, Map<String, String> values, Set<SpraConfigCatalog.Capability> caps) {
        var available = SpraConfigPresentation.Availability.AVAILABLE;
        String id = c.id();
        if (c.kind() == Kind.ACTION && !id.startsWith("preview_")) return available;
        // The master switch disables every control except itself and the overall tier.
        if (!id.equals("enabled") && !id.equals("overall") && "false".equals(values.get("enabled"))) {
            return SpraConfigPresentation.Availability.MASTER_OFF;
        }
        if (capability(c) != SpraConfigCatalog.Capability.ALWAYS
            && !caps.contains(capability(c))) return SpraConfigPresentation.Availability.MISSING_CAPABILITY;
        // The moving pair has capability ALWAYS, so it passes the check above. It is handled here
        // because it needs either SABLE or CREATE, not one fixed capability.
        if (id.equals("moving") && !caps.contains(SpraConfigCatalog.Capability.SABLE)
            && !caps.contains(SpraConfigCatalog.Capability.CREATE)) {
            return SpraConfigPresentation.Availability.MISSING_CAPABILITY;
        }
        if ((id.startsWith("distant_") || id.startsWith("terrain"))
            && "false".equals(values.get("long_range_emitters_enabled"))) {
            return SpraConfigPresentation.Availability.DISTANT_MACHINERY_OFF;
        }
        if (id.equals("terrain") && "false".equals(values.get("distant_horizons_far_propeller_occlusion_enabled"))) {
            return SpraConfigPresentation.Availability.TERRAIN_OFF;
        }
        if ((id.equals("motion") || id.startsWith("technical_doppler"))
            && "false".equals(values.get("doppler_enabled"))) {
            return SpraConfigPresentation.Availability.DOPPLER_OFF;
        }
        if ((id.equals("edge_diffraction") || id.equals("search_reach")
            || id.startsWith("technical_multipath")) && "false".equals(values.get("multipath_enabled"))) {
            return SpraConfigPresentation.Availability.OPENINGS_OFF;
        }
        // This reads the machinery choice from the parsed state, not from a single key, so it
        // covers both an explicit "off" and an inferred one.
        if (id.startsWith("machinery_") && "off".equals(selected(values, "machinery"))) {
            return SpraConfigPresentation.Availability.MACHINERY_OFF;
        }
        if ((id.startsWith("reverb_") || id.equals("adaptive_reflection") || id.equals("directional"))
            && "false".equals(values.get("room_acoustics_enabled"))) {
            return SpraConfigPresentation.Availability.ROOM_OFF;
        }
        if (id.equals("windrush_volume") && "false".equals(values.get("sail_windrush_enabled"))) {
            return SpraConfigPresentation.Availability.WINDRUSH_OFF;
        }
        if (id.equals("voice_self") && "false".equals(values.get("simple_voice_chat_integration"))) {
            return SpraConfigPresentation.Availability.VOICE_OFF;
        }
        if ((id.equals("booms") || id.startsWith("preview_"))
            && "false".equals(values.get("acoustic_propagation_enabled"))) {
            return SpraConfigPresentation.Availability.PROPAGATION_OFF;
        }
        if (id.startsWith("preview_") && "false".equals(values.get("sonic_boom_enabled"))) {
            return SpraConfigPresentation.Availability.BOOMS_OFF;
        }
        // This id does not start with "reverb_", so the room check above misses it and it is
        // checked separately.
        if (id.equals("technical_reverb_attenuation_distance")
            && "false".equals(values.get("room_acoustics_enabled"))) {
            return SpraConfigPresentation.Availability.ROOM_OFF;
        }
        // Any control still available takes the catalog's verdict for the descriptor whose key
        // equals its binding. Action names and pair keys match no descriptor and stay available.
        return c.binding() == null ? available : SpraConfigCatalog.ENTRIES.stream()
            .filter(d -> d.key().equals(c.binding())).findFirst()
            .map(d -> SpraConfigPresentation.availability(d, values, caps)).orElse(available);
    }

    /**
     * Counts the quality domains not on "follow", which includes off, imported and explicit tiers.
     * It adds the overrides holding an explicit value, that is neither follow nor custom. For
     * example, reverb=high, override.search_reach=wide and override.edge_diffraction=custom give 1
     * + 1 = 2.
     */
    public static int customized(Map<String, String> values) {
        var state = state(values);
        int domains = (int) QUALITY_DOMAINS.stream().filter(d -> !state.get(d).equals("follow")).count();
        return domains + (int) SEMANTIC_DOMAINS.keySet().stream()
            .filter(k -> !Set.of("follow", "custom").contains(state.get(k))).count();
    }

    /**
     * Applies one menu choice and returns an immutable copy of the updated values. The caller's
     * map is never changed. Unknown ids and choices not in the control's list are rejected. State
     * metadata that is too long or not v2 stops the change before anything is written, so an
     * unrecognised state string is never overwritten.
     */
    public static Map<String, String> choose(Map<String, String> original, String id, String choice) {
        var control = control(id).orElseThrow(() -> new IllegalArgumentException("Unknown player control"));
        if (control.kind() != Kind.CHOICE || !control.choices().contains(choice)) {
            throw new IllegalArgumentException("Invalid player choice");
        }
        var metadata = original.getOrDefault(STATE, "");
        if (metadata.length() > 8192 || !(metadata.isEmpty() || metadata.startsWith("v2;"))) {
            throw new IllegalArgumentException("Unsupported player settings version; original file preserved");
        }
        var values = new LinkedHashMap<>(original);
        var state = state(original);
        // An override only rewrites the keys it maps to; its domain's recipe is left as it is.
        if (control.binding() != null && control.binding().startsWith("override.")) {
            state.put(control.binding(), choice);
            applySemantic(values, state, control.binding());
        } else if (id.equals("overall")) {
            state.put(id, choice);
            values.put("quality_base_profile", choice);
            for (var domain : QUALITY_DOMAINS) {
                if (state.get(domain).equals("follow")) resolveQuality(values, state, domain);
            }
        } else if (QUALITY_DOMAINS.contains(id)) {
            // _last keeps the most recent non-off choice. Overrides of this domain that were
            // "custom" go back to "follow", so resolveQuality writes their recipe values instead
            // of keeping hand edits.
            if (!choice.equals("off")) state.put(id + "_last", choice);
            state.put(id, choice);
            state.put(id + "_base", choice);
            for (var semantic : SEMANTIC_DOMAINS.entrySet()) {
                if (semantic.getValue().equals(id) && "custom".equals(state.get(semantic.getKey()))) {
                    state.put(semantic.getKey(), "follow");
                }
            }
            resolveQuality(values, state, id);
        } else if (id.equals("distant")) {
            // "off" changes only the enable switch and leaves the preset values in place. Other
            // presets write the whole recipe, switch included.
            if (choice.equals("off")) values.put("long_range_emitters_enabled", "false");
            else values.putAll(distantRecipe(choice));
            state.put(id, choice);
            state.put(id + "_base", choice);
        } else if (id.equals("doppler")) {
            if (choice.equals("off")) values.put("doppler_enabled", "false");
            else values.putAll(dopplerRecipe(choice));
            state.put(id, choice);
            state.put(id + "_base", choice);
        } else if (control.binding().equals("moving_pair")) {
            values.put("sable_acoustics_enabled", Boolean.toString(!choice.equals("off")));
            values.put("create_contraption_acoustics_enabled", Boolean.toString(!choice.equals("off")));
        } else if (control.binding().equals("train_pair")) {
            values.put("create_train_long_range_enabled", Boolean.toString(choice.equals("on")));
            values.put("train_body_long_range_enabled", Boolean.toString(choice.equals("on")));
        } else {
            // Any remaining choice writes its binding as "true", unless the choice is "off". For
            // example, enabled "on" stores "true".
            values.put(control.binding(), Boolean.toString(!choice.equals("off")));
        }
        // Hashes must be computed from the final values, so persisting is the last step before the
        // copy is returned.
        persistState(values, state);
        return Map.copyOf(values);
    }

    /**
     * Writes a quality domain's values from its state choice. "off" sets that domain's disable
     * keys and returns without touching overrides. Motion and terrain have no off branch and
     * throw. For any other choice, "follow" means the overall tier's recipe. The overrides are
     * applied after the recipe so that explicit on/off or reach choices overwrite the recipe
     * values just written.
     */
    private static void resolveQuality(Map<String, String> values, Map<String, String> state, String domain) {
        var selected = state.get(domain);
        if (selected.equals("off")) {
            switch (domain) {
                case "reverb" -> {
                    values.put("room_acoustics_enabled", "false");
                    values.put("early_reflections_enabled", "false");
                }
                case "openings" -> values.put("multipath_enabled", "false");
                case "machinery" -> {
                    for (var key : List.of(
                        "propeller_large_emitter_occlusion_enabled",
                        "propeller_outside_exposure_enabled",
                        "train_large_emitter_propagation_enabled")) {
                        values.put(key, "false");
                    }
                }
                default -> throw new IllegalArgumentException("No Off for this quality domain");
            }
            return;
        }
        // The room switch is set back to true here because "off" turns it off and it is part of
        // reverb's owned keys.
        if (domain.equals("reverb")) values.put("room_acoustics_enabled", "true");
        var recipe = recipe(domain, selected.equals("follow") ? state.get("overall") : selected);
        values.putAll(recipe);
        // The machinery and motion recipes also switch distant machinery and Doppler, whose
        // choices are then inferred again from the values.
        for (var character : List.of("distant", "doppler")) if (!Collections.disjoint(owned(character), recipe.keySet())) state.remove(character);
        for (var semantic : SEMANTIC_DOMAINS.entrySet()) {
            if (semantic.getValue().equals(domain)) applySemantic(values, state, semantic.getKey());
        }
    }

    /**
     * Writes the values an override implies. A "custom" override leaves the values as they are. A
     * "follow" override copies the recipe value at the same tier semanticMatches uses. Explicit
     * reach names write fixed pairs; for example, "wide" writes 18.0 and 4096. On/off writes
     * "true" or "false" to the single mapped key.
     */
    private static void applySemantic(Map<String, String> values, Map<String, String> state, String semantic) {
        var choice = state.getOrDefault(semantic, "follow");
        if (choice.equals("custom")) return;
        if (choice.equals("follow")) {
            var domain = SEMANTIC_DOMAINS.get(semantic);
            var intent = state.getOrDefault(domain + "_base", state.getOrDefault(domain, "follow"));
            var tier = TIERS.contains(intent) ? intent : state.get("overall");
            var recipe = recipe(domain, tier);
            switch (semantic) {
                case "override.machinery_occlusion" -> values.put("propeller_large_emitter_occlusion_enabled", recipe.get("propeller_large_emitter_occlusion_enabled"));
                case "override.machinery_exposure" -> values.put("propeller_outside_exposure_enabled", recipe.get("propeller_outside_exposure_enabled"));
                case "override.edge_diffraction" -> values.put("multipath_edge_diffraction_enabled", recipe.get("multipath_edge_diffraction_enabled"));
                case "override.search_reach" -> { values.put("multipath_max_search_distance", recipe.get("multipath_max_search_distance")); values.put("multipath_max_search_nodes", recipe.get("multipath_max_search_nodes")); }
                case "override.adaptive_reflection" -> values.put("adaptive_reflection_budget_enabled", recipe.get("adaptive_reflection_budget_enabled"));
                default -> throw new IllegalArgumentException(semantic);
            }
            return;
        }
        if (semantic.equals("override.search_reach")) {
            switch (choice) {
                case "standard" -> { values.put("multipath_max_search_distance", "12.0"); values.put("multipath_max_search_nodes", "1024"); }
                case "extended" -> { values.put("multipath_max_search_distance", "15.0"); values.put("multipath_max_search_nodes", "2048"); }
                case "wide" -> { values.put("multipath_max_search_distance", "18.0"); values.put("multipath_max_search_nodes", "4096"); }
                default -> throw new IllegalArgumentException(choice);
            }
            return;
        }
        String key = switch (semantic) {
            case "override.machinery_occlusion" -> "propeller_large_emitter_occlusion_enabled";
            case "override.machinery_exposure" -> "propeller_outside_exposure_enabled";
            case "override.edge_diffraction" -> "multipath_edge_diffraction_enabled";
            case "override.adaptive_reflection" -> "adaptive_reflection_budget_enabled";
            default -> throw new IllegalArgumentException(semantic);
        };
        values.put(key, Boolean.toString(choice.equals("on")));
    }

    /**
     * Starts from the CHARACTER values, switches long range on and sets the level: "quiet" is 0.5,
     * "loud" is 1.5 and anything else is 1.0. The map is mutable and the caller merges it into the
     * values.
     */
    private static Map<String, String> distantRecipe(String choice) {
        var result = new TreeMap<>(CHARACTER);
        result.put("long_range_emitters_enabled", "true");
        result.put("distant_machinery_level", switch (choice) { case "quiet" -> "0.5"; case "loud" -> "1.5"; default -> "1.0"; });
        return result;
    }

    /**
     * Sets the train strength to the main strength and the propeller strength to double it. For
     * example, "dramatic" gives doppler_strength and train_doppler_strength "1.5" and
     * propeller_doppler_strength "3.0".
     */
    private static Map<String, String> dopplerRecipe(String choice) {
        double strength = switch (choice) { case "subtle" -> 0.5; case "dramatic" -> 1.5; default -> 1.0; };
        return Map.of("doppler_enabled", "true", "doppler_strength", Double.toString(strength),
            "train_doppler_strength", Double.toString(strength), "propeller_doppler_strength", Double.toString(strength * 2.0));
    }

    /**
     * Sets every quality domain and override back to "follow" and rewrites all the recipes from
     * the overall tier, distant machinery and Doppler's switches included.
     */
    public static Map<String, String> resetQuality(Map<String, String> original) {
        var values = new LinkedHashMap<>(original);
        // The state is parsed from the original, so the overall tier and the distant and Doppler
        // choices carry over unchanged.
        var state = state(original);
        // Overrides are cleared before any domain is resolved, so the applySemantic calls inside
        // resolveQuality write recipe values rather than old explicit choices.
        for (var semantic : SEMANTIC_DOMAINS.keySet()) state.put(semantic, "follow");
        // Domains are resolved in QUALITY_DOMAINS order. If two recipes write the same key, the
        // later domain's value remains.
        for (var domain : QUALITY_DOMAINS) {
            state.put(domain, "follow");
            state.put(domain + "_base", "follow");
            resolveQuality(values, state, domain);
        }
        persistState(values, state);
        return Map.copyOf(values);
    }

    /**
     * Hashes every domain's owned keys from the final values, so the next state() call sees
     * matching hashes and keeps these choices. The state is then joined as "v2;" followed by
     * key=value pairs, for example "v2;distant=normal;distant_base=normal;...". A state from
     * state() is a TreeMap, so the pairs come out in key order.
     */
    private static void persistState(Map<String, String> values, Map<String, String> state) {
        for (var domain : domains()) state.put(domain + "_hash", hash(values, owned(domain)));
        values.put(STATE, "v2;" + String.join(";", state.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()));
    }

    /**
     * Labels a catalog descriptor by how players reach it, and the first rule that matches wins. A
     * technical key is labelled technical even if a domain owns it. For example,
     * "doppler_strength" becomes "character: doppler" unless it is legacy, crosswind, technical or
     * an advanced binding.
     */
    public static String disposition(SpraConfigCatalog.Descriptor d) {
        if (d.key().contains("crosswind") || d.legacy()) return "legacy/obsolete";
        if (TECHNICAL_KEYS.contains(d.key())) return "technical player override";
        if (ADVANCED_CONTROLS.stream().anyMatch(c -> d.key().equals(c.binding()))) return "advanced player preference";
        for (var domain : domains()) if (owned(domain).contains(d.key())) {
            return (QUALITY_DOMAINS.contains(domain) ? "quality: " : "character: ") + domain;
        }
        if (d.disposition() == SpraConfigCatalog.Disposition.DIAGNOSTIC) return "diagnostic only";
        // sonic_boom_enabled is named on its own because it is only the booms slider's
        // secondaryBinding, and these checks compare the main binding only.
        if (PRIMARY.stream().anyMatch(c -> d.key().equals(c.binding()))
            || ELIGIBILITY.stream().anyMatch(c -> d.key().equals(c.binding()))
            || DETAILS.get("rules").stream().anyMatch(c -> d.key().equals(c.binding()))
            || d.key().equals("sonic_boom_enabled")) return "direct player preference";
        if (Set.of("reverb_gain", "reverb_brightness", "reverb_distance", "sonic_boom_volume", "sail_windrush_volume")
                .contains(d.key())) return "character";
        // Keys that still have no label but need a capability are counted as integration settings;
        // everything else is internal tuning.
        if (d.capability() != SpraConfigCatalog.Capability.ALWAYS) return "integration";
        return "internal authored tuning";
    }
}
