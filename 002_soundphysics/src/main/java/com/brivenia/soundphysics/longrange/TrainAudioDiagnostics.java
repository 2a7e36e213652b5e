/*
 * Collects train audio diagnostics into a single text line. Callers report classifications,
 * re-evaluations, cadence decisions and far-field filter values, which bump atomic counters and
 * overwrite volatile last-value fields; diagnosticsLine reads them back. Each field is updated on
 * its own without a lock, so one line may mix values from different calls or threads. Several
 * fields are shared across reporters: the last sound by classified and reevaluated, the source and
 * generation by reevaluated and farField, and the game tick by three reporters.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

/** Lock-free diagnostics: running counters plus the most recent sample of each value. */
public final class TrainAudioDiagnostics {
	private static final AtomicLong CLASSIFICATIONS = new AtomicLong();
	private static final AtomicLong REEVALUATIONS = new AtomicLong();
	private static final AtomicLong CADENCE_OBSERVATIONS = new AtomicLong();
	private static final AtomicLong CADENCE_DUE = new AtomicLong();
	private static final AtomicLong CADENCE_TIER_CHANGES = new AtomicLong();
	private static volatile String lastSound = "none";
	private static volatile String lastClass = "none";
	private static volatile int lastSourceId;
	private static volatile long lastGeneration;
	/**
	 * Long.MIN_VALUE marks that no tick was reported, and diagnosticsLine prints it as none.
	 */
	private static volatile long lastGameTick = Long.MIN_VALUE;
	private static volatile String lastProfile = "none";
	private static volatile double lastDistance;
	private static volatile float lastTargetCutoff = 1.0F;
	private static volatile float lastTargetGain = 1.0F;
	private static volatile float lastAirAbsorption;
	private static volatile float lastSmoothedCutoff = 1.0F;
	private static volatile float lastSmoothedGain = 1.0F;
	private static volatile String lastCadenceKey = "none";
	private static volatile String lastCadenceKind = "none";
	private static volatile int lastCadencePolicy;
	private static volatile int lastCadenceEffective;
	private static volatile long lastCadencePhase;
	private static volatile boolean lastCadenceDue;
	private static volatile boolean lastCadenceTierChange;

	private TrainAudioDiagnostics() {
	}

	public static void classified(ResourceLocation sound, String className) {
		CLASSIFICATIONS.incrementAndGet();
		// String.valueOf turns a null location into the text null rather than throwing.
		lastSound = String.valueOf(sound);
		lastClass = className == null ? "none" : className;
	}

	public static void reevaluated(int sourceId, ResourceLocation sound, long tick) {
		REEVALUATIONS.incrementAndGet();
		lastSourceId = sourceId;
		// Paired with the id in the source=id@generation field of the line.
		lastGeneration = AudioSourceLifecycle.generationFor(sourceId);
		lastSound = String.valueOf(sound);
		lastGameTick = tick;
	}

	public static void cadence(String key, TrainAcousticCadence.Decision decision,
		long phase, boolean due, boolean tierChange, long tick) {
		// A null decision is dropped entirely: nothing is counted and all last values stay as they
		// were.
		if (decision == null) {
			return;
		}
		CADENCE_OBSERVATIONS.incrementAndGet();
		if (due) {
			CADENCE_DUE.incrementAndGet();
		}
		if (tierChange) {
			CADENCE_TIER_CHANGES.incrementAndGet();
		}
		lastCadenceKey = key == null ? "none" : key;
		lastCadenceKind = decision.kind().name();
		lastCadencePolicy = decision.policyIntervalTicks();
		lastCadenceEffective = decision.effectiveIntervalTicks();
		lastCadencePhase = phase;
		lastCadenceDue = due;
		lastCadenceTierChange = tierChange;
		// Shares lastGameTick with the other reporters, so the printed tick belongs to whichever
		// reporter ran last.
		lastGameTick = tick;
	}

	/**
	 * Unlike the other reporters, this one bumps no counter and only overwrites the latest
	 * far-field sample.
	 */
	public static void farField(int sourceId, double distance, String profile,
		float targetCutoff, float targetGain, float airAbsorption,
		float smoothedCutoff, float smoothedGain, long tick) {
		lastSourceId = sourceId;
		lastGeneration = AudioSourceLifecycle.generationFor(sourceId);
		lastDistance = distance;
		lastProfile = profile == null ? "none" : profile;
		lastTargetCutoff = targetCutoff;
		lastTargetGain = targetGain;
		lastAirAbsorption = airAbsorption;
		lastSmoothedCutoff = smoothedCutoff;
		lastSmoothedGain = smoothedGain;
		lastGameTick = tick;
	}

	public static String diagnosticsLine() {
		// Floats widen to double for format, so every number prints with four decimals.
		return "Create native train body acoustics: classified=" + CLASSIFICATIONS.get()
			+ " reevaluated=" + REEVALUATIONS.get()
			+ " last=" + lastSound + " class=" + lastClass
			+ " source=" + lastSourceId + "@" + lastGeneration
			+ " profile=" + lastProfile + " distance=" + format(lastDistance)
			+ " direct[targetCutoff/targetGain/air/postCutoff/postGain]="
			+ format(lastTargetCutoff) + "/" + format(lastTargetGain) + "/"
			+ format(lastAirAbsorption) + "/" + format(lastSmoothedCutoff)
			+ "/" + format(lastSmoothedGain)
			+ " cadence[observed/due/tierChanges]=" + CADENCE_OBSERVATIONS.get()
			+ "/" + CADENCE_DUE.get() + "/" + CADENCE_TIER_CHANGES.get()
			+ " cadenceLast=" + lastCadenceKey + ":" + lastCadenceKind
			+ " policy/effective/phase/due/tier=" + lastCadencePolicy + "/"
			+ lastCadenceEffective + "/" + lastCadencePhase + "/"
			+ lastCadenceDue + "/" + lastCadenceTierChange
			+ " tick=" + (lastGameTick == Long.MIN_VALUE ? "none" : lastGameTick);
	}

	/**
	 * Restores every field to its initializer value, including the Long.MIN_VALUE tick sentinel.
	 * The counters are reset one by one, not as a group.
	 */
	public static void reset() {
		CLASSIFICATIONS.set(0L);
		REEVALUATIONS.set(0L);
		CADENCE_OBSERVATIONS.set(0L);
		CADENCE_DUE.set(0L);
		CADENCE_TIER_CHANGES.set(0L);
		lastSound = "none";
		lastClass = "none";
		lastSourceId = 0;
		lastGeneration = 0L;
		lastGameTick = Long.MIN_VALUE;
		lastProfile = "none";
		lastDistance = 0.0;
		lastTargetCutoff = 1.0F;
		lastTargetGain = 1.0F;
		lastAirAbsorption = 0.0F;
		lastSmoothedCutoff = 1.0F;
		lastSmoothedGain = 1.0F;
		lastCadenceKey = "none";
		lastCadenceKind = "none";
		lastCadencePolicy = 0;
		lastCadenceEffective = 0;
		lastCadencePhase = 0L;
		lastCadenceDue = false;
		lastCadenceTierChange = false;
	}

	private static String format(double value) {
		// Locale.ROOT pins the decimal separator to a dot whatever the default locale.
		return String.format(Locale.ROOT, "%.4f", value);
	}
}
