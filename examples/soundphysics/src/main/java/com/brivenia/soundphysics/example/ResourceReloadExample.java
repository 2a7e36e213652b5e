package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.propagation.presentation.PreparedBoomBank;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * The game's resource reload: the sound manager reads every sounds.json, then the loader collects the mod's
 * reload listeners and runs them over the packs. The sound engine the reload opened is closed at the end.
 */
final class ResourceReloadExample {
    private ResourceReloadExample() {
    }

    static void run() throws InterruptedException {
        // The sound manager reloads first, so every sounds.json is read before the mod's listeners
        // run.
        Minecraft.getInstance().getSoundManager().reload();
        var mod = ModList.get().getModContainerById(SoundPhysicsMod.MODID).orElseThrow();
        List<PreparableReloadListener> listeners =
                mod.getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners();
        // Each listener is run over the current resource manager.
        listeners.forEach(listener -> listener.reload(Minecraft.getInstance().getResourceManager()));
        // The boom bank decodes its sounds on a background job; it refuses the silent placeholders.
        while (PreparedBoomBank.INSTANCE.diagnostics().jobs() > 0) Thread.sleep(10);
        // Diagnostics are read only once the background jobs have reached zero, so generation and
        // last failure reflect the finished decode.
        PreparedBoomBank.Diagnostics boom = PreparedBoomBank.INSTANCE.diagnostics();
        System.out.println("Resource reload: listeners=" + listeners.size()
                + ", static signal epoch=" + StaticSignalResources.reloadEpoch()
                + ", boom bank generation=" + boom.generation() + ", last failure=" + boom.lastFailure());
        // Closes the sound engine that the reload opened.
        Minecraft.getInstance().getSoundManager().destroy();
    }
}
