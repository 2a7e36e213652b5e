// Stand-in for the game's SoundEvent: a sound id with an optional fixed hearing range.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final float fixedRange;

    private SoundEvent(ResourceLocation location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Float.NaN); }

    public ResourceLocation getLocation() { return location; }

    /** Variable-range events are heard 16 blocks per unit of volume above 1. */
    public float getRange(float volume) {
        return Float.isNaN(fixedRange) ? (volume > 1.0F ? 16.0F * volume : 16.0F) : fixedRange;
    }
}
