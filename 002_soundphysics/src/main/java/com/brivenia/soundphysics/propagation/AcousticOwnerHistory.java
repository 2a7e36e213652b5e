/*
 * Keeps a fixed 128-slot ring buffer of owner frames in strictly increasing source time, and
 * stamps each slot with a path-break flag and a consecutive append sequence number. Every append
 * goes through one private path. A dimension change resets the buffer, and so does a motion epoch
 * change unless the support variant is used. A frame no newer than the newest is rejected, and
 * otherwise the frame overwrites the oldest slot once the buffer is full. Gaps from markGap, null
 * or invalid input and clear wait in pendingBreak until the next write, and continuousSegment
 * combines that flag with spacing, epoch, dimension and velocity reliability.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AcousticOwnerHistory {
    public static final int CAPACITY = 128;
    public static final int MAX_FRAMES = CAPACITY;
    /**
     * Neighbouring samples further apart than this are never joined as continuous.
     * AcousticReceiveClock also uses this value as the largest acoustic step it accepts without a
     * rebase.
     */
    public static final double MAX_CONTINUOUS_INTERVAL_SECONDS = 0.075D;

    private final AcousticOwnerFrame[] frames = new AcousticOwnerFrame[CAPACITY];
    // breaksBefore[i] describes whether physical sample i starts a new path segment.
    private final boolean[] breaksBefore = new boolean[CAPACITY];
    /**
     * Set by markGap, clear and rejected invalid input, and consumed by the next write, so the
     * break lands on the first frame after the gap. Out-of-order rejections leave it untouched.
     */
    private boolean pendingBreak;
    /**
     * Sequences continue across clear, because appendSequence is never reset. The buffered frames
     * therefore always carry consecutive numbers from oldest to newest.
     */
    private final long[] appendSequences = new long[CAPACITY];
    /**
     * Next slot to write; the newest frame sits one slot behind it, wrapping.
     */
    private int head;
    private int size;
    private long appendSequence;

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
            double coverageSeconds) {
        public boolean appended() {
            return accepted;
        }

        public boolean rejected() {
            return !accepted;
        }
    }

    public AcousticOwnerHistory() {
        this(0L);
    }

    /**
     * Sets the counter that write pre-increments, so an initial value of 10 gives the first stored
     * frame sequence 11.
     */
    AcousticOwnerHistory(long initialAppendSequence) {
        appendSequence = initialAppendSequence;
    }

    /**
     * The argument is only checked: any value other than 128 throws, and the buffer is always
     * CAPACITY slots.
     */
    public AcousticOwnerHistory(int capacity) {
        this();
        if (capacity != CAPACITY) {
            throw new IllegalArgumentException("Acoustic owner history capacity is fixed at " + CAPACITY);
        }
    }

    public AppendResult append(@Nullable AcousticOwnerFrame frame) {
        return append(frame, false);
    }

    /**
     * Keeps older frames when only the motion epoch changes. continuousSegment then refuses to
     * join across the epoch boundary, because neighbouring epochs differ. A dimension change still
     * clears the buffer.
     */
    public AppendResult appendSupport(@Nullable AcousticOwnerFrame frame) {
        return append(frame, true);
    }

    public void markGap() {
        pendingBreak = true;
    }

    private AppendResult append(@Nullable AcousticOwnerFrame frame, boolean retainOldEpochs) {
        if (frame == null) {
            markGap();
            return rejected(AppendStatus.REJECTED_INVALID);
        }
        boolean epochChanged = size > 0 && frame.motionEpoch() != motionEpoch();
        boolean dimensionChanged = size > 0 && !frame.dimension().equals(dimension());
        // && binds tighter than ||, so the test reads dimensionChanged || (epochChanged &&
        // !retainOldEpochs). Epoch and dimension are compared against the newest stored frame.
        if (dimensionChanged || epochChanged && !retainOldEpochs) {
            clear();
            AppendStatus status = epochChanged && dimensionChanged
                    ? AppendStatus.RESET_EPOCH_AND_DIMENSION
                    : (epochChanged ? AppendStatus.RESET_EPOCH : AppendStatus.RESET_DIMENSION);
            // The reset frame skips the out-of-order check, so it may be older than the frames it
            // replaced. It also inherits the break flag set by clear.
            write(frame);
            return result(status, true, true, false);
        }
        // An equal time is rejected as well, which keeps times strictly increasing and every
        // stored dt above zero.
        if (size > 0 && frame.sourceTimeSeconds() <= newestSourceTimeSeconds()) {
            return rejected(AppendStatus.REJECTED_OUT_OF_ORDER);
        }
        // Computed before write, because write keeps size at CAPACITY and silently overwrites the
        // oldest slot.
        boolean evicted = size == CAPACITY;
        write(frame);
        return result(AppendStatus.APPENDED, true, false, evicted);
    }

    /**
     * Builds the frame from fields. If AcousticOwnerFrame's validation throws, the exception is
     * caught and reported the same way as a null frame.
     */
    public AppendResult append(
            double sourceTimeSeconds,
            ResourceKey<Level> dimension,
            long motionEpoch,
            Vec3 referencePosition,
            Vec3 velocity,
            boolean velocityReliable,
            double effectiveLength,
            double effectiveRadius,
            ListenerAttachmentDomain attachmentDomain) {
        try {
            return append(new AcousticOwnerFrame(
                    sourceTimeSeconds,
                    dimension,
                    motionEpoch,
                    referencePosition,
                    velocity,
                    velocityReliable,
                    effectiveLength,
                    effectiveRadius,
                    attachmentDomain));
        } catch (IllegalArgumentException | NullPointerException exception) {
            markGap();
            return rejected(AppendStatus.REJECTED_INVALID);
        }
    }

    /**
     * The sequence counter, the break flags and the sequence array are left as they are. Stale
     * slots stay unreachable because reads are bounded by size and write refills a slot before it
     * becomes visible.
     */
    public void clear() {
        Arrays.fill(frames, null);
        pendingBreak = true;
        head = 0;
        size = 0;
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
        // Zero for fewer than two frames, even though one frame covers its own instant.
        return size < 2 ? 0.0D : newestSourceTimeSeconds() - oldestSourceTimeSeconds();
    }

    /**
     * Both ends are inclusive, and NaN never counts as covered.
     */
    public boolean covers(double sourceTimeSeconds) {
        return size > 0
                && Double.isFinite(sourceTimeSeconds)
                && sourceTimeSeconds >= oldestSourceTimeSeconds()
                && sourceTimeSeconds <= newestSourceTimeSeconds();
    }

    public boolean hasCoverage(double startTimeSeconds, double endTimeSeconds) {
        return Double.isFinite(startTimeSeconds)
                && Double.isFinite(endTimeSeconds)
                && startTimeSeconds <= endTimeSeconds
                && size > 0
                && startTimeSeconds >= oldestSourceTimeSeconds()
                && endTimeSeconds <= newestSourceTimeSeconds();
    }

    /**
     * Every neighbouring pair whose span overlaps the open interval (start, end) must be
     * continuous. Example: frames at 1.00, 1.05 and 1.20 s, with the first pair continuous. A
     * query of 1.00–1.04 checks only that pair and passes. A query of 1.00–1.10 also checks (1.05,
     * 1.20), whose 0.15 s gap exceeds 0.075, so the result is false.
     */
    public boolean hasCompleteCoverage(double startTimeSeconds, double endTimeSeconds) {
        if (!hasCoverage(startTimeSeconds, endTimeSeconds)) {
            return false;
        }
        for (int i = 0; i + 1 < size; i++) {
            AcousticOwnerFrame left = frameAt(i);
            AcousticOwnerFrame right = frameAt(i + 1);
            if (right.sourceTimeSeconds() > startTimeSeconds
                    && left.sourceTimeSeconds() < endTimeSeconds
                    && !continuousSegment(i)) {
                return false;
            }
        }
        return true;
    }

    public long sequenceAt(int index) {
        return appendSequences[slotFor(index)];
    }

    /**
     * Index i tests the pair (i, i+1), and the break flag read belongs to the right-hand sample. A
     * negative index, or the last index, has no pair and gives false.
     */
    public boolean continuousSegment(int index) {
        if (index < 0 || index + 1 >= size) {
            return false;
        }
        AcousticOwnerFrame left = frameAt(index);
        AcousticOwnerFrame right = frameAt(index + 1);
        double dt = right.sourceTimeSeconds() - left.sourceTimeSeconds();
        return !breaksBefore[slotFor(index + 1)]
                && left.velocityReliable()
                && right.velocityReliable()
                && left.motionEpoch() == right.motionEpoch()
                && left.dimension().equals(right.dimension())
                && dt > 0.0D
                && dt <= MAX_CONTINUOUS_INTERVAL_SECONDS;
    }

    /**
     * Only the lower bound is checked; a time newer than the newest frame still passes.
     */
    public boolean sufficientHistoryFor(double earliestRequiredSourceTimeSeconds) {
        return size > 0
                && Double.isFinite(earliestRequiredSourceTimeSeconds)
                && earliestRequiredSourceTimeSeconds >= oldestSourceTimeSeconds();
    }

    public double oldestSourceTimeSeconds() {
        // NaN on empty propagates into AppendResult and Status, where every comparison against it
        // is false.
        return size == 0 ? Double.NaN : frames[oldestSlot()].sourceTimeSeconds();
    }

    public double newestSourceTimeSeconds() {
        return size == 0 ? Double.NaN : frames[newestSlot()].sourceTimeSeconds();
    }

    @Nullable
    public ResourceKey<Level> dimension() {
        return size == 0 ? null : frames[newestSlot()].dimension();
    }

    public long motionEpoch() {
        // -1 can never match a stored epoch, since frames require epoch ≥ 0.
        return size == 0 ? -1L : frames[newestSlot()].motionEpoch();
    }

    @Nullable
    public AcousticOwnerFrame oldestFrame() {
        return size == 0 ? null : frameAt(0);
    }

    @Nullable
    public AcousticOwnerFrame newestFrame() {
        return size == 0 ? null : frameAt(size - 1);
    }

    /**
     * Index 0 is the oldest frame and size - 1 the newest, whatever slot head currently points at.
     */
    public AcousticOwnerFrame frameAt(int chronologicalIndex) {
        if (chronologicalIndex < 0 || chronologicalIndex >= size) {
            throw new IndexOutOfBoundsException("Owner frame index: " + chronologicalIndex);
        }
        return read(slotFor(chronologicalIndex));
    }

    public AcousticOwnerFrame get(int chronologicalIndex) {
        return frameAt(chronologicalIndex);
    }

    @FunctionalInterface
    interface AppendedFrameConsumer {
        void accept(long sequence, AcousticOwnerFrame frame);
    }

    /**
     * Calls the consumer, oldest first, for each buffered frame whose sequence exceeds
     * exclusiveSequence, using unsigned order. Because buffered sequences are consecutive, the
     * start index is an offset from the oldest. Example: frames 40..49 with exclusive 45 give
     * start 6, which delivers 46..49. An exclusive value below 40, such as after eviction or
     * clear, delivers all frames.
     */
    void forEachAppendedSince(long exclusiveSequence, AppendedFrameConsumer consumer) {
        Objects.requireNonNull(consumer, "consumer");
        if (size == 0 || Long.compareUnsigned(exclusiveSequence, appendSequence) >= 0) {
            return;
        }
        int startIndex = 0;
        long oldestSequence = appendSequences[oldestSlot()];
        if (Long.compareUnsigned(exclusiveSequence, oldestSequence) >= 0) {
            startIndex = (int) (exclusiveSequence - oldestSequence + 1L);
            if (startIndex >= size) {
                return;
            }
        }
        for (int index = startIndex; index < size; index++) {
            int slot = slotFor(index);
            consumer.accept(appendSequences[slot], read(slot));
        }
    }

    public Status status() {
        return new Status(
                size,
                CAPACITY,
                size == 0,
                size == CAPACITY,
                coverageSeconds(),
                oldestSourceTimeSeconds(),
                newestSourceTimeSeconds(),
                dimension(),
                motionEpoch());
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
            long motionEpoch) {
        /**
         * Checks the same conditions as the live hasCoverage, but against values captured when the
         * snapshot was taken.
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

    /**
     * The pending break is stamped and then cleared, and the sequence is pre-incremented. head
     * wraps modulo CAPACITY while size saturates, so once the buffer is full each write replaces
     * the oldest frame.
     */
    private void write(AcousticOwnerFrame frame) {
        int slot = head;
        frames[slot] = frame;
        breaksBefore[slot] = pendingBreak;
        pendingBreak = false;
        appendSequences[slot] = ++appendSequence;
        head = (head + 1) % CAPACITY;
        if (size < CAPACITY) {
            size++;
        }
    }

    private AcousticOwnerFrame read(int slot) {
        return frames[slot];
    }

    /**
     * Until the buffer is full, frames fill from slot 0, because clear resets head to 0. Once
     * full, head is both the oldest slot and the next slot to overwrite.
     */
    private int oldestSlot() {
        return size == CAPACITY ? head : 0;
    }

    private int newestSlot() {
        return (head - 1 + CAPACITY) % CAPACITY;
    }

    /**
     * Example: buffer full with head 5. Index 0 maps to slot 5 and index 127 maps to (5 + 127) %
     * 128 = 4, the newest.
     */
    private int slotFor(int chronologicalIndex) {
        return (oldestSlot() + chronologicalIndex) % CAPACITY;
    }

    private AppendResult rejected(AppendStatus status) {
        return result(status, false, false, false);
    }

    /**
     * Runs after any write, so size and times describe the buffer as it stands after this
     * operation.
     */
    private AppendResult result(AppendStatus status, boolean accepted, boolean reset, boolean evicted) {
        return new AppendResult(
                status,
                size,
                accepted,
                reset,
                evicted,
                oldestSourceTimeSeconds(),
                newestSourceTimeSeconds(),
                coverageSeconds());
    }
}
