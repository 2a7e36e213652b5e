// Stand-in for NeoForge's RegisterClientReloadListenersEvent: posted on each mod's bus while the client starts so
// mods add the listeners the game runs on every resource reload.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered so far, for the game's resource reload. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
