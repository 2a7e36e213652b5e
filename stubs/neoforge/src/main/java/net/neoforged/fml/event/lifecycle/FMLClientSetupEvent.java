// Stand-in for the loader's FMLClientSetupEvent: posted on each mod's bus once the client is set up.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
