/*
 * Holds an editable copy of the block material values of a BlockSoundConfigBase, supports
 * searching and changing entries, and writes them back in a single apply. The constructor reloads
 * the config and captures a snapshot and the file bytes under the config's monitor; apply hands
 * both to config.applyEdit so the write is checked against that starting state. Once apply
 * succeeds or cancel is called, setExact, resetOrRemove and apply throw IllegalStateException. The
 * notification runs when the reload changed the definitions or when apply produced a new snapshot.
 */
package com.brivenia.soundphysics.config.blocksound;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SpraConfigFiles;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class BlockSoundEditSession {
    private final BlockSoundConfigBase config;
    private final BlockSoundConfigBase.Snapshot baseline;
    private final byte[] disk;
    private final Map<BlockDefinition, Float> defaults;
    private final Map<BlockDefinition, Float> values;
    /**
     * Strategy for replacing the file, passed to applyEdit; tests can swap it through
     * replacementForTests.
     */
    private SpraConfigFiles.Replacement replacement = SpraConfigFiles::replace;
    /**
     * Does nothing while SoundPhysicsMod.CONFIG is null.
     */
    private Runnable notification = () -> {
        if (SoundPhysicsMod.CONFIG != null) SoundPhysicsMod.CONFIG.materialConfigurationApplied();
    };
    private boolean closed;

    public BlockSoundEditSession(BlockSoundConfigBase config) throws IOException {
        this.config = config;
        // The file is read again, so the session starts from what it holds. The snapshot and the
        // file bytes are taken under the config lock so they describe the same state; apply later
        // uses both to detect concurrent changes.
        BlockSoundConfigBase.Snapshot before;
        synchronized (config) {
            before = config.snapshot();
            config.reload();
            baseline = config.snapshot();
            disk = SpraConfigFiles.read(config.file());
        }
        // Runs outside the lock, and only when the reload changed the definitions compared with
        // the snapshot taken before it.
        if (!baseline.definitions().equals(before.definitions())) notification.run();
        values = new LinkedHashMap<>(baseline.definitions());
        LinkedHashMap<BlockDefinition, Float> map = new LinkedHashMap<>();
        // Defaults come from config.addDefaults into a new map and do not depend on the file's
        // contents.
        config.addDefaults(map);
        defaults = Collections.unmodifiableMap(map);
    }

    public Map<BlockDefinition, Float> values() { return Collections.unmodifiableMap(values); }
    public Map<BlockDefinition, Float> defaults() { return defaults; }
    /**
     * Compares with the loaded baseline, so editing a value back to what was loaded clears dirty.
     */
    public boolean dirty() { return !baseline.definitions().equals(values); }
    /**
     * Compares with defaults rather than the baseline; an entry that has a value but no default
     * counts as modified.
     */
    public boolean modified(BlockDefinition definition) { return !Objects.equals(defaults.get(definition), values.get(definition)); }

    public static Type type(BlockDefinition definition) {
        return definition instanceof BlockIdDefinition ? Type.BLOCK_ID : definition instanceof BlockTagDefinition ? Type.BLOCK_TAG : Type.SOUND_TYPE;
    }

    /**
     * A tag must exist in the block registry. Any other non-null definition passes here; block ids
     * get their registry check in setExact.
     */
    public static boolean available(BlockDefinition definition) {
        if (definition instanceof BlockTagDefinition tag) return BuiltInRegistries.BLOCK.getTag(tag.getBlockTag()).isPresent();
        return definition != null;
    }

    /**
     * The needle is matched against the config string, the display name and the type words, e.g.
     * BLOCK_TAG becomes "block tag", all lowercased. An empty query matches every entry, and
     * results use BlockDefinition's natural ordering.
     */
    public List<BlockDefinition> search(String query, Type filter, boolean modifiedOnly) {
        String needle = query.toLowerCase(Locale.ROOT);
        return values.keySet().stream()
            .filter(d -> filter == Type.ALL || type(d) == filter)
            .filter(d -> !modifiedOnly || modified(d))
            .filter(d -> (d.getConfigString() + " " + d.getName().getString() + " " + type(d).name().replace('_', ' ')).toLowerCase(Locale.ROOT).contains(needle))
            .sorted().toList();
    }

    public void setExact(String key, String text) {
        ensureOpen();
        BlockDefinition definition = BlockSoundConfigBase.loadBlockDefinition(key);
        // Rejects keys that do not load, keys that are neither already present nor available, and
        // block ids that do not name a registered block, even when the id is already in values.
        if (definition == null || !(values.containsKey(definition) || available(definition)) || (definition instanceof BlockIdDefinition && (ResourceLocation.tryParse(key) == null || BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(key)).isEmpty()))) {
            throw new IllegalArgumentException("Invalid/unavailable material definition: " + key);
        }
        // Non-numeric text throws NumberFormatException. NaN and the infinities parse
        // successfully, so they are rejected separately.
        float value = Float.parseFloat(text);
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite material: " + key);
        values.put(definition, value);
    }

    /**
     * Restores the default when one exists; otherwise the entry is dropped entirely.
     */
    public void resetOrRemove(BlockDefinition definition) {
        ensureOpen();
        if (defaults.containsKey(definition)) values.put(definition, defaults.get(definition));
        else values.remove(definition);
    }

    public void cancel() { closed = true; }

    public boolean apply() throws IOException {
        ensureOpen();
        boolean changed;
        synchronized (config) {
            // Change is detected by reference: a result that is the same object as baseline means
            // nothing was written.
            changed = config.applyEdit(values, baseline, disk, replacement) != baseline;
        }
        // Reached only after applyEdit returns, so an IOException leaves the session open and
        // apply can be called again.
        closed = true;
        if (changed) notification.run();
        return changed;
    }

    private void ensureOpen() { if (closed) throw new IllegalStateException("Material edit session is closed"); }
    public void replacementForTests(SpraConfigFiles.Replacement replacement) { this.replacement = replacement; }
    public void notificationForTests(Runnable notification) { this.notification = notification; }

    public enum Type { ALL, BLOCK_ID, BLOCK_TAG, SOUND_TYPE }
}
