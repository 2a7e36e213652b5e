package com.brivenia.soundphysics.propeller;

/**
 * Audio metadata carried beside a propeller spatial baseline.
 *
 * @param sailCount sail count of the propeller.
 * @param rpm rotation speed in RPM.
 * @param sizeFactor size-derived scale factor.
 * @param rpmFactor speed-derived scale factor.
 * @param computedMaxDistance computed maximum distance candidate.
 * @param sizeSource provenance of the size value.
 * @param rpmSource provenance of the RPM value.
 */
public record PropellerAudioProfile(
		int sailCount,
		double rpm,
		double sizeFactor,
		double rpmFactor,
		double computedMaxDistance,
		String sizeSource,
		String rpmSource) {
}
