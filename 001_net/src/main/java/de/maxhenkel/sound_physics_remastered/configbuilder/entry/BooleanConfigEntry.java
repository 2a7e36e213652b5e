/*
 * A boolean entry stored as true or false; case is ignored on reading.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

public class BooleanConfigEntry extends AbstractConfigEntry<Boolean> {

    private static final ValueSerializer<Boolean> SERIALIZER = new ValueSerializer<>() {
        @Override
        public Boolean deserialize(String value) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
            // Any other text, such as 'yes' or '1', gives null, which reload replaces with the
            // default.
            return value.equalsIgnoreCase("false") ? false : null;
        }

        @Override
        public String serialize(Boolean value) {
            // Writes lower case, so 'TRUE' in the file comes back as 'true'.
            return String.valueOf(value);
        }
    };

    public BooleanConfigEntry(CommentedPropertyConfig config, String key, Boolean def, String... comments) {
        super(config, key, def, comments);
    }

    @Override
    public ValueSerializer<Boolean> getSerializer() {
        return SERIALIZER;
    }
}
