/*
 * Mixes the train sound groups submitted during one client tick under a shared energy budget and
 * hands each group its amplitude scale. The call order is onBeginClientTick, then submit once per
 * logical key, then onFinishClientTick. The finish step resolves all pending requests through
 * TrainSoundscapeEnergyBudget, smooths the per-pool scales and per-owner duck scales across ticks,
 * and invokes each submission's callback with the product. The static maps keep those smoothed
 * scales and the last pool snapshots between ticks, and diagnosticsLines reports them together
 * with running counters.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Logical energy-budget mixer for Create train soundscapes.
 */
public final class CreateTrainSoundscapeMixClient {
	/**
	 * Smoothing weight used when the target is below the current scale, so cuts land faster than
	 * recoveries; from 1.0 toward 0.5, one tick gives 1 + (0.5 - 1) * 0.35 = 0.825.
	 */
	private static final double ATTACK = 0.35d;
	private static final double RELEASE = 0.08d;
	/**
	 * A power ratio, so its square root bounds amplitude: with a target of 0.5 the applied scale
	 * may sit at most 0.5 * sqrt(1.05) ≈ 0.512.
	 */
	private static final double MAX_TRANSITION_POWER_RATIO = 1.05d;
	/**
	 * Keyed by logical key so duplicates can be rejected; insertion order fixes the order in which
	 * callbacks run.
	 */
	private static final LinkedHashMap<String, Submission> SUBMISSIONS = new LinkedHashMap<>();

	private static final EnumMap<TrainSoundscapeEnergyBudget.Pool, Double> CURRENT_POOL_SCALE = new EnumMap<>(
			TrainSoundscapeEnergyBudget.Pool.class
	);
	/**
	 * Smoothed duck scale per owner; only BODY-pool requests with an owner read or write it.
	 */
	private static final Map<TrainSoundscapeEnergyBudget.LogicalOwner, Double> CURRENT_DUCK_SCALE = new HashMap<>();
	private static final EnumMap<TrainSoundscapeEnergyBudget.Pool, PoolSnapshot> LAST_POOLS = new EnumMap<>(
			TrainSoundscapeEnergyBudget.Pool.class
	);

	private static ClientLevel observedLevel;
	private static long observedAudioEpoch;
	private static long ticks;
	private static long duplicateSubmissions;
	private static long appliedGroups;
	private static long appliedVoices;

	private CreateTrainSoundscapeMixClient() {
	}

	public static void onBeginClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		long audioEpoch = OpenAlContextLifecycle.epoch();
		// An epoch of 0 marks state as freshly cleared, so only a real epoch change seen after one
		// recorded epoch triggers a reset; a level change always does.
		if (level != observedLevel || observedAudioEpoch != 0L && audioEpoch != observedAudioEpoch) {
			clear();
			observedLevel = level;
		}
		observedAudioEpoch = audioEpoch;
		// Pending submissions never outlive a tick, so each resolve sees only this tick's
		// requests.
		SUBMISSIONS.clear();
		if (level != null) {
			ticks++;
		}
	}

	public static void submit(TrainSoundscapeEnergyBudget.LogicalRequest request, DoubleConsumer scaleApplier) {
		if (request == null || scaleApplier == null) {
			return;
		}
		// The first submission for a key is kept; the counter is bumped before the exception
		// reaches the caller.
		Submission existing = SUBMISSIONS.putIfAbsent(request.logicalKey(), new Submission(request, scaleApplier));
		if (existing != null) {
			duplicateSubmissions++;
			throw new IllegalArgumentException("Duplicate soundscape submission " + request.logicalKey());
		}
	}

	public static void onFinishClientTick(ClientTickEvent.Post event) {
		// Without a level or config nothing is resolved and no callback runs this tick.
		if (Minecraft.getInstance().level == null || SoundPhysicsMod.CONFIG == null) {
			SUBMISSIONS.clear();
			return;
		}
		double bodyLevel = SoundPhysicsMod.CONFIG.trainBodyLevel.get();
		// The body level maps to a power cap as (0.1 * level)^2: level 10 gives 1.0, level 5 gives
		// 0.25, and negative levels clamp to 0.
		double bodyPowerCap = Math.pow(0.1d * Math.max(0d, bodyLevel), 2d);
		TrainSoundscapeEnergyBudget.Resolution resolution = TrainSoundscapeEnergyBudget.resolve(
				SUBMISSIONS.values().stream().map(Submission::request).toList(),
				bodyPowerCap
		);

		EnumMap<TrainSoundscapeEnergyBudget.Pool, Double> appliedPoolScales = new EnumMap<>(TrainSoundscapeEnergyBudget.Pool.class);
		for (TrainSoundscapeEnergyBudget.Pool pool : TrainSoundscapeEnergyBudget.Pool.values()) {
			TrainSoundscapeEnergyBudget.PoolAllocation allocation = resolution.pool(pool);
			double target = allocation.targetAmplitudeScale();
			double current = CURRENT_POOL_SCALE.getOrDefault(pool, 1d);
			current = smooth(current, target);
			if (target < 1d) {
				current = Math.min(current, target * Math.sqrt(MAX_TRANSITION_POWER_RATIO));
			}
			// An empty pool snaps to 1 so its next use starts unattenuated rather than from an old
			// cut.
			if (allocation.logicalGroups() == 0) {
				current = 1d;
			}
			CURRENT_POOL_SCALE.put(pool, current);
			appliedPoolScales.put(pool, current);
			// postPoolPower is cappedPower times the applied scale squared, because power follows
			// amplitude squared.
			LAST_POOLS.put(
					pool,
					new PoolSnapshot(
							allocation.logicalGroups(),
							allocation.requestedPower(),
							allocation.cappedPower(),
							allocation.strongestLogicalPower(),
							allocation.maximumPower(),
							target,
							current,
							allocation.cappedPower() * current * current
					)
			);
		}

		// If one owner appears in several allocations, the last one put wins.
		Map<TrainSoundscapeEnergyBudget.LogicalOwner, Double> requestedDuck = new HashMap<>();
		for (TrainSoundscapeEnergyBudget.LogicalAllocation allocation : resolution.logicalAllocations().values()) {
			if (allocation.request().pool() == TrainSoundscapeEnergyBudget.Pool.BODY
					&& allocation.request().owner() != null) {
				requestedDuck.put(allocation.request().owner(), allocation.duckScale());
			}
		}
		// Owners absent this tick lose their history and restart smoothing from 1 when they
		// return.
		CURRENT_DUCK_SCALE.keySet().removeIf(owner -> !requestedDuck.containsKey(owner));
		requestedDuck.forEach((owner, duckTarget) -> CURRENT_DUCK_SCALE.compute(
				owner,
				(ignored, currentDuck) -> smooth(currentDuck == null ? 1d : currentDuck, duckTarget)
		));

		for (Submission submission : SUBMISSIONS.values()) {
			TrainSoundscapeEnergyBudget.LogicalAllocation allocation = resolution.allocation(submission.request().logicalKey());
			// A submission the resolver gave no allocation is skipped and its callback is not
			// invoked.
			if (allocation == null) {
				continue;
			}
			double poolScale = appliedPoolScales.getOrDefault(submission.request().pool(), 1d);
			double duckScale = submission.request().pool() == TrainSoundscapeEnergyBudget.Pool.BODY
					&& submission.request().owner() != null
					? CURRENT_DUCK_SCALE.getOrDefault(submission.request().owner(), 1d)
					: 1d;
			// The scales multiply: capScale 0.8, pool 0.9 and duck 0.5 give 0.36.
			double scale = allocation.capScale() * poolScale * duckScale;
			submission.scaleApplier().accept(scale);
			appliedGroups++;
			appliedVoices += submission.request().voices().size();
		}
		SUBMISSIONS.clear();
	}

	/**
	 * The headroom field is fixed text.
	 */
	public static List<String> diagnosticsLines() {
		ArrayList<String> lines = new ArrayList<>();
		lines.add(
				"Create train logical mix: ticks=" + ticks + " appliedGroups=" + appliedGroups
						+ " constituentVoices=" + appliedVoices + " duplicateSubmissions=" + duplicateSubmissions
						+ " pending=" + SUBMISSIONS.size() + " headroom=1.5"
		);
		for (TrainSoundscapeEnergyBudget.Pool pool : TrainSoundscapeEnergyBudget.Pool.values()) {
			PoolSnapshot value = LAST_POOLS.getOrDefault(pool, PoolSnapshot.EMPTY);
			lines.add(
					"mixPool=" + pool.name().toLowerCase(Locale.ROOT)
							+ " logical=" + value.logicalGroups()
							+ " requestedPower=" + format(value.requestedPower())
							+ " cappedPower=" + format(value.cappedPower())
							+ " strongestLogicalPower=" + format(value.strongestLogicalPower())
							+ " maximumPower=" + format(value.maximumPower())
							+ " targetScale=" + format(value.targetScale())
							+ " appliedScale=" + format(value.appliedScale())
							+ " postPoolPower=" + format(value.postPoolPower())
			);
		}
		return List.copyOf(lines);
	}

	/**
	 * Counters and observedLevel survive; zeroing the epoch makes the next begin tick record the
	 * epoch without clearing again.
	 */
	public static void clear() {
		SUBMISSIONS.clear();
		CURRENT_POOL_SCALE.clear();
		CURRENT_DUCK_SCALE.clear();
		LAST_POOLS.clear();
		observedAudioEpoch = 0L;
	}

	/**
	 * Also forgets the level, so the next begin tick treats any non-null level as a change.
	 */
	public static void resetForLifecycle() {
		clear();
		observedLevel = null;
	}

	public static void resetAudioPresentationForLifecycle() {
		clear();
	}

	private static double smooth(double current, double target) {
		double alpha = target < current ? ATTACK : RELEASE;
		return current + (target - current) * alpha;
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.8f", value);
	}

	private record Submission(TrainSoundscapeEnergyBudget.LogicalRequest request, DoubleConsumer scaleApplier) {
	}

	private record PoolSnapshot(
			int logicalGroups,
			double requestedPower,
			double cappedPower,
			double strongestLogicalPower,
			double maximumPower,
			double targetScale,
			double appliedScale,
			double postPoolPower
	) {
		/**
		 * Pools never resolved report unit scales and zero power.
		 */
		private static final PoolSnapshot EMPTY = new PoolSnapshot(0, 0d, 0d, 0d, 0d, 1d, 1d, 0d);
	}
}
