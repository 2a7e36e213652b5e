package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

/**
 * An enum entry stored by constant name; a name is matched ignoring case.
 */
public class EnumConfigEntry<E extends Enum<E>> extends AbstractConfigEntry<E> {

    private final ValueSerializer<E> serializer;

    public EnumConfigEntry(CommentedPropertyConfig config, String key, E def, String... comments) {
        super(config, key, def, comments);
        Class<E> type = def.getDeclaringClass();
        this.serializer = new ValueSerializer<>() {
            @Override
            public E deserialize(String value) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(value)) {
                        return constant;
                    }
                }
                return null;
            }

            @Override
            public String serialize(E value) {
                return value.name();
            }
        };
    }

    @Override
    public ValueSerializer<E> getSerializer() {
        return serializer;
    }
}
