/*
 * Reads live thruster state from foreign sound and block-entity objects by reflection and turns it
 * into either validated Values or a named failure reason. capture follows a fixed chain: it checks
 * the sound id and the class name of the effective sound, reads the block entity from the sound,
 * resolves its controller, then reads controller methods and fields one at a time and stops at the
 * first failure sentinel. After that it range-checks the values, cross-checks throttle against
 * thrust, and derives the native and managed amplitudes. Reflected members are cached in shared
 * static state: a single-slot sound accessor and a bounded map of block-entity accessors, both
 * guarded by the class lock. producer reads a smaller set of controls for sound producers and
 * signals every failure as null instead of a reason.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.SoundInstanceResolver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Reads Create Propulsion thruster sound and controller state through reflection.
 * Missing members, access failures, runtime exceptions thrown by reflected accessors,
 * unexpected types and out-of-range values are reported as failed captures.
 */
public final class CreatePropulsionThrusterReflection {
    /**
     * Compared by name against the effective sound's runtime class, so this code never needs to
     * load or link the foreign class.
     */
    public static final String MOVING_SOUND_CLASS = "dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController$MovingThrusterSound";
    /**
     * Loop sound ids, built from namespace and path; phase and style themselves come from
     * ThrusterPhase.of on the resolved sound id.
     */
    public static final ResourceLocation COMBUSTION_LOOP = ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop");
    public static final ResourceLocation ION_LOOP = ResourceLocation.fromNamespaceAndPath("createpropulsion", "ion_thruster_loop");

    /**
     * Upper bound on the accessor map; once 32 classes (successes and failures together) are
     * stored, any further class gets null without being cached.
     */
    private static final int MAX_BLOCK_ENTITY_ACCESSORS = 32;
    /**
     * Maps each inspected class to its accessor, or to Optional.empty when lookup failed, so a
     * failed class is not reflected again; only touched inside synchronized methods.
     */
    private static final Map<Class<?>, Optional<BlockEntityAccessor>> BLOCK_ENTITY_ACCESSORS =
            new LinkedHashMap<>();
    /**
     * Identity sentinels returned in place of a foreign value, so a genuine null from the foreign
     * code is never mistaken for an access or runtime failure.
     */
    private static final Object REFLECTION_ACCESS_FAILURE = new Object();
    private static final Object FOREIGN_RUNTIME_FAILURE = new Object();

    /**
     * Volatile so the fast path in soundAccessor can read the cached accessor and failed class
     * without taking the lock.
     */
    private static volatile SoundAccessor soundAccessor;
    private static volatile Class<?> failedSoundClass;
    /**
     * Reason returned by capture whenever soundAccessor yields null; it holds the simple name of
     * the last lookup failure, for example "sound_accessor_NoSuchFieldException".
     */
    private static volatile String soundAccessorFailure = "none";

    private CreatePropulsionThrusterReflection() {
    }

    /**
     * Listener-side capture: the envelope is read from the sound itself, and inconsistent throttle
     * or thrust rejects loop sounds.
     */
    public static Capture capture(SoundInstance original, SoundInstanceResolver.ResolvedSound resolved) {
        return capture(original, resolved, Double.NaN, false);
    }

    /**
     * Producer-side capture: the caller's envelope replaces the reflected one, and the authority
     * cross-check never rejects the capture.
     */
    public static Capture captureProducer(SoundInstance sound, double envelope) {
        return capture(sound, SoundInstanceResolver.resolve(sound), envelope, true);
    }

    /**
     * Each foreign read goes through readForeignField or invokeForeign and is checked with
     * foreignFailure before the next read, so the first failing read decides the reason and later
     * reads are skipped.
     */
    private static Capture capture(SoundInstance original, SoundInstanceResolver.ResolvedSound resolved,
                                   double producerEnvelope, boolean producer) {
        if (original == null || resolved == null || resolved.effective() == null) {
            return Capture.failed("missing_sound");
        }

        // A null style means ThrusterPhase.of found no phase for this id, so only recognized
        // thruster sound ids go further.
        ResourceLocation soundId = resolved.soundId();
        CreatePropulsionThrusterSnapshot.Style style = style(soundId);
        if (style == null) {
            return Capture.failed("ineligible_sound_id");
        }
        SoundInstance effective = resolved.effective();
        if (!MOVING_SOUND_CLASS.equals(effective.getClass().getName())) {
            return Capture.failed("effective_class_mismatch");
        }
        // Returns the cached accessor when the class matches; on null, soundAccessorFailure
        // already holds the lookup failure for the reason.
        SoundAccessor sounds = soundAccessor(effective.getClass());
        if (sounds == null) {
            return Capture.failed(soundAccessorFailure);
        }

        // A null block entity is only rejected after foreignFailure, so access and runtime
        // failures keep their own reasons.
        Object blockEntity = readForeignField(sounds.blockEntity, effective);
        Capture failure = foreignFailure(blockEntity);
        if (failure != null) {
            return failure;
        }
        if (blockEntity == null) {
            return Capture.failed("null_block_entity");
        }
        // The source block entity's accessor is needed only to resolve the controller; the
        // controller's own class gets a separate accessor just below, since the two may differ.
        BlockEntityAccessor sourceBlocks = blockEntityAccessor(blockEntity.getClass());
        if (sourceBlocks == null) {
            return Capture.failed("block_entity_accessor_unavailable");
        }
        ControllerResolution controllerResolution = resolveController(blockEntity, sourceBlocks);
        if (!controllerResolution.valid()) {
            return Capture.failed(controllerResolution.reason());
        }
        Object controller = controllerResolution.controller();

        BlockEntityAccessor blocks = blockEntityAccessor(controller.getClass());
        if (blocks == null) {
            return Capture.failed("controller_accessor_unavailable");
        }
        // Level and position are both read and failure-checked before the type check, so a foreign
        // exception is reported as such rather than as "invalid_level_or_block_pos".
        Object level = invokeForeign(blocks.level, controller);
        failure = foreignFailure(level);
        if (failure != null) {
            return failure;
        }
        Object position = invokeForeign(blocks.blockPos, controller);
        failure = foreignFailure(position);
        if (failure != null) {
            return failure;
        }
        if (!(level instanceof ClientLevel) || !(position instanceof BlockPos blockPos)) {
            return Capture.failed("invalid_level_or_block_pos");
        }
        Object powerValue = invokeForeign(blocks.power, controller);
        failure = foreignFailure(powerValue);
        if (failure != null) {
            return failure;
        }
        // number turns any non-Number into NaN, which the later range check rejects for power.
        double power = number(powerValue);
        Object startupProgressValue = invokeForeign(blocks.startupProgress, controller);
        failure = foreignFailure(startupProgressValue);
        if (failure != null) {
            return failure;
        }
        double startupProgress = number(startupProgressValue);
        Object effectiveThrottleValue = invokeForeign(blocks.effectiveThrottle, controller);
        failure = foreignFailure(effectiveThrottleValue);
        if (failure != null) {
            return failure;
        }
        double effectiveThrottle = number(effectiveThrottleValue);
        Object startingUpValue = invokeForeign(blocks.startingUp, controller);
        failure = foreignFailure(startingUpValue);
        if (failure != null) {
            return failure;
        }
        // Booleans must be actual Boolean objects; anything else fails as implausible at once
        // instead of being treated as false.
        Boolean startingUpResult = bool(startingUpValue);
        if (startingUpResult == null) {
            return Capture.failed("implausible_reflected_value");
        }
        boolean startingUp = startingUpResult;
        Object fadingOutValue = invokeForeign(blocks.fadingOut, controller);
        failure = foreignFailure(fadingOutValue);
        if (failure != null) {
            return failure;
        }
        Boolean fadingOutResult = bool(fadingOutValue);
        if (fadingOutResult == null) {
            return Capture.failed("implausible_reflected_value");
        }
        boolean fadingOut = fadingOutResult;
        Object commandedRedstoneValue = readForeignField(blocks.redstoneInput, controller);
        failure = foreignFailure(commandedRedstoneValue);
        if (failure != null) {
            return failure;
        }
        // integer yields Integer.MIN_VALUE for a non-integral value, so a bad redstone input fails
        // the 0 to 15 check further down.
        int commandedRedstone = integer(commandedRedstoneValue);
        Object commandedDigitalValue = readForeignField(blocks.digitalInput, controller);
        failure = foreignFailure(commandedDigitalValue);
        if (failure != null) {
            return failure;
        }
        double commandedDigital = number(commandedDigitalValue);
        Object controlModeValue = readForeignField(blocks.controlMode, controller);
        failure = foreignFailure(controlModeValue);
        if (failure != null) {
            return failure;
        }
        // Control mode is only stringified; a null field becomes the text "null" and is not
        // rejected.
        String controlMode = String.valueOf(controlModeValue);
        Object envelopeValue = invokeForeign(sounds.envelope, effective);
        failure = foreignFailure(envelopeValue);
        if (failure != null) {
            return failure;
        }
        // The reflected envelope is still read and checked for failure in producer mode, but only
        // the listener path uses its value.
        double envelope = producer ? producerEnvelope : number(envelopeValue);
        Object rawThrustValue = invokeForeign(blocks.currentThrust, controller);
        failure = foreignFailure(rawThrustValue);
        if (failure != null) {
            return failure;
        }
        double rawThrust = number(rawThrustValue);
        Object unitsPerKnValue = invokeForeign(blocks.unitsPerKn, controller);
        failure = foreignFailure(unitsPerKnValue);
        if (failure != null) {
            return failure;
        }
        double unitsPerKn = number(unitsPerKnValue);
        Object widthValue = readForeignField(blocks.width, controller);
        failure = foreignFailure(widthValue);
        if (failure != null) {
            return failure;
        }
        int width = integer(widthValue);
        Object nativeVolumeValue = readForeignField(sounds.volume, effective);
        failure = foreignFailure(nativeVolumeValue);
        if (failure != null) {
            return failure;
        }
        // nativeVolume is narrowed to float and later must be finite; no range is imposed on it.
        float nativeVolume = (float) number(nativeVolumeValue);
        double x;
        double y;
        double z;
        // Position comes from the sound's own coordinate getters; a runtime exception there
        // becomes a reason such as "reflection_IllegalStateException".
        try {
            x = effective.getX();
            y = effective.getY();
            z = effective.getZ();
        } catch (RuntimeException foreignSoundFailure) {
            return Capture.failed("reflection_" + foreignSoundFailure.getClass().getSimpleName());
        }
        Vec3 projected = new Vec3(x, y, z);

        // Converts raw thrust into kilonewtons using the reflected units per kN; the result must
        // be finite below.
        double thrustKn = CreatePropulsionThrusterRangeMath.thrustKn(rawThrust, unitsPerKn);
        Object configuredTargetValue = null;
        // A creative target thrust method, when present, is preferred and marks the target as
        // authoritative for the thrust cross-check; the raw thrust cap is only a fallback and is
        // never authoritative.
        boolean configuredTargetAuthoritative = blocks.creativeTargetThrust != null;
        if (blocks.creativeTargetThrust != null) {
            configuredTargetValue = invokeForeign(blocks.creativeTargetThrust, controller);
        } else if (blocks.rawThrustCap != null) {
            configuredTargetValue = invokeForeign(blocks.rawThrustCap, controller);
        }
        // When neither target method exists the value stays null and foreignFailure passes it
        // through.
        failure = foreignFailure(configuredTargetValue);
        if (failure != null) {
            return failure;
        }
        double configuredTargetThrustKn;
        // A target method that returns a non-Number fails the capture, while a negative or
        // non-finite number only turns the target into NaN, which disables the target-based check.
        if (configuredTargetAuthoritative || blocks.rawThrustCap != null) {
            if (!(configuredTargetValue instanceof Number)) {
                return Capture.failed("implausible_reflected_value");
            }
            double value = number(configuredTargetValue);
            configuredTargetThrustKn = value >= 0.0 && Double.isFinite(value)
                    ? value
                    : Double.NaN;
        } else {
            configuredTargetThrustKn = Double.NaN;
        }
        // One combined plausibility gate: position, power, envelope, raw thrust, thrust in kN and
        // digital input must be finite, units per kN must be positive, width must be 1 to 3,
        // redstone 0 to 15, and the fractions must lie within 0 to 1.
        if (!finite(projected) || !Double.isFinite(power) || !Double.isFinite(envelope)
                || envelope < 0.0 || envelope > 1.0
                || !Double.isFinite(rawThrust) || !Double.isFinite(unitsPerKn) || unitsPerKn <= 0.0
                || !Double.isFinite(thrustKn) || width < 1 || width > 3
                || !Float.isFinite(nativeVolume) || power < 0.0 || power > 1.0
                || startupProgress < 0.0 || startupProgress > 1.0
                || effectiveThrottle < 0.0 || effectiveThrottle > 1.0
                || commandedRedstone < 0 || commandedRedstone > 15
                || !Double.isFinite(commandedDigital) || commandedDigital < 0.0
                || commandedDigital > 1.0) {
            return Capture.failed("implausible_reflected_value");
        }
        // The cross-check always runs, but its result only rejects listener captures of loop
        // phases; producer captures and non-loop phases ignore it.
        String inconsistency = inconsistentAuthority(
                power, startupProgress, effectiveThrottle, thrustKn,
                configuredTargetThrustKn, configuredTargetAuthoritative, fadingOut);
        if (inconsistency != null && !producer && ThrusterPhase.of(soundId).loop()) {
            return Capture.failed(inconsistency);
        }

        double widthScale = widthScale(width);
        // Native amplitude floors power at one third. For example, power 0.5 at width 2 gives (0.2
        // + 0.175) * 1.5 * 1.25 = 0.703; power 0.1 at width 1 uses 1/3 and gives about 0.475.
        float nativeIntrinsicAmplitude = (float) Math.min(1.0, (0.2 + 0.35
                * Math.max(power, 0.3333333333333333)) * 1.5 * widthScale);
        // Managed amplitude follows effective throttle, shaped by throttle^0.35 and scaled by
        // envelope. For example, throttle 0.5 at width 1 with envelope 1 gives 0.5625 * 0.785 =
        // 0.441.
        float managedIntrinsicAmplitude = (float) (Math.min(1.0, (0.2 + 0.35 * effectiveThrottle)
                * 1.5 * widthScale)
                * Math.pow(effectiveThrottle, 0.35) * envelope);
        // Non-loop phases drop the throttle curve and just apply the envelope to the native
        // amplitude.
        if (!ThrusterPhase.of(soundId).loop()) {
            managedIntrinsicAmplitude = (float) (nativeIntrinsicAmplitude * envelope);
        }
        if (!Float.isFinite(nativeIntrinsicAmplitude) || nativeIntrinsicAmplitude < 0.0F
                || !Float.isFinite(managedIntrinsicAmplitude) || managedIntrinsicAmplitude < 0.0F) {
            return Capture.failed("invalid_managed_amplitude");
        }

        // Fading out takes precedence over starting up when both flags are set.
        String lifecycle = fadingOut ? "fading_out" : startingUp ? "starting_up" : "operational";
        // Identity string made of class name and hex identity hash, such as "Name@1a2b3c", which
        // tells controller instances apart without holding any key into the foreign object.
        String controllerIdentity = controller.getClass().getName() + "@"
                + Integer.toHexString(System.identityHashCode(controller));
        // The controller is stored in the blockEntity slot and the level as the acoustic space
        // identity; rangeInputThrustKn repeats thrustKn, and the effective class name falls back
        // to the runtime class when the resolver gave none.
        return Capture.success(new Values(effective, controller, soundId, style, width,
                commandedRedstone, commandedDigital, controlMode, power, startupProgress, effectiveThrottle,
                startingUp, fadingOut, lifecycle, envelope, rawThrust, unitsPerKn, thrustKn,
                configuredTargetThrustKn, thrustKn, "live_current_thrust_cross_checked", nativeVolume,
                nativeIntrinsicAmplitude, managedIntrinsicAmplitude, projected, blockPos, level,
                controllerResolution.reason(), controllerIdentity, resolved.originalClassName(),
                resolved.delegatingClassName(), resolved.className() == null
                        ? effective.getClass().getName() : resolved.className()));
    }

    /**
     * Range grows with width: 100 for width 1, 125 for width 2, 150 for any other width.
     */
    public static double nativeRange(int width) {
        return 100.0 * widthScale(width);
    }

    /**
     * Returns null instead of a reason for every failure: null source, missing accessor,
     * unresolved or removed controller, or values out of range.
     */
    @Nullable
    public static ProducerControls producer(Object source) {
        if (source == null) {
            return null;
        }
        BlockEntityAccessor access = blockEntityAccessor(source.getClass());
        if (access == null) {
            return null;
        }
        // Resolves through the source's accessor and then re-fetches the accessor for the
        // controller's class, as capture does.
        ControllerResolution normalized = resolveController(source, access);
        if (!normalized.valid()) {
            return null;
        }
        Object controller = normalized.controller();
        if (controller instanceof BlockEntity entity && entity.isRemoved()) {
            return null;
        }
        access = blockEntityAccessor(controller.getClass());
        if (access == null) {
            return null;
        }
        // Reads are not checked one by one here; a failure sentinel is not a ClientLevel, BlockPos
        // or Number, so it fails the combined check below via NaN or Integer.MIN_VALUE.
        Object level = invokeForeign(access.level, controller);
        Object position = invokeForeign(access.blockPos, controller);
        int width = integer(readForeignField(access.width, controller));
        double power = number(invokeForeign(access.power, controller));
        double throttle = number(invokeForeign(access.effectiveThrottle, controller));
        double thrust = CreatePropulsionThrusterRangeMath.thrustKn(
                number(invokeForeign(access.currentThrust, controller)),
                number(invokeForeign(access.unitsPerKn, controller)));
        // Unlike capture, thrust must also be non-negative here, and startup progress, flags and
        // target thrust are not read.
        if (!(level instanceof ClientLevel client) || !(position instanceof BlockPos pos)
                || width < 1 || width > 3 || !Double.isFinite(power) || power < 0.0 || power > 1.0
                || !Double.isFinite(throttle) || throttle < 0.0 || throttle > 1.0
                || !Double.isFinite(thrust) || thrust < 0.0) {
            return null;
        }
        // immutable() ensures a mutable position object the foreign code may reuse is not held.
        return new ProducerControls(controller, client, pos.immutable(), width, power, throttle, thrust);
    }

    /**
     * Controls snapshot for a producer; intrinsic repeats capture's amplitude formulas without the
     * envelope factor.
     */
    public record ProducerControls(Object controller, ClientLevel level, BlockPos localPosition,
                                   int width, double power, double throttle, double thrustKn) {
        public float intrinsic(ThrusterPhase phase) {
            double scale = widthScale(width);
            // Loop phases use the throttle curve, others the power curve floored at one third;
            // with throttle 0 the loop amplitude is 0 because 0^0.35 is 0.
            return phase.loop()
                    ? (float) (Math.min(1.0, (0.2 + 0.35 * throttle) * 1.5 * scale) * Math.pow(throttle, 0.35))
                    : (float) Math.min(1.0, (0.2 + 0.35
                            * Math.max(power, 0.3333333333333333)) * 1.5 * scale);
        }
    }

    /**
     * Linear falloff to zero at the native range: width 2 at distance 50 gives 1 - 50/125 = 0.6,
     * distance 200 gives 0, a negative distance counts as 0 and yields 1, and NaN yields 0.
     */
    public static double nativeProximityFactor(int width, double listenerDistance) {
        if (!Double.isFinite(listenerDistance)) {
            return 0.0;
        }
        return Math.max(0.0, 1.0 - Math.max(0.0, listenerDistance) / nativeRange(width));
    }

    /**
     * Any width other than 1 or 2 scales as 1.5; callers check width is 1 to 3 first.
     */
    private static double widthScale(int width) {
        return width == 1 ? 1.0 : width == 2 ? 1.25 : 1.5;
    }

    /**
     * Null for an unrecognized or null sound id, which capture reports as "ineligible_sound_id".
     */
    @Nullable
    public static CreatePropulsionThrusterSnapshot.Style style(@Nullable ResourceLocation soundId) {
        ThrusterPhase phase = ThrusterPhase.of(soundId);
        return phase == null ? null : phase.style();
    }

    /**
     * Resets every cache and the remembered failure, under the same class lock the lookups use.
     */
    public static synchronized void clearForTests() {
        soundAccessor = null;
        failedSoundClass = null;
        soundAccessorFailure = "none";
        BLOCK_ENTITY_ACCESSORS.clear();
    }

    /**
     * Caches one sound class at a time: a different class replaces the cached accessor, and one
     * failed class is remembered so it is not reflected again on each call.
     */
    @Nullable
    private static SoundAccessor soundAccessor(Class<?> type) {
        SoundAccessor current = soundAccessor;
        if (current != null && current.type == type) {
            return current;
        }
        // Negative fast path; soundAccessorFailure still holds the reason from when this class
        // failed.
        if (failedSoundClass == type) {
            return null;
        }
        // Double-checked locking: the checks are repeated under the lock because another thread
        // may have filled or failed the cache in between.
        synchronized (CreatePropulsionThrusterReflection.class) {
            current = soundAccessor;
            if (current != null && current.type == type) {
                return current;
            }
            if (failedSoundClass == type) {
                return null;
            }
            // The blockEntity field, the volume field and the no-argument envelopeVolume method
            // are all required; missing any one marks the class as failed.
            try {
                Field blockEntity = requireField(type, "blockEntity");
                Field volume = requireField(type, "volume");
                Method envelope = requireMethod(type, "envelopeVolume");
                current = new SoundAccessor(type, blockEntity, volume, envelope);
                soundAccessor = current;
                failedSoundClass = null;
                soundAccessorFailure = "none";
                return current;
            } catch (ReflectiveOperationException failure) {
                // A failure replaces only the failed class, so a previously cached accessor for
                // another class stays usable.
                failedSoundClass = type;
                soundAccessorFailure = "sound_accessor_" + failure.getClass().getSimpleName();
                return null;
            }
        }
    }

    /**
     * Synchronized because the map is a plain LinkedHashMap shared across callers.
     */
    @Nullable
    private static synchronized BlockEntityAccessor blockEntityAccessor(Class<?> type) {
        // A stored Optional.empty means this class already failed, so null is returned without
        // another lookup.
        Optional<BlockEntityAccessor> existing = BLOCK_ENTITY_ACCESSORS.get(type);
        if (existing != null) {
            return existing.orElse(null);
        }
        // Once the map is full, new classes get null and are not stored, so they are looked up
        // again on each call.
        if (BLOCK_ENTITY_ACCESSORS.size() >= MAX_BLOCK_ENTITY_ACCESSORS) {
            return null;
        }
        try {
            BlockEntityAccessor created = new BlockEntityAccessor(
                    requireMethod(type, "getCurrentThrust"), requireMethod(type, "getThrustUnitsPerKn"),
                    requireMethod(type, "getPower"), requireMethod(type, "getStartupProgress"),
                    requireMethod(type, "getEffectiveThrottle"), requireMethod(type, "isStartingUp"),
                    requireMethod(type, "isFadingOut"), optionalMethod(type, "getControllerBE"),
                    optionalMethod(type, "isController"), requireField(type, "width"),
                    requireField(type, "redstoneInput"), requireField(type, "digitalInput"),
                    requireField(type, "controlMode"), requireMethod(type, "getLevel"),
                    requireMethod(type, "getBlockPos"), optionalMethod(type, "getCreativeTargetThrust"),
                    optionalMethod(type, "getRawThrustCap"));
            // Controller lookup and both target thrust methods are optional and may be null; every
            // other member is required for the class to be accepted.
            BLOCK_ENTITY_ACCESSORS.put(type, Optional.of(created));
            return created;
        } catch (ReflectiveOperationException failure) {
            BLOCK_ENTITY_ACCESSORS.put(type, Optional.empty());
            return null;
        }
    }

    /**
     * Walks from the given class up the superclass chain, stopping before Object, so inherited
     * private fields are found.
     */
    private static Field requireField(Class<?> type, String name) throws ReflectiveOperationException {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                // An inaccessible field fails at once with IllegalAccessException instead of
                // trying a superclass.
                if (!field.trySetAccessible()) {
                    throw new IllegalAccessException(type.getName() + "." + name);
                }
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass next.
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Same superclass walk as requireField, for methods without parameters only.
     */
    private static Method requireMethod(Class<?> type, String name) throws ReflectiveOperationException {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name);
                if (!method.trySetAccessible()) {
                    throw new IllegalAccessException(type.getName() + "." + name);
                }
                return method;
            } catch (NoSuchMethodException ignored) {
                // Try the superclass next.
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Turns any lookup failure into null, so a member that doesn't exist or can't be made
     * accessible is treated alike.
     */
    @Nullable
    private static Method optionalMethod(Class<?> type, String name) {
        try {
            return requireMethod(type, name);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Without getControllerBE, the source counts as its own controller only when isController
     * returns exactly Boolean.TRUE; a failure sentinel or false gives "controller_unavailable".
     */
    private static ControllerResolution resolveController(Object source, BlockEntityAccessor accessor) {
        if (accessor.controller == null) {
            if (accessor.isController == null) {
                return ControllerResolution.failed("controller_accessor_unavailable");
            }
            Object direct = invokeForeign(accessor.isController, source);
            return Boolean.TRUE.equals(direct)
                    ? new ControllerResolution(source, "declared_single_controller")
                    : ControllerResolution.failed("controller_unavailable");
        }
        // With getControllerBE, a foreign failure keeps its reflection reason and a null result
        // means no controller.
        Object controller = invokeForeign(accessor.controller, source);
        Capture failure = foreignFailure(controller);
        if (failure != null) {
            return ControllerResolution.failed(failure.reason());
        }
        if (controller == null) {
            return ControllerResolution.failed("controller_unavailable");
        }
        // Reason records whether the source was its own controller or pointed to another one.
        return new ControllerResolution(controller, controller == source
                ? "direct_controller" : "resolved_controller");
    }

    /**
     * Only IllegalAccessException becomes a sentinel here; any other exception from the field read
     * propagates to the caller.
     */
    private static Object readForeignField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException failure) {
            return REFLECTION_ACCESS_FAILURE;
        }
    }

    /**
     * Runtime exceptions thrown by the foreign method become a sentinel; Errors are rethrown
     * unchanged; a checked cause is wrapped in IllegalStateException.
     */
    private static Object invokeForeign(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (IllegalAccessException failure) {
            return REFLECTION_ACCESS_FAILURE;
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) {
                return FOREIGN_RUNTIME_FAILURE;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Unexpected checked exception from Create Propulsion accessor", cause);
        }
    }

    /**
     * Maps a sentinel to its failure reason by identity, and returns null for any ordinary value,
     * including null.
     */
    @Nullable
    private static Capture foreignFailure(Object value) {
        if (value == REFLECTION_ACCESS_FAILURE) {
            return Capture.failed("reflection_IllegalAccessException");
        }
        if (value == FOREIGN_RUNTIME_FAILURE) {
            return Capture.failed("reflection_InvocationTargetException");
        }
        return null;
    }

    /**
     * Returns a reason when the live values disagree, or null when they fit.
     */
    @Nullable
    private static String inconsistentAuthority(double commandedPower, double startupProgress,
                                                double effectiveThrottle, double thrustKn,
                                                double configuredTargetThrustKn,
                                                boolean configuredTargetAuthoritative,
                                                boolean fadingOut) {
        // A throttle or thrust at or below 1e-6 is treated as inactive or not yet synced, not as
        // consistent.
        if (effectiveThrottle <= 1.0e-6 || thrustKn <= 1.0e-6) {
            return "inactive_or_unsynchronized_authority";
        }
        // While running, effective throttle must be within 0.075 of power times startup progress:
        // power 0.8 and progress 0.5 expect 0.4, so 0.45 passes and 0.5 fails.
        if (!fadingOut) {
            double expected = commandedPower * startupProgress;
            if (Math.abs(effectiveThrottle - expected) > 0.075) {
                return "inconsistent_effective_throttle";
            }
        }
        // Only an authoritative, positive, finite target thrust is compared. With target 100 kN,
        // thrust 50 kN gives fraction 0.5, which passes against throttle 0.4 (off by 0.1); thrust
        // 120 kN gives 1.2 and fails the 1.15 limit even while fading.
        if (configuredTargetAuthoritative && Double.isFinite(configuredTargetThrustKn)
                && configuredTargetThrustKn > 1.0e-6) {
            double physicalFraction = thrustKn / configuredTargetThrustKn;
            if (physicalFraction > 1.15
                    || !fadingOut && Math.abs(physicalFraction - effectiveThrottle) > 0.200) {
                return "inconsistent_current_thrust";
            }
        }
        return null;
    }

    /**
     * NaN stands for any non-number, including null and failure sentinels.
     */
    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : Double.NaN;
    }

    /**
     * Integer.MIN_VALUE stands for any non-integral or out-of-int-range value: 3.0 gives 3, while
     * 2.5, NaN, or a long that intValue truncates all give MIN_VALUE.
     */
    private static int integer(Object value) {
        if (value instanceof Number number) {
            double raw = number.doubleValue();
            int integer = number.intValue();
            return Double.isFinite(raw) && raw == integer ? integer : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    @Nullable
    private static Boolean bool(Object value) {
        return value instanceof Boolean result ? result : null;
    }

    /**
     * Null or any non-finite coordinate counts as not finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Either values with reason "validated", or null values with the failure reason; valid() just
     * tests for values.
     */
    public record Capture(@Nullable Values values, String reason) {
        private static Capture success(Values values) {
            return new Capture(values, "validated");
        }

        /**
         * A null reason is replaced with "unknown" so the reason is never null.
         */
        private static Capture failed(String reason) {
            return new Capture(null, reason == null ? "unknown" : reason);
        }

        public boolean valid() {
            return values != null;
        }
    }

    /**
     * Immutable result of one capture; blockEntity holds the resolved controller, and
     * acousticSpaceIdentity holds the client level.
     */
    public record Values(SoundInstance effectiveSound, Object blockEntity, ResourceLocation soundId,
                         CreatePropulsionThrusterSnapshot.Style style, int width, int commandedRedstone,
                         double commandedDigital, String controlMode, double power, double startupProgress,
                         double effectiveThrottle, boolean startingUp, boolean fadingOut,
                         String lifecycleState, double envelope, double rawThrust, double thrustUnitsPerKn,
                         double thrustKn, double configuredTargetThrustKn, double rangeInputThrustKn,
                         String rangeInputReason, float nativeVolume, float nativeIntrinsicAmplitude,
                         float managedIntrinsicAmplitude, Vec3 projectedWorldPosition, BlockPos localBlockPosition,
                         Object acousticSpaceIdentity, String controllerResolution, String controllerIdentity,
                         @Nullable String originalClassName, @Nullable String wrapperClassName,
                         String effectiveClassName) {
    }

    /**
     * type identifies the sound class this accessor was built for, which soundAccessor compares by
     * reference.
     */
    private record SoundAccessor(Class<?> type, Field blockEntity, Field volume, Method envelope) {
    }

    /**
     * controller and isController come from optional lookups, so either may be null;
     * resolveController fails only when both are.
     */
    private record BlockEntityAccessor(Method currentThrust, Method unitsPerKn, Method power,
                                       Method startupProgress, Method effectiveThrottle, Method startingUp,
                                       Method fadingOut, Method controller, @Nullable Method isController,
                                       Field width, Field redstoneInput,
                                       Field digitalInput, Field controlMode, Method level, Method blockPos,
                                       @Nullable Method creativeTargetThrust, @Nullable Method rawThrustCap) {
    }

    /**
     * A null controller marks failure, and reason then holds why; on success reason tells how the
     * controller was found.
     */
    private record ControllerResolution(@Nullable Object controller, String reason) {
        private static ControllerResolution failed(String reason) {
            return new ControllerResolution(null, reason);
        }

        private boolean valid() {
            return controller != null;
        }
    }
}
