package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import javax.annotation.Nonnull;

/**
 * Represents a config entry that has a min and max value.
 *
 * @param <T> The type of the config entry.
 */
public interface RangedConfigEntry<T> extends ConfigEntry<T> {
    /**
     * @return The lowest accepted value
     */
    @Nonnull
    T getMin();

    /**
     * @return The highest accepted value
     */
    @Nonnull
    T getMax();
}
