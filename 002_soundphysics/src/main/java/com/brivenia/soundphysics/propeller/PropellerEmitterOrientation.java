/*
 * Maps a propeller's local axis into a world-space axis and an acoustic space through a pluggable
 * Provider, held in a volatile static so that reads see a newly installed provider. resolveFrame
 * checks the inputs, calls the active provider and normalizes its result. Without an owner space
 * id, every failure falls back to the root frame built from the local axis; with one, the method
 * returns an unavailable frame with a reason instead.
 */
package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class PropellerEmitterOrientation {

    public static final String ROOT_ACOUSTIC_SPACE_ID = "root";
    /**
     * The default provider ignores both positions and returns the local axis unchanged, in root
     * space.
     */
    private static final Provider ROOT_PROVIDER =
        (worldPosition, localPosition, localAxis) -> rootFrame(localAxis);
    private static volatile Provider activeProvider = ROOT_PROVIDER;

    private PropellerEmitterOrientation() {
    }

    /** Installs the frame provider; null restores the root provider. */
    public static void setProvider(@Nullable final Provider provider) {
        activeProvider = provider == null ? ROOT_PROVIDER : provider;
    }

    public static Frame resolveFrame(
        @Nullable final Vec3 worldPosition,
        @Nullable final Vec3 localPosition,
        final Vec3 localAxis
    ) {
        return resolveFrame(worldPosition, localPosition, localAxis, null);
    }

    /**
     * A frame the provider marks unavailable is passed through unchanged. An available frame with
     * an unusable world axis counts as a failure. Successful frames are rebuilt so that a null or
     * blank space id becomes root and available is true.
     */
    public static Frame resolveFrame(
        @Nullable final Vec3 worldPosition,
        @Nullable final Vec3 localPosition,
        final Vec3 localAxis,
        @Nullable final String ownerSpaceId
    ) {
        if (!isFinite(worldPosition) || !isFinite(localPosition)
            || !isUsable(localAxis)) {
            return ownerSpaceId == null ? rootFrame(localAxis)
                : Frame.unavailable("owner_frame_input_unavailable");
        }
        try {
            final Frame frame = activeProvider.resolveFrame(
                worldPosition, localPosition, localAxis, ownerSpaceId
            );
            if (frame != null && !frame.available()) {
                return frame;
            }
            if (frame == null || !isUsable(frame.worldAxis())) {
                return ownerSpaceId == null ? rootFrame(localAxis)
                    : Frame.unavailable("owner_frame_projection_unavailable");
            }
            return new Frame(frame.worldAxis(),
                normalizeSpaceId(frame.acousticSpaceId()), true, frame.reason(),
                frame.worldTangent());
        } catch (Throwable ignored) {
            return ownerSpaceId == null ? rootFrame(localAxis)
                : Frame.unavailable("owner_frame_provider_unavailable");
        }
    }

    private static Frame rootFrame(final Vec3 localAxis) {
        return new Frame(localAxis, ROOT_ACOUSTIC_SPACE_ID);
    }

    private static String normalizeSpaceId(@Nullable final String acousticSpaceId) {
        return acousticSpaceId == null || acousticSpaceId.isBlank()
            ? ROOT_ACOUSTIC_SPACE_ID
            : acousticSpaceId;
    }

    private static boolean isFinite(@Nullable final Vec3 vector) {
        return vector != null && Double.isFinite(vector.x)
            && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static boolean isUsable(@Nullable final Vec3 vector) {
        return isFinite(vector) && vector.lengthSqr() > 1.0E-8D;
    }

    @FunctionalInterface
    public interface Provider {
        /**
         * Implementations only need this three-argument form; the default four-argument form drops
         * the owner space id and delegates here.
         */
        Frame resolveFrame(Vec3 worldPosition, Vec3 localPosition, Vec3 localAxis);

        default Frame resolveFrame(
            Vec3 worldPosition,
            Vec3 localPosition,
            Vec3 localAxis,
            @Nullable String ownerSpaceId
        ) {
            return resolveFrame(worldPosition, localPosition, localAxis);
        }
    }

    public record Frame(
        Vec3 worldAxis,
        String acousticSpaceId,
        boolean available,
        String reason,
        @Nullable Vec3 worldTangent
    ) {
        /**
         * Shorthand for an available frame with reason "resolved" and no tangent.
         */
        public Frame(final Vec3 worldAxis, final String acousticSpaceId) {
            this(worldAxis, acousticSpaceId, true, "resolved", null);
        }

        /**
         * An unavailable frame has a zero axis and root space, so callers must check available
         * before using the axis.
         */
        public static Frame unavailable(final String reason) {
            return new Frame(Vec3.ZERO, ROOT_ACOUSTIC_SPACE_ID,
                false, reason, null);
        }
    }

    /**
     * The reference vector switches to +X when the axis is near vertical, which keeps the cross
     * product from collapsing to zero. For example, axis (0, 1, 0) gives (0, 0, -1), and axis (1,
     * 0, 0) gives (0, 0, 1).
     */
    public static Vec3 diskTangent(final Vec3 localAxis) {
        final Vec3 axis = localAxis.normalize();
        final Vec3 reference = Math.abs(axis.y) < 0.9D
            ? new Vec3(0.0D, 1.0D, 0.0D)
            : new Vec3(1.0D, 0.0D, 0.0D);
        return axis.cross(reference).normalize();
    }
}
