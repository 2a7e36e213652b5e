/*
 * Routes audio lifecycle events from static entry points to a fixed table of participants. The
 * events are source exit, generation change, context loss, library rebuild, orderly and emergency
 * shutdown, level unload, world change, disconnect and configuration reload. Each participant is
 * built with ParticipantBuilder, which binds one callback and one priority per event. At class
 * initialisation LifecycleRegistry validates the table and precomputes, for each event, a list
 * sorted by priority and then by id. Every public entry goes through dispatch, which updates
 * process-wide counters and the last-dispatch record, then calls each participant in order. It
 * catches each participant's RuntimeException and logs only the first failure per failure name and
 * participant, while configuration reloads are further filtered by each participant's broad and
 * quality interest.
 */
package com.brivenia.soundphysics;

import static com.brivenia.soundphysics.SpraLifecycleCoordinator.SpraLifecycleEvent.*;

import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.ReverbParams;
import com.brivenia.soundphysics.doppler.DopplerAudioPath;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.doppler.TrainDopplerPitchAuthority;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.longrange.NativeTrainBodySourceRegistry;
import com.brivenia.soundphysics.longrange.TrainAcousticCadenceRuntime;
import com.brivenia.soundphysics.longrange.TrainBodyControlEpoch;
import com.brivenia.soundphysics.longrange.propagation.TrainSourceExposure;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.presentation.BoomRuntime;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.utils.SoundRateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Single shutdown-owned lifecycle for SPRA-owned cross-module audio state. Participants are notified in explicit priority order within a domain; ties are broken by stable participant identifier. Every callback is isolated so a runtime failure in one participant cannot prevent later cleanup or another lifecycle event.
 */
public final class SpraLifecycleCoordinator {
	/**
	 * Each constant's reportName is the failure-event name that dispatch receives from every
	 * public entry except SOURCE_EXIT, which passes the context's destruction or displacement name
	 * instead; TestRegistry always uses reportName. A constant with no matching case in
	 * LifecycleRegistry.invoke would reach no participant callback.
	 */
	public enum SpraLifecycleEvent {
		SOURCE_EXIT("source exit"),
		AUDIO_GENERATION_CHANGED("audio generation change"),
		/**
		 * Dispatched directly by onAudioContextLost, and also as the second step of both
		 * afterOrderlyLibraryCleanup and beforeEmergencyLibraryCleanup.
		 */
		AUDIO_CONTEXT_INVALIDATION("audio context loss"),
		AUDIO_LIBRARY_RECONSTRUCTION("audio library reconstruction"),
		/**
		 * PRE is dispatched by beforeOrderlyLibraryCleanup and POST by afterOrderlyLibraryCleanup;
		 * calling them around the native cleanup is the caller's job.
		 */
		ORDERLY_LIBRARY_PRE_CLEANUP("orderly library shutdown before native cleanup"),
		ORDERLY_LIBRARY_POST_CLEANUP("orderly library shutdown after native cleanup"),
		EMERGENCY_SHUTDOWN("emergency audio shutdown"),
		CLIENT_LEVEL_UNLOAD("client level unload"),
		WORLD_CHANGED("world change"),
		DISCONNECT("disconnect"),
		/**
		 * The only event filtered per participant by interest, and the only one counted in
		 * CONFIGURATION_NOTIFICATIONS.
		 */
		CONFIGURATION_RELOAD("configuration reload");

		/**
		 * Label used in failure keys, log lines and test injection matching;
		 * lifecycleDiagnosticsText prints name() instead.
		 */
		private final String reportName;
		SpraLifecycleEvent(String reportName) { this.reportName = reportName; }
		String reportName() { return reportName; }
	}

	// Failure counters are intentionally process-local. A 64-bit occurrence counter cannot
	// reasonably overflow, while total reporter keys are capped by participant x event.
	private static final ConcurrentMap<FailureKey, AtomicLong> FAILURE_COUNTS = new ConcurrentHashMap<>();
	/**
	 * Counts every caught participant failure, including repeats that recordFailure does not log.
	 */
	private static final AtomicLong FAILURE_OCCURRENCES = new AtomicLong();
	/**
	 * Counts only the first failure per FailureKey, that is, the logged ones; for example, three
	 * failures of one participant under one failure name give occurrences 3 and reports 1.
	 */
	private static final AtomicLong FAILURE_REPORTS = new AtomicLong();
	/**
	 * Prefilled with a counter for every event and wrapped unmodifiable, so dispatch and
	 * lifecycleDiagnostics call get(event) without a null check.
	 */
	private static final Map<SpraLifecycleEvent, AtomicLong> DISPATCH_COUNTS = newDispatchCounters();
	/**
	 * Keyed by participant id and incremented only for participants that pass the
	 * configuration-interest filter, before their callback runs, so a callback that throws is
	 * still counted.
	 */
	private static final ConcurrentMap<String, AtomicLong> CONFIGURATION_NOTIFICATIONS = new ConcurrentHashMap<>();
	/**
	 * Incremented once per dispatch, including the extra context-loss dispatch made by the
	 * orderly-post and emergency entries; diagnostics report it as lifecycleDispatchTotal.
	 */
	private static final AtomicLong DISPATCH_SEQUENCE = new AtomicLong();
	/**
	 * Replaced at the start of each dispatch, before participants run, so it names the event even
	 * when every participant fails; null before the first dispatch and after a test reset.
	 */
	private static final AtomicReference<LifecycleDispatchObservation> LAST_DISPATCH = new AtomicReference<>();
	/**
	 * Volatile so that a value set by a test thread is seen by the dispatching thread; it stays
	 * armed until cleared and fires on every matching delivery.
	 */
	private static volatile FailureInjection failureInjectionForTests;
	/**
	 * Holds only the most recent logged failure; repeats under an existing key do not replace it.
	 */
	private static volatile FailureObservation latestFailureForTests;
	/**
	 * Failure-event names for SOURCE_EXIT, chosen by SourceExitContext.failureEventName, so
	 * destruction and displacement failures are counted and logged under separate keys.
	 */
	static final String SOURCE_DESTRUCTION_FAILURE_EVENT = "source destruction";
	static final String SOURCE_DISPLACEMENT_FAILURE_EVENT = "source displacement";

	/**
	 * Typed callback. The builder erases its type parameter with an unchecked cast, so type safety
	 * rests on invoke casting each context to its event's type before a participant sees it.
	 */
	@FunctionalInterface
	interface LifecycleAction<C> { void run(C context); }

	/**
	 * One table entry. eventPriorities holds exactly the events the participant is notified of,
	 * qualityInterest decides whether a quality change reaches it, and broadInterest decides
	 * whether a broad configuration reload does.
	 */
	record LifecycleRegistration(String id, AudioLifecycleParticipant participant,
								 Map<SpraLifecycleEvent, Integer> eventPriorities,
								 Predicate<QualityConfiguration.Change> qualityInterest,
								 boolean broadInterest) {
		/**
		 * Shorthand for a registration with no quality interest that accepts every broad reload,
		 * the same values a builder has when onQualityChange is never called.
		 */
		LifecycleRegistration(String id, AudioLifecycleParticipant participant, Map<SpraLifecycleEvent, Integer> eventPriorities) {
			this(id, participant, eventPriorities, ignored -> false, true);
		}

		/**
		 * Throws for an event the participant did not bind. The registry sorts only participants
		 * whose map contains the event, and recordFailure asks only for such events, so those
		 * calls do not reach the throw.
		 */
		int priorityFor(SpraLifecycleEvent event) {
			Integer priority = eventPriorities.get(event);
			if (priority == null) throw new IllegalStateException("participant '" + id + "' does not own " + event);
			return priority;
		}
	}

	/**
	 * Collects one callback and priority per event; build then freezes them into a
	 * CallbackParticipant and an immutable priority map. A participant may bind any subset of
	 * events, but each event only once.
	 */
	static final class ParticipantBuilder {
		private final String id;
		/**
		 * The default rejects every quality change; only onQualityChange replaces it.
		 */
		private Predicate<QualityConfiguration.Change> qualityInterest = ignored -> false;
		/**
		 * Stays true unless onQualityChange runs, which sets it to whether a broad reload callback
		 * was bound before that call.
		 */
		private boolean broadInterest = true;
		/**
		 * priorities and actions always hold the same keys, because bind and onQualityChange add
		 * to both.
		 */
		private final EnumMap<SpraLifecycleEvent, Integer> priorities = new EnumMap<>(SpraLifecycleEvent.class);
		private final EnumMap<SpraLifecycleEvent, LifecycleAction<Object>> actions = new EnumMap<>(SpraLifecycleEvent.class);

		private ParticipantBuilder(String id) { this.id = id; }

		/**
		 * Each of these methods maps to one event and delegates to bind, so binding the same event
		 * twice through them throws IllegalStateException.
		 */
		ParticipantBuilder onSourceDestroyed(int priority, LifecycleAction<SourceExitContext> action) { return bind(SOURCE_EXIT, priority, action); }
		ParticipantBuilder onAudioGenerationChanged(int priority, LifecycleAction<AudioGenerationChangedContext> action) { return bind(AUDIO_GENERATION_CHANGED, priority, action); }
		ParticipantBuilder onAudioContextLost(int priority, LifecycleAction<AudioContextInvalidationContext> action) { return bind(AUDIO_CONTEXT_INVALIDATION, priority, action); }
		ParticipantBuilder onAudioLibraryReconstruction(int priority, LifecycleAction<AudioLibraryReconstructionContext> action) { return bind(AUDIO_LIBRARY_RECONSTRUCTION, priority, action); }
		ParticipantBuilder beforeOrderlyShutdown(int priority, LifecycleAction<OrderlyLibraryPreCleanupContext> action) { return bind(ORDERLY_LIBRARY_PRE_CLEANUP, priority, action); }
		ParticipantBuilder afterOrderlyShutdown(int priority, LifecycleAction<OrderlyLibraryPostCleanupContext> action) { return bind(ORDERLY_LIBRARY_POST_CLEANUP, priority, action); }
		ParticipantBuilder onEmergencyShutdown(int priority, LifecycleAction<EmergencyShutdownContext> action) { return bind(EMERGENCY_SHUTDOWN, priority, action); }
		ParticipantBuilder onClientLevelUnload(int priority, LifecycleAction<ClientLevelUnloadContext> action) { return bind(CLIENT_LEVEL_UNLOAD, priority, action); }
		ParticipantBuilder onWorldChanged(int priority, LifecycleAction<WorldChangedContext> action) { return bind(WORLD_CHANGED, priority, action); }
		ParticipantBuilder onDisconnect(int priority, LifecycleAction<DisconnectContext> action) { return bind(DISCONNECT, priority, action); }
		ParticipantBuilder onConfigurationReload(int priority, LifecycleAction<ConfigurationReloadContext> action) { return bind(CONFIGURATION_RELOAD, priority, action); }

		/**
		 * Declares that this participant observes only the smallest section set returned by {@code interest}. Quality-wide events still use the unchanged broad reload path, while ordinary parameter/preset writes do not wake unrelated owners.
		 */
		ParticipantBuilder onQualityChange(int priority, Predicate<QualityConfiguration.Change> interest,
			LifecycleAction<ConfigurationReloadContext> action) {
			SpraLifecycleEvent event = CONFIGURATION_RELOAD;
			// Captures any broad reload callback bound so far. onConfigurationReload must
			// therefore be called first: calling it afterwards would find the event already owned
			// and throw.
			LifecycleAction<Object> broad = actions.get(event);
			// With no earlier broad callback the participant receives only matching quality
			// changes; for example, 'filters' gets nothing from the three-argument
			// onConfigurationReload.
			broadInterest = broad != null;
			qualityInterest = interest;
			// putIfAbsent keeps the priority given to onConfigurationReload when both are bound;
			// the table gives both the same value.
			priorities.putIfAbsent(event, priority);
			// Replaces any broad action with a wrapper that picks one branch per delivery.
			actions.put(event, rawContext -> {
				ConfigurationReloadContext context = (ConfigurationReloadContext)rawContext;
				// A broad reload runs the broad callback even when the quality change also
				// matches, so one reload never notifies the participant twice. With no broad
				// callback, a broad reload carrying a matching change falls through to the quality
				// branch.
				if (context.broadReload() && broad != null) broad.run(context);
				else if (context.qualityChange() != null && interest.test(context.qualityChange())) action.run(context);
			});
			return this;
		}

		/**
		 * Copies into immutable enum maps, so later calls on the builder cannot change a built
		 * registration.
		 */
		LifecycleRegistration build() {
			Map<SpraLifecycleEvent, LifecycleAction<Object>> immutableActions = immutableEnumMap(SpraLifecycleEvent.class, actions);
			return new LifecycleRegistration(id, new CallbackParticipant(immutableActions),
				immutableEnumMap(SpraLifecycleEvent.class, priorities), qualityInterest, broadInterest);
		}

		@SuppressWarnings("unchecked")
		private <C> ParticipantBuilder bind(SpraLifecycleEvent event, int priority, LifecycleAction<C> action) {
			Objects.requireNonNull(event, "event");
			Objects.requireNonNull(action, "lifecycle action");
			// putIfAbsent checks and inserts in one step; on a duplicate the first priority and
			// action are kept.
			if (priorities.putIfAbsent(event, priority) != null) {
				throw new IllegalStateException("participant '" + id + "' already owns " + event);
			}
			// The cast is unchecked; invoke has already cast the context to the event's type
			// before CallbackParticipant passes it here.
			actions.put(event, context -> action.run((C)context));
			return this;
		}
	}

	/**
	 * Holder of static members only; never instantiated.
	 */
	private SpraLifecycleCoordinator() {}

	/**
	 * The null check runs while the arguments are built, so a null context throws before any
	 * counter moves. The failure name depends on the exit reason.
	 */
	public static void onSourceExit(SourceExitContext context) {
		dispatch(SpraLifecycleEvent.SOURCE_EXIT, Objects.requireNonNull(context, "source exit context").failureEventName(), context);
	}

	/**
	 * Generations are passed through unchecked. No participant in the table binds this event, so
	 * this dispatch only updates the diagnostics.
	 */
	public static void onAudioGenerationChanged(long oldGeneration, long newGeneration) {
		dispatch(SpraLifecycleEvent.AUDIO_GENERATION_CHANGED,
			SpraLifecycleEvent.AUDIO_GENERATION_CHANGED.reportName(),
			new AudioGenerationChangedContext(oldGeneration, newGeneration));
	}

	/**
	 * Direct entry for context loss; the orderly-post and emergency entries also route through
	 * this method.
	 */
	public static void onAudioContextLost(AudioContextInvalidationContext context) {
		dispatch(SpraLifecycleEvent.AUDIO_CONTEXT_INVALIDATION,
			SpraLifecycleEvent.AUDIO_CONTEXT_INVALIDATION.reportName(),
			Objects.requireNonNull(context, "audio context invalidation context"));
	}

	/**
	 * A null reason fails in the context record's constructor before dispatch counts anything; the
	 * same holds for the other entries that take a reason.
	 */
	public static void onAudioLibraryReconstruction(String reason) {
		dispatch(SpraLifecycleEvent.AUDIO_LIBRARY_RECONSTRUCTION,
			SpraLifecycleEvent.AUDIO_LIBRARY_RECONSTRUCTION.reportName(),
			new AudioLibraryReconstructionContext(reason));
	}

	public static void beforeOrderlyLibraryCleanup(String reason) {
		dispatch(SpraLifecycleEvent.ORDERLY_LIBRARY_PRE_CLEANUP,
			SpraLifecycleEvent.ORDERLY_LIBRARY_PRE_CLEANUP.reportName(),
			new OrderlyLibraryPreCleanupContext(reason));
	}

	/**
	 * Runs two dispatches in turn: first the post-cleanup participants, then every context-loss
	 * participant with the same reason. Diagnostics therefore count two dispatches, and the last
	 * one recorded is the context loss.
	 */
	public static void afterOrderlyLibraryCleanup(String reason) {
		dispatch(SpraLifecycleEvent.ORDERLY_LIBRARY_POST_CLEANUP,
			SpraLifecycleEvent.ORDERLY_LIBRARY_POST_CLEANUP.reportName(),
			new OrderlyLibraryPostCleanupContext(reason));
		onAudioContextLost(new AudioContextInvalidationContext(reason));
	}

	/**
	 * Like the orderly post step, this follows the emergency dispatch with a context-loss
	 * dispatch; a participant bound to both events, such as 'propeller control epoch', is called
	 * once in each.
	 */
	public static void beforeEmergencyLibraryCleanup(String reason) {
		dispatch(SpraLifecycleEvent.EMERGENCY_SHUTDOWN,
			SpraLifecycleEvent.EMERGENCY_SHUTDOWN.reportName(),
			new EmergencyShutdownContext(reason));
		onAudioContextLost(new AudioContextInvalidationContext(reason));
	}

	/**
	 * The level is required here; describeContext sees a null level only from a context
	 * constructed directly.
	 */
	public static void onClientLevelUnload(ClientLevel level) {
		dispatch(SpraLifecycleEvent.CLIENT_LEVEL_UNLOAD,
			SpraLifecycleEvent.CLIENT_LEVEL_UNLOAD.reportName(),
			new ClientLevelUnloadContext(Objects.requireNonNull(level, "unloading client level")));
	}

	public static void onWorldChanged(String reason) {
		dispatch(SpraLifecycleEvent.WORLD_CHANGED,
			SpraLifecycleEvent.WORLD_CHANGED.reportName(),
			new WorldChangedContext(reason));
	}

	public static void onDisconnect(String reason) {
		dispatch(SpraLifecycleEvent.DISCONNECT,
			SpraLifecycleEvent.DISCONNECT.reportName(),
			new DisconnectContext(reason));
	}

	/**
	 * Broad reload with no quality change: only participants whose broadInterest is true are
	 * called.
	 */
	public static void onConfigurationReload(long generation, boolean acousticPropagationEnabled, double acousticSpeedOfSound) {
		dispatch(SpraLifecycleEvent.CONFIGURATION_RELOAD,
			SpraLifecycleEvent.CONFIGURATION_RELOAD.reportName(),
			new ConfigurationReloadContext(generation, acousticPropagationEnabled, acousticSpeedOfSound));
	}

	/**
	 * With broadReload false, only participants whose qualityInterest accepts qualityChange are
	 * called. If qualityChange is also null, nobody is called, though the dispatch is still
	 * counted.
	 */
	public static void onConfigurationReload(long generation, boolean acousticPropagationEnabled, double acousticSpeedOfSound,
		QualityConfiguration.Change qualityChange, boolean broadReload) {
		dispatch(SpraLifecycleEvent.CONFIGURATION_RELOAD,
			SpraLifecycleEvent.CONFIGURATION_RELOAD.reportName(),
			new ConfigurationReloadContext(generation, acousticPropagationEnabled, acousticSpeedOfSound, qualityChange, broadReload));
	}

	/** Configuration reload notifications delivered per participant. */
	public static Map<String, Long> configurationNotificationCounts() {
		// Reads each counter separately, so the copy is not one atomic snapshot across owners;
		// Map.copyOf makes it immutable and gives it no defined iteration order.
		LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
		CONFIGURATION_NOTIFICATIONS.forEach((owner, value) -> counts.put(owner, value.get()));
		return Map.copyOf(counts);
	}

	/**
	 * Carries the source identity and the reason it left; the compact constructor requires both.
	 */
	public record SourceExitContext(AudioSourceLifecycle.SourceIdentity source, AudioSourceLifecycle.ExitReason exitReason) {
		public SourceExitContext {
			Objects.requireNonNull(source, "source identity");
			Objects.requireNonNull(exitReason, "source exit reason");
		}
		/**
		 * Convenience form that builds the identity from a raw id and generation.
		 */
		public SourceExitContext(int sourceId, long sourceGeneration, AudioSourceLifecycle.ExitReason exitReason) {
			this(new AudioSourceLifecycle.SourceIdentity(sourceId, sourceGeneration), exitReason);
		}
		public int sourceId() { return source.sourceId(); }
		public long sourceGeneration() { return source.generation(); }
		/**
		 * DISPLACED maps to the displacement name and every other reason to the destruction name.
		 */
		String failureEventName() {
			return exitReason == AudioSourceLifecycle.ExitReason.DISPLACED
				? SOURCE_DISPLACEMENT_FAILURE_EVENT
				: SOURCE_DESTRUCTION_FAILURE_EVENT;
		}
		/**
		 * Reason string handed to the multipath renderer's destroyParent, split the same way as
		 * failureEventName.
		 */
		String multipathDestroyReason() {
			return exitReason == AudioSourceLifecycle.ExitReason.DISPLACED ? "parent_generation_displaced" : "parent_destroyed";
		}
	}
	public record AudioGenerationChangedContext(long oldGeneration, long newGeneration) {}
	public record AudioContextInvalidationContext(String reason) {
		public AudioContextInvalidationContext { Objects.requireNonNull(reason, "audio context invalidation reason"); }
	}
	public record AudioLibraryReconstructionContext(String reason) {
		public AudioLibraryReconstructionContext { Objects.requireNonNull(reason, "audio library reconstruction reason"); }
	}
	public record OrderlyLibraryPreCleanupContext(String reason) {
		public OrderlyLibraryPreCleanupContext { Objects.requireNonNull(reason, "orderly pre-cleanup reason"); }
	}
	public record OrderlyLibraryPostCleanupContext(String reason) {
		public OrderlyLibraryPostCleanupContext { Objects.requireNonNull(reason, "orderly post-cleanup reason"); }
	}
	public record EmergencyShutdownContext(String reason) {
		public EmergencyShutdownContext { Objects.requireNonNull(reason, "emergency shutdown reason"); }
	}
	/**
	 * Unlike the other contexts, the level is not checked here, which is why describeContext
	 * handles a null level.
	 */
	public record ClientLevelUnloadContext(ClientLevel level) {}
	public record WorldChangedContext(String reason) {
		public WorldChangedContext { Objects.requireNonNull(reason, "world change reason"); }
	}
	public record DisconnectContext(String reason) {
		public DisconnectContext { Objects.requireNonNull(reason, "disconnect reason"); }
	}
	/**
	 * qualityChange may be null. Together with broadReload it drives both the per-participant
	 * filter in dispatch and the branch chosen inside onQualityChange wrappers.
	 */
	public record ConfigurationReloadContext(long generation, boolean acousticPropagationEnabled, double acousticSpeedOfSound,
		com.brivenia.soundphysics.config.QualityConfiguration.Change qualityChange, boolean broadReload) {
		/**
		 * The three-value form is a broad reload with no quality change.
		 */
		public ConfigurationReloadContext(long generation, boolean propagation, double speed) {
			this(generation, propagation, speed, null, true);
		}
	}

	/** Stable read-only lifecycle ownership entry. */
	public record ParticipantInventory(String id, Map<SpraLifecycleEvent, Integer> eventPriorities) {
		/**
		 * Copies the priorities into an immutable enum map, so a caller cannot change an inventory
		 * entry through the map it passed in.
		 */
		public ParticipantInventory {
			Objects.requireNonNull(id, "participant id");
			eventPriorities = immutableEnumMap(SpraLifecycleEvent.class,
				Objects.requireNonNull(eventPriorities, "event priorities"));
		}
	}

	/** Dispatch observation for diagnostics. */
	public record LifecycleDiagnosticsSnapshot(long totalDispatches,
		Map<SpraLifecycleEvent, Long> dispatchCounts,
		SpraLifecycleEvent lastEvent,
		String lastContextDescription) {
		/**
		 * Makes the same defensive copy of the counts map.
		 */
		public LifecycleDiagnosticsSnapshot {
			dispatchCounts = immutableEnumMap(SpraLifecycleEvent.class,
				Objects.requireNonNull(dispatchCounts, "lifecycle dispatch counts"));
		}
	}

	/**
	 * Returns the list built once at class initialisation, in table order rather than priority
	 * order.
	 */
	public static List<ParticipantInventory> participantInventory() {
		return REGISTRY.inventory();
	}

	/**
	 * The per-event counters and the total are read separately, so dispatches running at the same
	 * time can make their sum differ from totalDispatches.
	 */
	public static LifecycleDiagnosticsSnapshot lifecycleDiagnostics() {
		EnumMap<SpraLifecycleEvent, Long> counts = new EnumMap<>(SpraLifecycleEvent.class);
		for (SpraLifecycleEvent event : SpraLifecycleEvent.values()) {
			counts.put(event, DISPATCH_COUNTS.get(event).get());
		}
		// Null before the first dispatch, giving a null lastEvent and description.
		LifecycleDispatchObservation last = LAST_DISPATCH.get();
		return new LifecycleDiagnosticsSnapshot(DISPATCH_SEQUENCE.get(),
			immutableEnumMap(SpraLifecycleEvent.class, counts),
			last == null ? null : last.event(),
			last == null ? null : last.contextDescription());
	}

	/**
	 * Formats the snapshot in enum declaration order and skips zero counts. For example, one
	 * source exit followed by a reload with generation 7 yields
	 * 'lifecycleDispatches=SOURCE_EXIT:1|CONFIGURATION_RELOAD:1, lifecycleDispatchTotal=2,
	 * lastLifecycleDispatch=CONFIGURATION_RELOAD[generation=7]'.
	 */
	public static String lifecycleDiagnosticsText() {
		LifecycleDiagnosticsSnapshot snapshot = lifecycleDiagnostics();
		StringBuilder counts = new StringBuilder();
		for (SpraLifecycleEvent event : SpraLifecycleEvent.values()) {
			long count = snapshot.dispatchCounts().get(event);
			if (count > 0L) {
				// The separator goes only between entries, never before the first.
				if (!counts.isEmpty()) counts.append('|');
				counts.append(event.name()).append(':').append(count);
			}
		}
		String last = snapshot.lastEvent() == null ? "none"
			: snapshot.lastEvent().name() + "[" + snapshot.lastContextDescription() + "]";
		return "lifecycleDispatches=" + (counts.isEmpty() ? "none" : counts)
			+ ", lifecycleDispatchTotal=" + snapshot.totalDispatches()
			+ ", lastLifecycleDispatch=" + last;
	}

	/**
	 * Ownership table. Each event reaches its participants in ascending priority, with ties broken by participant identifier.
	 */
	private static final List<LifecycleRegistration> PARTICIPANTS = List.of(
		participant("ordinary reflected parents")
			.onSourceDestroyed(50, context -> ReflectedParentPresentation.revoke(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(50, ignored -> ReflectedParentPresentation.clear())
			.onAudioLibraryReconstruction(50, ignored -> ReflectedParentPresentation.clear())
			.beforeOrderlyShutdown(50, ignored -> ReflectedParentPresentation.clear())
			.onClientLevelUnload(50, ignored -> ReflectedParentPresentation.clear())
			.onConfigurationReload(40, ignored -> ReflectedParentPresentation.configurationChanged())
			.onQualityChange(40,
				change -> change.master() || change.reflection(),
				ignored -> ReflectedParentPresentation.configurationChanged())
			.build(),
		participant("multipath auxiliaries")
			.onConfigurationReload(60, MultipathAudioRenderer::configurationChanged)
			.onQualityChange(60, QualityConfiguration.Change::nativeEffects,
				MultipathAudioRenderer::configurationChanged)
			.onSourceDestroyed(100, context -> MultipathAudioRenderer.destroyParent(
				context.sourceId(), context.sourceGeneration(), context.multipathDestroyReason()))
			.onAudioLibraryReconstruction(300, ignored -> MultipathAudioRenderer.onAudioContextLost())
			.beforeOrderlyShutdown(300, ignored -> MultipathAudioRenderer.onAudioLibraryReset())
			.afterOrderlyShutdown(200, ignored -> MultipathAudioRenderer.onAudioContextLost())
			.onEmergencyShutdown(300, ignored -> MultipathAudioRenderer.onAudioContextLost())
			.onClientLevelUnload(200, ignored -> MultipathAudioRenderer.onLevelUnload())
			.build(),
		participant("Doppler audio path")
			.onSourceDestroyed(200, context -> DopplerAudioPath.unbind(context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(200, ignored -> DopplerAudioPath.onAudioContextLost())
			.build(),
		participant("dedupe")
			.onSourceDestroyed(300, context -> SoundProcessingDeduper.removeSource(context.sourceId()))
			.build(),
		participant("filters")
			.onQualityChange(70, QualityConfiguration.Change::master, ignored -> SoundPhysics.qualityChanged())
			.onSourceDestroyed(400, context -> SoundPhysics.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.build(),
		participant("reverb")
			.onConfigurationReload(70, ignored -> EfxResourceManager.instance().syncReverb(ReverbParams.current()))
			.build(),
		participant("Doppler")
			.onSourceDestroyed(500, context -> DopplerEngine.onSourceDestroyed(context.sourceId()))
			.onAudioLibraryReconstruction(400, ignored -> DopplerEngine.onAudioLibraryReset())
			.onClientLevelUnload(100, ignored -> DopplerEngine.onLevelUnload())
			.onConfigurationReload(100, ignored -> DopplerEngine.onConfigReload())
			.onQualityChange(100, change -> change.master() || change.doppler(),
				ignored -> DopplerEngine.onConfigReload())
			.build(),
		participant("train Doppler pitch")
			.onSourceDestroyed(600, context -> TrainDopplerPitchAuthority.unbind(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(300, ignored -> TrainDopplerPitchAuthority.clear())
			.build(),
		participant("propeller range")
			.onSourceDestroyed(700, context -> PropellerLongRangeAudio.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioLibraryReconstruction(1000, ignored -> PropellerLongRangeAudio.onAudioContextLost())
			.afterOrderlyShutdown(300, ignored -> PropellerLongRangeAudio.onAudioContextLost())
			.onEmergencyShutdown(400, ignored -> PropellerLongRangeAudio.onAudioContextLost())
			.onClientLevelUnload(300, ignored -> PropellerLongRangeAudio.onLevelUnload())
			.onConfigurationReload(300, ignored -> PropellerLongRangeAudio.onConfigReload())
			.onQualityChange(300, QualityConfiguration.Change::longRange,
				ignored -> PropellerLongRangeAudio.onConfigReload())
			.build(),
		participant("Create Propulsion thruster range")
			.onSourceDestroyed(800, context -> CreatePropulsionThrusterAudio.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(1100, ignored -> CreatePropulsionThrusterAudio.onAudioContextLost())
			.onClientLevelUnload(600, ignored -> CreatePropulsionThrusterAudio.onLevelUnload())
			.onConfigurationReload(600, ignored -> CreatePropulsionThrusterAudio.onConfigReload())
			.onQualityChange(600, QualityConfiguration.Change::longRange,
				ignored -> CreatePropulsionThrusterAudio.onConfigReload())
			.build(),
		participant("propeller occlusion")
			.onSourceDestroyed(900, context -> PropellerLargeEmitterOcclusion.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioLibraryReconstruction(1100, ignored -> PropellerLargeEmitterOcclusion.onAudioLibraryReset())
			.onClientLevelUnload(400, ignored -> PropellerLargeEmitterOcclusion.onLevelUnload())
			.onConfigurationReload(400, ignored -> PropellerLargeEmitterOcclusion.onConfigReload())
			.onQualityChange(400, QualityConfiguration.Change::measurements,
				context -> PropellerLargeEmitterOcclusion.onQualityChanged(context.qualityChange()))
			.build(),
		participant("distant terrain")
			.onSourceDestroyed(1000, context -> DistantHorizonsAudioBridge.onSourceDestroyed(
				context.sourceId()))
			.onAudioContextLost(350, ignored -> DistantHorizonsAudioBridge.onAudioLibraryReset())
			.onAudioLibraryReconstruction(950, ignored -> DistantHorizonsAudioBridge.onAudioLibraryReset())
			.beforeOrderlyShutdown(280, ignored -> DistantHorizonsAudioBridge.onAudioLibraryReset())
			.onEmergencyShutdown(350, ignored -> DistantHorizonsAudioBridge.onAudioLibraryReset())
			.onClientLevelUnload(250, ignored -> DistantHorizonsAudioBridge.onLevelUnload())
			.onWorldChanged(30, ignored -> DistantHorizonsAudioBridge.onLevelUnload())
			.onDisconnect(30, ignored -> DistantHorizonsAudioBridge.onLevelUnload())
			.onConfigurationReload(275, ignored -> DistantHorizonsAudioBridge.onConfigReload())
			.onQualityChange(275, QualityConfiguration.Change::terrain,
				ignored -> DistantHorizonsAudioBridge.onQualityChanged())
			.build(),
		participant("record diagnostics")
			.onSourceDestroyed(1100, context -> RecordDiagnostics.onSourceDestroyed(context.sourceId()))
			.build(),
		participant("source recovery")
			.onSourceDestroyed(1200, context -> AudioSourceRecovery.onSourceDestroyed(context.sourceId()))
			.build(),
		participant("managed long-range metadata")
			.onSourceDestroyed(1300, context -> ManagedLongRangeSourceRegistry.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(400, ignored -> ManagedLongRangeSourceRegistry.clear())
			.onAudioLibraryReconstruction(500, ignored -> ManagedLongRangeSourceRegistry.clear())
			.build(),
		participant("managed acoustic presentation")
			.onSourceDestroyed(1400, context -> ManagedAcousticPresentationRegistry.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(500, ignored -> ManagedAcousticPresentationRegistry.clear())
			.onClientLevelUnload(625, ignored -> ManagedAcousticPresentationRegistry.clear())
			.onConfigurationReload(250, ignored -> ManagedAcousticPresentationRegistry.clear())
			.build(),
		participant("propeller propagation")
			.onSourceDestroyed(1500, context -> PropellerPropagationBridge.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(600, ignored -> PropellerPropagationBridge.onAudioContextLost())
			.beforeOrderlyShutdown(290, ignored -> PropellerPropagationBridge.onAudioLibraryReset())
			.onWorldChanged(800, PropellerPropagationBridge::onWorldChanged)
			.onDisconnect(900, PropellerPropagationBridge::onDisconnect)
			.onConfigurationReload(700, PropellerPropagationBridge::onConfigurationReload)
			.onQualityChange(700,
				change -> change.master() && !change.after().policy().enabled(),
				PropellerPropagationBridge::onConfigurationReload)
			.build(),
		participant("managed propagated proxy")
			.onSourceDestroyed(1600, context -> ManagedProxyRuntimeState.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(700, ignored -> ManagedProxyRuntimeState.onAudioContextLost())
			.onClientLevelUnload(650, ignored -> ManagedProxyRuntimeState.onLevelUnload())
			.onConfigurationReload(200, context -> ManagedProxyRuntimeState.onConfigReload(
				context.acousticPropagationEnabled(), context.acousticSpeedOfSound()))
			.build(),
		participant("sonic boom presentation")
			.onConfigurationReload(210, ignored -> BoomRuntime.policyChanged())
			.onQualityChange(210, QualityConfiguration.Change::master, ignored -> BoomRuntime.policyChanged())
			.onAudioContextLost(750, ignored -> BoomRuntime.PRESENTATION.invalidate())
			.onClientLevelUnload(660, ignored -> BoomRuntime.PRESENTATION.clear())
			.build(),
		participant("native train body smoothing")
			.onSourceDestroyed(1700, context -> NativeTrainBodySourceRegistry.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(800, ignored -> NativeTrainBodySourceRegistry.clear())
			.build(),
		participant("train body control epoch")
			.onSourceDestroyed(1800, context -> TrainBodyControlEpoch.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(900, ignored -> TrainBodyControlEpoch.clear())
			.onAudioLibraryReconstruction(800, ignored -> TrainBodyControlEpoch.clear())
			.build(),
		participant("train source exposure")
			.onQualityChange(320, QualityConfiguration.Change::trainExposure,
				ignored -> TrainSourceExposure.clear())
			.onSourceDestroyed(1900, context -> TrainSourceExposure.onSourceDestroyed(
				context.sourceGeneration()))
			.onAudioContextLost(1000, ignored -> TrainSourceExposure.clear())
			.onAudioLibraryReconstruction(900, ignored -> TrainSourceExposure.clear())
			.build(),
		participant("propeller identity")
			.onSourceDestroyed(2000, context -> PropellerLoopIdentity.removeSource(
				context.sourceId(), context.sourceGeneration()))
			.build(),
		participant("propeller control epoch")
			.onQualityChange(40,
				change -> change.measurements() || change.reflection(),
				context -> PropellerGroupControlEpoch.onQualityChanged(context.qualityChange()))
			.onSourceDestroyed(2100, context -> PropellerGroupControlEpoch.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(50, ignored -> PropellerGroupControlEpoch.clear())
			.onAudioLibraryReconstruction(45, ignored -> PropellerGroupControlEpoch.clear())
			.beforeOrderlyShutdown(40, ignored -> PropellerGroupControlEpoch.clear())
			.afterOrderlyShutdown(40, ignored -> PropellerGroupControlEpoch.clear())
			.onEmergencyShutdown(40, ignored -> PropellerGroupControlEpoch.clear())
			.onClientLevelUnload(40, ignored -> PropellerGroupControlEpoch.clear())
			.onWorldChanged(40, ignored -> PropellerGroupControlEpoch.clear())
			.onDisconnect(40, ignored -> PropellerGroupControlEpoch.clear())
			.build(),
		participant("propeller reflection field")
			.onSourceDestroyed(2200, context -> PropellerReflectionFieldCache.onSourceDestroyed(
				context.sourceId(), context.sourceGeneration()))
			.onAudioContextLost(100, ignored -> PropellerReflectionFieldCache.clear())
			.onAudioLibraryReconstruction(50, ignored -> PropellerReflectionFieldCache.clear())
			.afterOrderlyShutdown(50, ignored -> PropellerReflectionFieldCache.clear())
			.onEmergencyShutdown(50, ignored -> PropellerReflectionFieldCache.clear())
			.onClientLevelUnload(50, ignored -> PropellerReflectionFieldCache.clear())
			.onWorldChanged(50, ignored -> PropellerReflectionFieldCache.clear())
			.onDisconnect(50, ignored -> PropellerReflectionFieldCache.clear())
			.onConfigurationReload(50, ignored -> {
				// A broad reload drops all three reflection caches outright.
				PropellerReflectionFieldCache.clear();
				EnvironmentalEarlyReflections.clear();
				ReflectionWorkBudget.clear();
			})
			.onQualityChange(50, QualityConfiguration.Change::reflection, ignored -> {
				// A reflection quality change clears the first two caches, but only signals the
				// work budget's policy change rather than clearing it.
				PropellerReflectionFieldCache.clear();
				EnvironmentalEarlyReflections.clear();
				ReflectionWorkBudget.policyChanged();
			})
			.build(),
		participant("Sound Physics context state")
			.onAudioLibraryReconstruction(100, context -> SoundPhysics.onAudioContextLost(context.reason()))
			.beforeOrderlyShutdown(400, context -> SoundPhysics.destroyEFX(context.reason()))
			.onEmergencyShutdown(500, context -> SoundPhysics.onAudioContextLost(context.reason()))
			.build(),
		participant("source lifecycle")
			.onAudioLibraryReconstruction(200, ignored -> AudioSourceLifecycle.clearSourceGenerationState())
			.afterOrderlyShutdown(100, ignored -> AudioSourceLifecycle.clearSourceGenerationState())
			.onEmergencyShutdown(600, ignored -> AudioSourceLifecycle.clearSourceGenerationState())
			.build(),
		participant("train cadence state")
			.onAudioLibraryReconstruction(600, ignored -> TrainAcousticCadenceRuntime.clear())
			.beforeOrderlyShutdown(100, ignored -> TrainAcousticCadenceRuntime.clear())
			.onEmergencyShutdown(100, ignored -> TrainAcousticCadenceRuntime.clear())
			.build(),
		participant("acoustic scene overlay")
			.onAudioLibraryReconstruction(700, ignored -> AcousticScenes.resetOverlayState())
			.onEmergencyShutdown(200, ignored -> AcousticScenes.resetOverlayState())
			.build(),
		participant("propeller outside exposure state")
			.onAudioLibraryReconstruction(1200, ignored -> PropellerOutsideExposure.onAudioLibraryReset())
			.onClientLevelUnload(500, ignored -> PropellerOutsideExposure.onLevelUnload())
			.onConfigurationReload(500, ignored -> PropellerOutsideExposure.onConfigReload())
			.onQualityChange(500,
				change -> change.master() || change.exposureEvidence(),
				ignored -> PropellerOutsideExposure.onConfigReload())
			.build(),
		participant("OpenAL context epoch")
			.afterOrderlyShutdown(400, context -> OpenAlContextLifecycle.invalidate(context.reason()))
			.onEmergencyShutdown(700, context -> OpenAlContextLifecycle.invalidate(context.reason()))
			.build(),
		participant("sound-rate state")
			.onClientLevelUnload(700, context -> SoundRateManager.onUnloadLevel(context.level()))
			.build(),
		participant("flight recorder session")
			.onWorldChanged(100, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.FLIGHT_RECORDER, context))
			.onDisconnect(100, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.FLIGHT_RECORDER, context))
			.build(),
		participant("Create train long-range client")
			.onQualityChange(810, QualityConfiguration.Change::longRange,
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_LONG_RANGE, context))
			.beforeOrderlyShutdown(210, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_LONG_RANGE, context))
			.onWorldChanged(200, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_LONG_RANGE, context))
			.onDisconnect(200, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_LONG_RANGE, context))
			.build(),
		participant("Create train steam-chuff client")
			.onQualityChange(820, QualityConfiguration.Change::longRange,
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STEAM_CHUFF, context))
			.beforeOrderlyShutdown(220, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STEAM_CHUFF, context))
			.onWorldChanged(300, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STEAM_CHUFF, context))
			.onDisconnect(300, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STEAM_CHUFF, context))
			.build(),
		participant("Create train whistle client")
			.onQualityChange(830, QualityConfiguration.Change::longRange,
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_WHISTLE, context))
			.beforeOrderlyShutdown(230, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_WHISTLE, context))
			.onWorldChanged(400, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_WHISTLE, context))
			.onDisconnect(400, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_WHISTLE, context))
			.build(),
		participant("Create train stop client")
			.onQualityChange(840, QualityConfiguration.Change::longRange,
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STOP, context))
			.beforeOrderlyShutdown(240, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STOP, context))
			.onWorldChanged(500, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STOP, context))
			.onDisconnect(500, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_STOP, context))
			.build(),
		participant("Create stationary-whistle client")
			.onQualityChange(850, QualityConfiguration.Change::longRange,
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.CREATE_STATIONARY_WHISTLE, context))
			.beforeOrderlyShutdown(250, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_STATIONARY_WHISTLE, context))
			.onWorldChanged(600, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_STATIONARY_WHISTLE, context))
			.onDisconnect(600, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_STATIONARY_WHISTLE, context))
			.build(),
		participant("Create train soundscape mix")
			.beforeOrderlyShutdown(260, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_SOUNDSCAPE_MIX, context))
			.onWorldChanged(700, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_SOUNDSCAPE_MIX, context))
			.onDisconnect(700, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_SOUNDSCAPE_MIX, context))
			.build(),
		participant("Sable acoustic snapshots")
			.beforeOrderlyShutdown(270, context -> ClientRuntimeLifecycleBridge.beforeOrderlyLibraryCleanup(
				ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS, context))
			.onWorldChanged(900, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS, context))
			.onDisconnect(800, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS, context))
			.onConfigurationReload(800, context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
				ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS, context))
			// Only a master change that disables the policy is delivered as a quality change.
			.onQualityChange(800,
				change -> change.master() && !change.after().policy().enabled(),
				context -> ClientRuntimeLifecycleBridge.onConfigurationReload(
					ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS, context))
			.build(),
		participant("Create contraption acoustics")
			.onWorldChanged(1000, context -> ClientRuntimeLifecycleBridge.onWorldChanged(
				ClientRuntimeLifecycleBridge.Owner.CREATE_CONTRAPTION_ACOUSTICS, context))
			.onDisconnect(1000, context -> ClientRuntimeLifecycleBridge.onDisconnect(
				ClientRuntimeLifecycleBridge.Owner.CREATE_CONTRAPTION_ACOUSTICS, context))
			.build());

	/**
	 * Must be declared after PARTICIPANTS: static fields initialise in textual order, and an
	 * earlier REGISTRY would see a null list and fail class initialisation. Built once, it fixes
	 * every delivery order; for example, source exit runs 'ordinary reflected parents' at 50 first
	 * and 'propeller reflection field' at 2200 last, and at reload priority 70 'filters' precedes
	 * 'reverb' by id.
	 */
	private static final LifecycleRegistry REGISTRY = new LifecycleRegistry(PARTICIPANTS);

	/**
	 * Starts a builder; blank and duplicate ids are caught only when the registry is constructed.
	 */
	static ParticipantBuilder participant(String id) { return new ParticipantBuilder(id); }

	/**
	 * Adapts the builder's per-event callbacks to the participant interface: each override
	 * forwards to run with its own event constant.
	 */
	private static final class CallbackParticipant implements AudioLifecycleParticipant {
		private final Map<SpraLifecycleEvent, LifecycleAction<Object>> actions;
		private CallbackParticipant(Map<SpraLifecycleEvent, LifecycleAction<Object>> actions) {
			this.actions = actions;
		}

		@Override public void onSourceDestroyed(SourceExitContext context) { run(SOURCE_EXIT, context); }
		@Override public void onAudioGenerationChanged(AudioGenerationChangedContext context) { run(AUDIO_GENERATION_CHANGED, context); }
		@Override public void onAudioContextLost(AudioContextInvalidationContext context) { run(AUDIO_CONTEXT_INVALIDATION, context); }
		@Override public void onAudioLibraryReconstruction(AudioLibraryReconstructionContext context) { run(AUDIO_LIBRARY_RECONSTRUCTION, context); }
		@Override public void beforeOrderlyShutdown(OrderlyLibraryPreCleanupContext context) { run(ORDERLY_LIBRARY_PRE_CLEANUP, context); }
		@Override public void afterOrderlyShutdown(OrderlyLibraryPostCleanupContext context) { run(ORDERLY_LIBRARY_POST_CLEANUP, context); }
		@Override public void onEmergencyShutdown(EmergencyShutdownContext context) { run(EMERGENCY_SHUTDOWN, context); }
		@Override public void onClientLevelUnload(ClientLevelUnloadContext context) { run(CLIENT_LEVEL_UNLOAD, context); }
		@Override public void onWorldChanged(WorldChangedContext context) { run(WORLD_CHANGED, context); }
		@Override public void onDisconnect(DisconnectContext context) { run(DISCONNECT, context); }
		@Override public void onConfigurationReload(ConfigurationReloadContext context) { run(CONFIGURATION_RELOAD, context); }

		/**
		 * Events without a bound action are ignored; dispatch calls only participants that bound
		 * the event, so this guards direct calls.
		 */
		private void run(SpraLifecycleEvent event, Object context) {
			LifecycleAction<Object> action = actions.get(event);
			if (action != null) action.run(context);
		}
	}

	/**
	 * Makes an EnumMap copy wrapped as unmodifiable, so later changes to the source map are not
	 * seen; EnumMap.putAll rejects null keys.
	 */
	private static <K extends Enum<K>, V> Map<K, V> immutableEnumMap(Class<K> keyType, Map<K, V> values) {
		EnumMap<K, V> copy = new EnumMap<>(keyType);
		copy.putAll(values);
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Holds the validated registrations, the per-event ordered lists and the inventory, all
	 * computed in the constructor; dispatch only reads them.
	 */
	private static final class LifecycleRegistry {
		private final List<LifecycleRegistration> registrations;
		private final Map<SpraLifecycleEvent, List<LifecycleRegistration>> snapshots;
		private final List<ParticipantInventory> inventory;

		/**
		 * Throws IllegalStateException on a null list, a null entry, a blank or duplicate id, a
		 * null participant, or a participant that owns no events.
		 */
		private LifecycleRegistry(List<LifecycleRegistration> definitions) {
			if (definitions == null) throw new IllegalStateException("lifecycle registrations are required");
			Set<String> ids = new HashSet<>();
			List<LifecycleRegistration> checked = new ArrayList<>(definitions.size());
			for (LifecycleRegistration registration : definitions) {
				if (registration == null) throw new IllegalStateException("null lifecycle registration");
				if (registration.id() == null || registration.id().isBlank()) {
					throw new IllegalStateException("blank lifecycle participant id");
				}
				if (!ids.add(registration.id())) {
					throw new IllegalStateException("duplicate lifecycle participant id '" + registration.id() + "'");
				}
				if (registration.participant() == null) {
					throw new IllegalStateException("null lifecycle participant for '" + registration.id() + "'");
				}
				if (registration.eventPriorities() == null || registration.eventPriorities().isEmpty()) {
					throw new IllegalStateException("lifecycle participant '" + registration.id() + "' owns no events");
				}
				// Entry-level null checks cover maps that, unlike EnumMap, can hold null keys or
				// values; they run before the enum-map copy below.
				for (Map.Entry<SpraLifecycleEvent, Integer> event : registration.eventPriorities().entrySet()) {
					if (event.getKey() == null || event.getValue() == null) {
						throw new IllegalStateException("null lifecycle event/priority for '" + registration.id() + "'");
					}
				}
				// Rebuilds each registration around an immutable copy of its priorities, so the
				// sorted lists and the inventory match what was validated.
				checked.add(new LifecycleRegistration(registration.id(), registration.participant(),
					immutableEnumMap(SpraLifecycleEvent.class, registration.eventPriorities()),
					registration.qualityInterest(), registration.broadInterest()));
			}
			registrations = List.copyOf(checked);

			EnumMap<SpraLifecycleEvent, List<LifecycleRegistration>> ordered = new EnumMap<>(SpraLifecycleEvent.class);
			for (SpraLifecycleEvent event : SpraLifecycleEvent.values()) {
				// Ascending priority, then the natural String order of id, in which uppercase
				// letters sort before lowercase.
				Comparator<LifecycleRegistration> order = Comparator
					.comparingInt((LifecycleRegistration registration) -> registration.priorityFor(event))
					.thenComparing(LifecycleRegistration::id);
				// Lists only participants that bound the event; an event nobody binds gets an
				// empty list.
				List<LifecycleRegistration> participants = checked.stream()
					.filter(registration -> registration.eventPriorities().containsKey(event))
					.sorted(order)
					.toList();
				ordered.put(event, List.copyOf(participants));
			}
			this.snapshots = immutableEnumMap(SpraLifecycleEvent.class, ordered);
			// The inventory keeps table order.
			List<ParticipantInventory> descriptors = new ArrayList<>(checked.size());
			for (LifecycleRegistration registration : checked) {
				descriptors.add(new ParticipantInventory(registration.id(), registration.eventPriorities()));
			}
			this.inventory = List.copyOf(descriptors);
		}

		/**
		 * Walks the precomputed list for the event. Each participant's RuntimeException is caught
		 * and recorded so the next participant still runs, while an Error propagates and ends the
		 * loop.
		 */
		private void dispatch(SpraLifecycleEvent event, String failureEvent, Object context) {
			Objects.requireNonNull(event, "event");
			Objects.requireNonNull(failureEvent, "failure event");
			Objects.requireNonNull(context, "lifecycle context");
			for (LifecycleRegistration registration : snapshot(event)) {
				// Configuration reloads skip participants interested in neither the broad reload nor the quality change.
				if (context instanceof ConfigurationReloadContext reload
					&& !((reload.broadReload() && registration.broadInterest())
					|| (reload.qualityChange() != null && registration.qualityInterest().test(reload.qualityChange())))) {
					continue;
				}
				// The notification count, test injection and the call share one try, so an
				// injected RuntimeException is recorded exactly like a real callback failure.
				try {
					if (event == SpraLifecycleEvent.CONFIGURATION_RELOAD) {
						CONFIGURATION_NOTIFICATIONS.computeIfAbsent(registration.id(), ignored -> new AtomicLong()).incrementAndGet();
					}
					// Runs before invoke, so an armed failure replaces the participant's callback
					// for that delivery.
					maybeInjectFailureForTests(failureEvent, registration.id());
					invoke(event, registration.participant(), context);
				} catch (RuntimeException failure) {
					recordFailure(event, failureEvent, registration, context, failure);
				}
			}
		}

		/**
		 * Returns the shared immutable list itself, not a copy.
		 */
		private List<LifecycleRegistration> snapshot(SpraLifecycleEvent event) {
			return snapshots.get(Objects.requireNonNull(event, "event"));
		}

		/**
		 * Ids in delivery order.
		 */
		private List<String> participantIdsFor(SpraLifecycleEvent event) {
			List<LifecycleRegistration> participants = snapshot(event);
			List<String> ids = new ArrayList<>(participants.size());
			for (LifecycleRegistration registration : participants) ids.add(registration.id());
			return List.copyOf(ids);
		}

		private List<ParticipantInventory> inventory() {
			return inventory;
		}

		private List<LifecycleRegistration> registrations() {
			return registrations;
		}

		/**
		 * Casts the context to its event's own type; a mismatched context throws
		 * ClassCastException, which dispatch records as that participant's failure.
		 */
		private static void invoke(SpraLifecycleEvent event, AudioLifecycleParticipant participant, Object context) {
			switch (event) {
				case SOURCE_EXIT -> participant.onSourceDestroyed((SourceExitContext)context);
				case AUDIO_GENERATION_CHANGED -> participant.onAudioGenerationChanged((AudioGenerationChangedContext)context);
				case AUDIO_CONTEXT_INVALIDATION -> participant.onAudioContextLost((AudioContextInvalidationContext)context);
				case AUDIO_LIBRARY_RECONSTRUCTION -> participant.onAudioLibraryReconstruction((AudioLibraryReconstructionContext)context);
				case ORDERLY_LIBRARY_PRE_CLEANUP -> participant.beforeOrderlyShutdown((OrderlyLibraryPreCleanupContext)context);
				case ORDERLY_LIBRARY_POST_CLEANUP -> participant.afterOrderlyShutdown((OrderlyLibraryPostCleanupContext)context);
				case EMERGENCY_SHUTDOWN -> participant.onEmergencyShutdown((EmergencyShutdownContext)context);
				case CLIENT_LEVEL_UNLOAD -> participant.onClientLevelUnload((ClientLevelUnloadContext)context);
				case WORLD_CHANGED -> participant.onWorldChanged((WorldChangedContext)context);
				case DISCONNECT -> participant.onDisconnect((DisconnectContext)context);
				case CONFIGURATION_RELOAD -> participant.onConfigurationReload((ConfigurationReloadContext)context);
			}
		}
	}

	/** Test-only facade over a separate registry. */
	static final class TestRegistry {
		/**
		 * A separate LifecycleRegistry, so tests can order and fail their own participants without
		 * touching REGISTRY; failures still reach the shared static failure counters.
		 */
		private final LifecycleRegistry registry;

		TestRegistry(List<LifecycleRegistration> participants) {
			this.registry = new LifecycleRegistry(participants);
		}

		/**
		 * Skips the sequence, dispatch counts and last-dispatch record, and always uses reportName
		 * as the failure name.
		 */
		void dispatch(SpraLifecycleEvent event, Object context) {
			SpraLifecycleEvent checkedEvent = Objects.requireNonNull(event, "event");
			registry.dispatch(checkedEvent, checkedEvent.reportName(), Objects.requireNonNull(context, "context"));
		}

		List<ParticipantInventory> inventory() {
			return registry.inventory();
		}

		List<String> participantIdsFor(SpraLifecycleEvent event) {
			return registry.participantIdsFor(event);
		}

		List<LifecycleRegistration> registrations() {
			return registry.registrations();
		}
	}

	/**
	 * The sequence, count and last-dispatch record are updated before any participant runs, so the
	 * dispatch is counted even if every participant fails.
	 */
	private static void dispatch(SpraLifecycleEvent event, String failureEvent, Object context) {
		long sequence = DISPATCH_SEQUENCE.incrementAndGet();
		DISPATCH_COUNTS.get(event).incrementAndGet();
		LAST_DISPATCH.set(new LifecycleDispatchObservation(event, sequence, describeContext(context)));
		REGISTRY.dispatch(event, failureEvent, context);
	}
	/**
	 * Throws only when both the failure name and the participant id match. A SOURCE_EXIT from the
	 * public entry carries the destruction or displacement name, not reportName.
	 */
	private static void maybeInjectFailureForTests(String lifecycleEvent, String participant) {
		FailureInjection injection = failureInjectionForTests;
		if (injection == null || !injection.lifecycleEvent().equals(lifecycleEvent)
			|| !injection.participant().equals(participant)) return;
		if (injection.failure() instanceof RuntimeException runtime) throw runtime;
		if (injection.failure() instanceof Error error) throw error;
		// injectFailureForTests admits only a RuntimeException or an Error, so this throw is
		// reached only if that check is bypassed.
		throw new AssertionError("unreachable lifecycle failure type");
	}

	/**
	 * Builds the short text used in diagnostics and failure logs. Each context that takes a reason
	 * prints reason=, and a reload prints only its generation.
	 */
	private static String describeContext(Object context) {
		if (context instanceof SourceExitContext source) {
			return "source=" + source.source() + ", reason=" + source.exitReason();
		}
		if (context instanceof AudioGenerationChangedContext generation) {
			return "oldGeneration=" + generation.oldGeneration() + ", newGeneration=" + generation.newGeneration();
		}
		if (context instanceof AudioContextInvalidationContext invalidation) {
			return "reason=" + invalidation.reason();
		}
		if (context instanceof AudioLibraryReconstructionContext reconstruction) {
			return "reason=" + reconstruction.reason();
		}
		if (context instanceof OrderlyLibraryPreCleanupContext orderlyPre) {
			return "reason=" + orderlyPre.reason();
		}
		if (context instanceof OrderlyLibraryPostCleanupContext orderlyPost) {
			return "reason=" + orderlyPost.reason();
		}
		if (context instanceof EmergencyShutdownContext emergency) {
			return "reason=" + emergency.reason();
		}
		if (context instanceof ClientLevelUnloadContext levelUnload) {
			ClientLevel level = levelUnload.level();
			// A real level prints its class name and identity hash in hex, and nothing of its
			// content.
			return level == null ? "level=<synthetic>"
				: "level=" + level.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(level));
		}
		if (context instanceof WorldChangedContext world) return "reason=" + world.reason();
		if (context instanceof DisconnectContext disconnect) {
			return "reason=" + disconnect.reason();
		}
		if (context instanceof ConfigurationReloadContext configuration) {
			return "generation=" + configuration.generation();
		}
		// Any other context type is described by its class name.
		return context.getClass().getName();
	}

	/**
	 * Creates one counter per enum constant, before any dispatch can run.
	 */
	private static Map<SpraLifecycleEvent, AtomicLong> newDispatchCounters() {
		EnumMap<SpraLifecycleEvent, AtomicLong> counters = new EnumMap<>(SpraLifecycleEvent.class);
		for (SpraLifecycleEvent event : SpraLifecycleEvent.values()) {
			counters.put(event, new AtomicLong());
		}
		return Collections.unmodifiableMap(counters);
	}

	/**
	 * Counts every failure, but only the first per failure name and participant builds a
	 * description, records the test observation and logs. For example, a participant failing on
	 * three displacements logs once, and a later destruction failure logs again under its own key.
	 */
	private static void recordFailure(SpraLifecycleEvent event, String lifecycleEvent,
		LifecycleRegistration registration, Object context, RuntimeException failure) {
		FailureKey key = new FailureKey(lifecycleEvent, registration.id());
		long occurrences = FAILURE_COUNTS.computeIfAbsent(key, ignored -> new AtomicLong()).incrementAndGet();
		FAILURE_OCCURRENCES.incrementAndGet();
		// Only occurrence 1 continues past this point.
		if (occurrences != 1L) return;
		// The participant was listed for this event, so priorityFor finds its priority.
		int priority = registration.priorityFor(event);
		String contextDescription = describeContext(context);
		FAILURE_REPORTS.incrementAndGet();
		latestFailureForTests = new FailureObservation(lifecycleEvent, registration.id(), failure.getClass().getName(),
			event, priority, contextDescription);
		// The exception itself is passed after the placeholder arguments.
		Loggers.warn("Audio lifecycle participant '{}' (event {}, priority {}) failed during {} [{}]; later cleanup will continue. Failure type: {}",
			registration.id(), event, priority, lifecycleEvent, contextDescription, failure.getClass().getName(), failure);
	}

	/**
	 * Keys on the failure-name string rather than the enum, so destruction and displacement
	 * failures are counted apart.
	 */
	private record FailureKey(String lifecycleEvent, String participant) {}
	private record FailureInjection(String lifecycleEvent, String participant, Throwable failure) {}
	private record LifecycleDispatchObservation(SpraLifecycleEvent event, long sequence, String contextDescription) {}
	/**
	 * Captures the first logged failure for each key, for tests to inspect.
	 */
	record FailureObservation(String lifecycleEvent, String participant, String exceptionType,
		SpraLifecycleEvent event, int priority, String contextDescription) {}

	/**
	 * Targets the event's reportName; to hit SOURCE_EXIT through the public entry, use the string
	 * overload with the destruction or displacement name.
	 */
	static void injectFailureForTests(SpraLifecycleEvent event, String participant, Throwable failure) {
		injectFailureForTests(Objects.requireNonNull(event, "event").reportName(), participant, failure);
	}

	/**
	 * Rejects null or blank names and any Throwable that is neither a RuntimeException nor an
	 * Error, since maybeInjectFailureForTests can throw only those.
	 */
	static void injectFailureForTests(String lifecycleEvent, String participant, Throwable failure) {
		if (lifecycleEvent == null || lifecycleEvent.isBlank() || participant == null || participant.isBlank()
			|| (!(failure instanceof RuntimeException) && !(failure instanceof Error))) {
			throw new IllegalArgumentException("lifecycle event, participant, and RuntimeException/Error are required");
		}
		failureInjectionForTests = new FailureInjection(lifecycleEvent, participant, failure);
	}
	/**
	 * Disarms injection; all counters keep their values.
	 */
	static void clearFailureInjectionForTests() { failureInjectionForTests = null; }

	/**
	 * Resets the failure and dispatch diagnostics; CONFIGURATION_NOTIFICATIONS is left untouched.
	 */
	static void resetFailureDiagnosticsForTests() {
		clearFailureInjectionForTests();
		FAILURE_COUNTS.clear();
		FAILURE_OCCURRENCES.set(0L);
		FAILURE_REPORTS.set(0L);
		latestFailureForTests = null;
		for (AtomicLong count : DISPATCH_COUNTS.values()) count.set(0L);
		DISPATCH_SEQUENCE.set(0L);
		LAST_DISPATCH.set(null);
	}
	static long failureOccurrencesForTests() { return FAILURE_OCCURRENCES.get(); }
	static long failureReportsForTests() { return FAILURE_REPORTS.get(); }
	static int failureKeyCountForTests() { return FAILURE_COUNTS.size(); }
	static FailureObservation latestFailureForTests() { return latestFailureForTests; }
	/**
	 * Delivery order in the production registry.
	 */
	static List<String> participantNamesForTests(SpraLifecycleEvent event) {
		return REGISTRY.participantIdsFor(event);
	}
	/**
	 * Returns the shared list itself, so tests can compare identities across calls.
	 */
	static Object participantTableIdentityForTests(SpraLifecycleEvent event) {
		return REGISTRY.snapshot(event);
	}
}
