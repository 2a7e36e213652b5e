package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Player settings exported to a file that can be shared and imported on another install. A profile
 * holds the player's preferences and presets, never diagnostics, provenance or legacy values, plus
 * the player control state, tier and base tier so the choices read back as they were made.
 */
public final class SpraPortableProfile {
    private static final String EXTENSION = ".properties";
    /**
     * These are exported even when not editable, so an import restores the choices as they were
     * shown.
     */
    private static final List<String> STATE_KEYS = List.of(SpraPlayerControls.STATE, "quality_profile", "quality_base_profile");

    private SpraPortableProfile() {
    }

    public enum Kind {
        CHANGED,
        UNCHANGED,
        IGNORED,
        UNKNOWN,
        INVALID;

        public String labelKey() {
            return "spra.config.profile.kind." + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Row(String key, String value, Kind kind, SpraConfigCatalog.Capability capability) {}

    /**
     * What importing would do: base is the draft the preview was made from, proposal the draft
     * after the import. A profile with an invalid value cannot be imported.
     */
    public record Preview(Map<String, String> base, Map<String, String> proposal, List<Row> rows) {
        public boolean valid() {
            return rows.stream().noneMatch(row -> row.kind() == Kind.INVALID);
        }
    }

    /** The profiles folder inside the config folder, created when missing. */
    public static Path folder(Path configDirectory) throws IOException {
        return Files.createDirectories(configDirectory.resolve("profiles"));
    }

    private static boolean portable(SpraConfigCatalog.Descriptor descriptor) {
        // && binds before ||: a state key, or an editable entry that is not diagnostic.
        return STATE_KEYS.contains(descriptor.key()) || descriptor.editable()
            && descriptor.disposition() != SpraConfigCatalog.Disposition.DIAGNOSTIC;
    }

    /** Writes the draft's portable values to name.properties and returns the file. */
    public static Path export(Path folder, String name, SpraConfigEditSession session) throws IOException {
        CommentedProperties profile = new CommentedProperties(false);
        profile.setHeaderComments(List.of("Sound physics portable profile.", "Import it from the Profiles page of the config screen."));
        for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
            if (portable(descriptor)) profile.set(descriptor.key(), session.values().get(descriptor.key()));
        }
        // The name is stripped and the extension added only once: "calm" becomes
        // "calm.properties". The 64-character limit in resolve includes the extension.
        Path file = resolve(folder, name.strip().endsWith(EXTENSION) ? name.strip() : name.strip() + EXTENSION);
        // A profile of the same name is replaced.
        SpraConfigFiles.replace(file, SpraConfigFiles.serialize(profile));
        return file;
    }

    /** Profile file names in the folder, sorted. */
    public static List<String> files(Path folder) throws IOException {
        try (Stream<Path> listing = Files.list(folder)) {
            // Only regular files ending exactly in ".properties" are listed; a listed name can
            // still fail resolve, for example one starting with ".".
            return listing.filter(Files::isRegularFile).map(path -> path.getFileName().toString())
                .filter(name -> name.endsWith(EXTENSION)).sorted().toList();
        }
    }

    public static Map<String, String> read(Path folder, String name) throws IOException {
        byte[] bytes = SpraConfigFiles.read(resolve(folder, name));
        // A missing profile is an error, unlike SpraConfigFiles.read.
        if (bytes == null) throw new IOException("Profile not found: " + name);
        CommentedProperties profile = SpraConfigFiles.properties(bytes);
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : profile.keySet()) values.put(key, profile.get(key));
        return values;
    }

    /** A plain file name of letters, digits, '-', '_' and '.', kept inside the folder. */
    private static Path resolve(Path folder, String name) {
        // One to 64 characters from the set and no leading dot, so "../x", "a/b", "my profile" and
        // ".hidden" are all refused and the path stays inside the folder.
        if (!name.matches("[A-Za-z0-9_.-]{1,64}") || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid profile name: " + name);
        }
        return folder.resolve(name);
    }

    /** Sorts each profile value against the session's draft; only portable, valid values are proposed. */
    public static Preview preview(SpraConfigEditSession session, Map<String, String> profile) {
        // The frozen base lets importProfile detect a draft that moved on after this preview.
        Map<String, String> base = Map.copyOf(session.values());
        Map<String, String> proposal = new LinkedHashMap<>(session.values());
        // The tier the profile was made with comes into force first; the profile's values lie over it.
        for (SpraPresetCatalog.Preset preset : SpraPresetCatalog.readyPresets()) {
            if (preset.id().equals(profile.get("quality_profile"))) proposal.putAll(SpraPresetCatalog.recipe(session.config(), preset));
        }
        Map<String, ConfigEntry<?>> entries = SpraConfigCatalog.bind(session.config());
        List<Row> rows = new ArrayList<>();
        // Rows follow the profile's key order.
        profile.forEach((key, value) -> {
            SpraConfigCatalog.Descriptor descriptor = SpraConfigCatalog.ENTRIES.stream()
                .filter(d -> d.key().equals(key)).findFirst().orElse(null);
            if (descriptor == null) {
                // Unknown keys are listed but never proposed.
                rows.add(new Row(key, value, Kind.UNKNOWN, SpraConfigCatalog.Capability.ALWAYS));
                return;
            }
            Kind kind;
            if (!portable(descriptor)) {
                kind = Kind.IGNORED;
            } else {
                try {
                    String canonical = canonical(entries.get(key), value);
                    // Compared in canonical form against the draft, not the recipe, so a value can
                    // be UNCHANGED and still override what the recipe set.
                    kind = canonical.equals(base.get(key)) ? Kind.UNCHANGED : Kind.CHANGED;
                    proposal.put(key, canonical);
                } catch (IllegalArgumentException invalid) {
                    // The value is left out of the proposal, and the preview becomes invalid, so
                    // it cannot be imported.
                    kind = Kind.INVALID;
                }
            }
            rows.add(new Row(key, value, kind, descriptor.capability()));
        });
        return new Preview(base, Collections.unmodifiableMap(proposal), List.copyOf(rows));
    }

    private static <T> String canonical(ConfigEntry<T> entry, String text) {
        return SpraConfigEditSession.serialize(entry, SpraConfigEditSession.parse(entry, text));
    }
}
