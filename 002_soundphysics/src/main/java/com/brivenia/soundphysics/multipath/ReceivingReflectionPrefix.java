/*
 * Holds the receiver-side leg of a portal reflection together with the scene versions, material
 * generation and revocation state it was computed under, so callers can test whether it may still
 * be reused. nativeCurrent checks only global state, and current adds the scene and receiver
 * checks.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;

import net.minecraft.world.phys.Vec3;

/** Receiver-specific prefix of a portal reflection path. */
public record ReceivingReflectionPrefix(
		String mouthId,
		String domain,
		String receivingSpace,
		Vec3 source,
		Vec3 mouth,
		Vec3 receivingPoint,
		Vec3 listener,
		long topology,
		long pose,
		long materialGeneration,
		double length,
		double amplitude,
		double lowFrequency,
		double highFrequency,
		String sourceGroup,
		long ownerEpoch,
		FinitePortalRuntime.ReflectionAuthority nativeAuthority) {
	public ReceivingReflectionPrefix(
			String mouthId,
			String domain,
			String receivingSpace,
			Vec3 source,
			Vec3 mouth,
			Vec3 receivingPoint,
			Vec3 listener,
			long topology,
			long pose,
			long materialGeneration,
			double length,
			double amplitude,
			double lowFrequency,
			double highFrequency,
			String sourceGroup,
			long ownerEpoch) {
		// Without an authority object, nativeCurrent falls back to comparing ownerEpoch with the
		// runtime's revocation epoch.
		this(mouthId, domain, receivingSpace, source, mouth, receivingPoint, listener, topology, pose,
				materialGeneration, length, amplitude, lowFrequency, highFrequency, sourceGroup, ownerEpoch, null);
	}

	public ReceivingReflectionPrefix(
			String mouthId,
			String domain,
			String receivingSpace,
			Vec3 source,
			Vec3 mouth,
			Vec3 receivingPoint,
			Vec3 listener,
			long topology,
			long pose,
			long materialGeneration,
			double length,
			double amplitude,
			double lowFrequency,
			double highFrequency) {
		// Captures the revocation epoch at construction, so the prefix stays current until that
		// epoch changes; the null source group skips the source observation check.
		this(mouthId, domain, receivingSpace, source, mouth, receivingPoint, listener, topology, pose,
				materialGeneration, length, amplitude, lowFrequency, highFrequency, null,
				FinitePortalRuntime.reflectionRevocationEpoch());
	}

	public boolean nativeCurrent() {
		return (nativeAuthority == null
				? ownerEpoch == FinitePortalRuntime.reflectionRevocationEpoch()
				: nativeAuthority.current())
				&& materialGeneration == SoundPhysicsConfig.clientReloadGeneration()
				&& (sourceGroup == null || PropellerPortalSourceObservation.currentForReflection(
						sourceGroup, FinitePortalRuntime.reflectionOwnerTick()));
	}

	/**
	 * Listener match uses Vec3 equality, so any change in receiver position rejects the prefix, as
	 * do a zero or non-finite amplitude and a negative or non-finite length.
	 */
	public boolean current(AcousticScene scene, Vec3 receiver) {
		return nativeCurrent()
				&& domain.equals(scene.acousticDomainKey().diagnosticName())
				&& topology == scene.acousticTopologyVersion()
				&& pose == scene.acousticVersion()
				&& materialGeneration == SoundPhysicsConfig.clientReloadGeneration()
				&& listener.equals(receiver)
				&& amplitude > 0.0 && Double.isFinite(amplitude)
				&& Double.isFinite(length) && length >= 0.0;
	}
}
