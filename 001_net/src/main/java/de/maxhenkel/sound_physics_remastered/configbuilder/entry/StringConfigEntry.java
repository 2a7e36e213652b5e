/*
 * A string entry kept exactly as it is read.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

public class StringConfigEntry extends AbstractConfigEntry<String> {

    private static final ValueSerializer<String> SERIALIZER = new ValueSerializer<>() {
        @Override
        public String deserialize(String value) {
            // Never returns null, so any text in the file, even an empty one after reload's trim,
            // replaces the default.
            return value;
        }

        @Override
        public String serialize(String value) {
            // No conversion here; escaping is done by CommentedProperties when it saves.
            return value;
        }
    };

    public StringConfigEntry(CommentedPropertyConfig config, String key, String def, String... comments) {
        super(config, key, def, comments);
    }

    @Override
    public ValueSerializer<String> getSerializer() {
        return SERIALIZER;
    }
}
