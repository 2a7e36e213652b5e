package com.brivenia.soundphysics.config.blocksound;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.config.SoundTypes;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraConfigFiles;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;
import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A material file: one float per block id, block tag or sound type, over the defaults shipped in
 * a resource. Lookups take the block id first, then the first matching tag in file order, then the
 * block's sound type, then {@link #getDefaultValue()}.
 */
public abstract class BlockSoundConfigBase extends CommentedPropertyConfig {

    /** Immutable published table; lookups read only this aggregate. */
    public record Snapshot(
            Map<BlockDefinition, Float> definitions,
            Map<ResourceLocation, Float> blocks,
            Map<TagKey<Block>, Float> tags,
            Map<SoundType, Float> soundTypes,
            long revision) {}

    private final String defaultsResource;
    private final List<String> header;
    /**
     * Replaced whole on each successful load or edit and never mutated. It is volatile so lookups
     * on other threads see a complete table. It starts empty at revision 0.
     */
    private volatile Snapshot published = new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), 0L);

    protected BlockSoundConfigBase(Path file, String defaultsResource, List<String> header) {
        super(new CommentedProperties(false));
        this.path = file;
        this.defaultsResource = defaultsResource;
        this.header = header;
        // This runs before any subclass constructor body, so loading must not depend on subclass
        // state. The fields it reads are assigned just above.
        reload();
    }

    /** The value of a block that no entry matches. */
    public abstract float getDefaultValue();

    public Snapshot snapshot() {
        return published;
    }

    public Path file() {
        return path;
    }

    /** Counts successful loads and edits, so caches of looked-up values know when to drop them. */
    public long contentRevision() {
        return published.revision();
    }

    @Override
    public synchronized void reload() {
        // A bad file is logged and the last published table stays.
        try {
            load();
        } catch (IOException | IllegalArgumentException exception) {
            Loggers.warn("Material file {} reload failed: {}", path, exception.getMessage());
        }
    }

    @Override
    public synchronized void load() throws IOException {
        byte[] bytes = SpraConfigFiles.read(path);
        CommentedProperties loaded = SpraConfigFiles.properties(bytes);
        // Defaults go in first, so in the lookup maps a file entry for the same id, tag or sound
        // type replaces the default's value.
        Map<BlockDefinition, Float> values = new LinkedHashMap<>();
        addDefaults(values);
        for (String key : loaded.keySet()) {
            // Keys are trimmed. An unparsable key or value skips only that entry, with a warning.
            BlockDefinition definition = loadBlockDefinition(key.trim());
            Float value = parseValue(loaded.get(key));
            if (definition == null || value == null) {
                Loggers.warn("Invalid material entry {} in {}", key, path);
                continue;
            }
            values.put(definition, value);
        }
        // The revision counts up from the published one, e.g. 3 becomes 4, so caches keyed on it
        // notice the change.
        Snapshot next = prepare(values, published.revision() + 1L);
        CommentedProperties canonical = serialize(next.definitions());
        // The file is written only when there was none; an existing file is never rewritten by a load.
        if (bytes == null && path != null) {
            SpraConfigFiles.replace(path, SpraConfigFiles.serialize(canonical));
        }
        // properties holds the canonical form of the published table, not the file as read. Its
        // order and formatting follow serialize.
        properties = canonical;
        published = next;
    }

    @Override
    public synchronized void saveSync() {
        if (path == null) {
            return;
        }
        try {
            // Writes the published table as it stands.
            SpraConfigFiles.replace(path, SpraConfigFiles.serialize(serialize(published.definitions())));
        } catch (IOException exception) {
            Loggers.warn("Material file {} save failed: {}", path, exception.getMessage());
        }
    }

    /**
     * Applies an edit session's table only if neither the published table nor the file changed
     * since the session began; otherwise Conflict is thrown and nothing is written. An unchanged
     * table returns the baseline itself.
     */
    synchronized Snapshot applyEdit(Map<BlockDefinition, Float> revised, Snapshot baseline, byte[] baseBytes,
            SpraConfigFiles.Replacement replacement) throws IOException {
        // Compared by identity, not equality: every publish creates a new Snapshot, so any load or
        // edit since the baseline fails here. The file is compared byte for byte to catch changes
        // made outside this session.
        if (published != baseline || !Arrays.equals(baseBytes, SpraConfigFiles.read(path))) {
            throw new SpraConfigEditSession.Conflict();
        }
        // An unchanged table writes nothing and keeps the revision.
        if (revised.equals(baseline.definitions())) {
            return baseline;
        }
        Snapshot next = prepare(revised, baseline.revision() + 1L);
        CommentedProperties staged = serialize(next.definitions());
        // Written before publishing, so a failed write leaves the table at the baseline.
        replacement.replace(path, SpraConfigFiles.serialize(staged));
        properties = staged;
        published = next;
        return next;
    }

    public float getBlockDefinitionValue(BlockState blockState) {
        // Read once so all three stages see the same table even if a reload publishes meanwhile.
        Snapshot current = published;
        Block block = blockState.getBlock();
        Float value = current.blocks().get(BuiltInRegistries.BLOCK.getKey(block));
        if (value != null) {
            return value;
        }
        // Tags are tried in table order, and the first matching tag wins even if a later tag that
        // also matches has another value.
        for (var entry : current.tags().entrySet()) {
            if (isTagIn(entry.getKey(), block)) {
                return entry.getValue();
            }
        }
        value = current.soundTypes().get(blockState.getSoundType());
        return value != null ? value : getDefaultValue();
    }

    /** Adds the shipped defaults (the defaults resource) in resource order. */
    public void addDefaults(Map<BlockDefinition, Float> values) {
        Properties defaults = new Properties();
        try (InputStream stream = BlockSoundConfigBase.class.getClassLoader().getResourceAsStream(defaultsResource)) {
            if (stream == null) {
                return;
            }
            defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Loggers.warn("Failed to load material defaults {}", defaultsResource, e);
            return;
        }
        // Properties keeps no order, so keys are sorted to give a stable one; defaults are taken
        // alphabetically.
        for (String key : defaults.stringPropertyNames().stream().sorted().toList()) {
            BlockDefinition definition = loadBlockDefinition(key);
            Float value = parseValue(defaults.getProperty(key));
            if (definition != null && value != null) {
                values.put(definition, value);
            }
        }
    }

    /**
     * "#namespace:path" is a tag, a sound type's name (any case) is that sound type, anything else
     * that parses as an id is a block id; null otherwise.
     */
    @Nullable
    public static BlockDefinition loadBlockDefinition(String key) {
        // A malformed id after the "#" gives null.
        if (key.startsWith("#")) {
            ResourceLocation id = ResourceLocation.tryParse(key.substring(1));
            return id == null ? null : new BlockTagDefinition(TagKey.create(Registries.BLOCK, id));
        }
        // Sound type names are tried before block ids, so a key that names a sound type is never
        // read as a block.
        SoundType soundType = SoundTypes.getSoundType(key.toUpperCase(Locale.ROOT));
        if (soundType != null) {
            return new SoundTypeDefinition(soundType);
        }
        ResourceLocation id = ResourceLocation.tryParse(key);
        return id == null ? null : new BlockIdDefinition(id);
    }

    public static boolean isTagIn(TagKey<Block> tag, Block block) {
        return BuiltInRegistries.BLOCK.isInTag(tag, block);
    }

    @Nullable
    private static Float parseValue(@Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            float value = Float.parseFloat(text.trim());
            // Only finite, non-negative values pass: " 0.5 " gives 0.5, while "-1", "NaN" and
            // "Infinity" give null.
            return Float.isFinite(value) && value >= 0.0F ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Throws on an invalid entry, so callers publish the whole table or nothing. */
    private static Snapshot prepare(Map<BlockDefinition, Float> raw, long revision) {
        Map<BlockDefinition, Float> definitions = new LinkedHashMap<>();
        Map<ResourceLocation, Float> blocks = new LinkedHashMap<>();
        Map<TagKey<Block>, Float> tags = new LinkedHashMap<>();
        Map<SoundType, Float> soundTypes = new LinkedHashMap<>();
        // Checked again because applyEdit passes a table that did not come through parseValue.
        for (var entry : raw.entrySet()) {
            Float value = entry.getValue();
            if (entry.getKey() == null || value == null || !Float.isFinite(value) || value < 0.0F) {
                throw new IllegalArgumentException("Invalid material entry: " + entry.getKey());
            }
            // Each definition kind fills its own lookup map. Any other subclass is rejected rather
            // than silently dropped.
            switch (entry.getKey()) {
                case BlockIdDefinition id -> blocks.put(id.getId(), value);
                case BlockTagDefinition tag -> tags.put(tag.getBlockTag(), value);
                case SoundTypeDefinition type -> soundTypes.put(type.getSoundType(), value);
                default -> throw new IllegalArgumentException("Unknown material definition: " + entry.getKey());
            }
            definitions.put(entry.getKey(), value);
        }
        return new Snapshot(Collections.unmodifiableMap(definitions), Collections.unmodifiableMap(blocks),
                Collections.unmodifiableMap(tags), Collections.unmodifiableMap(soundTypes), revision);
    }

    private CommentedProperties serialize(Map<BlockDefinition, Float> values) {
        CommentedProperties serialized = new CommentedProperties(false);
        serialized.setHeaderComments(header);
        // Values are written with String.valueOf, so 1F becomes "1.0" and 0.25F becomes "0.25".
        values.forEach((definition, value) -> serialized.set(definition.getConfigString(), String.valueOf(value)));
        return serialized;
    }
}
