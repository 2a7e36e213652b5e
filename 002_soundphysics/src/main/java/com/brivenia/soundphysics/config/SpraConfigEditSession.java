package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;
import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.AbstractConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.RangedConfigEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A draft of the main configuration, held as text per key, that the config screens edit. Nothing
 * reaches the running config or the file until apply; revert returns to the last saved state and
 * cancel closes the session. Apply refuses with Conflict when the file changed on disk since the
 * session read it.
 */
public final class SpraConfigEditSession {
    /** The file or the running config changed since the draft was taken. */
    public static final class Conflict extends IOException {
        public Conflict() {
            super("Configuration changed outside this editor; reopen it to edit the current values");
        }
    }

    public record NumericRange(double min, double max) {}

    private final SoundPhysicsConfig config;
    private final Map<String, ConfigEntry<?>> entries;
    private final CommentedPropertyConfig file;
    private final Map<String, String> draft = new LinkedHashMap<>();
    private Map<String, String> saved;
    private byte[] disk;
    private boolean closed;

    public SpraConfigEditSession(SoundPhysicsConfig config) throws IOException {
        this.config = config;
        this.entries = SpraConfigCatalog.bind(config);
        // The file is taken from the first bound entry, so an empty binding throws
        // NoSuchElementException here.
        this.file = entries.values().iterator().next().getConfig();
        synchronized (file) {
            // The file is read again, so the draft starts from what it holds; a hand edit reaches
            // the running config and its listeners as a reload.
            Map<String, String> before = running();
            file.reload();
            saved = running();
            // Listeners hear of a reload only when it changed a running value.
            if (!saved.equals(before)) config.loaded();
            // The bytes are read under the same lock as saved, so apply's later comparison refers
            // to one state.
            disk = SpraConfigFiles.read(file.getPath());
        }
        draft.putAll(saved);
    }

    SoundPhysicsConfig config() {
        return config;
    }

    private Map<String, String> running() {
        Map<String, String> values = new LinkedHashMap<>();
        entries.forEach((key, entry) -> values.put(key, current(entry)));
        return Collections.unmodifiableMap(values);
    }

    private static <T> String current(ConfigEntry<T> entry) {
        return serialize(entry, entry.get());
    }

    public Map<String, String> values() {
        return Collections.unmodifiableMap(draft);
    }

    public boolean dirty() {
        return !draft.equals(saved);
    }

    public NumericRange numericRange(String key) {
        // Only ranged entries have a range, and their bounds must be Numbers.
        if (!(entry(key) instanceof RangedConfigEntry<?> ranged)) throw new IllegalArgumentException("Not a numeric entry: " + key);
        return new NumericRange(((Number) ranged.getMin()).doubleValue(), ((Number) ranged.getMax()).doubleValue());
    }

    /** Takes the text as it is; apply validates it. */
    public void setText(String key, String text) {
        ensureOpen();
        // Called only to reject an unknown key.
        entry(key);
        draft.put(key, text);
    }

    /** Takes the text only when the entry accepts it, stored in the entry's own form. */
    public void setValidatedText(String key, String text) {
        ensureOpen();
        // canonical throws on invalid text before the put, so the draft keeps its old value; the
        // stored text matches the form saved uses.
        draft.put(key, canonical(entry(key), text));
    }

    public void choosePlayer(String id, String choice) {
        ensureOpen();
        replaceDraft(SpraPlayerControls.choose(draft, id, choice));
    }

    /**
     * Moves every quality domain to the chosen tier: the overall tier is chosen, then each domain
     * and its overrides return to following it. Distant machinery and Doppler keep their levels;
     * the tier switches them on or off.
     */
    public void selectOverallPreset(String choice) {
        ensureOpen();
        // valueOf throws IllegalArgumentException for a choice that names no preset.
        SpraPresetCatalog.Preset preset = SpraPresetCatalog.Preset.valueOf(choice.toUpperCase(Locale.ROOT));
        SpraPresetCatalog.requireReady(preset);
        // The overall choice is made first and the quality reset follows; the profile id and both
        // version keys are then written over the result.
        Map<String, String> values = new LinkedHashMap<>(SpraPlayerControls.resetQuality(SpraPlayerControls.choose(draft, "overall", preset.id())));
        values.put("quality_profile", preset.id());
        values.put("quality_reference_version", Integer.toString(SpraPresetCatalog.CATALOG_VERSION));
        values.put("quality_catalog_version", Integer.toString(SpraPresetCatalog.CATALOG_VERSION));
        replaceDraft(values);
    }

    /** Puts the technical tuning page's values back to their defaults. */
    public void restoreFineTuning() {
        ensureOpen();
        for (String key : SpraPlayerControls.TECHNICAL_KEYS) draft.put(key, defaultText(entry(key)));
    }

    /** Puts every main setting back to its default; material and sound-rate files are not touched. */
    public void resetMain() {
        ensureOpen();
        entries.forEach((key, entry) -> draft.put(key, defaultText(entry)));
    }

    /** Takes a previewed profile into the draft, if it is valid and the draft has not moved on since. */
    public void importProfile(SpraPortableProfile.Preview preview) {
        ensureOpen();
        if (!preview.valid()) throw new IllegalArgumentException("Profile holds invalid values");
        // Any edit made after the preview forces a new preview.
        if (!preview.base().equals(draft)) throw new IllegalStateException("Draft changed since the profile preview");
        replaceDraft(preview.proposal());
    }

    public void revert() {
        ensureOpen();
        draft.clear();
        draft.putAll(saved);
    }

    public void cancel() {
        closed = true;
    }

    /**
     * Writes the draft to the file and reloads the running config from it. Nothing is written when
     * the draft holds no change; an invalid value fails before anything is written.
     */
    public void apply() throws IOException {
        ensureOpen();
        // A draft without changes neither checks for a conflict nor closes the session.
        if (!dirty()) return;
        Map<String, String> changed = new LinkedHashMap<>();
        draft.forEach((key, text) -> {
            // Every changed value is parsed here, before the lock, so one invalid value fails with
            // the file untouched.
            if (!text.equals(saved.get(key))) changed.put(key, canonical(entry(key), text));
        });
        synchronized (file) {
            // A conflict is either different bytes on disk or running values that no longer match
            // saved.
            if (!Arrays.equals(disk, SpraConfigFiles.read(file.getPath())) || !running().equals(saved)) throw new Conflict();
            // The copy is staged from the live properties through bytes, so a failed write leaves
            // the live properties as they were.
            CommentedProperties staged = SpraConfigFiles.properties(SpraConfigFiles.serialize(file.getProperties()));
            changed.forEach(staged::set);
            byte[] bytes = SpraConfigFiles.serialize(staged);
            // The file is written before the reload; if the write throws, config, disk and saved
            // are unchanged.
            SpraConfigFiles.replace(file.getPath(), bytes);
            config.reload();
            // The next apply compares the disk against this session's own write.
            disk = bytes;
            saved = running();
        }
        // After the reload the draft holds exactly what the running config now reports.
        draft.clear();
        draft.putAll(saved);
    }

    private void replaceDraft(Map<String, String> values) {
        // Every key is checked first, so an unknown key leaves the draft intact.
        for (String key : values.keySet()) entry(key);
        draft.clear();
        draft.putAll(values);
    }

    private ConfigEntry<?> entry(String key) {
        ConfigEntry<?> entry = entries.get(key);
        if (entry == null) throw new IllegalArgumentException("Unknown configuration key " + key);
        return entry;
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Configuration edit session is closed");
    }

    private static <T> String defaultText(ConfigEntry<T> entry) {
        return serialize(entry, entry.getDefault());
    }

    private static <T> String canonical(ConfigEntry<T> entry, String text) {
        return serialize(entry, parse(entry, text));
    }

    public static <T> String serialize(ConfigEntry<T> entry, T value) {
        // Assumes the entry is an AbstractConfigEntry; any other kind throws ClassCastException.
        return ((AbstractConfigEntry<T>) entry).getSerializer().serialize(value);
    }

    /** The entry's value for the text; throws when the text does not parse or lies outside the range. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T parse(ConfigEntry<T> entry, String text) {
        // Surrounding whitespace is trimmed; null text and text the serializer rejects both end as
        // invalid.
        T value = text == null ? null : ((AbstractConfigEntry<T>) entry).getSerializer().deserialize(text.trim());
        if (value == null) throw new IllegalArgumentException("Invalid value for " + entry.getKey() + ": " + text);
        // The range check applies only to Comparable values, and both bounds are inclusive.
        if (entry instanceof RangedConfigEntry ranged && value instanceof Comparable comparable
            && (comparable.compareTo(ranged.getMin()) < 0 || comparable.compareTo(ranged.getMax()) > 0)) {
            throw new IllegalArgumentException("Out of range for " + entry.getKey() + ": " + text);
        }
        return value;
    }
}
