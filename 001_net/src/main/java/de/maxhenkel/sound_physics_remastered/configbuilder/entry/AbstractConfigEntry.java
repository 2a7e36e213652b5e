package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

/**
 * A config entry stored as text in its config's properties through its serializer.
 *
 * @param <T> The type of the value.
 */
public abstract class AbstractConfigEntry<T> implements ConfigEntry<T> {

    protected final CommentedPropertyConfig config;
    protected final String key;
    protected final T def;
    protected final String[] comments;
    protected T value;

    protected AbstractConfigEntry(CommentedPropertyConfig config, String key, T def, String... comments) {
        this.config = config;
        this.key = key;
        this.def = def;
        this.comments = comments;
        this.value = def;
    }

    public abstract ValueSerializer<T> getSerializer();

    /**
     * Brings a deserialized value into the accepted set (a range, for example).
     */
    protected T fix(T value) {
        return value;
    }

    /**
     * Reads the value from the config's properties; a missing or invalid value becomes the
     * default. The value is written back in its canonical form, with this entry's comments.
     */
    public void reload() {
        String text = config.getProperties().get(key);
        // Surrounding whitespace is trimmed before parsing. Null means the key is missing or the
        // text is invalid.
        T read = text == null ? null : getSerializer().deserialize(text.trim());
        // The default is not passed through fix, so a default outside the range is kept as is.
        value = read == null ? def : fix(read);
        // For example " 42 " is written back as "42". Without comments, set keeps any comments the
        // file had for the key.
        config.getProperties().set(key, getSerializer().serialize(value), comments);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T getDefault() {
        return def;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public CommentedPropertyConfig getConfig() {
        return config;
    }
}
