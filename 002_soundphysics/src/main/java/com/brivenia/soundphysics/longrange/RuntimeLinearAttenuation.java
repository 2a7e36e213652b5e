/*
 * Computes a linear distance gain for an emitter. The maximum distance is divided by the emitter's
 * attenuation factor to get a falloff distance. Gain stays 1 up to half of that distance, then
 * falls in a straight line to 0 at the full falloff distance.
 */
package com.brivenia.soundphysics.longrange;

/** Linear distance attenuation: full gain up to half the scaled maximum distance, silent at the maximum. */
public final class RuntimeLinearAttenuation {
	private RuntimeLinearAttenuation() {}

	public static Parameters parameters(double maxDistance, double emitterAttenuation) {
		// Non-finite or non-positive inputs yield zero distances, which gain treats as silent.
		if (!Double.isFinite(maxDistance) || maxDistance <= 0.0 || !Double.isFinite(emitterAttenuation) || emitterAttenuation <= 0.0) {
			return new Parameters(0.0, 0.0, 1.0);
		}
		double falloffDistance = maxDistance / emitterAttenuation;
		// Guards the quotient, which overflows to infinity when the attenuation is tiny.
		if (!Double.isFinite(falloffDistance) || falloffDistance <= 0.0) {
			return new Parameters(0.0, 0.0, 1.0);
		}
		return new Parameters(falloffDistance / 2.0, falloffDistance, 1.0);
	}

	public static double gain(double distance, double maxDistance, double emitterAttenuation) {
		Parameters parameters = parameters(maxDistance, emitterAttenuation);
		if (!Double.isFinite(distance) || distance < 0.0 || parameters.maximumDistance() <= 0.0) {
			return 0.0;
		}
		if (distance <= parameters.referenceDistance()) {
			return 1.0;
		}
		if (distance >= parameters.maximumDistance()) {
			return 0.0;
		}
		double width = parameters.maximumDistance() - parameters.referenceDistance();
		if (width <= 0.0) {
			return 0.0;
		}
		// Example: maxDistance 64 and attenuation 1 give reference 32 and maximum 64, so distance
		// 48 gives 1 - 16/32 = 0.5.
		double gain = 1.0 - parameters.rolloff() * (distance - parameters.referenceDistance()) / width;
		return Math.max(0.0, Math.min(1.0, gain));
	}

	public record Parameters(double referenceDistance, double maximumDistance, double rolloff) {
	}
}
