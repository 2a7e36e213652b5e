// Stand-in for the loader's FMLCommonSetupEvent: posted on each mod's bus during common setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
