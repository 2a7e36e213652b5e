package com.brivenia.soundphysics.longrange;

/**
 * The revision advances on every observed property change; the activation epoch
 * advances only on an observed inactive-to-active transition.
 */
public record StationaryWhistleState(
	StationaryWhistleKey key,
	int revision,
	long activationEpoch,
	int size,
	int extensionPitch,
	boolean active,
	long serverTick
) {
	/**
	 * Uses the same ranges as StationaryWhistleLifecycle.observe, which filters inputs first;
	 * revision starts at 1, so 0 is invalid.
	 */
	public StationaryWhistleState {
		if (key == null || revision <= 0 || activationEpoch < 0L || size < 0 || size > 2
			|| extensionPitch < 0 || extensionPitch > 24
			|| serverTick < 0L) {
			throw new IllegalArgumentException("Invalid stationary whistle state");
		}
	}
}
