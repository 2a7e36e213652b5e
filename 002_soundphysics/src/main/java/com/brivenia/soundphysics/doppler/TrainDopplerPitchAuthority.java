/*
 * Keeps one State per OpenAL source id for train sounds. Each State composes the pitch a writer
 * should set as the clamped authored pitch times a smoothed Doppler multiplier. A caller binds a
 * source with its lifecycle generation. After that, a direct write uses prepareDopplerWrite then
 * dopplerWriteCompleted, and a channel write uses composeChannelPitch then channelPitchWritten;
 * both paths share the stored multiplier. Every lookup goes through current, which rejects and
 * drops entries whose generation is no longer live. Along the way each State zeroes the native
 * source velocity and records readbacks and drift labels, which snapshot and diagnosticsLine
 * expose.
 */
package com.brivenia.soundphysics.doppler;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.longrange.LongRangeEmitterClassifier;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;

import java.nio.FloatBuffer;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryStack;

/**
 * Composes train Doppler pitch per bound OpenAL source and records diagnostics about which writer
 * last set the native pitch. Sources are bound by id and generation; stale generations are dropped.
 */
public final class TrainDopplerPitchAuthority {
	/**
	 * Caps the map: once 128 sources are bound, binding a new id evicts the least recently updated
	 * state.
	 */
	private static final int MAX_STATES = 128;
	/**
	 * Tolerance for treating a native pitch readback as equal to the composed pitch; a difference
	 * of 0.003 counts as a mismatch, 0.002 does not.
	 */
	private static final float PITCH_EPSILON = 0.0025F;
	private static final ResourceLocation CREATE_TRAIN = id("create", "train");
	private static final ResourceLocation CREATE_TRAIN_2 = id("create", "train2");
	private static final ResourceLocation CREATE_TRAIN_3 = id("create", "train3");
	private static final ResourceLocation MANAGED_BODY = id("sound_physics_remastered", "create_train_body_loop_long_range");
	private static final ResourceLocation MANAGED_WHEEL = id("sound_physics_remastered", "create_train_wheel_loop_long_range");
	private static final ResourceLocation MANAGED_CHUFF = id("sound_physics_remastered", "create_train_steam_chuff_long_range");

	private static final Backend OPENAL_BACKEND = new OpenAlBackend();
	/**
	 * Keyed by OpenAL source id. Each value carries its own generation, so an id reused by a newer
	 * source does not match an older entry.
	 */
	private static final ConcurrentMap<Integer, State> STATES = new ConcurrentHashMap<>();
	/**
	 * Volatile so a swap through setBackendForTests is seen by threads already holding State
	 * objects, which read this field on every native call.
	 */
	private static volatile Backend backend = OPENAL_BACKEND;

	private TrainDopplerPitchAuthority() {
	}

	/**
	 * Binds with no sound instance class, taking the family from the metadata, or GENERAL when
	 * there is no metadata.
	 */
	public static boolean bind(int sourceId, long generation, @Nullable ResourceLocation marker, @Nullable ManagedLongRangeEmitterMetadata metadata) {
		final LongRangeEmitterFamily family = metadata == null ? LongRangeEmitterFamily.GENERAL : metadata.family();
		return bind(sourceId, generation, marker, null, family, metadata);
	}

	/**
	 * Returns true only when the sound classifies to a known train identity, id and generation are
	 * positive, the generation is still live and any metadata still matches the managed registry.
	 * Any failure unbinds the id at this generation and returns false.
	 */
	public static boolean bind(int sourceId, long generation, @Nullable ResourceLocation soundId, @Nullable String soundInstanceClass,
							   @Nullable LongRangeEmitterFamily classifiedFamily, @Nullable ManagedLongRangeEmitterMetadata metadata) {
		final SourceIdentity identity = classify(soundId, soundInstanceClass, classifiedFamily, metadata);
		if (sourceId <= 0
				|| generation <= 0L
				|| identity == null
				|| !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)
				|| (metadata != null && !ManagedLongRangeSourceRegistry.matchesCurrent(sourceId, metadata))) {
			unbind(sourceId, generation);
			return false;
		}

		// Native sources have no metadata key, so the emitter key is built from the identity, e.g.
		// "native:native_create_train".
		final String emitterKey = metadata == null ? "native:" + identity.diagnosticName() : metadata.key().toString();
		final String className = soundInstanceClass == null ? "unknown" : soundInstanceClass;
		// Pruning runs before compute so a full map frees a slot; an id already present never
		// triggers eviction because compute replaces its entry in place.
		pruneIfNeeded(sourceId);
		// Re-binding with identical generation, sound, class, family, identity and key keeps the
		// existing State and its diagnostics. Any difference starts a fresh State with pitch 1.0
		// and multiplier 1.0.
		STATES.compute(sourceId, (ignored, existing) -> existing != null
				&& existing.generation == generation
				&& existing.soundId.equals(soundId)
				&& existing.soundInstanceClass.equals(className)
				&& existing.family == classifiedFamily
				&& existing.identity == identity
				&& existing.emitterKey.equals(emitterKey) ? existing : new State(sourceId, generation, soundId, className, classifiedFamily, identity, emitterKey, metadata != null));
		return true;
	}

	/**
	 * Maps a sound to a train identity, or null when this class does not compose it. Without
	 * metadata only native train body sounds qualify. With metadata, the supplied family must
	 * equal the metadata family and the id must match that family's managed sound or whistle
	 * marker.
	 */
	@Nullable
	static SourceIdentity classify(@Nullable ResourceLocation soundId, @Nullable String soundInstanceClass,
								   @Nullable LongRangeEmitterFamily classifiedFamily,
								   @Nullable ManagedLongRangeEmitterMetadata metadata) {
		if (soundId == null || classifiedFamily == null) {
			return null;
		}
		if (metadata == null) {
			// Both must hold: the caller's family is TRAIN_BODY, and re-classifying the id without
			// metadata also yields TRAIN_BODY.
			if (classifiedFamily != LongRangeEmitterFamily.TRAIN_BODY || classifiedFamily != LongRangeEmitterClassifier.classify(soundId, soundInstanceClass, null)) {
				return null;
			}
			if (CREATE_TRAIN.equals(soundId)) {
				return SourceIdentity.NATIVE_CREATE_TRAIN;
			}
			if (CREATE_TRAIN_2.equals(soundId)) {
				return SourceIdentity.NATIVE_CREATE_TRAIN_2;
			}
			if (CREATE_TRAIN_3.equals(soundId)) {
				return SourceIdentity.NATIVE_CREATE_TRAIN_3;
			}
			return null;
		}
		if (classifiedFamily != metadata.family()) {
			return null;
		}
		// TRAIN_BODY covers two managed sounds, the body and wheel loops, told apart by id; any
		// other family yields null.
		return switch (classifiedFamily) {
			case TRAIN_BODY -> MANAGED_BODY.equals(soundId) ? SourceIdentity.MANAGED_BODY : MANAGED_WHEEL.equals(soundId) ? SourceIdentity.MANAGED_WHEEL : null;
			case TRAIN_MANUAL_WHISTLE_RELEASE -> SoundPhysicsSoundPolicy.isManagedMovingTrainWhistleMarker(soundId, classifiedFamily)
					? SourceIdentity.MANAGED_MANUAL_WHISTLE : null;
			case TRAIN_ARRIVAL_WHISTLE -> SoundPhysicsSoundPolicy.isManagedMovingTrainWhistleMarker(soundId, classifiedFamily)
					? SourceIdentity.MANAGED_ARRIVAL_WHISTLE : null;
			case TRAIN_STEAM_CHUFF -> MANAGED_CHUFF.equals(soundId) ? SourceIdentity.MANAGED_STEAM_CHUFF : null;
			default -> null;
		};
	}

	/**
	 * This overload runs with native readback diagnostics on. An unbound or stale source gets its
	 * authored pitch back unchanged, not clamped.
	 */
	public static float composeChannelPitch(int sourceId, long generation, float authoredPitch) {
		State state = current(sourceId, generation);
		return state == null ? authoredPitch : state.composeChannel(authoredPitch, true);
	}

	public static float composeChannelPitch(int sourceId, long generation, float authoredPitch, boolean richDiagnostics) {
		final State state = current(sourceId, generation);
		return state == null ? authoredPitch : state.composeChannel(authoredPitch, richDiagnostics);
	}

	/**
	 * Records a channel write with no known written pitch and readback on. Returns the native
	 * readback, or NaN when unbound.
	 */
	public static float channelPitchWritten(int sourceId, long generation) {
		State state = current(sourceId, generation);
		return state == null ? Float.NaN : state.channelWritten(Float.NaN, true);
	}

	/**
	 * Returns NaN when unbound. Otherwise it returns the native readback with rich diagnostics, or
	 * the supplied pitch without them.
	 */
	public static float channelPitchWritten(int sourceId, long generation, float writtenPitch, boolean richDiagnostics) {
		final State state = current(sourceId, generation);
		return state == null ? Float.NaN : state.channelWritten(writtenPitch, richDiagnostics);
	}

	/**
	 * Uses one value as both the target and the smoothed multiplier.
	 */
	public static float prepareDopplerWrite(int sourceId, long generation, float authoredPitch, double multiplier) {
		return prepareDopplerWrite(sourceId, generation, authoredPitch, multiplier, multiplier);
	}

	/**
	 * NaN signals that no state is bound at this generation.
	 */
	public static float prepareDopplerWrite(int sourceId, long generation, float authoredPitch, double targetMultiplier, double smoothedMultiplier) {
		State state = current(sourceId, generation);
		return state == null ? Float.NaN : state.prepareDoppler(authoredPitch, targetMultiplier, smoothedMultiplier, true);
	}

	public static float prepareDopplerWrite(int sourceId, long generation, float authoredPitch, double targetMultiplier,
											double smoothedMultiplier, boolean richDiagnostics) {
		final State state = current(sourceId, generation);
		return state == null ? Float.NaN : state.prepareDoppler(authoredPitch, targetMultiplier, smoothedMultiplier, richDiagnostics);
	}

	/**
	 * A stale or unbound source ignores the result.
	 */
	public static void dopplerWriteCompleted(int sourceId, long generation, DopplerEngine.PitchApplicationResult result) {
		State state = current(sourceId, generation);
		if (state != null) {
			state.dopplerWritten(result);
		}
	}

	public static boolean isBound(int sourceId, long generation) {
		return current(sourceId, generation) != null;
	}

	/**
	 * An unbound source gets a placeholder with bound=false rather than null.
	 */
	public static Snapshot snapshot(int sourceId, long generation) {
		final State state = current(sourceId, generation);
		return state == null ? Snapshot.unavailable(sourceId, generation) : state.snapshot();
	}

	/**
	 * Builds one log line from a snapshot. Non-finite numbers and null vectors print as "none",
	 * and floats are widened to double for four-decimal formatting.
	 */
	public static String diagnosticsLine(int sourceId, long generation) {
		final Snapshot value = snapshot(sourceId, generation);
		return "trainDopplerPitch"
				+ " source=" + sourceId + "@" + generation
				+ " bound=" + value.bound()
				+ " identity=" + value.identity()
				+ " marker=" + value.marker()
				+ " family=" + value.family()
				+ " class=" + value.soundInstanceClass()
				+ " managed=" + value.managed()
				+ " emitterKey=" + value.emitterKey()
				+ " authored=" + format(value.authoredPitch())
				+ " targetMultiplier=" + format(value.targetMultiplier())
				+ " smoothedMultiplier=" + format(value.dopplerMultiplier())
				+ " composed=" + format(value.composedPitch())
				+ " provisionalDirect=" + format(value.provisionalDirectPitch())
				+ " provisionalPreWrite=" + format(value.provisionalDirectPreWritePitch())
				+ " provisionalReadback=" + format(value.provisionalDirectReadbackPitch())
				+ " channelPreWrite=" + format(value.channelPreWriteObservedPitch())
				+ " channelComposed=" + format(value.channelComposedPitch())
				+ " postChannelReadback=" + format(value.postChannelReadbackPitch())
				+ " nextUpdateObserved=" + format(value.nextUpdateObservedPitch())
				+ " priorWriteDrift=" + value.priorWriteDrift()
				+ " priorWriteDriftClassification=" + value.priorWriteDriftClassification()
				+ " provisionalOverwrite=" + value.provisionalOverwriteResult()
				+ " provisionalWriter=" + value.provisionalWriter()
				+ " channelOverwrite=" + value.channelOverwriteResult()
				+ " finalWriter=" + value.lastWriter()
				+ " alPosition=" + format(value.openAlPosition())
				+ " alVelocity=" + format(value.openAlVelocity())
				+ " alListenerVelocity=" + format(value.openAlListenerVelocity())
				+ " nativeVelocityCommanded=" + value.nativeVelocityCommanded()
				+ " nativeVelocityZero=" + value.nativeVelocityZero()
				+ " nativeDopplerFactor=" + format(value.nativeDopplerFactor())
				+ " nativeSpeedOfSound=" + format(value.nativeSpeedOfSound());
	}

	/**
	 * A generation of zero or less removes whatever state is bound to the id; a positive
	 * generation removes it only on a match. The two-argument remove leaves alone a state another
	 * thread replaced in between.
	 */
	public static void unbind(int sourceId, long generation) {
		final State state = STATES.get(sourceId);
		if (state != null && (generation <= 0L || state.generation == generation)) {
			STATES.remove(sourceId, state);
		}
	}

	public static void clear() {
		STATES.clear();
	}

	/**
	 * Null restores the OpenAL backend.
	 */
	static void setBackendForTests(@Nullable Backend value) {
		backend = value == null ? OPENAL_BACKEND : value;
	}

	static void clearForTests() {
		STATES.clear();
		backend = OPENAL_BACKEND;
	}

	/**
	 * Returns the state only if it was bound at this generation and that generation is still live;
	 * otherwise returns null.
	 */
	private static State current(int sourceId, long generation) {
		final State state = STATES.get(sourceId);
		if (state == null) {
			return null;
		}
		// A state whose own generation is stale is removed with the two-argument remove, so a
		// state that another thread has just re-bound for the same id is left in place.
		if (state.generation != generation || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
			if (!AudioSourceLifecycle.isCurrentGeneration(sourceId, state.generation)) {
				STATES.remove(sourceId, state);
			}
			return null;
		}
		return state;
	}

	/**
	 * Evicts the state with the smallest lastUpdateNanos, found by a linear scan over at most 128
	 * entries.
	 */
	private static void pruneIfNeeded(int sourceId) {
		if (STATES.size() < MAX_STATES || STATES.containsKey(sourceId)) {
			return;
		}
		STATES.values().stream()
				.min(Comparator.comparingLong(value -> value.lastUpdateNanos))
				.ifPresent(value -> STATES.remove(value.sourceId, value));
	}

	/**
	 * A non-finite authored pitch becomes 1.0. Finite values clamp to 0.25..4.0, so 6.0 becomes
	 * 4.0 and 0.1 becomes 0.25.
	 */
	private static float authored(float value) {
		return Float.isFinite(value) ? Mth.clamp(value, 0.25F, 4.0F) : 1.0F;
	}

	/**
	 * Zero, negative, NaN or infinite multipliers fall back to 1.0, which leaves the authored
	 * pitch unchanged.
	 */
	private static double multiplier(double value) {
		return Double.isFinite(value) && value > 0.0D ? value : 1.0D;
	}

	/**
	 * The product is computed in double: authored 1.2 with multiplier 1.05 gives 1.26. A
	 * non-positive or non-finite product falls back to the authored pitch.
	 */
	private static float composed(float authored, double multiplier) {
		final double value = authored * multiplier;
		return Double.isFinite(value) && value > 0.0D ? (float) value : authored;
	}

	private static String format(double value) {
		return Double.isFinite(value) ? String.format(Locale.ROOT, "%.4f", value) : "none";
	}

	private static String format(Vec3 value) {
		return value == null ? "none" : "(" + format(value.x) + "," + format(value.y) + "," + format(value.z) + ")";
	}

	private static ResourceLocation id(String namespace, String path) {
		return ResourceLocation.fromNamespaceAndPath(namespace, path);
	}

	/**
	 * Per-source record. Its mutable diagnostic fields are changed under the State's own lock by
	 * its synchronized methods.
	 */
	private static final class State {
		private final int sourceId;
		private final long generation;
		private final ResourceLocation soundId;
		private final String soundInstanceClass;
		private final LongRangeEmitterFamily family;
		private final SourceIdentity identity;
		private final String emitterKey;
		private final boolean managed;
		private float authoredPitch = 1.0F;
		private double targetMultiplier = 1.0D;
		/**
		 * Smoothed multiplier from the last prepareDoppler. The channel path reuses it, so before
		 * any Doppler preparation the channel pitch equals the clamped authored pitch.
		 */
		private double dopplerMultiplier = 1.0D;
		private float composedPitch = 1.0F;
		/**
		 * NaN means no value has been observed yet; diagnosticsLine prints these as "none".
		 */
		private float preWritePitch = Float.NaN;
		/**
		 * Last pitch believed to be on the source; observeDelayedDrift compares the next native
		 * read against it.
		 */
		private float readbackPitch = Float.NaN;
		private float provisionalDirectPitch = Float.NaN;
		private float provisionalDirectPreWritePitch = Float.NaN;
		private float provisionalDirectReadbackPitch = Float.NaN;
		private float channelPreWriteObservedPitch = Float.NaN;
		private float channelComposedPitch = Float.NaN;
		private float postChannelReadbackPitch = Float.NaN;
		private float nextUpdateObservedPitch = Float.NaN;
		private boolean delayedDrift;
		private boolean priorWriteDrift;
		private String priorWriteDriftClassification = "not_observed";
		private boolean provisionalPriorWriteDrift;
		private String provisionalOverwriteResult = "never_written";
		private String provisionalWriter = "never_written";
		private String channelOverwriteResult = "never_written";
		private String overwriteResult = "never_written";
		/**
		 * The string fields are labels for diagnostics; no method here branches on their stored
		 * values.
		 */
		private String lastWriter = "no_channel_write_observed";
		private Vec3 openAlPosition = Vec3.ZERO;
		private Vec3 openAlVelocity = Vec3.ZERO;
		private Vec3 openAlListenerVelocity = Vec3.ZERO;
		private boolean nativeVelocityCommanded;
		private boolean nativeVelocityZero;
		private float nativeDopplerFactor = Float.NaN;
		private float nativeSpeedOfSound = Float.NaN;
		/**
		 * Key for eviction order; each compose, write-record and Doppler-prep call refreshes it.
		 */
		private long lastUpdateNanos = System.nanoTime();

		private State(int sourceId, long generation, ResourceLocation soundId, String soundInstanceClass,
					  LongRangeEmitterFamily family, SourceIdentity identity, String emitterKey, boolean managed) {
			this.sourceId = sourceId;
			this.generation = generation;
			this.soundId = soundId;
			this.soundInstanceClass = soundInstanceClass;
			this.family = family;
			this.identity = identity;
			this.emitterKey = emitterKey;
			this.managed = managed;
		}

		/**
		 * Samples the native pitch first, running drift detection without overwriting
		 * nextUpdateObservedPitch. It then composes with the stored multiplier, so authored 1.0
		 * with multiplier 0.95 returns 0.95.
		 */
		synchronized float composeChannel(float authoredValue, boolean richDiagnostics) {
			channelPreWriteObservedPitch = richDiagnostics ? observeDelayedDrift(false) : Float.NaN;
			authoredPitch = TrainDopplerPitchAuthority.authored(authoredValue);
			composedPitch = TrainDopplerPitchAuthority.composed(authoredPitch, dopplerMultiplier);
			channelComposedPitch = composedPitch;
			zeroNativeVelocity(richDiagnostics);
			lastUpdateNanos = System.nanoTime();
			return composedPitch;
		}

		/**
		 * With rich diagnostics the native pitch is read back and compared; without them the
		 * caller's written argument is trusted. A match within PITCH_EPSILON records the channel
		 * as final writer; otherwise an external writer is recorded.
		 */
		synchronized float channelWritten(float writtenPitch, boolean richDiagnostics) {
			postChannelReadbackPitch = richDiagnostics ? safePitch() : Float.NaN;
			readbackPitch = richDiagnostics ? postChannelReadbackPitch : writtenPitch;
			final boolean matches = richDiagnostics
					? Float.isFinite(postChannelReadbackPitch) && Math.abs(postChannelReadbackPitch - channelComposedPitch) <= PITCH_EPSILON
					: Float.isFinite(writtenPitch) && Math.abs(writtenPitch - channelComposedPitch) <= PITCH_EPSILON;
			channelOverwriteResult = richDiagnostics ? matches ? "readback_matches" : "channel_readback_mismatch"
					: matches ? "channel_write_assumed" : "channel_write_argument_mismatch";
			overwriteResult = channelOverwriteResult;
			lastWriter = matches ? "channel_composed_train_doppler" : "external_after_channel";
			lastUpdateNanos = System.nanoTime();
			// Clearing delayedDrift means drift is judged afresh against this readback at the next
			// observation.
			delayedDrift = false;
			return richDiagnostics ? postChannelReadbackPitch : writtenPitch;
		}

		/**
		 * Drift is checked before the new values replace authoredPitch and the multipliers. The
		 * native pitch is therefore compared with the readback of the previous write.
		 */
		synchronized float prepareDoppler(float authoredValue, double targetMultiplierValue, double smoothedMultiplierValue,
										  boolean richDiagnostics) {
			if (richDiagnostics) {
				observeDelayedDrift(true);
			}
			authoredPitch = TrainDopplerPitchAuthority.authored(authoredValue);
			targetMultiplier = TrainDopplerPitchAuthority.multiplier(targetMultiplierValue);
			dopplerMultiplier = TrainDopplerPitchAuthority.multiplier(smoothedMultiplierValue);
			composedPitch = TrainDopplerPitchAuthority.composed(authoredPitch, dopplerMultiplier);
			// Serves as the requested direct pitch until dopplerWritten replaces it with the
			// engine's requested value.
			provisionalDirectPitch = composedPitch;
			zeroNativeVelocity(richDiagnostics);
			lastUpdateNanos = System.nanoTime();
			return composedPitch;
		}

		/**
		 * Copies the engine's result. Drift reported by the engine sets priorWriteDrift, but its
		 * absence never clears the flag here; only observeDelayedDrift clears it.
		 */
		synchronized void dopplerWritten(DopplerEngine.PitchApplicationResult result) {
			if (result == null) {
				return;
			}
			preWritePitch = result.preWritePitch();
			readbackPitch = result.readbackPitch();
			provisionalDirectPitch = result.requestedPitch();
			provisionalDirectPreWritePitch = result.preWritePitch();
			provisionalDirectReadbackPitch = result.readbackPitch();
			provisionalPriorWriteDrift = result.priorWriteDrift();
			provisionalOverwriteResult = result.overwriteResult();
			if (result.priorWriteDrift()) {
				priorWriteDrift = true;
				priorWriteDriftClassification = result.overwriteResult();
			}
			overwriteResult = result.overwriteResult();
			// An overwrite label containing "mismatch" records an external writer after the
			// Doppler write. Any other label leaves lastWriter as the channel path set it.
			if (result.written()) {
				provisionalWriter = result.overwriteResult().contains("mismatch")
						? "external_after_doppler" : "spra_provisional_direct_train_doppler";
				if (result.overwriteResult().contains("mismatch")) {
					lastWriter = "external_after_doppler";
				}
			} else {
				// When nothing was written, "prior_write_matches" is kept as is and any other
				// label becomes "doppler_not_written".
				provisionalWriter = "prior_write_matches".equals(result.overwriteResult()) ? "prior_write_matches" : "doppler_not_written";
			}
			lastUpdateNanos = System.nanoTime();
		}

		/**
		 * Compares the current native pitch with the last known readback. With readback 1.26 and
		 * observed 1.00 the difference is 0.26, above 0.0025, so the source is marked as changed
		 * externally. Only the Doppler-prep caller stores the sample and clears priorWriteDrift on
		 * a match. Returns NaN when the pitch cannot be read.
		 */
		private float observeDelayedDrift(boolean captureNextUpdate) {
			delayedDrift = false;
			final float observed = safePitch();
			if (captureNextUpdate) {
				nextUpdateObservedPitch = observed;
			}
			if (Float.isFinite(readbackPitch) && Float.isFinite(observed)
					&& Math.abs(observed - readbackPitch) > PITCH_EPSILON) {
				delayedDrift = true;
				priorWriteDrift = true;
				priorWriteDriftClassification = "delayed_external_drift";
				// The drifted value becomes the pre-write pitch the next write starts from.
				preWritePitch = observed;
				overwriteResult = "delayed_external_drift";
				lastWriter = "external_drift";
			} else if (captureNextUpdate) {
				priorWriteDrift = false;
				priorWriteDriftClassification = Float.isFinite(readbackPitch) ? "prior_write_matches" : "no_prior_write";
			}
			return observed;
		}

		/**
		 * OpenAL derives its own Doppler shift from source velocity, so zeroing it keeps this
		 * source's motion out of that native calculation. Any backend failure marks velocity as
		 * not commanded.
		 */
		private void zeroNativeVelocity(boolean richDiagnostics) {
			try {
				// An authoritative source skips the existence probe; a non-authoritative one is
				// touched only if the backend reports that it exists.
				if (!nativeSourceAuthoritative() && !backend.sourceExists(sourceId)) {
					nativeVelocityCommanded = false;
					nativeVelocityZero = false;
					return;
				}
				backend.zeroVelocity(sourceId);
				nativeVelocityCommanded = true;
				// Without rich diagnostics the velocity is commanded but not read back, so
				// nativeVelocityZero stays false.
				if (!richDiagnostics) {
					nativeVelocityZero = false;
					return;
				}
				openAlVelocity = backend.vector(sourceId, AL10.AL_VELOCITY);
				openAlPosition = backend.vector(sourceId, AL10.AL_POSITION);
				openAlListenerVelocity = backend.listenerVector(AL10.AL_VELOCITY);
				nativeDopplerFactor = backend.globalFloat(AL10.AL_DOPPLER_FACTOR);
				nativeSpeedOfSound = backend.globalFloat(AL11.AL_SPEED_OF_SOUND);
				// A squared length of 1e-10 corresponds to a speed of at most 1e-5.
				nativeVelocityZero = openAlVelocity.lengthSqr() <= 1.0E-10D;
			} catch (Throwable ignored) {
				nativeVelocityCommanded = false;
				nativeVelocityZero = false;
			}
		}

		/**
		 * Returns NaN when the source is neither authoritative nor present, or when the native
		 * read throws.
		 */
		private float safePitch() {
			try {
				return nativeSourceAuthoritative() || backend.sourceExists(sourceId)
						? backend.pitch(sourceId) : Float.NaN;
			} catch (Throwable ignored) {
				return Float.NaN;
			}
		}

		/**
		 * True when this state's generation is live and either a non-OpenAL backend is installed
		 * or the OpenAL context snapshot is valid.
		 */
		private boolean nativeSourceAuthoritative() {
			return generation > 0L
					&& AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)
					&& (backend != OPENAL_BACKEND || OpenAlContextLifecycle.snapshot().valid());
		}

		/**
		 * Copies every field under the lock, so one snapshot never mixes values from two updates.
		 */
		synchronized Snapshot snapshot() {
			return new Snapshot(true, sourceId, generation, identity.diagnosticName(), soundId.toString(), family.diagnosticName(),
					soundInstanceClass, emitterKey, managed, authoredPitch, targetMultiplier, dopplerMultiplier, composedPitch,
					provisionalDirectPitch, provisionalDirectPreWritePitch, provisionalDirectReadbackPitch,
					channelPreWriteObservedPitch, channelComposedPitch, postChannelReadbackPitch,
					preWritePitch, readbackPitch, nextUpdateObservedPitch, delayedDrift, priorWriteDrift,
					priorWriteDriftClassification,
					provisionalPriorWriteDrift, provisionalOverwriteResult, provisionalWriter,
					channelOverwriteResult, overwriteResult, lastWriter, openAlPosition, openAlVelocity, openAlListenerVelocity,
					nativeVelocityCommanded, nativeVelocityZero, nativeDopplerFactor, nativeSpeedOfSound, lastUpdateNanos);
		}
	}

	/**
	 * Native calls a State makes. setBackendForTests swaps it, so State logic can run without an
	 * OpenAL context.
	 */
	interface Backend {
		boolean sourceExists(int handle);
		float pitch(int handle);
		void zeroVelocity(int handle);
		Vec3 vector(int handle, int param);
		Vec3 listenerVector(int param);
		float globalFloat(int param);
	}

	private static final class OpenAlBackend implements Backend {
		@Override public boolean sourceExists(int handle) {
			return AL10.alIsSource(handle);
		}

		@Override public float pitch(int handle) {
			return AL10.alGetSourcef(handle, AL10.AL_PITCH);
		}

		@Override public void zeroVelocity(int handle) {
			AL10.alSource3f(handle, AL10.AL_VELOCITY, 0.0F, 0.0F, 0.0F);
		}

		/**
		 * Stack allocation keeps the three-float buffer off the heap. It is released when the try
		 * block closes, after the values are copied into the Vec3.
		 */
		@Override public Vec3 vector(int handle, int param) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				final FloatBuffer values = stack.mallocFloat(3);
				AL10.alGetSourcefv(handle, param, values);
				return new Vec3(values.get(0), values.get(1), values.get(2));
			}
		}

		@Override public Vec3 listenerVector(int param) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				final FloatBuffer values = stack.mallocFloat(3);
				AL10.alGetListenerfv(param, values);
				return new Vec3(values.get(0), values.get(1), values.get(2));
			}
		}

		@Override public float globalFloat(int param) {
			return AL10.alGetFloat(param);
		}
	}

	/**
	 * The train sound a bound source was classified as. diagnosticName is the text written into
	 * snapshots and native emitter keys.
	 */
	public enum SourceIdentity {
		NATIVE_CREATE_TRAIN("native_create_train"), NATIVE_CREATE_TRAIN_2("native_create_train2"),
		NATIVE_CREATE_TRAIN_3("native_create_train3"), MANAGED_BODY("managed_train_body"),
		MANAGED_WHEEL("managed_train_wheel"), MANAGED_MANUAL_WHISTLE("managed_train_manual_whistle_release"),
		MANAGED_ARRIVAL_WHISTLE("managed_train_arrival_whistle"), MANAGED_STEAM_CHUFF("managed_train_steam_chuff");
		private final String diagnosticName;
		SourceIdentity(String value) { diagnosticName = value; }
		public String diagnosticName() { return diagnosticName; }
	}

	/**
	 * Immutable copy of a State for diagnostics; bound tells a real state apart from the
	 * placeholder.
	 */
	public record Snapshot(
			boolean bound, int sourceId, long generation, String identity, String marker, String family,
			String soundInstanceClass, String emitterKey, boolean managed, float authoredPitch,
			double targetMultiplier, double dopplerMultiplier, float composedPitch,
			float provisionalDirectPitch, float provisionalDirectPreWritePitch,
			float provisionalDirectReadbackPitch, float channelPreWriteObservedPitch,
			float channelComposedPitch, float postChannelReadbackPitch, float preWritePitch,
			float readbackPitch, float nextUpdateObservedPitch, boolean delayedDrift,
			boolean priorWriteDrift, String priorWriteDriftClassification,
			boolean provisionalPriorWriteDrift, String provisionalOverwriteResult,
			String provisionalWriter, String channelOverwriteResult, String overwriteResult, String lastWriter,
			Vec3 openAlPosition, Vec3 openAlVelocity, Vec3 openAlListenerVelocity, boolean nativeVelocityCommanded,
			boolean nativeVelocityZero, float nativeDopplerFactor, float nativeSpeedOfSound, long lastUpdateNanos) {
		/**
		 * Placeholder for unbound sources: multipliers are 1.0, pitches are NaN, labels are "none"
		 * or "unavailable", and vectors are zero.
		 */
		private static Snapshot unavailable(int sourceId, long generation) {
			return new Snapshot(false, sourceId, generation, "none", "none", "none", "none", "none",
					false, Float.NaN, 1.0D, 1.0D, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
					Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
					false, false, "unavailable", false, "unavailable", "unavailable", "unavailable", "unavailable", "none",
					Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, false, false, Float.NaN, Float.NaN, 0L);
		}
	}
}
