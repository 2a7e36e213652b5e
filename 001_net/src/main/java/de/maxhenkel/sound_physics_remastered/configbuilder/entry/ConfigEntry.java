package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;

/**
 * One value of a config file.
 *
 * @param <T> The type of the value.
 */
public interface ConfigEntry<T> {

    /**
     * @return The key the value is stored under
     */
    String getKey();

    /**
     * @return The value used when the file has none or an invalid one
     */
    T getDefault();

    /**
     * @return The current value
     */
    T get();

    /**
     * @return The config this entry belongs to
     */
    CommentedPropertyConfig getConfig();
}
