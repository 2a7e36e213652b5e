/*
 * Binds one config class to a single CommentedPropertyConfig. Builder.build makes a fresh
 * ConfigBuilder and sets its path, then runs the factory, whose entry calls each register an entry
 * with the shared config. Only after the factory returns does build reload, so every entry reads
 * the file or falls back to its default in one pass; saveSync then optionally writes the result.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.AbstractConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.BooleanConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.DoubleConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.IntegerConfigEntry;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.StringConfigEntry;

import java.nio.file.Path;
import java.util.function.Function;

/**
 * Builds a config class from its entries: {@code ConfigBuilder.builder(MyConfig::new).path(file).build()}.
 * The config class makes its entries in its constructor through the builder's entry methods.
 */
public class ConfigBuilder {

    /**
     * Unicode escaping is off, so non-ASCII text is written raw as UTF-8.
     */
    private final CommentedPropertyConfig config = new CommentedPropertyConfig(new CommentedProperties(false));

    private ConfigBuilder() {
    }

    /**
     * The factory must make all its entries before it returns; an entry made later is added but
     * not loaded by build.
     */
    public static <C> Builder<C> builder(Function<ConfigBuilder, C> factory) {
        return new Builder<>(factory);
    }

    public ConfigEntry<Boolean> booleanEntry(String key, boolean def, String... comments) {
        return register(new BooleanConfigEntry(config, key, def, comments));
    }

    public ConfigEntry<Integer> integerEntry(String key, int def, int min, int max, String... comments) {
        return register(new IntegerConfigEntry(config, key, def, min, max, comments));
    }

    public ConfigEntry<Double> doubleEntry(String key, double def, double min, double max, String... comments) {
        return register(new DoubleConfigEntry(config, key, def, min, max, comments));
    }

    public ConfigEntry<String> stringEntry(String key, String def, String... comments) {
        return register(new StringConfigEntry(config, key, def, comments));
    }

    /**
     * Adding the entry to the config is what lets later load and reload calls refresh it.
     */
    private <T> ConfigEntry<T> register(AbstractConfigEntry<T> entry) {
        config.addEntry(entry);
        return entry;
    }

    public static class Builder<C> {
        private final Function<ConfigBuilder, C> factory;
        private Path path;
        private boolean saveSyncAfterBuild;

        private Builder(Function<ConfigBuilder, C> factory) {
            this.factory = factory;
        }

        public Builder<C> path(Path path) {
            this.path = path;
            return this;
        }

        public Builder<C> saveSyncAfterBuild(boolean saveSyncAfterBuild) {
            this.saveSyncAfterBuild = saveSyncAfterBuild;
            return this;
        }

        /**
         * Makes the config's entries, loads the file over their defaults and, if asked, writes the
         * complete file back at once.
         */
        public C build() {
            // Each build has its own builder and config, so two built configs never share entries
            // or files.
            ConfigBuilder builder = new ConfigBuilder();
            builder.config.path = path;
            C result = factory.apply(builder);
            // An IOException while reading leaves build as UncheckedIOException.
            builder.config.reload();
            if (saveSyncAfterBuild) {
                // Writes every key at once, with its default or clamped value and its comments,
                // even if the file did not exist.
                builder.config.saveSync();
            }
            return result;
        }
    }
}
