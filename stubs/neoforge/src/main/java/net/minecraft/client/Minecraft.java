// Stand-in for the game's Minecraft: the client singleton holding the level, the player and the game thread.
package net.minecraft.client;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public class Minecraft {
    private static Minecraft instance;
    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    /** The game's working folder (the process's working directory here). */
    public final Path gameDirectory = Path.of("").toAbsolutePath();
    private final Thread gameThread = Thread.currentThread();
    @Nullable private Entity cameraEntity;
    private boolean paused;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Made on first call in this stub; the game's instance exists before any mod code runs.
        if (instance == null) new Minecraft();
        return instance;
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /**
     * Makes next the client's level, as joining a world or changing dimension does; null leaves it, as a
     * disconnect does. As NeoForge does, the new level's load is posted on the game bus first (the game posts it
     * as it makes the level), then the old level's unload.
     */
    public void setLevel(@Nullable ClientLevel next) {
        if (next != null) NeoForge.EVENT_BUS.post(new LevelEvent.Load(next));
        if (level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        level = next;
    }

    public boolean isPaused() { return paused; }

    @Nullable
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    /**
     * Always false here, even where the game runs an integrated server.
     */
    public boolean hasSingleplayerServer() { return false; }

    /** The connection to a server; none in the stand-in. */
    @Nullable
    public ClientPacketListener getConnection() { return null; }

    // The sound manager (and its engine) is made on first use; its library opens when the engine reloads.
    @Nullable private net.minecraft.client.sounds.SoundManager soundManager;

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        if (soundManager == null) soundManager = new net.minecraft.client.sounds.SoundManager();
        return soundManager;
    }

    // Resources come from the classpath's assets/<namespace>/<path>, as the packs would hold them.
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return location -> {
            java.io.InputStream in = Minecraft.class.getResourceAsStream("/assets/" + location.getNamespace() + "/" + location.getPath());
            if (in == null) throw new java.io.FileNotFoundException(location.toString());
            return in;
        };
    }

    // The GUI: a window of 854x480 pixels at GUI scale 2, the open screen, the font, toasts and clipboard.
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final ToastComponent toasts = new ToastComponent();
    @Nullable public Screen screen;

    public ToastComponent getToasts() { return toasts; }

    // The window's framebuffer (854x480); nothing renders into it here.
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(854, 480);

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** Closes the open screen and opens the new one (null shows the game) at the window's GUI size. */
    public void setScreen(@Nullable Screen next) {
        // With next null and no level, the game opens the title screen instead; this stub shows
        // nothing.
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }
}
