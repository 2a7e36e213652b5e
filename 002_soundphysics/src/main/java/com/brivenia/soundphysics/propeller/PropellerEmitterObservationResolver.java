/*
 * Turns a playing sound instance into a propeller emitter observation, or into a Resolution that
 * says why none could be built. resolve unwraps the sound through SoundInstanceResolver, rejects
 * proxy sounds and non-propeller ids, and reads pitch, volume and positions defensively while
 * counting failed reads. It then hands off to resolvePhysical, which takes axis and radius either
 * from PhysicalPropellerEmitterSound metadata or by reflecting on the sound's "be" field. For
 * delegated sounds, PropellerEmitterOrientation maps the local axis into a world frame. Every
 * reflective lookup goes through readField or invokeObject, which share one per-class cache of
 * accessible members and return null instead of throwing.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.propagation.presentation.PropagatedProxySound;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves Aeronautics propeller emitter observations from sound instances.
 */
public final class PropellerEmitterObservationResolver {

    /**
     * Bounds for the radius interpolation in resolveRadius: a size factor of 0 gives 3.0, 0.5
     * gives 4.5 and 1 gives 6.0.
     */
    private static final double SMALL_FALLBACK_RADIUS = 3.0D;
    private static final double LARGE_FALLBACK_RADIUS = 6.0D;
    /**
     * A radius at or above this turns on large mode even for the small-propeller id; for example a
     * reflected size factor of 0.85 gives 3 + 3 * 0.85 = 5.55, which crosses it.
     */
    private static final double LARGE_RADIUS_THRESHOLD = 5.5D;
    /**
     * Squared-length floor below which a vector counts as zero length, so it cannot be normalized
     * into a direction; this equals a length of 1.0E-4.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0E-8D;
    /**
     * Substituted when pitch or volume cannot be read or is not finite; that read is also counted
     * as unsafe.
     */
    private static final float NEUTRAL_PITCH = 1.0F;
    private static final float NEUTRAL_VOLUME = 1.0F;

    // Reflection caches are bounded by concrete classes rather than individual runtime objects.
    private static final ConcurrentMap<Class<?>, ClassAccess> ACCESS_CACHE =
        new ConcurrentHashMap<Class<?>, ClassAccess>();

    private PropellerEmitterObservationResolver() {
    }

    /**
     * Drops every cached class scan, so later reflective reads rescan each class.
     */
    static void clearCacheForTests() {
        ACCESS_CACHE.clear();
    }

    /**
     * Never throws: null inputs give UNSAFE_INPUT with one unsafe read, and any Throwable inside
     * the try becomes FAILURE, with the exception's simple class name and message as the reason.
     */
    public static Resolution resolve(
        @Nullable final SoundInstance sound,
        @Nullable final SoundPhysicsSoundPolicy.SoundContext context
    ) {
        if (sound == null || context == null) {
            return Resolution.unavailable(Status.UNSAFE_INPUT, "missing_sound_or_context", 1);
        }
        // A proxy can be either the outer sound or the instance found by unwrapping, so the same
        // check is repeated on effective below.
        if (sound instanceof PropagatedProxySound) {
            return Resolution.unavailable(Status.MANAGED_PROXY, "managed_proxy");
        }
        try {
            final SoundInstanceResolver.ResolvedSound resolved =
                SoundInstanceResolver.resolve(sound);
            // When the resolver finds no inner instance, the outer sound is used as is.
            final SoundInstance effective =
                resolved.effective() == null ? sound : resolved.effective();
            if (effective instanceof PropagatedProxySound) {
                return Resolution.unavailable(Status.MANAGED_PROXY, "managed_proxy");
            }

            // The resolver's id is preferred; otherwise getLocation is read. A thrown call or a
            // null result gives a null id, and that failure is counted only when the propeller
            // check then rejects the sound.
            final SafeValue<ResourceLocation> resolvedId = resolved.soundId() == null
                ? safeLocation(effective)
                : SafeValue.present(resolved.soundId());
            final ResourceLocation soundId = resolvedId.value();
            if (!PropellerLoopIdentity.isAeronauticsLoop(soundId)) {
                return Resolution.unavailable(
                    Status.NOT_PROPELLER,
                    "not_aeronautics_propeller",
                    resolvedId.failed() ? 1 : 0
                );
            }

            final OptionalFloat localPitch = safePitch(effective);
            final OptionalFloat localVolume = safeVolume(effective);
            // A delegated sound has two positions: the outer wrapper's position is taken as the
            // world center, and the inner instance's position is treated as local to the owner
            // frame.
            final boolean sableDelegated = resolved.delegatingClassName() != null;
            final SafeValue<Vec3> effectiveLocalPosition = safePosition(effective);
            final SafeValue<Vec3> wrapperPosition =
                sableDelegated ? safePosition(sound) : effectiveLocalPosition;
            final Vec3 effectiveCenter = effectiveLocalPosition.value();
            // For a direct sound, wrapperPosition is the same value as effectiveLocalPosition, so
            // a null center means that single read failed; for a delegated sound, the inner
            // position stands in when the wrapper read fails.
            final Vec3 authoritativeCenter = wrapperPosition.value() != null
                ? wrapperPosition.value()
                : sableDelegated ? effectiveCenter : null;
            // Marks the result as partly guessed when a neutral pitch or volume is substituted,
            // when there is no center, or when a delegated sound lacks its local position.
            final boolean usedFallback = !localPitch.present()
                || !localVolume.present()
                || authoritativeCenter == null
                || sableDelegated && effectiveCenter == null;
            // Example: a delegated sound with a NaN pitch and a wrapper whose getX throws gives 1
            // + 0 + 0 + 1 = 2. For a direct sound, one failed position read counts once.
            final int unsafeReads = (localPitch.present() ? 0 : 1)
                + (localVolume.present() ? 0 : 1)
                + (effectiveLocalPosition.failed() ? 1 : 0)
                + (sableDelegated && wrapperPosition.failed() ? 1 : 0);

            // The context is rebuilt around the unwrapped sound, carrying over the caller's
            // category, streaming flag, start event, EFX ownership and managed emitter family.
            final SoundPhysicsSoundPolicy.SoundContext fusedContext =
                SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                    resolved,
                    sound,
                    context.category(),
                    context.streaming(),
                    context.startEvent()
                ).withAcousticEfxOwnership(context.acousticEfxOwnership())
                    .withManagedEmitterFamily(context.managedEmitterFamily());
            // The owner space id is only looked up for delegated sounds; a direct sound passes
            // null and so stays in root space.
            return resolvePhysical(effective,
                fusedContext,
                soundId,
                authoritativeCenter,
                effectiveCenter,
                localPitch.orElse(NEUTRAL_PITCH),
                localVolume.orElse(NEUTRAL_VOLUME),
                sableDelegated,
                usedFallback,
                unsafeReads,
                sableDelegated ? delegatedOwnerSpace(sound) : null);
        } catch (Throwable throwable) {
            return Resolution.unavailable(
                Status.FAILURE,
                throwable.getClass().getSimpleName() + ":" + throwable.getMessage()
            );
        }
    }

    /**
     * Fails with UNSAFE_INPUT on invalid metadata, on an unavailable delegated frame or on a
     * non-positive or non-finite radius; otherwise it returns RESOLVED. The fallback flag and
     * unsafe count from resolve pass through unchanged.
     */
    private static Resolution resolvePhysical(
        final SoundInstance soundInstance,
        final SoundPhysicsSoundPolicy.SoundContext context,
        final ResourceLocation soundId,
        @Nullable final Vec3 authoritativeCenter,
        @Nullable final Vec3 localPosition,
        final float resolvedPitch,
        final float resolvedVolume,
        final boolean sableDelegated,
        final boolean usedFallback,
        final int unsafeReadCount,
        @Nullable final String ownerSpaceId
    ) {
        final PhysicalPropellerEmitterSound.Metadata physicalMetadata;
        // A sound carrying physical metadata bypasses all reflection: its axis, radius and owner
        // token come from the metadata, and behaviour stays null.
        if (soundInstance instanceof PhysicalPropellerEmitterSound) {
            physicalMetadata = ((PhysicalPropellerEmitterSound) soundInstance).spra$physicalPropellerMetadata();
            if (physicalMetadata == null || !physicalMetadata.valid()) {
                return Resolution.unavailable(Status.UNSAFE_INPUT, "invalid_physical_metadata");
            }
        } else {
            physicalMetadata = null;
        }

        final Object behaviour = physicalMetadata == null ? readField(soundInstance, "be") : null;
        Vec3 axis = physicalMetadata == null
            ? resolveAxis(behaviour, soundInstance)
            : physicalMetadata.localAxis().normalize();
        boolean usedAxisFallback = false;
        // A null, non-finite or near-zero axis is replaced by +Y, and the substitution is recorded
        // in the observation rather than in usedFallback.
        if (!usableAxis(axis)) {
            axis = new Vec3(0.0D, 1.0D, 0.0D);
            usedAxisFallback = true;
        }

        String acousticSpaceId = PropellerEmitterOrientation.ROOT_ACOUSTIC_SPACE_ID;
        Vec3 worldTangent = null;
        PropellerEmitterObservation.LocalFrame localFrame = null;
        // Delegated sounds need a frame resolved from the world center and the local position. An
        // unavailable frame aborts the whole resolution instead of degrading to the local axis.
        if (sableDelegated) {
            final PropellerEmitterOrientation.Frame frame =
                PropellerEmitterOrientation.resolveFrame(authoritativeCenter, localPosition,
                    axis, ownerSpaceId);
            if (!frame.available()) {
                return Resolution.unavailable(Status.UNSAFE_INPUT, frame.reason());
            }
            // The local frame is kept only when the provider placed the emitter in the owner's own
            // space. It must capture the local axis before the axis is overwritten with the world
            // axis just below.
            if (ownerSpaceId != null && ownerSpaceId.equals(frame.acousticSpaceId())
                && finite(localPosition)) {
                localFrame = new PropellerEmitterObservation.LocalFrame(localPosition, axis);
            }
            axis = frame.worldAxis();
            acousticSpaceId = frame.acousticSpaceId();
            worldTangent = frame.worldTangent();
        }
        final PropellerAudioProfile profile =
            PropellerAudioProfileResolver.resolve(soundInstance, soundId, resolvedPitch, resolvedVolume);
        // Any radius from either source must pass the check below; a zero or negative reflected
        // value becomes UNSAFE_INPUT.
        final double radius = physicalMetadata == null
            ? resolveRadius(behaviour, soundId, profile)
            : physicalMetadata.radius();
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            return Resolution.unavailable(Status.UNSAFE_INPUT, "invalid_radius");
        }

        final boolean largeMode = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)
            || radius >= LARGE_RADIUS_THRESHOLD;
        // A missing or non-finite center is stored as the origin instead of failing the
        // resolution.
        final Vec3 center = finite(authoritativeCenter) ? authoritativeCenter : Vec3.ZERO;
        // The mode string tells apart direct sounds, delegated sounds whose frame landed in an
        // owner space, and delegated sounds whose provider returned the root space.
        final PropellerEmitterObservation observation = new PropellerEmitterObservation(
            context,
            soundId,
            center,
            axis,
            radius,
            largeMode,
            usedAxisFallback,
            profile.rpm(),
            resolvedPitch,
            resolvedVolume,
            acousticSpaceId,
            sableDelegated
                ? PropellerEmitterOrientation.ROOT_ACOUSTIC_SPACE_ID.equals(acousticSpaceId)
                    ? "sable_frame_root_fallback"
                    : "sable_frame_authoritative"
                : "direct_root_observation",
            physicalMetadata == null
                ? PropellerLoopIdentity.physicalOwnerToken(behaviour)
                : physicalMetadata.physicalOwnerToken(),
            sableDelegated,
            worldTangent,
            localFrame
        );
        return new Resolution(Status.RESOLVED, observation, usedFallback, "resolved", unsafeReadCount);
    }

    /**
     * Reads the wrapper's "subLevel" field and calls its getUniqueId; only a UUID result yields an
     * id, as "sable:" followed by the UUID. With null, resolveFrame degrades to the root frame
     * instead of reporting the frame as unavailable.
     */
    @Nullable
    private static String delegatedOwnerSpace(final SoundInstance wrapper) {
        final Object subLevel = readField(wrapper, "subLevel");
        final Object identifier = invokeObject(subLevel, "getUniqueId");
        return identifier instanceof UUID ? "sable:" + identifier : null;
    }

    /**
     * Tries the three field names in order on behaviour first and then on the sound, and returns
     * the first usable vector, normalized. Only after that does it try behaviour's
     * getBlockDirection, so Direction.UP gives (0, 1, 0). Returns null if nothing is usable.
     */
    @Nullable
    private static Vec3 resolveAxis(@Nullable final Object behaviour, final SoundInstance soundInstance) {
        final String[] names = {"thrustDirection", "tiltVector", "facingDirection"};
        for (final Object owner : new Object[] {behaviour, soundInstance}) {
            if (owner == null) {
                continue;
            }
            for (final String name : names) {
                final Vec3 vector = vectorFrom(readField(owner, name));
                if (usableAxis(vector)) {
                    return vector.normalize();
                }
            }
        }
        final Vec3 direction = vectorFrom(invokeObject(behaviour, "getBlockDirection"));
        return usableAxis(direction) ? direction.normalize() : null;
    }

    /**
     * Priority: a positive radius declared on the behaviour; then, when the profile size came from
     * reflection, a linear blend between the fallback radii; otherwise a radius picked by sound id
     * alone.
     */
    private static double resolveRadius(
        @Nullable final Object behaviour,
        final ResourceLocation soundId,
        final PropellerAudioProfile profile
    ) {
        final Double declared = resolveBehaviorRadius(behaviour);
        if (declared != null && declared > 0.0D) {
            return declared;
        }
        if (profile.sizeSource().startsWith("reflection:")) {
            return SMALL_FALLBACK_RADIUS
                + (LARGE_FALLBACK_RADIUS - SMALL_FALLBACK_RADIUS)
                * Mth.clamp(profile.sizeFactor(), 0.0D, 1.0D);
        }
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)
            ? LARGE_FALLBACK_RADIUS
            : SMALL_FALLBACK_RADIUS;
    }

    /**
     * Looks in the "behavior" field, then in "behaviour". A positive direct radius wins; otherwise
     * it takes the largest radius or outerRadius across propellerLayers. For example, layers with
     * radius 2 and outerRadius 3.5 give 3.5. A result of zero or less becomes null.
     */
    @Nullable
    private static Double resolveBehaviorRadius(@Nullable final Object behaviour) {
        Object subject = readField(behaviour, "behavior");
        if (subject == null) {
            subject = readField(behaviour, "behaviour");
        }
        final Number radius = readNumber(subject, "radius");
        if (radius != null && radius.doubleValue() > 0.0D) {
            return radius.doubleValue();
        }
        final Object layers = readField(subject, "propellerLayers");
        if (!(layers instanceof Collection<?>)) {
            return null;
        }
        double maximum = 0.0D;
        for (Object layer : (Collection<?>) layers) {
            final Number layerRadius = readNumber(layer, "radius");
            if (layerRadius != null) {
                maximum = Math.max(maximum, layerRadius.doubleValue());
            }
            final Number outerRadius = readNumber(layer, "outerRadius");
            if (outerRadius != null) {
                maximum = Math.max(maximum, outerRadius.doubleValue());
            }
        }
        return maximum > 0.0D ? maximum : null;
    }

    /**
     * A non-finite coordinate is reported as a failed read, just like an exception from a getter.
     */
    @Nullable
    private static SafeValue<Vec3> safePosition(final SoundInstance soundInstance) {
        try {
            final Vec3 position = new Vec3(soundInstance.getX(), soundInstance.getY(), soundInstance.getZ());
            return finite(position) ? SafeValue.present(position) : SafeValue.readFailure();
        } catch (RuntimeException ignored) {
            return SafeValue.readFailure();
        }
    }

    private static SafeValue<ResourceLocation> safeLocation(final SoundInstance soundInstance) {
        try {
            final ResourceLocation location = soundInstance.getLocation();
            return location == null ? SafeValue.readFailure() : SafeValue.present(location);
        } catch (RuntimeException ignored) {
            return SafeValue.readFailure();
        }
    }

    /**
     * NaN or infinite pitch is treated as unreadable, so the neutral pitch is used later.
     */
    private static OptionalFloat safePitch(final SoundInstance soundInstance) {
        try {
            final float value = soundInstance.getPitch();
            return Float.isFinite(value) ? OptionalFloat.of(value) : OptionalFloat.empty();
        } catch (RuntimeException ignored) {
            return OptionalFloat.empty();
        }
    }

    /**
     * Same handling as safePitch, applied to volume.
     */
    private static OptionalFloat safeVolume(final SoundInstance soundInstance) {
        try {
            final float value = soundInstance.getVolume();
            return Float.isFinite(value) ? OptionalFloat.of(value) : OptionalFloat.empty();
        } catch (RuntimeException ignored) {
            return OptionalFloat.empty();
        }
    }

    /**
     * Known vector types convert directly. Any other object is read by duck typing through x/y/z
     * members, and all three must be present or the result is null.
     */
    @Nullable
    private static Vec3 vectorFrom(@Nullable final Object value) {
        if (value instanceof Vec3) {
            return (Vec3) value;
        }
        if (value instanceof Vec3i) {
            final Vec3i integer = (Vec3i) value;
            return new Vec3(integer.getX(), integer.getY(), integer.getZ());
        }
        if (value instanceof Direction) {
            final Direction direction = (Direction) value;
            return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }
        if (value == null) {
            return null;
        }
        final Double x = component(value, "x", "getX");
        final Double y = component(value, "y", "getY");
        final Double z = component(value, "z", "getZ");
        return x != null && y != null && z != null ? new Vec3(x, y, z) : null;
    }

    @Nullable
    private static Double component(final Object value, final String field, final String method) {
        final Number fromField = readNumber(value, field);
        if (fromField != null) {
            return fromField.doubleValue();
        }
        final Number fromMethod = invokeNumber(value, field);
        if (fromMethod != null) {
            return fromMethod.doubleValue();
        }
        final Number fromAccessor = invokeNumber(value, method);
        return fromAccessor == null ? null : fromAccessor.doubleValue();
    }

    @Nullable
    private static Number readNumber(@Nullable final Object owner, final String fieldName) {
        final Object value = readField(owner, fieldName);
        return value instanceof Number ? (Number) value : null;
    }

    @Nullable
    static Number invokeNumber(@Nullable final Object owner, final String methodName) {
        final Object value = invokeObject(owner, methodName);
        return value instanceof Number ? (Number) value : null;
    }

    /**
     * A null owner, a field missing from the class and its superclasses, or a failed get all yield
     * null, so callers can chain reads without null checks.
     */
    @Nullable
    static Object readField(@Nullable final Object owner, final String fieldName) {
        if (owner == null) {
            return null;
        }
        final Field field = access(owner.getClass()).field(fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invokeObject(@Nullable final Object owner, final String methodName) {
        if (owner == null) {
            return null;
        }
        final Method method = access(owner.getClass()).method(methodName);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each concrete class is scanned once; computeIfAbsent keeps concurrent first lookups from
     * storing two scans.
     */
    private static ClassAccess access(final Class<?> type) {
        return ACCESS_CACHE.computeIfAbsent(type, ClassAccess::scan);
    }

    private static boolean usableAxis(@Nullable final Vec3 vector) {
        return finite(vector) && vector.lengthSqr() > MIN_VECTOR_LENGTH_SQR;
    }

    private static boolean finite(@Nullable final Vec3 vector) {
        return vector != null
            && Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z);
    }

    /**
     * NOT_PROPELLER and MANAGED_PROXY are normal rejections; UNSAFE_INPUT covers null arguments
     * and invalid geometry; FAILURE wraps an unexpected exception.
     */
    public enum Status {
        RESOLVED,
        NOT_PROPELLER,
        MANAGED_PROXY,
        UNSAFE_INPUT,
        FAILURE
    }

    /**
     * Results built by unavailable always carry a null observation and a false fallback flag; only
     * resolvePhysical builds a RESOLVED result.
     */
    public record Resolution(
        Status status,
        @Nullable PropellerEmitterObservation observation,
        boolean usedFallback,
        String reason,
        int unsafeReadCount
    ) {
        public Resolution {
            if (unsafeReadCount < 0) {
                throw new IllegalArgumentException("unsafeReadCount must be non-negative");
            }
        }

        /**
         * Both conditions are checked, so a RESOLVED status with a null observation still reads as
         * unresolved.
         */
        public boolean resolved() {
            return status == Status.RESOLVED && observation != null;
        }

        private static Resolution unavailable(final Status status, final String reason) {
            return unavailable(status, reason, 0);
        }

        private static Resolution unavailable(
            final Status status,
            final String reason,
            final int unsafeReadCount
        ) {
            return new Resolution(status, null, false, reason, unsafeReadCount);
        }
    }

    /**
     * failed separates a read that threw or gave an invalid value from a value that was read
     * successfully.
     */
    private record SafeValue<T>(@Nullable T value, boolean failed) {

        private static <T> SafeValue<T> present(final T value) {
            return new SafeValue<T>(value, false);
        }

        private static <T> SafeValue<T> readFailure() {
            return new SafeValue<T>(null, true);
        }
    }

    /**
     * An empty value stores 0, but callers reach it only through orElse, which returns the
     * fallback instead.
     */
    private record OptionalFloat(boolean present, float value) {

        private static OptionalFloat of(final float value) {
            return new OptionalFloat(true, value);
        }

        private static OptionalFloat empty() {
            return new OptionalFloat(false, 0.0F);
        }

        private float orElse(final float fallback) {
            return present ? value : fallback;
        }
    }

    private record ClassAccess(
        Map<String, Field> fields,
        Map<String, Method> methods
    ) {
        @Nullable
        private Field field(final String fieldName) {
            return fields.get(fieldName);
        }

        @Nullable
        private Method method(final String methodName) {
            return methods.get(methodName);
        }

        /**
         * Walks from the class up through its superclasses, stopping before Object. putIfAbsent
         * lets a subclass member hide a superclass member with the same name. Methods that take
         * parameters, and any member that cannot be made accessible, are left out.
         */
        private static ClassAccess scan(final Class<?> type) {
            final Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();
            final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
            for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
                for (final Field field : cursor.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        fieldMap.putIfAbsent(field.getName(), field);
                    } catch (Throwable ignored) {
                    }
                }
                for (final Method method : cursor.getDeclaredMethods()) {
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        methodMap.putIfAbsent(method.getName(), method);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return new ClassAccess(fieldMap, methodMap);
        }
    }
}
