/*
 * A double entry parsed with Double.parseDouble; reload passes each parsed value through fix,
 * which clamps it into min..max.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder.entry;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedPropertyConfig;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.serializer.ValueSerializer;

import javax.annotation.Nonnull;

/**
 * A double entry; values outside min..max are clamped.
 */
public class DoubleConfigEntry extends AbstractConfigEntry<Double> implements RangedConfigEntry<Double> {

    private static final ValueSerializer<Double> SERIALIZER = new ValueSerializer<>() {
        @Override
        public Double deserialize(String value) {
            try {
                double parsed = Double.parseDouble(value);
                // NaN and infinities are refused: 'Infinity' parses but returns null, so the
                // default is used instead of a clamped bound.
                return Double.isFinite(parsed) ? parsed : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String serialize(Double value) {
            // Gives forms like '1.0' or '1.0E-4', both of which parseDouble reads back.
            return String.valueOf(value);
        }
    };

    private final double min;
    private final double max;

    public DoubleConfigEntry(CommentedPropertyConfig config, String key, Double def, double min, double max, String... comments) {
        super(config, key, def, comments);
        this.min = min;
        this.max = max;
    }

    @Override
    protected Double fix(Double value) {
        // Example with min 0 and max 1: 1.5 becomes 1.0, -2 becomes 0.0, and 0.3 stays. The
        // default is never passed through here.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public ValueSerializer<Double> getSerializer() {
        return SERIALIZER;
    }

    @Nonnull
    @Override
    public Double getMin() {
        return min;
    }

    @Nonnull
    @Override
    public Double getMax() {
        return max;
    }
}
