// Stand-in for NeoForge's GameShuttingDownEvent: posted on the game bus when the game closes.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
