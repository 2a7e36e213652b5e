// Stand-in for Forge's RegisterCapabilitiesEvent: posted on the mod bus; a registered type gets its one shared Capability handle.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
	public <T> void register(Class<T> type) {
		CapabilityManager.get(type.getName());
	}
}
