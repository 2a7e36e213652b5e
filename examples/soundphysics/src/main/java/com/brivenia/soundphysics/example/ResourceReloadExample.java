package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.propagation.presentation.PreparedBoomBank;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** The game's resource reload: the loader collects the mod's reload listeners and runs them over the packs. */
final class ResourceReloadExample {
    private ResourceReloadExample() {
    }

    static void run() {
        var mod = ModList.get().getModContainerById(SoundPhysicsMod.MODID).orElseThrow();
        List<PreparableReloadListener> listeners =
                mod.getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners();
        listeners.forEach(listener -> listener.reload(Minecraft.getInstance().getResourceManager()));
        PreparedBoomBank.Diagnostics boom = PreparedBoomBank.INSTANCE.diagnostics();
        System.out.println("Resource reload: listeners=" + listeners.size()
                + ", static signal epoch=" + StaticSignalResources.reloadEpoch()
                + ", boom bank generation=" + boom.generation());
    }
}
