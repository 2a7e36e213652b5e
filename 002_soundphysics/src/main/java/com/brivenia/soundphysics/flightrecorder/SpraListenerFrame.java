/*
 * Turns the audio listener's position, forward and up vectors into a checked orthonormal
 * right/up/forward frame with a matching unit quaternion. It then converts world points into
 * listener-relative distance, components, azimuth and elevation. Bad input produces an
 * "unavailable" value with a reason string instead of throwing.
 */
package com.brivenia.soundphysics.flightrecorder;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Immutable listener-local frame derived once from Minecraft's audio listener basis. Right-handed Minecraft world space: +X east, +Y up, and −Z north. */
public record SpraListenerFrame(
        String availability,
        @Nullable String unavailableReason,
        @Nullable Vec3 position,
        @Nullable Vec3 forward,
        @Nullable Vec3 right,
        @Nullable Vec3 up,
        @Nullable Quaternion quaternion,
        long capturedGameTick) {

    /**
     * Compared against squared lengths, so the length threshold is 1e-6.
     */
    private static final double EPSILON_SQUARED = 1.0e-12;

    public static SpraListenerFrame unavailable(String reason, long gameTick) {
        return new SpraListenerFrame("unavailable", safeReason(reason), null, null, null, null,
                null, gameTick);
    }

    /**
     * Normalizes forward and up, takes right as forward × up, and recomputes up as right ×
     * forward. A tilted input up therefore ends perpendicular to forward. A zero, non-finite or
     * parallel input is reported with a reason instead.
     */
    public static SpraListenerFrame fromAudioBasis(@Nullable Vec3 position,
            @Nullable Vec3 forward, @Nullable Vec3 up, long gameTick) {
        if (!finite(position) || !finite(forward) || !finite(up)) {
            return unavailable("non_finite_audio_listener_transform", gameTick);
        }
        Vec3 normalizedForward = normalize(forward);
        Vec3 normalizedUp = normalize(up);
        if (normalizedForward == null || normalizedUp == null) {
            return unavailable("zero_length_audio_listener_basis", gameTick);
        }
        // Facing north, forward (0,0,-1) × up (0,1,0) gives right (1,0,0), which is east. This is
        // null when forward and up are parallel.
        Vec3 right = normalize(normalizedForward.cross(normalizedUp));
        if (right == null) {
            return unavailable("degenerate_audio_listener_basis", gameTick);
        }
        // For the same example, right (1,0,0) × forward (0,0,-1) gives (0,1,0).
        Vec3 correctedUp = normalize(right.cross(normalizedForward));
        if (correctedUp == null) {
            return unavailable("degenerate_audio_listener_basis", gameTick);
        }
        Quaternion quaternion = quaternion(right, correctedUp, normalizedForward);
        if (!quaternion.finite()) {
            return unavailable("quaternion_derivation_failed", gameTick);
        }
        return new SpraListenerFrame("available", null, position, normalizedForward, right,
                correctedUp, quaternion, gameTick);
    }

    public boolean available() {
        return "available".equals(availability);
    }

    /**
     * Returns -1 if either tick is negative and clamps to 0 when the current tick is earlier. For
     * example, captured 100 and current 130 gives 30, while current 95 gives 0.
     */
    public long ageTicks(long currentGameTick) {
        return capturedGameTick < 0L || currentGameTick < 0L
                ? -1L : Math.max(0L, currentGameTick - capturedGameTick);
    }

    public double forwardNormError() {
        return normError(forward);
    }

    public double rightNormError() {
        return normError(right);
    }

    public double upNormError() {
        return normError(up);
    }

    /**
     * The largest absolute dot product among the three basis pairs, so 0 means exactly
     * perpendicular; NaN when unavailable.
     */
    public double maximumOrthogonalityError() {
        if (!available()) {
            return Double.NaN;
        }
        return Math.max(Math.abs(forward.dot(right)),
                Math.max(Math.abs(forward.dot(up)), Math.abs(right.dot(up))));
    }

    /**
     * The reason is "listener_frame_" plus "missing" or the frame's availability, for example
     * "listener_frame_unavailable".
     */
    public static ListenerSpaceAngle angle(@Nullable SpraListenerFrame frame,
            @Nullable Vec3 point) {
        if (frame == null || !frame.available()) {
            return ListenerSpaceAngle.unavailable("listener_frame_" + (frame == null
                    ? "missing" : frame.availability()));
        }
        if (!finite(point)) {
            return ListenerSpaceAngle.unavailable("presentation_point_non_finite");
        }
        Vec3 delta = point.subtract(frame.position);
        double distance = delta.length();
        // Points within 1e-6 blocks of the listener have no defined direction.
        if (!Double.isFinite(distance) || distance * distance <= EPSILON_SQUARED) {
            return ListenerSpaceAngle.unavailable("point_coincident_with_listener");
        }
        double right = delta.dot(frame.right);
        double up = delta.dot(frame.up);
        double forward = delta.dot(frame.forward);
        // Azimuth is 0 straight ahead and +90 to the right; a point 1 block right and 1 forward
        // gives 45. Elevation lies in -90..90.
        return new ListenerSpaceAngle("available", null, distance, right, up, forward,
                Math.toDegrees(Math.atan2(right, forward)),
                Math.toDegrees(Math.atan2(up, Math.hypot(right, forward))));
    }

    /**
     * Returns null when the length is non-finite or at most 1e-6, and checks the scaled result
     * again.
     */
    @Nullable
    private static Vec3 normalize(Vec3 value) {
        double lengthSquared = value.lengthSqr();
        if (!Double.isFinite(lengthSquared) || lengthSquared <= EPSILON_SQUARED) {
            return null;
        }
        double inverse = 1.0 / Math.sqrt(lengthSquared);
        Vec3 normalized = value.scale(inverse);
        return finite(normalized) ? normalized : null;
    }

    /** Quaternion of the rotation matrix with columns right, up, and −forward. */
    private static Quaternion quaternion(Vec3 right, Vec3 up, Vec3 forward) {
        double m00 = right.x;
        double m01 = up.x;
        double m02 = -forward.x;
        double m10 = right.y;
        double m11 = up.y;
        double m12 = -forward.y;
        double m20 = right.z;
        double m21 = up.z;
        double m22 = -forward.z;
        double w;
        double x;
        double y;
        double z;
        // Branches on the trace or the largest diagonal so the square root argument stays large.
        // For the north-facing basis the matrix is the identity, so trace is 3, scale is 4, and w
        // is 1.
        double trace = m00 + m11 + m22;
        if (trace > 0.0) {
            double scale = Math.sqrt(trace + 1.0) * 2.0;
            w = 0.25 * scale;
            x = (m21 - m12) / scale;
            y = (m02 - m20) / scale;
            z = (m10 - m01) / scale;
        } else if (m00 > m11 && m00 > m22) {
            double scale = Math.sqrt(1.0 + m00 - m11 - m22) * 2.0;
            w = (m21 - m12) / scale;
            x = 0.25 * scale;
            y = (m01 + m10) / scale;
            z = (m02 + m20) / scale;
        } else if (m11 > m22) {
            double scale = Math.sqrt(1.0 + m11 - m00 - m22) * 2.0;
            w = (m02 - m20) / scale;
            x = (m01 + m10) / scale;
            y = 0.25 * scale;
            z = (m12 + m21) / scale;
        } else {
            double scale = Math.sqrt(1.0 + m22 - m00 - m11) * 2.0;
            w = (m10 - m01) / scale;
            x = (m02 + m20) / scale;
            y = (m12 + m21) / scale;
            z = 0.25 * scale;
        }
        // Renormalizes against rounding. A zero or non-finite norm yields an all-NaN quaternion,
        // which `fromAudioBasis` reports as "quaternion_derivation_failed".
        double norm = Math.sqrt(x * x + y * y + z * z + w * w);
        return Double.isFinite(norm) && norm > 0.0 ? new Quaternion(x / norm, y / norm, z / norm, w / norm)
                : new Quaternion(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Distance of the vector's length from 1, or NaN for a missing vector.
     */
    private static double normError(@Nullable Vec3 value) {
        return value == null ? Double.NaN : Math.abs(value.length() - 1.0);
    }

    /**
     * Null or blank reasons become "unknown", so unavailable values always carry a reason.
     */
    private static String safeReason(String reason) {
        return reason == null || reason.isBlank() ? "unknown" : reason;
    }

    /**
     * Components are stored in x, y, z, w order with w as the scalar part.
     */
    public record Quaternion(double x, double y, double z, double w) {
        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && Double.isFinite(w);
        }

        public double normError() {
            return Math.abs(Math.sqrt(x * x + y * y + z * z + w * w) - 1.0);
        }
    }

    public record ListenerSpaceAngle(String availability, @Nullable String unavailableReason,
            @Nullable Double distanceBlocks, @Nullable Double rightComponent,
            @Nullable Double upComponent, @Nullable Double forwardComponent,
            @Nullable Double azimuthDegrees, @Nullable Double elevationDegrees) {
        private static ListenerSpaceAngle unavailable(String reason) {
            return new ListenerSpaceAngle("unavailable", safeReason(reason),
                    null, null, null, null, null, null);
        }
    }
}
