package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * A draft of sound_rates.properties for the sound-rate editor. A sound without an entry is
 * unlimited, so that is every sound's default: resetting an entry removes it. Edits reach the file
 * only through apply, which refuses with Conflict when the file changed since the session began.
 */
public final class SoundRateEditSession {
    public enum Filter { ALL, MODIFIED, UNKNOWN }

    private final SoundRateConfig config;
    private final SoundRateConfig.Snapshot baseline;
    private final byte[] disk;
    private final Map<ResourceLocation, Integer> values;
    private boolean closed;

    public SoundRateEditSession(SoundRateConfig config) throws IOException {
        this.config = config;
        // The file is read again, so the session starts from what it holds; the snapshot and the
        // file bytes are read under the config lock so they describe one state.
        SoundRateConfig.Snapshot before;
        synchronized (config) {
            before = config.snapshot();
            config.reload();
            baseline = config.snapshot();
            disk = SpraConfigFiles.read(config.file());
        }
        // When the reread changed the rates, the running config is told, the same way as after an
        // apply.
        if (!baseline.rates().equals(before.rates()) && SoundPhysicsMod.CONFIG != null) SoundPhysicsMod.CONFIG.materialConfigurationApplied();
        // The draft is a copy, so edits never reach the baseline snapshot that dirty and apply
        // compare against.
        values = new LinkedHashMap<>(baseline.rates());
    }

    public Map<ResourceLocation, Integer> values() {
        return Collections.unmodifiableMap(values);
    }

    public boolean dirty() {
        // Map equality: setting a sound back to its saved rate, or resetting a sound that had no
        // entry, does not make the session dirty.
        return !values.equals(baseline.rates());
    }

    public boolean modified(ResourceLocation sound) {
        // A missing entry reads as UNLIMITED, so an explicit UNLIMITED entry also counts as
        // unmodified.
        return values.getOrDefault(sound, SoundRateConfig.UNLIMITED) != SoundRateConfig.UNLIMITED;
    }

    /** Whether the game knows the sound; a rate for an unknown sound is kept but has no effect. */
    public boolean available(ResourceLocation sound) {
        return Minecraft.getInstance().getSoundManager().getSoundEvent(sound) != null;
    }

    /** The edited sounds whose id contains the query and whose namespace starts with the given one, sorted. */
    public List<ResourceLocation> search(String query, String namespace, Filter filter) {
        // Only the query is lowercased; the namespace must match its case as given. An empty query
        // matches every sound.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        return values.keySet().stream()
            .filter(id -> id.toString().contains(needle) && id.getNamespace().startsWith(namespace.strip()))
            .filter(id -> filter == Filter.ALL || filter == Filter.MODIFIED && modified(id) || filter == Filter.UNKNOWN && !available(id))
            .sorted().toList();
    }

    public void setExact(String key, String text) {
        ensureOpen();
        ResourceLocation sound = ResourceLocation.tryParse(key.strip());
        Integer rate = SoundRateConfig.parse(text);
        // Both the key and the rate must parse; on failure the draft keeps its old value.
        if (sound == null || rate == null) throw new IllegalArgumentException("Invalid sound rate: " + key + "=" + text);
        values.put(sound, rate);
    }

    public void reset(ResourceLocation sound) {
        ensureOpen();
        values.remove(sound);
    }

    public void resetAll() {
        ensureOpen();
        values.clear();
    }

    public void cancel() {
        closed = true;
    }

    public boolean apply() throws IOException {
        ensureOpen();
        boolean changed;
        synchronized (config) {
            // The same baseline instance back means nothing changed and nothing was written.
            changed = config.applyEdit(values, baseline, disk, SpraConfigFiles::replace) != baseline;
        }
        // The session closes only once applyEdit returns; if it throws, the session stays open and
        // apply can be retried.
        closed = true;
        if (changed && SoundPhysicsMod.CONFIG != null) SoundPhysicsMod.CONFIG.materialConfigurationApplied();
        return changed;
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Sound rate edit session is closed");
    }
}
