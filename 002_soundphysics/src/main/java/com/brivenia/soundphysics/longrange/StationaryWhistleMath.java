/*
 * Stateless functions that turn a listener's distance from a stationary whistle into admission,
 * update rate, amplitude, pitch and filter settings. A voice selector caps how many whistles play
 * at once. Amplitudes come from fixed distance tables read by interpolate, logarithmically for
 * direct gain and linearly for cutoff. Marker volumes divide a desired amplitude by a linear
 * falloff.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Constants and distance policy for stationary whistle emitters. */
public final class StationaryWhistleMath {
	public static final double ENTER_RANGE = 768.0;
	public static final double LEAVE_RANGE = 896.0;
	public static final int MAX_PER_PLAYER = 32;
	public static final int MAX_LOOP_VOICES = 4;
	public static final int MAX_CHIFF_VOICES = 2;
	public static final int FADE_TICKS = 8;
	private static final double DEFAULT_MAX_DISTANCE = 64.0;
	public static final double CHIFF_RATIO = 0.09;
	public static final double CHIFF_MARKER_RANGE = 256.0;
	private static final double[] DIRECT_DISTANCE = {
		0, 32, 64, 96, 128, 192, 256, 384, 512, 768
	};
	private static final double[] DIRECT_GAIN = {
		0.65, 0.42, 0.18, 0.09, 0.045, 0.018, 0.007, 0.0018, 0.00045, 0.0
	};
	private static final double[] CUTOFF_DISTANCE = {
		0, 32, 64, 128, 256, 384, 512, 768
	};
	private static final double[] CUTOFF = {
		1.0, 1.0, 0.90, 0.70, 0.45, 0.30, 0.20, 0.12
	};

	private StationaryWhistleMath() {
	}

	public static boolean admitted(boolean alreadyActive, double distance) {
		// Hysteresis: a whistle must come within 768 blocks to start but stays until beyond 896,
		// so a listener near the edge does not toggle it on every tick.
		return Double.isFinite(distance) && distance >= 0.0
			&& distance <= (alreadyActive ? LEAVE_RANGE : ENTER_RANGE);
	}

	/** Heartbeat interval in game ticks, longer at greater distance. */
	public static int heartbeatTicks(double distance) {
		if (!Double.isFinite(distance) || distance < 0.0) {
			return 20;
		}
		if (distance <= 256.0) {
			return 5;
		}
		return distance <= 512.0 ? 10 : 20;
	}

	public static double directAmplitude(double distance) {
		// Example: at 48, halfway between 32 (0.42) and 64 (0.18), the geometric blend gives about
		// 0.275. The last segment ends at 0, so there it falls back to linear.
		return interpolate(distance, DIRECT_DISTANCE, DIRECT_GAIN, true);
	}

	public static float pitch(int extensionPitch) {
		// Each pitch step lowers the pitch by a semitone, clamped to 0..24; a step of 12 gives
		// 0.5, one octave down.
		return (float) Math.pow(2.0, -Math.max(0, Math.min(24, extensionPitch)) / 12.0);
	}

	/** The smallest whistle size gets a raised chiff pitch. */
	public static float chiffPitch(int size, int extensionPitch) {
		float base = pitch(extensionPitch);
		return size == 0 ? base + 0.75F : base;
	}

	public static double nativeListenerPower(float nativeGain, double distance) {
		double gain = Float.isFinite(nativeGain) ? Math.max(0.0, nativeGain) : 0.0;
		// Fades linearly to 0 at 64 blocks, and the result is squared into power; gain 1 at
		// distance 32 gives 0.25.
		double atmospheric = Math.max(0.0, 1.0 - Math.max(0.0, distance) / DEFAULT_MAX_DISTANCE);
		double amplitude = gain * atmospheric;
		return amplitude * amplitude;
	}

	public static double markerVolume(double desiredAmplitude, double distance) {
		// Divides by the linear falloff over 768, floored at 0.0001 to avoid division by zero,
		// then clamps the result; desired 0.1 at distance 384 gives 0.2.
		double atmospheric = Math.max(0.0001,
			1.0 - Math.max(0.0, distance) / ENTER_RANGE);
		return Math.max(0.0, Math.min(1.0, desiredAmplitude / atmospheric));
	}

	/** Whistle-chiff remains paired to the same complementary whistle amplitude. */
	public static double chiffDirectAmplitude(double complementaryWhistleAmplitude, double distance) {
		if (!Double.isFinite(complementaryWhistleAmplitude) || complementaryWhistleAmplitude <= 0.0) {
			return 0.0;
		}
		// Example: at 160 the fade is halfway, and smoothstep eases 0.5 to 0.5, giving envelope
		// 0.625; on a 0.1 whistle that yields 0.1 * 0.09 * 0.625 ≈ 0.0056.
		double envelope = distance <= 128.0 ? 1.0
			: distance >= 224.0 ? 0.0
			: distance <= 192.0
				? smoothFade(distance, 128.0, 192.0, 1.0, 0.25)
				: smoothFade(distance, 192.0, 224.0, 0.25, 0.0);
		return complementaryWhistleAmplitude * CHIFF_RATIO * envelope;
	}

	/** The chiff marker range is bounded independently at 256 blocks. */
	public static double chiffMarkerVolume(double desiredAmplitude, double distance) {
		double clamped = Math.max(0.0, Math.min(CHIFF_MARKER_RANGE, distance));
		// At or beyond 256 the falloff sits at its floor, so any desired amplitude of at least
		// 0.0001 clamps to 1.
		double atmospheric = Math.max(0.0001, 1.0 - clamped / CHIFF_MARKER_RANGE);
		return Math.max(0.0, Math.min(1.0, desiredAmplitude / atmospheric));
	}

	/** Far-field cutoff and air absorption; reflections are skipped beyond 512 blocks. */
	public static LongRangeFarFieldResult farField(double distance) {
		float cutoff = (float) interpolate(distance, CUTOFF_DISTANCE, CUTOFF, false);
		// Air absorption ramps from 0 at 64 blocks to 1 at 768; distance 416 gives 0.5.
		float airAbsorption = (float) Math.min(1.0, Math.max(0.0, (distance - 64.0) / 704.0));
		LongRangeFarFieldResult.ReflectionWork reflections = distance > 512.0
			? LongRangeFarFieldResult.ReflectionWork.SKIP
			: LongRangeFarFieldResult.ReflectionWork.NORMAL;
		return new LongRangeFarFieldResult(cutoff, 1.0F, airAbsorption, reflections);
	}

	public record Candidate<K>(K key, double priority) {
	}

	/** Chooses up to the given number of highest-priority candidates, slightly favoring already active ones. */
	public static <K> Set<K> selectVoices(List<Candidate<K>> candidates, Set<K> alreadyActive, int available) {
		if (candidates == null || candidates.isEmpty() || available <= 0) {
			return Set.of();
		}
		Set<K> active = alreadyActive == null ? Set.of() : alreadyActive;
		var selected = new HashSet<K>();
		// Active keys get a 5% priority boost, so a close rival does not swap them out. Ties fall
		// back to the key's string for a deterministic order.
		Comparator<Candidate<K>> desired = Comparator
			.<Candidate<K>>comparingDouble(candidate -> candidate.priority()
				* (active.contains(candidate.key()) ? 1.05 : 1.0))
			.reversed()
			.thenComparing(candidate -> candidate.key().toString());
		// The comparator is reversed, so the smallest entries under it are the highest boosted
		// priorities. Null, key-less, non-finite and non-positive candidates are filtered out.
		BoundedStableSelection.smallest(candidates, available, desired,
			candidate -> candidate != null
				&& candidate.key() != null
				&& Double.isFinite(candidate.priority())
				&& candidate.priority() > 0.0)
			.forEach(candidate -> selected.add(candidate.key()));
		return Set.copyOf(selected);
	}

	private static double interpolate(double distance, double[] xs, double[] ys, boolean logarithmic) {
		// A non-finite distance reads as the table's last point, so it yields the last value;
		// negative distances clamp to the first point.
		double clamped = Double.isFinite(distance)
			? Math.max(0.0, distance) : xs[xs.length - 1];
		if (clamped <= xs[0]) {
			return ys[0];
		}
		for (int i = 1; i < xs.length; i++) {
			if (clamped <= xs[i]) {
				double t = (clamped - xs[i - 1]) / (xs[i] - xs[i - 1]);
				double a = ys[i - 1];
				double b = ys[i];
				if (logarithmic && a > 0.0 && b > 0.0) {
					// Blends in log space, which needs both ends positive; hence the linear
					// fallback.
					return Math.exp(Math.log(a) + (Math.log(b) - Math.log(a)) * t);
				}
				return a + (b - a) * t;
			}
		}
		return ys[ys.length - 1];
	}

	private static double smoothFade(double distance, double start, double end,
		double startValue, double endValue) {
		double amount = Math.max(0.0, Math.min(1.0, (distance - start) / (end - start)));
		// Smoothstep easing gives a flat slope at both ends, so the envelope has no corner where
		// segments meet.
		double eased = amount * amount * (3.0 - 2.0 * amount);
		return startValue + (endValue - startValue) * eased;
	}
}
