/*
 * Splits the high-frequency loss of a portal path between OpenAL Soft's native air absorption and
 * an explicit HF gain. resolve computes the loss exponent the path should have from its physical
 * length plus excess. It then lowers the requested native air factor so the native exponent at the
 * image distance does not exceed that exponent, and puts the remainder into the submitted HF. The
 * backend convention decides whether native air taken off the source must later be restored on the
 * auxiliary sends through preserveSendHf.
 */
package com.brivenia.soundphysics.multipath;

import java.util.Locale;

import net.minecraft.util.Mth;

/** Resolves the per-send HF budget for a portal path against the native OpenAL air absorption. */
public final class PhysicalPortalSpectralTransport {
	public static final double OPENAL_SOFT_AIR_GAIN_PER_METER = 0.99426001310348510742187500d;

	private PhysicalPortalSpectralTransport() {
	}

	/**
	 * Which OpenAL Soft air-absorption behaviour the backend follows; only supported values let
	 * resolve produce an authoritative result.
	 */
	public enum NativeAirConvention {
		UNKNOWN(false, false),
		// Source air absorption is not treated as affecting the auxiliary sends.
		SOFT_1_23(true, false),
		// Source air absorption also affects the auxiliary sends.
		SOFT_1_24(true, true);

		final boolean supported;
		final boolean sourceAirAffectsSends;

		NativeAirConvention(boolean supported, boolean sourceAirAffectsSends) {
			this.supported = supported;
			this.sourceAirAffectsSends = sourceAirAffectsSends;
		}

		/**
		 * The renderer name must match exactly and the version is matched by substring, so a null
		 * version or any other release line maps to UNKNOWN.
		 */
		public static NativeAirConvention from(String renderer, String version) {
			if (!"OpenAL Soft".equals(renderer) || version == null) {
				return UNKNOWN;
			}
			if (version.contains("ALSOFT 1.23.")) {
				return SOFT_1_23;
			}
			if (version.contains("ALSOFT 1.24.")) {
				return SOFT_1_24;
			}
			return UNKNOWN;
		}
	}

	/**
	 * When authoritative is false, only sanitized inputs are filled in; spectral distance,
	 * exponents, residual and submitted HF are zero, and reason tells an unsupported backend from
	 * invalid inputs.
	 */
	public record Result(
			boolean authoritative,
			String reason,
			double physicalDistance,
			double internalLength,
			double excessLength,
			double spectralDistance,
			double imageDistance,
			double reference,
			double rolloff,
			double metersPerUnit,
			double baseAir,
			double requestedNativeAir,
			float submittedNativeAir,
			double desiredExponent,
			double nativeExponent,
			double removedSendExponent,
			double residualHf,
			double intrinsicHf,
			float submittedHf) {

		/** The submitted HF combined with the native air absorption that is applied on top of it. */
		public double effectiveHfModel() {
			return submittedHf * Math.pow(OPENAL_SOFT_AIR_GAIN_PER_METER, nativeExponent);
		}
	}

	public static Result resolve(double physicalDistance, double internalLength, double excessLength,
			double imageDistance, double reference, double rolloff, double metersPerUnit, double baseAir,
			double requestedAir, double intrinsicHf, NativeAirConvention convention) {
		if (convention == null) {
			convention = NativeAirConvention.UNKNOWN;
		}
		// Excess length may be negative because it is clamped to zero below; the other numeric
		// inputs must be finite and non-negative.
		boolean finite = convention.supported && finiteNonNegative(physicalDistance) && finiteNonNegative(internalLength)
				&& Double.isFinite(excessLength) && finiteNonNegative(imageDistance) && finiteNonNegative(reference)
				&& finiteNonNegative(rolloff) && finiteNonNegative(metersPerUnit) && finiteNonNegative(baseAir)
				&& finiteNonNegative(requestedAir) && finiteNonNegative(intrinsicHf);
		double safeIntrinsicHf = Double.isFinite(intrinsicHf) ? Mth.clamp(intrinsicHf, 0.0, 1.0) : 0.0;
		double safeRequestedAir = Double.isFinite(requestedAir) ? Mth.clamp(requestedAir, 0.0, 10.0) : 0.0;
		if (!finite) {
			return new Result(false, convention.supported ? "native_controls_unavailable" : "unsupported_backend",
					finite(physicalDistance), finite(internalLength), finite(excessLength), 0.0, finite(imageDistance),
					finite(reference), finite(rolloff), finite(metersPerUnit), finite(baseAir), safeRequestedAir,
					(float) safeRequestedAir, 0.0, 0.0, 0.0, 0.0, safeIntrinsicHf, 0f);
		}

		// Spectral loss follows the physical path plus any excess length, not the image distance.
		double spectralDistance = Math.min(1_000_000_000.0, physicalDistance + Math.max(0.0, excessLength));
		// Example: physical 10, excess 2, image 30, reference 2, rolloff 1, meters per unit 1,
		// base and requested air 1 give desired 10, original native 28 and unit air 28.
		double desired = exponent(spectralDistance, reference, rolloff, metersPerUnit, Mth.clamp(baseAir, 0.0, 10.0));
		double originalNative = exponent(imageDistance, reference, rolloff, metersPerUnit, safeRequestedAir);
		double unitAir = exponent(imageDistance, reference, rolloff, metersPerUnit, 1.0);
		// In the example 28 exceeds 10, so submitted air becomes min(1, 10/28), about 0.357; when
		// native air already falls short of desired, requested air is kept.
		float submittedAir = (float) (originalNative <= desired || unitAir <= 0.0
				? safeRequestedAir : Math.min(safeRequestedAir, desired / unitAir));
		// Step down one ulp if the float cast made the native exponent overshoot the desired one.
		if (exponent(imageDistance, reference, rolloff, metersPerUnit, submittedAir) > desired && submittedAir > 0f) {
			submittedAir = Math.nextDown(submittedAir);
		}
		// Recomputed from the float actually submitted, so residual and effectiveHfModel match
		// what the backend applies.
		double appliedNative = exponent(imageDistance, reference, rolloff, metersPerUnit, submittedAir);
		// With requested air 0 the native exponent is 0 and the whole desired loss lands here,
		// then scales intrinsicHf into submittedHf.
		double residual = Math.pow(OPENAL_SOFT_AIR_GAIN_PER_METER, Math.max(0.0, desired - appliedNative));
		// For SOFT_1_24 the example records 28 - 10 = 18 as removed from the sends, since lowering
		// source air also lowered send absorption; SOFT_1_23 records 0.
		return new Result(true, convention.name().toLowerCase(java.util.Locale.ROOT) + "_efx_default",
				physicalDistance, internalLength, Math.max(0.0, excessLength), spectralDistance, imageDistance,
				reference, rolloff, metersPerUnit,
				baseAir, safeRequestedAir, submittedAir, desired, appliedNative,
				convention.sourceAirAffectsSends ? Math.max(0.0, originalNative - appliedNative) : 0.0,
				residual, safeIntrinsicHf, (float) (safeIntrinsicHf * residual));
	}

	/**
	 * Reapplies the removed send exponent using the confirmed air gain.
	 * Returns zero when the confirmed gain is not finite or lies outside [0, 1].
	 */
	public static float preserveSendHf(float requestedSendHf, double removedSendExponent, float confirmedRestoredAirFactor) {
		if (removedSendExponent <= 0.0) {
			return requestedSendHf;
		}
		if (!Float.isFinite(confirmedRestoredAirFactor) || confirmedRestoredAirFactor < 0f
				|| confirmedRestoredAirFactor > 1f) {
			return 0f;
		}
		// For example a confirmed factor of 0.5 with a removed exponent of 2 scales the send HF by
		// 0.25.
		return (float) (requestedSendHf * Math.pow(confirmedRestoredAirFactor, removedSendExponent));
	}

	private static double exponent(double distance, double reference, double rolloff, double units, double air) {
		// No loss inside the reference distance or when any factor is zero; beyond it the exponent
		// grows linearly with the distance past reference, capped at one million.
		if (rolloff == 0.0 || units == 0.0 || air == 0.0 || distance <= reference) {
			return 0.0;
		}
		return Math.min(1_000_000.0, (distance - reference) * rolloff * units * air);
	}

	private static boolean finiteNonNegative(double value) {
		return Double.isFinite(value) && value >= 0.0;
	}

	private static double finite(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}
}
