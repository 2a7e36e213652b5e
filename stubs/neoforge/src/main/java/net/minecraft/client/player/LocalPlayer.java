// Stand-in for the game's LocalPlayer: the client's own player entity.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    /**
     * Fixed name here; the game uses the user's profile.
     */
    private final GameProfile gameProfile = new GameProfile(getUUID(), "Player");

    public LocalPlayer(ClientLevel level) { super(level, 0.6F, 1.8F, 1.62F); }

    public GameProfile getGameProfile() { return gameProfile; }

    /** Shows a message in chat (the console here), or above the hotbar when overlay is set. */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
