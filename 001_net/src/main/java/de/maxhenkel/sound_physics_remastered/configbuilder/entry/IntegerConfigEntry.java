/*
 * An integer entry parsed in decimal by Integer.parseInt; reload passes each parsed value through
 * fix, which clamps it into min..max.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

import javax.annotation.Nonnull;

/**
 * An integer entry; values outside min..max are clamped.
 */
public class IntegerConfigEntry extends AbstractConfigEntry<Integer> implements RangedConfigEntry<Integer> {

    private static final ValueSerializer<Integer> SERIALIZER = new ValueSerializer<>() {
        @Override
        public Integer deserialize(String value) {
            try {
                // Text with a decimal point, such as '3.0', or beyond int range throws, so it
                // gives null and the default rather than a clamped value.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String serialize(Integer value) {
            return String.valueOf(value);
        }
    };

    private final int min;
    private final int max;

    public IntegerConfigEntry(CommentedPropertyConfig config, String key, Integer def, int min, int max, String... comments) {
        super(config, key, def, comments);
        this.min = min;
        this.max = max;
    }

    @Override
    protected Integer fix(Integer value) {
        // Example with min 1 and max 10: 0 becomes 1, 42 becomes 10, and 5 stays. Only parsed
        // values reach this; the default does not.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public ValueSerializer<Integer> getSerializer() {
        return SERIALIZER;
    }

    @Nonnull
    @Override
    public Integer getMin() {
        return min;
    }

    @Nonnull
    @Override
    public Integer getMax() {
        return max;
    }
}
