// Stand-in for the Create mod's AllSoundEvents: its sound entries, registered under the "create" namespace.
package com.simibubi.create;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AllSoundEvents {
    public static final SoundEntry
            WHISTLE_HIGH = new SoundEntry("whistle_high", SoundSource.RECORDS),
            WHISTLE_MEDIUM = new SoundEntry("whistle_medium", SoundSource.RECORDS),
            WHISTLE_LOW = new SoundEntry("whistle_low", SoundSource.RECORDS),
            WHISTLE_TRAIN = new SoundEntry("whistle_train", SoundSource.RECORDS),
            WHISTLE_TRAIN_LOW = new SoundEntry("whistle_train_low", SoundSource.RECORDS),
            STEAM = new SoundEntry("steam", SoundSource.NEUTRAL);

    /** One named sound of the mod with its category. */
    public static class SoundEntry {
        private final SoundEvent event;
        private final SoundSource category;

        SoundEntry(String name, SoundSource category) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
            // Registers when the class loads; Create registers its sounds during the registry
            // event.
            this.event = BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
            this.category = category;
        }

        public SoundEvent getMainEvent() { return event; }

        /** Plays for the local listener; a non-attenuated sound is heard at full volume at any distance. */
        public void playAt(Level level, Vec3 pos, float volume, float pitch, boolean fade) {
            level.playLocalSound(pos.x, pos.y, pos.z, event, category, volume, pitch, fade);
        }
    }
}
