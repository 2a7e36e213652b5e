// Stand-in for the event bus's Event: the base class of everything posted on a bus.
package net.neoforged.bus.api;

public abstract class Event {
}
