/*
 * Loads, validates and publishes per-block occlusion overrides that apply only to propeller
 * sounds, keyed by block id, block tag or sound type. load merges the bundled defaults with the
 * file's entries, normalizes them through prepare into one immutable Snapshot, and swaps that into
 * a volatile field, so getOverride reads without locking. Every writer (load, reload, saveSync,
 * applyEdit) is synchronized on the instance. applyEdit lets an edit session write only if neither
 * the snapshot nor the file bytes changed since the session read them. Each successful publish
 * raises the revision by one.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.config.blocksound.BlockSoundConfigBase;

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

/** Validated propeller-occlusion overrides. */
public class PropellerOcclusionOverrideConfig extends CommentedPropertyConfig {

	public static final String DEFAULTS_RESOURCE = "assets/sound_physics_remastered/block_sound_defaults/propeller_occlusion_overrides.properties";

	/** Immutable published table. Lookups read only this aggregate. */
	public record Snapshot(
		Map<String, OverrideValue> definitions,
		Map<ResourceLocation, OverrideValue> blocks,
		Map<TagKey<Block>, OverrideValue> tags,
		Map<SoundType, OverrideValue> soundTypes,
		long revision) {}

	/**
	 * Starts empty at revision 0, and stays that way if the first load fails. It is replaced whole
	 * and never mutated, so a reader holding one Snapshot sees a consistent set of maps.
	 */
	private volatile Snapshot published = new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), 0L);

	public Snapshot snapshot() { return this.published; }

	public Path file() { return this.path; }

	public PropellerOcclusionOverrideConfig(Path file) {
		super(new CommentedProperties(false));
		this.path = file;
		// reload logs and swallows IO and validation failures, so construction succeeds even with
		// a broken file.
		reload();
	}

	@Override
	public synchronized void reload() {
		try {
			load();
		} catch (IOException | IllegalArgumentException exception) {
			Loggers.warn("Propeller material reload failed: {}", exception.getMessage());
		}
	}

	@Override
	public synchronized void load() throws IOException {
		byte[] bytes = SpraConfigFiles.read(this.path);
		CommentedProperties loaded = SpraConfigFiles.properties(bytes);
		Map<String, OverrideValue> values = new LinkedHashMap<>();
		// Defaults go in first, so a file entry with the same key replaces the value but keeps the
		// default's position, and position sets tag precedence.
		addDefaults(values);
		for (String key : loaded.keySet()) {
			OverrideValue value = OverrideValue.parse(loaded.get(key));
			String normalizedKey = unescapeKey(key).trim();
			// A bad entry is skipped with a warning instead of failing the whole load.
			if (value == null || !validKey(normalizedKey)) {
				Loggers.warn("Invalid propeller material override {}", key);
				continue;
			}
			values.put(normalizedKey, value);
		}
		// prepare still throws if an entry is invalid, such as a bundled default whose key does
		// not parse, since addDefaults checks no keys; reload then keeps the old snapshot.
		Snapshot next = prepare(values, this.published.revision() + 1L);
		CommentedProperties canonical = serializeProperties(next.definitions());
		// The canonical file is written only when the read returned no bytes, so load never
		// rewrites an existing file.
		if (bytes == null && this.path != null) {
			SpraConfigFiles.replace(this.path, SpraConfigFiles.serialize(canonical));
		}
		this.properties = canonical;
		this.published = next;
	}

	/**
	 * Returns the normalized bundled defaults alone, with no file entries.
	 */
	public Map<String, OverrideValue> defaults() {
		Map<String, OverrideValue> values = new LinkedHashMap<>();
		addDefaults(values);
		return prepare(values, 0L).definitions();
	}

	public static boolean validKey(String key) {
		if (key.startsWith("#")) {
			return ResourceLocation.tryParse(key.substring(1).trim()) != null;
		}
		// The prefix match ignores case and the name is upper-cased, so Sound_Type: wood and
		// sound_type:WOOD name the same type.
		if (key.regionMatches(true, 0, "sound_type:", 0, 11)) {
			return SoundTypes.getSoundType(key.substring(11).trim().toUpperCase(Locale.ROOT)) != null;
		}
		return ResourceLocation.tryParse(key) != null;
	}

	/**
	 * Rewrites every key in canonical form, so definitions, the saved file and session keys agree:
	 * #namespace:path for tags, sound_type:NAME in upper case, and the full namespace:path for
	 * blocks. One bad entry throws and aborts the whole snapshot.
	 */
	private static Snapshot prepare(Map<String, OverrideValue> raw, long revision) {
		Map<String, OverrideValue> definitions = new LinkedHashMap<>();
		Map<ResourceLocation, OverrideValue> blocks = new LinkedHashMap<>();
		Map<TagKey<Block>, OverrideValue> tags = new LinkedHashMap<>();
		Map<SoundType, OverrideValue> soundTypes = new LinkedHashMap<>();
		for (var entry : raw.entrySet()) {
			String key = entry.getKey().trim();
			OverrideValue value = entry.getValue();
			if (!validKey(key) || value == null || !Double.isFinite(value.value())) {
				throw new IllegalArgumentException("Invalid propeller override: " + key);
			}
			if (key.startsWith("#")) {
				ResourceLocation id = ResourceLocation.parse(key.substring(1).trim());
				tags.put(TagKey.create(Registries.BLOCK, id), value);
				key = "#" + id;
			} else if (key.regionMatches(true, 0, "sound_type:", 0, 11)) {
				String sound = key.substring(11).trim().toUpperCase(Locale.ROOT);
				soundTypes.put(SoundTypes.getSoundType(sound), value);
				key = "sound_type:" + sound;
			} else {
				ResourceLocation id = ResourceLocation.parse(key);
				blocks.put(id, value);
				key = id.toString();
			}
			definitions.put(key, value);
		}
		return new Snapshot(Collections.unmodifiableMap(definitions), Collections.unmodifiableMap(blocks), Collections.unmodifiableMap(tags), Collections.unmodifiableMap(soundTypes), revision);
	}

	private static CommentedProperties serializeProperties(Map<String, OverrideValue> values) {
		CommentedProperties serialized = new CommentedProperties(false);
		serialized.setHeaderComments(List.of(
			"Propeller-only occlusion overrides.",
			"Keys: block id, #block_tag, or sound_type:NAME.",
			"Values: absolute occlusion such as 0.05, or multiplicative such as *0.15.",
			"Precedence: block, then matching tag in stored order, then sound type."
		));
		// Writes in the definitions' iteration order, so tag order, and with it precedence,
		// survives a save and reload.
		values.forEach((key, value) -> serialized.set(key, value.configString()));
		return serialized;
	}

	@Override
	public synchronized void saveSync() {
		if (this.path == null) {
			return;
		}
		try {
			SpraConfigFiles.replace(this.path, SpraConfigFiles.serialize(serializeProperties(this.published.definitions())));
		} catch (IOException exception) {
			Loggers.warn("Propeller material save failed: {}", exception.getMessage());
		}
	}

	synchronized Snapshot applyEdit(Map<String, OverrideValue> revised, Snapshot baseline, byte[] baseBytes, SpraConfigFiles.Replacement replacement) throws IOException {
		// Comparing the snapshot by reference and the file by bytes catches both an in-game reload
		// and an outside edit made since the session began; either raises Conflict and nothing is
		// written.
		if (this.published != baseline || !Arrays.equals(baseBytes, SpraConfigFiles.read(this.path))) {
			throw new SpraConfigEditSession.Conflict();
		}
		// An unchanged edit returns the very baseline object, which is how the session tells that
		// nothing was applied, and skips the write.
		if (revised.equals(baseline.definitions())) {
			return baseline;
		}
		Snapshot next = prepare(revised, baseline.revision() + 1L);
		CommentedProperties staged = serializeProperties(next.definitions());
		// The file is replaced before properties and published change, so if the replacement
		// throws, the in-memory table stays as it was.
		replacement.replace(this.path, SpraConfigFiles.serialize(staged));
		this.properties = staged;
		this.published = next;
		return next;
	}

	@Nullable
	public OverrideValue getOverride(BlockState blockState) {
		// Reads the volatile field once, so all three lookups use the same snapshot even if a
		// reload publishes during the call.
		Snapshot current = this.published;
		ResourceLocation blockID = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());

		OverrideValue override = current.blocks().get(blockID);
		if (override != null) {
			return override;
		}

		// Insertion order gives deterministic precedence when a block matches multiple tags.
		for (var entry : current.tags().entrySet()) {
			if (BlockSoundConfigBase.isTagIn(entry.getKey(), blockState.getBlock())) {
				return entry.getValue();
			}
		}

		return current.soundTypes().get(blockState.getSoundType());
	}

	/**
	 * A missing resource or a read failure leaves values untouched, and values that fail to parse
	 * are skipped.
	 */
	private void addDefaults(Map<String, OverrideValue> values) {
		Properties defaults = new Properties();
		try (InputStream stream = PropellerOcclusionOverrideConfig.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
			if (stream == null) {
				return;
			}
			defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Loggers.warn("Failed to load propeller occlusion override defaults {}", DEFAULTS_RESOURCE, e);
			return;
		}
		for (String key : defaults.stringPropertyNames()) {
			OverrideValue value = OverrideValue.parse(defaults.getProperty(key));
			if (value != null) {
				values.put(key, value);
			}
		}
	}

	/**
	 * Lets a key written as minecraft\:stone or \#minecraft:logs match the same entry as its plain
	 * form.
	 */
	private static String unescapeKey(String key) {
		return key.replace("\\:", ":").replace("\\#", "#");
	}

	public record OverrideValue(boolean multiplicative, double value) {

		@Nullable
		public static OverrideValue parse(@Nullable String stringValue) {
			if (stringValue == null) {
				return null;
			}

			stringValue = stringValue.trim();
			boolean multiplicative = stringValue.startsWith("*");
			if (multiplicative) {
				stringValue = stringValue.substring(1).trim();
			}

			try {
				double value = Double.parseDouble(stringValue);
				return Double.isFinite(value) ? new OverrideValue(multiplicative, Math.max(0.0, value)) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * A multiplier scales the computed occlusion, so 0.8 with *0.15 gives 0.12; an absolute
		 * value replaces the occlusion outright.
		 */
		public double apply(double occlusion) {
			return multiplicative ? occlusion * value : value;
		}

		public String configString() {
			// Output parses back to the same value, but prints in Java double form, so an entry of
			// 1 is written back as 1.0.
			return multiplicative ? "*" + value : String.valueOf(value);
		}
	}
}
