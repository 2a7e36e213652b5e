// Stand-in for NeoForge's RegisterKeyMappingsEvent: posted on each mod's bus so mods add their key mappings to
// the game's options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The mappings registered so far, for the game's options. */
    public List<KeyMapping> getMappings() {
        return List.copyOf(mappings);
    }
}
