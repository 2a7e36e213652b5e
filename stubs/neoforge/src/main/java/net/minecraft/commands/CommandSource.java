// Stand-in for the game's CommandSource: what receives a command's feedback (a player's chat, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
