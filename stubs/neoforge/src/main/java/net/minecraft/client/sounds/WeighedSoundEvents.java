// Stand-in for the game's WeighedSoundEvents: the weighted list of sounds one event can play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    @Nullable
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public ResourceLocation getLocation() { return location; }

    public void addSound(Sound sound) { list.add(sound); }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : list) weight += sound.getWeight();
        return weight;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound sound : list) {
            pick -= sound.getWeight();
            // A SOUND_EVENT entry is returned as it is; the game follows it into the named event
            // and picks from there.
            if (pick < 0) return sound;
        }
        return SoundManager.EMPTY_SOUND;
    }
}
