/*
 * Keeps a table of per-sound processing rates, read from a properties file and published as an
 * immutable snapshot with a revision count, which getRate and snapshot read without taking the
 * lock. load parses each entry, skips invalid ones with a warning, and then swaps in a new
 * snapshot. applyEdit serves an edit session: it refuses with Conflict when the snapshot or the
 * file bytes moved since the session's baseline; otherwise it validates the rates, writes the file
 * and publishes. Loading, saving and editing all synchronize on this instance.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.Loggers;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;
import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * sound_rates.properties: per sound event id, the most times the sound is processed per second;
 * -1 (or no entry) leaves the sound unlimited.
 */
public class SoundRateConfig extends CommentedPropertyConfig {

    public static final int UNLIMITED = -1;

    public record Snapshot(Map<ResourceLocation, Integer> rates, long revision) {}

    /**
     * Volatile so that readers without the lock see a snapshot published under it; the snapshot is
     * replaced whole and its maps are unmodifiable.
     */
    private volatile Snapshot published = new Snapshot(Map.of(), 0L);

    public SoundRateConfig(Path file) {
        super(new CommentedProperties(false));
        // The path is set before reload because load reads the file from it.
        this.path = file;
        reload();
    }

    public Snapshot snapshot() {
        return published;
    }

    public Path file() {
        return path;
    }

    public int getRate(ResourceLocation sound) {
        return published.rates().getOrDefault(sound, UNLIMITED);
    }

    @Override
    public synchronized void reload() {
        try {
            load();
        } catch (IOException | IllegalArgumentException exception) {
            Loggers.warn("Sound rate reload failed: {}", exception.getMessage());
        }
    }

    @Override
    public synchronized void load() throws IOException {
        byte[] bytes = SpraConfigFiles.read(path);
        CommentedProperties loaded = SpraConfigFiles.properties(bytes);
        Map<ResourceLocation, Integer> rates = new LinkedHashMap<>();
        for (String key : loaded.keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(key.trim());
            Integer rate = parse(loaded.get(key));
            // tryParse gives null for a malformed id and parse gives null for text such as "x" or
            // "-5", so such entries are skipped.
            if (id == null || rate == null) {
                Loggers.warn("Invalid sound rate {}", key);
                continue;
            }
            rates.put(id, rate);
        }
        // Every successful load raises the revision by one, even when the rates match the previous
        // table.
        Snapshot next = new Snapshot(Collections.unmodifiableMap(rates), published.revision() + 1L);
        CommentedProperties canonical = serialize(next.rates());
        // A file that was read is left as it is; the canonical form is written only when the read
        // returned null and a path is set.
        if (bytes == null && path != null) {
            SpraConfigFiles.replace(path, SpraConfigFiles.serialize(canonical));
        }
        properties = canonical;
        published = next;
    }

    @Override
    public synchronized void saveSync() {
        if (path == null) {
            return;
        }
        try {
            SpraConfigFiles.replace(path, SpraConfigFiles.serialize(serialize(published.rates())));
        } catch (IOException exception) {
            Loggers.warn("Sound rate save failed: {}", exception.getMessage());
        }
    }

    /**
     * Applies an edit only if neither the published table nor the file changed since the session
     * began (else Conflict); an unchanged table returns the baseline itself.
     */
    synchronized Snapshot applyEdit(Map<ResourceLocation, Integer> revised, Snapshot baseline, byte[] baseBytes,
            SpraConfigFiles.Replacement replacement) throws IOException {
        // The snapshot is compared by identity, so any load or apply since the baseline (even one
        // with the same rates) conflicts; the byte check catches disk edits that were never
        // loaded.
        if (published != baseline || !Arrays.equals(baseBytes, SpraConfigFiles.read(path))) {
            throw new SpraConfigEditSession.Conflict();
        }
        if (revised.equals(baseline.rates())) {
            // Returning the baseline instance tells the caller that nothing was written.
            return baseline;
        }
        for (Integer rate : revised.values()) {
            // Null values and anything below -1 are rejected; 0 passes.
            if (rate == null || rate < UNLIMITED) throw new IllegalArgumentException("Invalid sound rate: " + rate);
        }
        // The map is copied, so later changes to the caller's map do not reach the published
        // table.
        Snapshot next = new Snapshot(Collections.unmodifiableMap(new LinkedHashMap<>(revised)), baseline.revision() + 1L);
        CommentedProperties staged = serialize(next.rates());
        // The file is written before state changes, so if replace throws, both properties and
        // published keep their old values.
        replacement.replace(path, SpraConfigFiles.serialize(staged));
        properties = staged;
        published = next;
        return next;
    }

    @Nullable
    public static Integer parse(@Nullable String text) {
        if (text == null) return null;
        try {
            int rate = Integer.parseInt(text.trim());
            // For example, " 20 " gives 20, "-1" gives -1 and "-2" gives null; text outside the
            // int range throws and also gives null.
            return rate >= UNLIMITED ? rate : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static CommentedProperties serialize(Map<ResourceLocation, Integer> rates) {
        CommentedProperties serialized = new CommentedProperties(false);
        serialized.setHeaderComments(List.of(
                "Sound processing rates.",
                "Keys: sound event id. Values: most times the sound is processed per second, -1 for no limit."));
        // Keys are written in map order, which a LinkedHashMap keeps as insertion order.
        rates.forEach((id, rate) -> serialized.set(id.toString(), String.valueOf(rate)));
        return serialized;
    }
}
