// Stand-in for the game's SoundManager: the registry of sound events in front of the sound engine.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.neoforged.fml.ModList;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"),
            ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    public SoundManager() {
        this.soundEngine = new SoundEngine(this);
    }

    /** Registers one sound event, as the resource reload does for each event of a sounds.json. */
    public void registerEvent(WeighedSoundEvents events) {
        registry.put(events.getLocation(), events);
    }

    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    /**
     * The resource reload: every loaded mod's assets/<mod id>/sounds.json (from the class path) fills the
     * registry, a sound's range being its attenuation_distance (16 when absent), then the sound engine is
     * (re)opened.
     */
    public void reload() {
        ModList.get().forEachModContainer((namespace, mod) -> {
            InputStream json = SoundManager.class.getResourceAsStream("/assets/" + namespace + "/sounds.json");
            if (json == null) return;
            try (InputStreamReader reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
                JsonObject sounds = JsonParser.parseReader(reader).getAsJsonObject();
                for (String event : sounds.keySet()) {
                    WeighedSoundEvents events = new WeighedSoundEvents(ResourceLocation.fromNamespaceAndPath(namespace, event), null);
                    for (JsonElement entry : sounds.getAsJsonObject(event).getAsJsonArray("sounds")) {
                        JsonObject sound = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
                        // Only the name and attenuation_distance are read: volume, pitch, weight,
                        // stream, preload and type stay 1, 1, 1, false, false and FILE, and the
                        // subtitle null, where the game reads each from sounds.json.
                        events.addSound(new Sound(ResourceLocation.parse(entry.isJsonObject() ? sound.get("name").getAsString() : entry.getAsString()),
                                ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false,
                                sound.has("attenuation_distance") ? sound.get("attenuation_distance").getAsInt() : 16));
                    }
                    registerEvent(events);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        soundEngine.reload();
    }

    public void play(SoundInstance sound) { soundEngine.play(sound); }

    public void stop(SoundInstance sound) { soundEngine.stop(sound); }

    public void stop() { soundEngine.stopAll(); }

    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }

    public void tick(boolean paused) { soundEngine.tick(paused); }

    public ListenerTransform getListenerTransform() { return soundEngine.getListenerTransform(); }

    public void destroy() { soundEngine.destroy(); }
}
