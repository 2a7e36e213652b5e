/*
 * Keeps the most recent 128 emission frames of one sound source in a fixed ring, stored column by
 * column with one array per frame field, so single fields can be read by chronological index
 * without building frame objects. Every append goes through append(frame, boolean). It rejects
 * null or non-increasing frames and clears the ring when the dimension changes, or when the motion
 * epoch changes unless it was called as a signal append. write() then fills the columns and
 * updates a deque of speeds between consecutive frames. head, size and the running frame ordinal
 * drive all index, coverage and ordinal queries.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

@SuppressWarnings("unchecked")
public final class AcousticEmissionHistory {
	/**
	 * The ring size is fixed; every column array, the speed deque and the modulo arithmetic in the
	 * slot helpers depend on this value.
	 */
	public static final int CAPACITY = 128;
	public static final int MAX_FRAMES = CAPACITY;

	private static final byte GEOMETRY_POINT = 1;
	private static final byte GEOMETRY_SPHERE = 2;
	private static final byte GEOMETRY_CAPSULE = 3;
	private static final byte GEOMETRY_DISC = 4;
	/**
	 * Cached enum tables: playback state and sample quality are stored as ordinal bytes and mapped
	 * back through these arrays.
	 */
	private static final PlaybackState[] PLAYBACK_VALUES = PlaybackState.values();
	private static final SampleQuality[] QUALITY_VALUES = SampleQuality.values();

	private final double[] sourceTimeSeconds = new double[CAPACITY];
	private final long[] sourceTicks = new long[CAPACITY];
	/**
	 * A generic array built from a wildcard array, which is why the class suppresses unchecked
	 * warnings.
	 */
	private final ResourceKey<Level>[] dimensions = (ResourceKey<Level>[]) new ResourceKey<?>[CAPACITY];
	private final long[] motionEpochs = new long[CAPACITY];
	private final long[] controlEpochs = new long[CAPACITY];
	private final double[] positionX = new double[CAPACITY];
	private final double[] positionY = new double[CAPACITY];
	private final double[] positionZ = new double[CAPACITY];
	private final double[] velocityX = new double[CAPACITY];
	private final double[] velocityY = new double[CAPACITY];
	private final double[] velocityZ = new double[CAPACITY];
	private final boolean[] velocityReliable = new boolean[CAPACITY];

	/**
	 * Shape tag per slot, one of the GEOMETRY_ constants; zero means no geometry was ever stored
	 * in that slot. The seven columns below hold the shape's numbers in the layout shared by
	 * storeGeometry and readGeometry.
	 */
	private final byte[] geometryKinds = new byte[CAPACITY];
	private final double[] geometryA = new double[CAPACITY];
	private final double[] geometryB = new double[CAPACITY];
	private final double[] geometryC = new double[CAPACITY];
	private final double[] geometryD = new double[CAPACITY];
	private final double[] geometryE = new double[CAPACITY];
	private final double[] geometryF = new double[CAPACITY];
	private final double[] geometryG = new double[CAPACITY];

	private final float[] authoredPitch = new float[CAPACITY];
	private final float[] authoredAmplitude = new float[CAPACITY];
	private final float[] envelopes = new float[CAPACITY];
	private final byte[] playbackStates = new byte[CAPACITY];
	private final String[] acousticSpaceIds = new String[CAPACITY];
	private final byte[] sampleQualities = new byte[CAPACITY];

	/**
	 * A circular deque of (segment start ordinal, speed) pairs that shares the ring's capacity;
	 * its values strictly decrease from maximumSpeedHead to the tail, so the head holds the
	 * largest live speed.
	 */
	private final long[] maximumSpeedSegmentOrdinals = new long[CAPACITY];
	private final double[] maximumSpeedValues = new double[CAPACITY];
	/**
	 * head is the slot the next write fills; size counts retained frames, from 0 up to CAPACITY.
	 */
	private int head;
	private int size;
	/**
	 * Count of all frames ever written; clear() does not reset it, so ordinals keep rising across
	 * resets. Retained frames have ordinals nextFrameOrdinal - size through nextFrameOrdinal - 1.
	 */
	private long nextFrameOrdinal;
	private int maximumSpeedHead;
	private int maximumSpeedSize;

	public AcousticEmissionHistory() {
	}

	/**
	 * Accepts only CAPACITY and throws for any other value, since the column arrays cannot be
	 * resized.
	 */
	public AcousticEmissionHistory(int capacity) {
		this();
		if (capacity != CAPACITY) throw new IllegalArgumentException("Acoustic emission history capacity is fixed at " + CAPACITY);
	}

	public AppendResult append(@Nullable AcousticEmissionFrame frame) {
		return append(frame, false);
	}

	/**
	 * Append a signal frame. Unlike {@link #append(AcousticEmissionFrame)}, an otherwise ordered motion-epoch
	 * change is retained; dimension changes remain hard resets.
	 */
	public AppendResult appendSignal(@Nullable AcousticEmissionFrame frame) {
		return append(frame, true);
	}

	private AppendResult append(@Nullable AcousticEmissionFrame frame, boolean epochAwareSignalAppend) {
		if (frame == null) return rejected(AppendStatus.REJECTED_INVALID);
		// Both reset tests require size > 0, so an empty history accepts any epoch and dimension.
		boolean motionReset = size > 0 && frame.motionEpoch() != motionEpoch();
		boolean dimensionReset = size > 0 && !frame.dimension().equals(dimension());
		// A signal append tolerates an epoch change but never a dimension change; when both
		// change, the status is RESET_EPOCH_AND_DIMENSION even for a signal append.
		if ((motionReset && !epochAwareSignalAppend) || dimensionReset) {
			clear();
			AppendStatus status = motionReset && dimensionReset
				? AppendStatus.RESET_EPOCH_AND_DIMENSION
				: motionReset
					? AppendStatus.RESET_EPOCH
					: AppendStatus.RESET_DIMENSION;
			// Writing after clear() makes the new frame the sole entry, so no segment speed is
			// recorded across the reset.
			write(frame);
			return result(status, true, true, false);
		}
		// Both source time and tick must strictly increase: with the newest frame at 1.0 s and
		// tick 20, a frame at 1.05 s and tick 20 is rejected. This also keeps dt positive in
		// write().
		if (size > 0 && (frame.sourceTimeSeconds() <= newestSourceTimeSeconds() || frame.sourceTick() <= newestSourceTick())) {
			return rejected(AppendStatus.REJECTED_OUT_OF_ORDER);
		}
		// Checked before writing, because a write into a full ring overwrites the oldest frame.
		boolean evicted = size == CAPACITY;
		write(frame);
		return result(AppendStatus.APPENDED, true, false, evicted);
	}

	public AppendResult append(
		double sourceTimeSeconds,
		long sourceTick,
		ResourceKey<Level> dimension,
		long motionEpoch,
		long controlEpoch,
		Vec3 position,
		Vec3 velocity,
		boolean velocityReliable,
		LongRangeEmitterGeometry geometry,
		float authoredPitch,
		float authoredAmplitude,
		float envelope,
		PlaybackState playbackState,
		String acousticSpaceId,
		SampleQuality quality
	) {
		// Builds a frame from the parts; an IllegalArgumentException or NullPointerException
		// raised here or during the append becomes REJECTED_INVALID instead of propagating.
		try {
			return append(new AcousticEmissionFrame(
				sourceTimeSeconds,
				sourceTick,
				dimension,
				motionEpoch,
				controlEpoch,
				position,
				velocity,
				velocityReliable,
				geometry,
				authoredPitch,
				authoredAmplitude,
				envelope,
				playbackState,
				acousticSpaceId,
				quality
			));
		} catch (IllegalArgumentException | NullPointerException exception) {
			return rejected(AppendStatus.REJECTED_INVALID);
		}
	}

	public void clear() {
		// Only the reference columns are nulled, so no keys or ids stay reachable; primitive
		// columns keep old values, which is harmless because every read is bounded by size.
		// nextFrameOrdinal is kept.
		Arrays.fill(dimensions, null);
		Arrays.fill(acousticSpaceIds, null);
		head = 0;
		size = 0;
		maximumSpeedHead = 0;
		maximumSpeedSize = 0;
	}

	public int size() {
		return size;
	}

	public int capacity() {
		return CAPACITY;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public boolean isFull() {
		return size == CAPACITY;
	}

	public double coverageSeconds() {
		// Needs at least two frames; a single frame spans zero seconds.
		return size < 2 ? 0.0D : newestSourceTimeSeconds() - oldestSourceTimeSeconds();
	}

	public boolean covers(double sourceTimeSeconds) {
		// Inclusive at both ends; NaN or infinite times are never covered.
		return size > 0 && Double.isFinite(sourceTimeSeconds) && sourceTimeSeconds >= oldestSourceTimeSeconds() && sourceTimeSeconds <= newestSourceTimeSeconds();
	}

	public boolean hasCoverage(double startTimeSeconds, double endTimeSeconds) {
		return Double.isFinite(startTimeSeconds) && Double.isFinite(endTimeSeconds)
			&& startTimeSeconds <= endTimeSeconds
			&& size > 0
			&& startTimeSeconds >= oldestSourceTimeSeconds()
			&& endTimeSeconds <= newestSourceTimeSeconds();
	}

	/** Interval coverage is complete only when the retained ring still reaches the interval's start. */
	public boolean hasCompleteCoverage(double startTimeSeconds, double endTimeSeconds) {
		// Runs the same test as hasCoverage: both ends must lie within the oldest and newest
		// retained source times.
		return hasCoverage(startTimeSeconds, endTimeSeconds);
	}

	/** True when the retained history reaches back to the given source time. */
	public boolean sufficientHistoryFor(double earliestRequiredSourceTimeSeconds) {
		// Checks only the lower bound, so a time after the newest frame still counts as
		// sufficient.
		return size > 0 && Double.isFinite(earliestRequiredSourceTimeSeconds)
			&& earliestRequiredSourceTimeSeconds >= oldestSourceTimeSeconds();
	}

	public double oldestSourceTimeSeconds() {
		// An empty history reports NaN here and in newestSourceTimeSeconds, and both values appear
		// as-is in append results and status snapshots.
		return size == 0 ? Double.NaN : sourceTimeSeconds[oldestSlot()];
	}

	public double newestSourceTimeSeconds() {
		return size == 0 ? Double.NaN : sourceTimeSeconds[newestSlot()];
	}

	public long oldestSourceTick() {
		// Long.MIN_VALUE marks an empty history, for both oldest and newest ticks.
		return size == 0 ? Long.MIN_VALUE : sourceTicks[oldestSlot()];
	}

	public long newestSourceTick() {
		return size == 0 ? Long.MIN_VALUE : sourceTicks[newestSlot()];
	}

	@Nullable
	public ResourceKey<Level> dimension() {
		// Uses the newest frame's dimension; because append clears the ring on any dimension
		// change, all retained frames share it.
		return size == 0 ? null : dimensions[newestSlot()];
	}

	public long motionEpoch() {
		// -1 marks an empty history; append compares epochs only when size > 0.
		return size == 0 ? -1L : motionEpochs[newestSlot()];
	}

	/** True when the oldest and newest retained frames share a motion epoch. */
	public boolean singleMotionEpoch() {
		// Signal appends can leave several epochs in the ring; this compares only the two ends.
		return size < 2 || motionEpochs[oldestSlot()] == motionEpoch();
	}

	public long controlEpoch() {
		return size == 0 ? -1L : controlEpochs[newestSlot()];
	}

	@Nullable
	public AcousticEmissionFrame oldestFrame() {
		return size == 0 ? null : frameAt(0);
	}

	@Nullable
	public AcousticEmissionFrame newestFrame() {
		return size == 0 ? null : frameAt(size - 1);
	}

	public AcousticEmissionFrame frameAt(int chronologicalIndex) {
		if (chronologicalIndex < 0 || chronologicalIndex >= size) {
			throw new IndexOutOfBoundsException("Emission frame index: " + chronologicalIndex);
		}
		// read() allocates a fresh frame, with new vectors and geometry, on every call.
		return read(slotFor(chronologicalIndex));
	}

	public AcousticEmissionFrame get(int chronologicalIndex) {
		return frameAt(chronologicalIndex);
	}

	/**
	 * This and the package-level accessors below read one column at a chronological index, with
	 * the same bounds check as frameAt, without building a frame.
	 */
	double sourceTimeSecondsAt(int chronologicalIndex) {
		return sourceTimeSeconds[slotAt(chronologicalIndex)];
	}

	float intrinsicPitchAt(int chronologicalIndex) {
		return authoredPitch[slotAt(chronologicalIndex)];
	}

	long controlEpochAt(int chronologicalIndex) {
		return controlEpochs[slotAt(chronologicalIndex)];
	}

	boolean emittingAt(int chronologicalIndex) {
		int slot = slotAt(chronologicalIndex);
		// A frame counts as emitting only if its playback state is active, its pitch is positive
		// and amplitude times envelope is positive.
		return PLAYBACK_VALUES[Byte.toUnsignedInt(playbackStates[slot])].active()
			&& authoredPitch[slot] > 0.0F
			&& authoredAmplitude[slot] * envelopes[slot] > 0.0F;
	}

	double positionXAt(int chronologicalIndex) {
		return positionX[slotAt(chronologicalIndex)];
	}

	double positionYAt(int chronologicalIndex) {
		return positionY[slotAt(chronologicalIndex)];
	}

	double positionZAt(int chronologicalIndex) {
		return positionZ[slotAt(chronologicalIndex)];
	}

	@Nullable
	ResourceKey<Level> dimensionAt(int chronologicalIndex) {
		return dimensions[slotAt(chronologicalIndex)];
	}

	long motionEpochAt(int chronologicalIndex) {
		return motionEpochs[slotAt(chronologicalIndex)];
	}

	long frameOrdinalAt(int chronologicalIndex) {
		// Called only for its bounds check. Example: with nextFrameOrdinal 300 and a full ring,
		// index 0 has ordinal 172 and index 127 has ordinal 299.
		slotAt(chronologicalIndex);
		return nextFrameOrdinal - size + chronologicalIndex;
	}

	/** Convert an absolute segment start ordinal into the current chronological segment index, or -1 if not retained. */
	int segmentIndexForStartOrdinal(long startFrameOrdinal) {
		// Segment i joins frame i to frame i + 1, so n retained frames hold n - 1 segments, each
		// named by the ordinal of its start frame.
		if (size < 2) return -1;
		long oldest = nextFrameOrdinal - size;
		// Valid starts run from the oldest ordinal to the one before the newest: with oldest 172
		// and nextFrameOrdinal 300, ordinals 172 to 298 map to indices 0 to 126, and 180 maps to
		// 8.
		if (startFrameOrdinal < oldest || startFrameOrdinal >= nextFrameOrdinal - 1L) return -1;
		long relative = startFrameOrdinal - oldest;
		return relative < 0L || relative >= size - 1L ? -1 : (int) relative;
	}

	long newestFrameOrdinal() {
		return size == 0 ? Long.MIN_VALUE : nextFrameOrdinal - 1L;
	}

	double maximumSegmentSpeed() {
		// The deque head is the largest speed among live segments; the result is 0 when fewer than
		// two frames are retained.
		return maximumSpeedSize == 0 ? 0.0D : maximumSpeedValues[maximumSpeedHead];
	}

	public Status status() {
		// A snapshot of the current values; later appends do not change it.
		return new Status(size, CAPACITY, isEmpty(), isFull(), coverageSeconds(), oldestSourceTimeSeconds(), newestSourceTimeSeconds(), dimension(), motionEpoch(), oldestSourceTick(), newestSourceTick());
	}

	public enum AppendStatus {
		APPENDED,
		RESET_EPOCH,
		RESET_DIMENSION,
		RESET_EPOCH_AND_DIMENSION,
		REJECTED_OUT_OF_ORDER,
		REJECTED_INVALID
	}

	public record AppendResult(
		AppendStatus status,
		int size,
		boolean accepted,
		boolean reset,
		boolean evicted,
		double oldestSourceTimeSeconds,
		double newestSourceTimeSeconds,
		double coverageSeconds
	) {
		/**
		 * Reset appends are accepted too, so appended() is true for the RESET_ statuses as well as
		 * for APPENDED.
		 */
		public boolean appended() {
			return accepted;
		}

		public boolean rejected() {
			return !accepted;
		}
	}

	public record Status(
		int size,
		int capacity,
		boolean empty,
		boolean full,
		double coverageSeconds,
		double oldestSourceTimeSeconds,
		double newestSourceTimeSeconds,
		@Nullable ResourceKey<Level> dimension,
		long motionEpoch,
		long oldestSourceTick,
		long newestSourceTick
	) {
		/**
		 * The same interval test as the outer hasCoverage, applied to the bounds stored in the
		 * snapshot.
		 */
		public boolean hasCoverage(double startTimeSeconds, double endTimeSeconds) {
			return !empty
				&& Double.isFinite(startTimeSeconds)
				&& Double.isFinite(endTimeSeconds)
				&& startTimeSeconds <= endTimeSeconds
				&& startTimeSeconds >= oldestSourceTimeSeconds
				&& endTimeSeconds <= newestSourceTimeSeconds;
		}
	}

	private void write(AcousticEmissionFrame frame) {
		if (size > 0) {
			int previous = newestSlot();
			// dt is positive here, because append rejects non-increasing times before calling
			// write on a non-empty ring.
			double dt = frame.sourceTimeSeconds() - sourceTimeSeconds[previous];
			double inverseDt = 1.0D / dt;
			// Speed is the length of the displacement divided by dt, built from nested hypot
			// calls; for example, moving 3 blocks in x and 4 in z over 0.5 s gives 10 blocks per
			// second.
			double speed = Math.hypot(
				(frame.position().x - positionX[previous]) * inverseDt,
				Math.hypot((frame.position().y - positionY[previous]) * inverseDt, (frame.position().z - positionZ[previous]) * inverseDt)
			);
			// The segment is named by the previous newest frame's ordinal, which is
			// nextFrameOrdinal - 1 before the increment below. A NaN or overflowing speed is
			// stored as positive infinity, so it becomes the maximum.
			recordSegmentSpeed(nextFrameOrdinal - 1L, Double.isFinite(speed) ? speed : Double.POSITIVE_INFINITY);
		}
		int slot = head;
		sourceTimeSeconds[slot] = frame.sourceTimeSeconds();
		sourceTicks[slot] = frame.sourceTick();
		dimensions[slot] = frame.dimension();
		motionEpochs[slot] = frame.motionEpoch();
		controlEpochs[slot] = frame.controlEpoch();
		positionX[slot] = frame.position().x;
		positionY[slot] = frame.position().y;
		positionZ[slot] = frame.position().z;
		velocityX[slot] = frame.velocity().x;
		velocityY[slot] = frame.velocity().y;
		velocityZ[slot] = frame.velocity().z;
		velocityReliable[slot] = frame.velocityReliable();
		storeGeometry(slot, frame.geometry());
		authoredPitch[slot] = frame.authoredPitch();
		authoredAmplitude[slot] = frame.authoredAmplitude();
		envelopes[slot] = frame.envelope();
		// Enum ordinals are stored as bytes and read back unsigned through the cached values
		// arrays.
		playbackStates[slot] = (byte) frame.playbackState().ordinal();
		acousticSpaceIds[slot] = frame.acousticSpaceId();
		sampleQualities[slot] = (byte) frame.quality().ordinal();
		nextFrameOrdinal++;
		// Advances head with wraparound; once size reaches CAPACITY, head also marks the oldest
		// slot.
		head = (head + 1) % CAPACITY;
		if (size < CAPACITY) size++;
		// After the write, the oldest retained frame has ordinal nextFrameOrdinal - size; segments
		// that start earlier have lost their start frame and leave the deque.
		discardExpiredSegmentSpeeds(nextFrameOrdinal - size);
	}

	/**
	 * Maintain a monotonic deque of the largest live segment speed, so the maximum is available
	 * without a full buffer scan and without retaining speeds ejected from the ring.
	 */
	private void recordSegmentSpeed(long segmentOrdinal, double speed) {
		// Pops tail entries no larger than the new speed, so on a tie the newer segment is kept,
		// and it stays live longer.
		while (maximumSpeedSize > 0) {
			int last = (maximumSpeedHead + maximumSpeedSize - 1) % CAPACITY;
			if (maximumSpeedValues[last] > speed) break;
			maximumSpeedSize--;
		}
		// Deque entries are a subset of live segments. A full ring has 127 live segments before
		// this push and 128 after it, until the discard in write removes the expired one, so
		// CAPACITY slots suffice.
		int slot = (maximumSpeedHead + maximumSpeedSize) % CAPACITY;
		maximumSpeedSegmentOrdinals[slot] = segmentOrdinal;
		maximumSpeedValues[slot] = speed;
		maximumSpeedSize++;
	}

	private void discardExpiredSegmentSpeeds(long oldestLiveSegmentOrdinal) {
		// Entries are ordered by ordinal from head to tail, so all expired ones sit at the head.
		while (maximumSpeedSize > 0 && maximumSpeedSegmentOrdinals[maximumSpeedHead] < oldestLiveSegmentOrdinal) {
			maximumSpeedHead = (maximumSpeedHead + 1) % CAPACITY;
			maximumSpeedSize--;
		}
	}

	/**
	 * Layout per kind: Point uses A-C for position; Sphere uses A-C for center and D for radius;
	 * Capsule uses A-C for start and D-F for end; Disc uses A-C for center, D-F for axis and G for
	 * radius. Columns a kind does not use keep older values.
	 */
	private void storeGeometry(int slot, LongRangeEmitterGeometry geometry) {
		if (geometry instanceof LongRangeEmitterGeometry.Point point) {
			geometryKinds[slot] = GEOMETRY_POINT;
			geometryA[slot] = point.position().x;
			geometryB[slot] = point.position().y;
			geometryC[slot] = point.position().z;
		} else if (geometry instanceof LongRangeEmitterGeometry.Sphere sphere) {
			geometryKinds[slot] = GEOMETRY_SPHERE;
			geometryA[slot] = sphere.center().x;
			geometryB[slot] = sphere.center().y;
			geometryC[slot] = sphere.center().z;
			geometryD[slot] = sphere.radius();
		} else if (geometry instanceof LongRangeEmitterGeometry.Capsule capsule) {
			geometryKinds[slot] = GEOMETRY_CAPSULE;
			AcousticCapsule value = capsule.capsule();
			geometryA[slot] = value.start().x;
			geometryB[slot] = value.start().y;
			geometryC[slot] = value.start().z;
			geometryD[slot] = value.end().x;
			geometryE[slot] = value.end().y;
			geometryF[slot] = value.end().z;
		} else if (geometry instanceof LongRangeEmitterGeometry.Disc disc) {
			geometryKinds[slot] = GEOMETRY_DISC;
			geometryA[slot] = disc.center().x;
			geometryB[slot] = disc.center().y;
			geometryC[slot] = disc.center().z;
			geometryD[slot] = disc.axis().x;
			geometryE[slot] = disc.axis().y;
			geometryF[slot] = disc.axis().z;
			geometryG[slot] = disc.radius();
		} else {
			throw new IllegalArgumentException("Unsupported emitter geometry: " + geometry.getClass());
		}
	}

	private AcousticEmissionFrame read(int slot) {
		return new AcousticEmissionFrame(
			sourceTimeSeconds[slot],
			sourceTicks[slot],
			dimensions[slot],
			motionEpochs[slot],
			controlEpochs[slot],
			new Vec3(positionX[slot], positionY[slot], positionZ[slot]),
			new Vec3(velocityX[slot], velocityY[slot], velocityZ[slot]),
			velocityReliable[slot],
			readGeometry(slot),
			authoredPitch[slot],
			authoredAmplitude[slot],
			envelopes[slot],
			PLAYBACK_VALUES[Byte.toUnsignedInt(playbackStates[slot])],
			acousticSpaceIds[slot],
			QUALITY_VALUES[Byte.toUnsignedInt(sampleQualities[slot])]
		);
	}

	private LongRangeEmitterGeometry readGeometry(int slot) {
		// Decodes by the kind tag; a slot with tag 0 was never given geometry, so reading it
		// throws.
		return switch (geometryKinds[slot]) {
			case GEOMETRY_POINT -> new LongRangeEmitterGeometry.Point(new Vec3(geometryA[slot], geometryB[slot], geometryC[slot]));
			case GEOMETRY_SPHERE -> new LongRangeEmitterGeometry.Sphere(new Vec3(geometryA[slot], geometryB[slot], geometryC[slot]), geometryD[slot]);
			case GEOMETRY_CAPSULE -> new LongRangeEmitterGeometry.Capsule(new AcousticCapsule(
				new Vec3(geometryA[slot], geometryB[slot], geometryC[slot]),
				new Vec3(geometryD[slot], geometryE[slot], geometryF[slot])
			));
			case GEOMETRY_DISC -> new LongRangeEmitterGeometry.Disc(
				new Vec3(geometryA[slot], geometryB[slot], geometryC[slot]),
				new Vec3(geometryD[slot], geometryE[slot], geometryF[slot]),
				geometryG[slot]
			);
			default -> throw new IllegalStateException("Missing emitter geometry at slot " + slot);
		};
	}

	private int oldestSlot() {
		// Until the ring first fills, frames sit in slots 0 to size - 1, because clear() resets
		// head to 0. Once the ring is full, head is the next slot to overwrite and therefore the
		// oldest.
		return size == CAPACITY ? head : 0;
	}

	private int newestSlot() {
		// Meaningful only when size > 0; with head at 0 it wraps to slot 127.
		return (head - 1 + CAPACITY) % CAPACITY;
	}

	private int slotFor(int chronologicalIndex) {
		// Example: in a full ring with head 5, index 125 maps to (5 + 125) % 128 = 2.
		return (oldestSlot() + chronologicalIndex) % CAPACITY;
	}

	private int slotAt(int chronologicalIndex) {
		if (chronologicalIndex < 0 || chronologicalIndex >= size) {
			throw new IndexOutOfBoundsException("Emission frame index: " + chronologicalIndex);
		}
		return slotFor(chronologicalIndex);
	}

	private AppendResult rejected(AppendStatus status) {
		return result(status, false, false, false);
	}

	private AppendResult result(AppendStatus status, boolean accepted, boolean reset, boolean evicted) {
		// Reports size and time bounds as they stand after any write, or the unchanged state for a
		// rejection.
		return new AppendResult(status, size, accepted, reset, evicted, oldestSourceTimeSeconds(), newestSourceTimeSeconds(), coverageSeconds());
	}
}
