package de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer;

import javax.annotation.Nullable;

/**
 * This interface is used to serialize and deserialize a config value.
 *
 * @param <T> The type of the value to be serialized/deserialized.
 */
public interface ValueSerializer<T> {

    /**
     * @param value An unverified, untrusted string representing the value
     * @return Has to return null if the value is untrusted or could not be deserialized
     */
    @Nullable
    T deserialize(String value);

    /**
     * @param value A verified, trusted data object
     * @return Has to return null if the value is untrusted/unverified or could not be serialized
     */
    @Nullable
    String serialize(T value);
}
