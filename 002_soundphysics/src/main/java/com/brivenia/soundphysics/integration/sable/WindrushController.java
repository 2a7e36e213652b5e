/*
 * Turns the lift-provider surfaces reported for each host into looping wind sounds whose gain
 * follows how fast each block group moves. tick rebuilds a host's groups through WindrushTopology
 * only when its topology token or exclusion flag changes and its block set really differs.
 * reconcile then hands existing per-group states to the new groups by block overlap, so sounds
 * survive reshaping. Each state feeds its sampled speed into its WindrushResponse, and updateSound
 * starts, refreshes or stops its WindrushSound through the Backend. Vanished groups and hosts are
 * faded out and dropped only once their response settles.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class WindrushController {
	/**
	 * active lets updateSound notice a sound the engine dropped, so it can be restarted.
	 */
	interface Backend {
		void play(WindrushSound sound);

		void stop(WindrushSound sound);

		boolean active(WindrushSound sound);
	}

	/**
	 * topology is an opaque change token compared with equals; providers is fetched only when that
	 * token or excluded changes.
	 */
	record Surface(String host, Object topology,
				   Supplier<Collection<BlockSubLevelLiftProvider.LiftProviderContext>> providers,
				   Function<Vec3, DopplerKinematicState> motion, boolean excluded) {
	}

	private final Backend backend;
	private final Map<String, Host> hosts = new TreeMap<>();
	/**
	 * Ids are shared by all hosts and never reset, not even by clear.
	 */
	private long nextId;
	private long topologyBuilds;

	WindrushController(Backend backend) {
		this.backend = backend;
	}

	/**
	 * A host left out of surfaces is treated as gone: its groups are retired and fade, and they
	 * can be reclaimed by overlap if it returns.
	 */
	void tick(List<Surface> surfaces, Vec3 listener, long tick, double volume) {
		Set<String> seen = new HashSet<>();
		for (Surface surface : surfaces) {
			seen.add(surface.host);
			Host host = hosts.computeIfAbsent(surface.host, ignored -> new Host());
			if (!Objects.equals(host.topology, surface.topology) || host.excluded != surface.excluded) {
				Collection<BlockSubLevelLiftProvider.LiftProviderContext> providers = surface.providers.get();
				Set<BlockPos> positions = new HashSet<>();
				for (BlockSubLevelLiftProvider.LiftProviderContext provider : providers) {
					positions.add(provider.pos().immutable());
				}
				// A new token over the same block set keeps the current groups and states
				// unchanged.
				if (!positions.equals(host.positions) || host.excluded != surface.excluded) {
					List<WindrushTopology.Group> groups = WindrushTopology.groups(providers);
					topologyBuilds++;
					// Exclusion silences sounds at once instead of fading them; excludedGroups is
					// kept only for diagnostics.
					if (surface.excluded) {
						for (State state : host.states.values()) {
							stop(state);
						}
						host.states.clear();
					}
					host.excludedGroups = surface.excluded ? groups.size() : 0;
					reconcile(host, surface.excluded ? List.of() : groups);
					host.positions = Set.copyOf(positions);
				}
				host.excluded = surface.excluded;
				host.topology = surface.topology;
			}
			for (State state : host.states.values()) {
				// Unreliable motion keeps the last good position but marks the Doppler motion
				// unusable, versioned by the current tick.
				DopplerKinematicState centroid = surface.motion.apply(state.group.centroid());
				boolean reliable = centroid != null
					&& centroid.reliable()
					&& SablePointVelocity.isUsableVelocity(centroid.worldVelocity())
					&& finite(centroid.worldPosition());
				// Only groups within 112 blocks of the listener are sampled for air speed
				boolean nearby = reliable && centroid.worldPosition().distanceToSqr(listener) <= 12_544.0;
				// Retired or distant groups get speed 0, so flowing turns off and gain fades.
				double speed = state.present && nearby ? state.group.relativeAirSpeed(surface.motion) : 0.0;
				if (reliable) {
					state.position = centroid.worldPosition();
					state.motion = new ManagedDopplerMotion(centroid.worldVelocity(), Math.max(0L, centroid.version()), true);
				} else {
					state.motion = new ManagedDopplerMotion(Vec3.ZERO, Math.max(0L, tick), false);
				}
				state.response.update(speed, state.group.positions().size(), volume, state.present && nearby);
				state.listenerDistance = state.position.distanceTo(listener);
				updateSound(surface.host, state, tick);
			}
			// Retired states linger until their fade ends.
			host.states.values().removeIf(s -> !s.present && s.response.settled());
		}
		// Each host not reported this tick has all its states retired and fed zero speed, so they
		// fade.
		for (Map.Entry<String, Host> entry : hosts.entrySet()) {
			if (!seen.contains(entry.getKey())) {
				for (State state : entry.getValue().states.values()) {
					state.present = false;
					state.motion = new ManagedDopplerMotion(Vec3.ZERO, Math.max(0L, tick), false);
					state.response.update(0.0, state.group.positions().size(), volume, false);
					state.listenerDistance = state.position.distanceTo(listener);
					updateSound(entry.getKey(), state, tick);
				}
				entry.getValue().states.values().removeIf(s -> s.response.settled());
				// Clearing topology and positions sends a returning host that has a non-null token
				// and any providers down the rebuild path.
				entry.getValue().topology = null;
				entry.getValue().positions = Set.of();
			}
		}
		hosts.entrySet().removeIf(e -> !seen.contains(e.getKey()) && e.getValue().states.isEmpty());
	}

	// Carries existing states over to the new groups by greatest block overlap; unmatched groups get new states
	private void reconcile(Host host, List<WindrushTopology.Group> groups) {
		// Records the old owner of each block. Ids iterate in ascending order, so the lowest
		// retired id wins a shared block, and the second pass lets present states override retired
		// ones.
		Map<BlockPos, Long> prior = new HashMap<>();
		for (State state : host.states.values()) {
			for (BlockPos pos : state.group.positions()) {
				prior.putIfAbsent(pos, state.id);
			}
		}
		for (State state : host.states.values()) {
			if (state.present) {
				for (BlockPos pos : state.group.positions()) {
					prior.put(pos, state.id);
				}
			}
			state.present = false;
		}
		List<Match> matches = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			Map<Long, Integer> counts = new HashMap<>();
			for (BlockPos pos : groups.get(i).positions()) {
				Long id = prior.get(pos);
				if (id != null) {
					counts.merge(id, 1, Integer::sum);
				}
			}
			for (Map.Entry<Long, Integer> overlap : counts.entrySet()) {
				matches.add(new Match(i, overlap.getKey(), overlap.getValue()));
			}
		}
		// Largest overlap goes first, with ties broken by lower id and then lower index, so hash
		// order never matters. Example: state 3 owned A, B and C; groups 0 {A, B} and 1 {C} put
		// (0,3,2) first, so group 0 keeps state 3 and group 1 gets a new id.
		matches.sort(Comparator.comparingInt(Match::overlap).reversed()
			.thenComparingLong(Match::id)
			.thenComparingInt(Match::index));
		Map<Integer, State> retained = new HashMap<>();
		Set<Long> used = new HashSet<>();
		for (Match match : matches) {
			// Each group takes at most one state and each state serves one group; old states left
			// unmatched stay retired.
			if (!retained.containsKey(match.index()) && used.add(match.id())) {
				retained.put(match.index(), host.states.get(match.id()));
			}
		}
		for (int i = 0; i < groups.size(); i++) {
			State state = retained.get(i);
			if (state == null) {
				state = new State(++nextId, groups.get(i));
				host.states.put(state.id, state);
			}
			state.group = groups.get(i);
			state.present = true;
		}
	}

	/**
	 * Stops on settling, when the listener passes range + 8, or when the backend dropped the sound
	 * after 10 ticks; only that last case delays a restart by 40 ticks. Starting needs a distance
	 * below range, so with range 16 a sound starts under 16 and stops beyond 24.
	 */
	private void updateSound(String host, State state, long tick) {
		if (state.sound != null && (state.response.settled()
			|| state.listenerDistance > state.response.range + 8.0
			|| tick - state.started > 10 && !backend.active(state.sound))) {
			stop(state);
			state.retryAfter = tick + (!state.response.settled()
				&& !(state.listenerDistance > state.response.range + 8.0) ? 40 : 0);
		}
		if (state.sound == null
			&& state.response.audible()
			&& state.present
			&& tick >= state.retryAfter
			&& state.listenerDistance < state.response.range) {
			state.sound = new WindrushSound(host, state.id, state.position, state.response, state.motion);
			state.started = tick;
			backend.play(state.sound);
		}
		if (state.sound != null) {
			state.sound.update(state.position, state.response, state.motion);
		}
	}

	/**
	 * Stops every sound and forgets all hosts; the id and build counters keep counting.
	 */
	void clear() {
		for (Host host : hosts.values()) {
			for (State state : host.states.values()) {
				stop(state);
			}
		}
		hosts.clear();
	}

	private void stop(State state) {
		if (state.sound != null) {
			state.sound.finish();
			backend.stop(state.sound);
			state.sound = null;
		}
	}

	private static boolean finite(Vec3 p) {
		return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
	}

	/**
	 * The totals row comes first, then at most 16 state rows; audible counts only sounds the
	 * backend still reports active and within range.
	 */
	List<String> diagnostics() {
		int eligible = 0;
		int states = 0;
		int audible = 0;
		int excluded = 0;
		List<String> rows = new ArrayList<>();
		for (Map.Entry<String, Host> entry : hosts.entrySet()) {
			excluded += entry.getValue().excludedGroups;
			for (State state : entry.getValue().states.values()) {
				states++;
				if (state.present) {
					eligible++;
				}
				if (state.sound != null
					&& backend.active(state.sound)
					&& state.response.audible()
					&& state.listenerDistance < state.response.range) {
					audible++;
				}
				if (rows.size() < 16) {
					rows.add(String.format(Locale.ROOT,
						"windrush %s/%d area=%d samples=%d speed=%.2f gain=%.4f/%.4f pitch=%.3f/%.3f range=%.2f/%.2f retiring=%s",
						entry.getKey(),
						state.id,
						state.group.positions().size(),
						state.group.samples().size(),
						state.response.speed,
						state.response.targetGain,
						state.response.gain,
						state.response.targetPitch,
						state.response.pitch,
						state.response.targetRange,
						state.response.range,
						!state.present));
				}
			}
		}
		rows.addFirst("windrush eligible=" + eligible + " states=" + states + " audible=" + audible
			+ " excludedPropellerGroups=" + excluded
			+ " topologyBuilds=" + topologyBuilds
			+ " treatment=dry_direct_only; rows: target/current");
		return List.copyOf(rows);
	}

	/**
	 * Remembers what the current groups were built from; states is a TreeMap, so reconcile walks
	 * ids in order.
	 */
	static final class Host {
		Object topology;
		boolean excluded;
		int excludedGroups;
		Set<BlockPos> positions = Set.of();
		final Map<Long, State> states = new TreeMap<>();

		private Host() {
		}
	}

	/**
	 * present is false once the group vanished or lost reconciliation; started and retryAfter are
	 * tick numbers read by updateSound.
	 */
	private static final class State {
		final long id;
		WindrushTopology.Group group;
		boolean present = true;
		final WindrushResponse response = new WindrushResponse();
		WindrushSound sound;
		Vec3 position = Vec3.ZERO;
		ManagedDopplerMotion motion = new ManagedDopplerMotion(Vec3.ZERO, 0L, false);
		long started;
		long retryAfter;
		double listenerDistance;

		State(long id, WindrushTopology.Group group) {
			this.id = id;
			this.group = group;
		}
	}
}
