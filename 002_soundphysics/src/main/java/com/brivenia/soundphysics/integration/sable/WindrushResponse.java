/*
 * Turns a group's speed and block count into gain, pitch and audible range, smoothed over each
 * call. flowing has hysteresis: it switches on at speed 2.5 and off below 1.5 or when absent.
 * intensity ramps from speed 1.5 to 28; presence grows 0.12 per doubling of area, so area 64 gives
 * 1.72, capped at 1.8.
 */
package com.brivenia.soundphysics.integration.sable;

final class WindrushResponse {
	static final double MAX_RANGE = 96.0;

	double speed;
	double targetGain;
	double gain;
	double targetPitch = 0.82;
	double pitch = 0.82;
	double targetRange = 16.0;
	double range = 16.0;

	private boolean flowing;

	void update(double relativeAirSpeed, int area, double volume, boolean present) {
		this.speed = present && Double.isFinite(relativeAirSpeed) && relativeAirSpeed >= 0.0
			? relativeAirSpeed
			: 0.0;
		if (!present || speed < 1.5) {
			flowing = false;
		} else if (speed >= 2.5) {
			flowing = true;
		}
		double intensity = smooth((speed - 1.5) / 26.5);
		double presence = Math.min(1.8, 1.0 + 0.12 * Math.log(Math.max(1, area)) / Math.log(2.0));
		targetGain = flowing ? 0.38 * Math.pow(intensity, 1.35) * presence * volume : 0.0;
		targetPitch = 0.82 + 0.46 * intensity;
		// Range reaches 96 only when the area nears 256 blocks and the speed nears 60.
		targetRange = 16.0 + 48.0 * intensity + 32.0
			* smooth((area - 64) / 192.0)
			* smooth((speed - 36.0) / 24.0);
		// Gain rises faster than it falls.
		gain = approach(gain, targetGain, targetGain > gain ? 0.15 : 0.55);
		pitch = approach(pitch, targetPitch, 0.25);
		range = approach(range, targetRange, targetRange > range ? 0.2 : 0.55);
	}

	boolean audible() {
		return gain > 1.0e-4;
	}

	boolean settled() {
		return !flowing && gain <= 1.0e-4;
	}

	/**
	 * Exponential easing per 0.05-second step, where seconds is the time constant; 0.15 closes
	 * about 28% of the gap on each call.
	 */
	private static double approach(double current, double target, double seconds) {
		return current + (target - current) * -Math.expm1(-0.05 / seconds);
	}

	private static double smooth(double x) {
		x = Math.clamp(x, 0.0, 1.0);
		return x * x * (3.0 - 2.0 * x);
	}
}
