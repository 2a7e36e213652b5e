// Stand-in for the game's ToastComponent: the queue of notifications waiting to be shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

public class ToastComponent {
    private final Deque<Toast> queued = new ArrayDeque<>();

    /**
     * Only queues the toast here; the game also shows it.
     */
    public void addToast(Toast toast) {
        queued.add(toast);
    }
}
