// Stand-in for the game's Toast: a small notification shown in the corner of the screen.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
