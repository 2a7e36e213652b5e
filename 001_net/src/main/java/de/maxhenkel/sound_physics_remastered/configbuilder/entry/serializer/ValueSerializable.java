package de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a value as serializable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValueSerializable {

    /**
     * Defines the serializer used by the config system.
     */
    Class<? extends ValueSerializer<?>> value();

}
