/*
 * Keeps a private, mutable copy of the propeller override table for an editor and writes it back
 * through PropellerOcclusionOverrideConfig.applyEdit. The constructor reloads the file and records
 * the snapshot and file bytes as a baseline. Edits change only the copy; apply publishes it once
 * and closes the session, while cancel just closes it.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class PropellerOverrideEditSession {

	private final PropellerOcclusionOverrideConfig config;
	private final PropellerOcclusionOverrideConfig.Snapshot baseline;
	private final byte[] disk;
	private final Map<String, PropellerOcclusionOverrideConfig.OverrideValue> defaults;
	private final Map<String, PropellerOcclusionOverrideConfig.OverrideValue> values;
	/**
	 * Both hooks can be swapped through the test setters at the end, to intercept the file write
	 * and the change notification.
	 */
	private SpraConfigFiles.Replacement replacement = SpraConfigFiles::replace;
	private Runnable notification = () -> {
		if (SoundPhysicsMod.CONFIG != null) {
			SoundPhysicsMod.CONFIG.materialConfigurationApplied();
		}
	};
	private boolean closed;

	public PropellerOverrideEditSession(PropellerOcclusionOverrideConfig config) throws IOException {
		this.config = config;
		// The file is read again, so the session starts from what it holds. Snapshot and file
		// bytes are read under the config lock, so they form a consistent pair for the conflict
		// check in applyEdit.
		PropellerOcclusionOverrideConfig.Snapshot before;
		synchronized (config) {
			before = config.snapshot();
			config.reload();
			this.baseline = config.snapshot();
			this.disk = SpraConfigFiles.read(config.file());
		}
		// A reload that changed the table is announced at once, because it is already live even if
		// this session is later cancelled.
		if (!this.baseline.definitions().equals(before.definitions())) {
			notification.run();
		}
		this.values = new LinkedHashMap<>(this.baseline.definitions());
		// Keys in defaults are normalized the same way as values, so resetOrRemove and modified
		// can compare them directly.
		this.defaults = config.defaults();
	}

	public Map<String, PropellerOcclusionOverrideConfig.OverrideValue> values() { return Collections.unmodifiableMap(values); }

	public Map<String, PropellerOcclusionOverrideConfig.OverrideValue> defaults() { return defaults; }

	public boolean dirty() { return !values.equals(baseline.definitions()); }

	/**
	 * A key absent from both maps counts as unmodified; a key present only in values counts as
	 * modified.
	 */
	public boolean modified(String key) { return !Objects.equals(values.get(key), defaults.get(key)); }

	public void setExact(String key, String text) {
		ensureOpen();
		PropellerOcclusionOverrideConfig.OverrideValue value =
			PropellerOcclusionOverrideConfig.OverrideValue.parse(text);
		if (!PropellerOcclusionOverrideConfig.validKey(key) || value == null) {
			throw new IllegalArgumentException("Invalid propeller override: " + key);
		}
		// Normalizes the key the way prepare does, so it replaces an existing entry rather than
		// adding a twin; for example, sound_type: wood becomes sound_type:WOOD and stone becomes
		// minecraft:stone.
		if (key.startsWith("#")) {
			key = "#" + ResourceLocation.parse(key.substring(1).trim());
		} else if (key.regionMatches(true, 0, "sound_type:", 0, 11)) {
			key = "sound_type:" + key.substring(11).trim().toUpperCase(Locale.ROOT);
		} else {
			key = ResourceLocation.parse(key).toString();
		}
		values.put(key, value);
	}

	/**
	 * The key is used as given, so it must already be in canonical form. A default key gets its
	 * bundled value back; any other key is dropped.
	 */
	public void resetOrRemove(String key) {
		ensureOpen();
		if (defaults.containsKey(key)) {
			values.put(key, defaults.get(key));
		} else {
			values.remove(key);
		}
	}

	public void cancel() { closed = true; }

	public boolean apply() throws IOException {
		ensureOpen();
		boolean changed;
		synchronized (config) {
			// applyEdit throws Conflict if the config or the file changed after the constructor
			// ran. closed is set only after it returns, so an exception leaves the session open.
			changed = config.applyEdit(values, baseline, disk, replacement) != baseline;
		}
		closed = true;
		if (changed) {
			notification.run();
		}
		return changed;
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("Propeller material edit session is closed");
		}
	}

	public void replacementForTests(SpraConfigFiles.Replacement replacement) { this.replacement = replacement; }

	public void notificationForTests(Runnable notification) { this.notification = notification; }
}
