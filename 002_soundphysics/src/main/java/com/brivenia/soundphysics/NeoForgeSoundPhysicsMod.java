package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.config.SpraConfigCatalog;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.integration.ClothConfigIntegration;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSoundscapeMixClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSteamChuffClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;
import com.brivenia.soundphysics.integration.create.network.CreateTrainNetwork;
import com.brivenia.soundphysics.integration.create.server.CreateStationaryWhistleServer;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.brivenia.soundphysics.integration.dh.NeoForgeDistantHorizonsClassLoader;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.presentation.BoomRuntime;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;
import com.brivenia.soundphysics.utils.LevelAccessUtils;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The mod's start on NeoForge: migrates and loads the configs, joins config reloads to the mod's
 * lifecycle, registers the config screen and the mod's event handlers.
 */
@Mod(SoundPhysicsMod.MODID)
public class NeoForgeSoundPhysicsMod extends SoundPhysicsMod {

    public NeoForgeSoundPhysicsMod(IEventBus modEventBus, ModContainer container) {
        init();
        // Every config reload reaches the lifecycle coordinator with the reload generation, the
        // propagation switch, the speed of sound, the quality change (null for a material edit)
        // and whether the reload is broad.
        SoundPhysicsConfig.setReloadListener((config, qualityChange) -> {
            boolean broad = broadReload(qualityChange);
            SpraLifecycleCoordinator.onConfigurationReload(SoundPhysicsConfig.clientReloadGeneration(),
                    config.acousticPropagationEnabled.get(), config.acousticSpeedOfSound.get(), qualityChange, broad);
        });
        // The mod list opens the config screen through this extension point.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> ClothConfigIntegration.configScreen(parent));

        // Handlers, on the mod bus (modEventBus) and the game bus (NeoForge.EVENT_BUS); each part adds its lines here.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> LevelAccessUtils.onClientTick(Minecraft.getInstance()));
        NeoForgeDistantHorizonsClassLoader.install();
        // World changes, disconnects and client resets reach the lifecycle coordinator.
        NeoForgeClientLifecycle.install();
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, NeoForgeClientLifecycle::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, NeoForgeClientLifecycle::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, NeoForgeClientLifecycle::onLevelLoad);
        // Ships (Sable): acoustic spaces, propeller and thruster propagation, windrush; the propulsion addon checks itself.
        if (ModList.get().isLoaded("sable")) SableAcousticIntegration.init();
        // Called unconditionally; unlike Sable, the check for the addon happens inside init().
        CreatePropulsionCompatibility.init();
        // Openings: the finite portal owner work and the renderer's maintenance on the audio thread, once a tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            // One handler runs both, so the portal tick always comes before the maintenance
            // scheduled in the same client tick.
            FinitePortalRuntime.tick();
            MultipathAudioRenderer.scheduleEarlyMaintenance();
        });
        // Sonic booms hold their timing while the game is paused.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> BoomRuntime.pause(Minecraft.getInstance().isPaused(), System.nanoTime()));
        // A resource reload renews the static signal sounds, the prepared sonic boom bank and the thruster signals' sounds.
        modEventBus.addListener(RegisterClientReloadListenersEvent.class, event -> event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> {
                    // The three renewals run in this order on every resource reload; the boom bank
                    // and the thruster signals take the new manager and the client's sound
                    // manager.
                    StaticSignalResources.resourceReloaded();
                    BoomRuntime.resourcesReloaded(manager, Minecraft.getInstance().getSoundManager());
                    ThrusterSignalBridge.resources(manager, Minecraft.getInstance().getSoundManager());
                }));
        // Flight recorder keys, tick and shutdown, and the client commands.
        modEventBus.addListener(RegisterKeyMappingsEvent.class, SpraFlightRecorderService::registerKeys);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, SpraFlightRecorderService::onClientTick);
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class, SpraFlightRecorderService::onGameShuttingDown);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, event -> SpraClientCommands.register(event.getDispatcher()));
        // Create trains, whistles and contraptions, only with Create loaded; the soundscape mix begins before the
        // train clients and finishes after them.
        if (ModList.get().isLoaded("create")) {
            // Payload handlers are registered only when Create is loaded, so the train network
            // exists only alongside Create.
            modEventBus.addListener(RegisterPayloadHandlersEvent.class, CreateTrainNetwork::register);
            // HIGHEST runs the mix's begin ahead of every normal-priority client tick listener,
            // including those registered earlier outside this block.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ClientTickEvent.Post.class, CreateTrainSoundscapeMixClient::onBeginClientTick);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateTrainLongRangeClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateTrainSteamChuffClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateTrainWhistleClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateTrainStopClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateStationaryWhistleClient::onClientTick);
            // LOWEST puts the finish after every higher-priority client tick listener, whatever
            // their registration order.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientTickEvent.Post.class, CreateTrainSoundscapeMixClient::onFinishClientTick);
            // The stationary whistle's server side runs on the server tick, not the client's.
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, CreateStationaryWhistleServer::onServerTick);
            // Contraption acoustics need both Create and a supported train compatibility; whether
            // Sable is loaded is passed in.
            if (CreateTrainCompatibility.supported()) CreateContraptionAcousticIntegration.init(ModList.get().isLoaded("sable"));
        }
    }

    /**
     * A material edit (no quality change) or a changed entry outside the quality entries reaches
     * every participant; a change of quality entries only reaches those interested in it.
     */
    static boolean broadReload(QualityConfiguration.Change qualityChange) {
        // A null change (a material edit) is always broad; otherwise broad only if a changed key
        // belongs to a catalog entry outside the QUALITY scope. A change touching only
        // quality-scoped keys gives false.
        return qualityChange == null || SpraConfigCatalog.ENTRIES.stream()
                .anyMatch(d -> d.scope() != SpraConfigCatalog.Scope.QUALITY && qualityChange.featureKeys().contains(d.key()));
    }

    @Override
    public Path getConfigFolder() {
        // The configs live in the loader's config directory.
        return FMLPaths.CONFIGDIR.get();
    }
}
