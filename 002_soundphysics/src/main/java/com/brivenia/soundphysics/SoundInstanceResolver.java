/*
 * Follows a sound instance through wrapper objects to the innermost sound they hold, then reads
 * that sound's id, relative flag, attenuation and looping into one ResolvedSound. Each class gets
 * a cached list of reference fields, with preferred names first. The recursive resolve walks these
 * fields one hop at a time. A single ResolutionProgress object travels through the recursion and
 * collects the first moving-delegate class name, the semantic state and whether the spatial flags
 * could be read. Every call into a sound or a reflected field is guarded. A failure is written to
 * the shared failure log and replaced by a default value.
 */
package com.brivenia.soundphysics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves wrapper-held real sound instances for placement-independent policy decisions.
 *
 * <p>Proxy delegates such as Sable's {@code MovingSoundInstanceDelegate} hold the real {@link SoundInstance}
 * in a field (preferably named {@code instance}). SpRa should classify by the wrapped sound (resource location,
 * relative/attenuation flags, looping) even when the delegate is the object that stays active in the sound engine.
 *
 * <p>This class does not try to guess world positions.
 */
public final class SoundInstanceResolver {

    /**
     * The recursion starts at depth 0 and stops at depth 4, so at most four hops are taken. In a
     * chain A->B->C->D->E, E is reached at depth 4 and is returned without being inspected.
     */
    public static final int MAX_UNWRAP_DEPTH = 4;
    /**
     * The string check also accepts any class name that ends in ".MovingSoundInstanceDelegate",
     * not only this exact name.
     */
    public static final String SABLE_MOVING_SOUND_INSTANCE_DELEGATE =
            "dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate";
    /**
     * This order decides which field is tried first. A field holding a Supplier is only invoked
     * when its name is in this list.
     */
    private static final List<String> PREFERRED_FIELD_NAMES = List.of(
            "instance", "sound", "soundInstance", "delegate", "wrapped", "wrappedSound", "inner", "source");
    /**
     * Guarded calls report each failure here, with the owning class and a label such as "location"
     * or "delegate_field:<name>".
     */
    private static final CompatibilityFailureLog FAILURES = new CompatibilityFailureLog();
    /**
     * The first get for a class runs discoverFields. Later lookups for the same class reuse that
     * list, so each class's fields are scanned and opened only once.
     */
    private static final ClassValue<List<Field>> PLANS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            return discoverFields(type);
        }
    };

    private SoundInstanceResolver() {
    }

    /**
     * A null input gives a record with every reference null, the UNRESOLVED state, the path "null"
     * and spatialSemanticsResolved false.
     */
    public static ResolvedSound resolve(@Nullable SoundInstance sound) {
        if (sound == null) {
            return new ResolvedSound(null, null, null, null, null, false, false,
                    false, false, false, SemanticState.UNRESOLVED, false, "null",
                    null, false);
        }

        // The set compares by identity, so an equals override in a sound class cannot merge two
        // distinct wrappers or hide a cycle.
        Set<SoundInstance> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> path = new ArrayList<>();
        ResolutionProgress progress = new ResolutionProgress();
        SoundInstance effective = resolve(sound, seen, path, progress, 0);
        // Looping is read from the innermost sound. If that read fails after a moving delegate was
        // seen on the way, the result is marked UNRESOLVED.
        LoopingResolution looping = safeLooping(effective);
        if (!looping.resolved() && progress.className != null) {
            progress.semanticState = SemanticState.UNRESOLVED;
        }

        // This is an identity comparison: it is true only when at least one hop reached a
        // different object.
        boolean unwrapped = effective != sound;
        ResourceLocation soundId = safeLocation(effective);
        // When the inner sound gives no id, the outer wrapper's id is kept as a fallback, and only
        // when unwrapping actually happened.
        ResourceLocation fallbackSoundId = soundId == null && unwrapped ? safeLocation(sound) : null;
        boolean relative = safeRelative(effective, progress);
        boolean noAttenuation = safeNoAttenuation(effective, progress);
        // positionalTickable is true if either the outer or the inner sound is tickable, while
        // underlyingTickable looks only at the inner one. The path becomes "self" only when no
        // step added an entry.
        return new ResolvedSound(sound, effective, soundId, safeClassName(effective),
                progress.className, relative, noAttenuation,
                sound instanceof TickableSoundInstance || effective instanceof TickableSoundInstance,
                effective instanceof TickableSoundInstance, looping.looping(), progress.semanticState,
                unwrapped, path.isEmpty() ? "self" : String.join(" -> ", path), fallbackSoundId,
                progress.spatialSemanticsResolved);
    }

    /**
     * Returns the deepest sound it can reach and appends one path entry per step or stop. A stop
     * by cycle, depth limit or self-reference marks the result UNRESOLVED only when a moving
     * delegate is involved.
     */
    private static SoundInstance resolve(
            SoundInstance current,
            Set<SoundInstance> seen,
            List<String> path,
            ResolutionProgress progress,
            int depth) {
        boolean movingDelegate = isMovingSoundInstanceDelegate(current.getClass());
        // Only the first moving delegate met, which is the outermost one, is recorded.
        if (progress.className == null && movingDelegate) {
            progress.className = current.getClass().getName();
        }
        // A false return means this instance was already visited. For A.instance=B and
        // B.delegate=A, the walk returns A with the entry "A[cycle]".
        if (!seen.add(current)) {
            if (movingDelegate || progress.className != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "[cycle]");
            return current;
        }
        if (depth >= MAX_UNWRAP_DEPTH) {
            if (movingDelegate || progress.className != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "[maxDepth]");
            return current;
        }

        NestedSound nested = findNestedSound(current);
        // A plain sound with no nested sound ends the walk without a path entry. Only a moving
        // delegate with no readable inner sound is flagged and noted.
        if (nested == null) {
            if (movingDelegate) {
                progress.semanticState = SemanticState.UNRESOLVED;
                path.add(shortName(current) + "[unresolved]");
            }
            return current;
        }
        // A field that points back at its owner would recurse onto the same object, so it is
        // treated as a cycle here.
        if (nested.sound() == current) {
            if (movingDelegate || progress.className != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "." + nested.path() + "[cycle]");
            return current;
        }

        // The entry names the field that was followed, for example "Wrapper.instance", or
        // "Wrapper.sound.get()" for a supplier.
        path.add(shortName(current) + "." + nested.path());
        return resolve(nested.sound(), seen, path, progress, depth + 1);
    }

    @Nullable
    private static NestedSound findNestedSound(SoundInstance sound) {
        // The first field in plan order that yields a sound wins. Classes that are not wrapper
        // candidates have an empty plan and return null at once.
        for (Field field : PLANS.get(sound.getClass())) {
            NestedSound nested = nestedFromField(sound, field);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    @Nullable
    private static NestedSound nestedFromField(SoundInstance owner, Field field) {
        Object value;
        try {
            // If reading the field fails, the failure is recorded and this field is skipped, so
            // the next field in the plan is still tried.
            value = field.get(owner);
        } catch (IllegalAccessException | RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            FAILURES.record(owner.getClass(), "delegate_field:" + field.getName(), failure);
            return null;
        }

        // Any field whose value is a SoundInstance qualifies, whatever its name.
        if (value instanceof SoundInstance soundInstance) {
            return new NestedSound(soundInstance, field.getName());
        }

        // A Supplier in a field whose name is not preferred is ignored and never called.
        if (!PREFERRED_FIELD_NAMES.contains(field.getName()) || !(value instanceof Supplier<?> supplier)) {
            return null;
        }
        Object supplied;
        try {
            // The supplier is called again on every resolve; its result is not cached.
            supplied = supplier.get();
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            FAILURES.record(owner.getClass(), "delegate_supplier:" + field.getName(), failure);
            return null;
        }
        if (supplied instanceof SoundInstance suppliedSound) {
            return new NestedSound(suppliedSound, field.getName() + ".get()");
        }
        return null;
    }

    /**
     * Only classes whose names look like wrappers are inspected. The walk collects the declared
     * fields, private ones included, from the class up through its superclasses, stopping before
     * Object.
     */
    private static List<Field> discoverFields(Class<?> type) {
        if (!isWrapperCandidate(type)) {
            return List.of();
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                // If one class in the hierarchy fails to list its fields, that is recorded and the
                // walk still continues with its superclass.
                Collections.addAll(fields, current.getDeclaredFields());
            } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
                FAILURES.record(type, "delegate_discovery", failure);
            }
        }
        List<Field> ordered = new ArrayList<>();
        // For each preferred name, the first matching field is moved to the front in list order.
        // Because fields are collected subclass first, a subclass field wins over a superclass
        // field with the same name. Fields [source, x, instance] become [instance, source, x].
        for (String name : PREFERRED_FIELD_NAMES) {
            fields.stream()
                    .filter(candidate -> candidate.getName().equals(name))
                    .findFirst()
                    .ifPresent(ordered::add);
        }
        for (Field field : fields) {
            // Field equality stops a preferred field from being added twice. A superclass field
            // with the same name is a different Field, so it is still appended.
            if (!ordered.contains(field)) {
                ordered.add(field);
            }
        }
        // Primitive fields, and fields that cannot be opened, are dropped once here, so the cached
        // plan holds only fields that can be read.
        ordered.removeIf(candidate -> !makeAccessible(type, candidate));
        return List.copyOf(ordered);
    }

    private static boolean makeAccessible(Class<?> owner, Field field) {
        if (field.getType().isPrimitive()) {
            return false;
        }
        try {
            // trySetAccessible returns false rather than throwing when the module does not open
            // the package. That case is logged as an IllegalAccessException so it matches the
            // thrown failures.
            if (field.trySetAccessible()) {
                return true;
            }
            FAILURES.record(owner, "delegate_access:" + field.getName(),
                    new IllegalAccessException("field is not open for reflection"));
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            FAILURES.record(owner, "delegate_access:" + field.getName(), failure);
        }
        return false;
    }

    /**
     * A null name gives false.
     */
    public static boolean isMovingSoundInstanceDelegate(@Nullable String className) {
        return SABLE_MOVING_SOUND_INSTANCE_DELEGATE.equals(className)
                || className != null && className.endsWith(".MovingSoundInstanceDelegate");
    }

    /**
     * The simple-name test also catches nested classes, whose binary name such as
     * Outer$MovingSoundInstanceDelegate has no dot before the suffix.
     */
    private static boolean isMovingSoundInstanceDelegate(Class<?> type) {
        return isMovingSoundInstanceDelegate(type.getName())
                || "MovingSoundInstanceDelegate".equals(type.getSimpleName());
    }

    private static boolean isWrapperCandidate(Class<?> type) {
        if (isMovingSoundInstanceDelegate(type)) {
            return true;
        }
        // Matching uses the lowercased fully qualified name with ROOT locale, so a package segment
        // such as "wrapped" makes every class in it a candidate.
        String name = type.getName().toLowerCase(Locale.ROOT);
        return name.contains("delegate") || name.contains("wrapper") || name.contains("wrapped");
    }

    @Nullable
    private static ResourceLocation safeLocation(@Nullable SoundInstance sound) {
        if (sound == null) {
            return null;
        }
        try {
            return sound.getLocation();
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            FAILURES.record(sound.getClass(), "location", failure);
            return null;
        }
    }

    @Nullable
    private static String safeClassName(@Nullable SoundInstance sound) {
        return sound == null ? null : sound.getClass().getName();
    }

    /**
     * On failure this returns false and clears the spatial-semantics flag.
     */
    private static boolean safeRelative(SoundInstance sound, ResolutionProgress progress) {
        try {
            return sound.isRelative();
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            progress.spatialSemanticsResolved = false;
            FAILURES.record(sound.getClass(), "relative", failure);
            return false;
        }
    }

    /**
     * A null attenuation counts as not NONE and clears the spatial flag without logging. A thrown
     * failure does both and is also logged.
     */
    private static boolean safeNoAttenuation(SoundInstance sound, ResolutionProgress progress) {
        try {
            SoundInstance.Attenuation attenuation = sound.getAttenuation();
            if (attenuation == null) {
                progress.spatialSemanticsResolved = false;
            }
            return attenuation == SoundInstance.Attenuation.NONE;
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            progress.spatialSemanticsResolved = false;
            FAILURES.record(sound.getClass(), "attenuation", failure);
            return false;
        }
    }

    /**
     * resolved is false both for a null sound and for a failed isLooping call, and resolve relies
     * on this to downgrade the state.
     */
    private static LoopingResolution safeLooping(@Nullable SoundInstance sound) {
        if (sound == null) {
            return new LoopingResolution(false, false);
        }
        try {
            return new LoopingResolution(sound.isLooping(), true);
        } catch (RuntimeException | NoClassDefFoundError | IncompatibleClassChangeError failure) {
            FAILURES.record(sound.getClass(), "looping", failure);
            return new LoopingResolution(false, false);
        }
    }

    /**
     * Drops the package but keeps any $ in a nested class name, for example "Outer$Inner".
     */
    private static String shortName(SoundInstance sound) {
        String className = sound.getClass().getName();
        int index = className.lastIndexOf('.');
        return index < 0 ? className : className.substring(index + 1);
    }

    private record NestedSound(SoundInstance sound, String path) {
    }

    private record LoopingResolution(boolean looping, boolean resolved) {
    }

    /**
     * One instance is created per public resolve call. Its fields start as resolved and are only
     * ever lowered.
     */
    private static final class ResolutionProgress {
        @Nullable
        private String className;
        private boolean spatialSemanticsResolved = true;
        private SemanticState semanticState = SemanticState.RESOLVED;
    }

    public record ResolvedSound(
            @Nullable SoundInstance original,
            @Nullable SoundInstance effective,
            @Nullable ResourceLocation soundId,
            @Nullable String className,
            @Nullable String delegatingClassName,
            boolean relative,
            boolean noAttenuation,
            boolean positionalTickable,
            boolean underlyingTickable,
            boolean underlyingLooping,
            SemanticState semanticState,
            boolean unwrapped,
            String unwrapPath,
            @Nullable ResourceLocation fallbackSoundId,
            boolean spatialSemanticsResolved) {

        /**
         * Derives the fallback id from the original only when unwrapping happened and soundId is
         * null, and assumes the spatial flags were resolved.
         */
        public ResolvedSound(
                SoundInstance original,
                SoundInstance effective,
                ResourceLocation soundId,
                String className,
                String delegatingClassName,
                boolean relative,
                boolean noAttenuation,
                boolean positionalTickable,
                boolean underlyingTickable,
                boolean underlyingLooping,
                SemanticState semanticState,
                boolean unwrapped,
                String unwrapPath) {
            this(original, effective, soundId, className, delegatingClassName, relative, noAttenuation,
                    positionalTickable, underlyingTickable, underlyingLooping, semanticState,
                    unwrapped, unwrapPath,
                    soundId == null && original != effective ? safeLocation(original) : null,
                    true);
        }

        /**
         * Fills the remaining flags from the single tickable argument and sets the state to
         * RESOLVED before passing on to the 13-argument form.
         */
        public ResolvedSound(
                @Nullable SoundInstance original,
                @Nullable SoundInstance effective,
                @Nullable ResourceLocation soundId,
                @Nullable String className,
                @Nullable String delegatingClassName,
                boolean relative,
                boolean noAttenuation,
                boolean tickable,
                boolean unwrapped,
                String unwrapPath) {
            this(original, effective, soundId, className, delegatingClassName, relative, noAttenuation,
                    tickable, tickable, tickable, SemanticState.RESOLVED, unwrapped, unwrapPath);
        }

        /**
         * Maps the boolean onto the enum: true gives RESOLVED and false gives UNRESOLVED.
         */
        public ResolvedSound(
                @Nullable SoundInstance original,
                @Nullable SoundInstance effective,
                @Nullable ResourceLocation soundId,
                @Nullable String className,
                @Nullable String delegatingClassName,
                boolean relative,
                boolean noAttenuation,
                boolean positionalTickable,
                boolean underlyingTickable,
                boolean underlyingLooping,
                boolean semanticResolved,
                boolean unwrapped,
                String unwrapPath) {
            this(original, effective, soundId, className, delegatingClassName, relative, noAttenuation,
                    positionalTickable, underlyingTickable, underlyingLooping,
                    semanticResolved ? SemanticState.RESOLVED : SemanticState.UNRESOLVED, unwrapped, unwrapPath);
        }

        @Nullable
        public ResourceLocation policySoundId() {
            // Prefers the inner sound's id and falls back to the outer wrapper's id.
            return soundId != null ? soundId : fallbackSoundId;
        }

        @Nullable
        public ResourceLocation originalSoundId() {
            // Without unwrapping, original and effective are the same object, so soundId already
            // belongs to it. Otherwise a stored fallback is reused, or the original's location is
            // read again through the guard.
            if (original == effective) {
                return soundId;
            }
            return soundId == null ? fallbackSoundId : safeLocation(original);
        }

        @Nullable
        public String originalClassName() {
            return safeClassName(original);
        }

        /**
         * This returns the same combined flag as tickable(), which is true if either the outer or
         * the inner sound is tickable.
         */
        public boolean wrapperTickable() {
            return positionalTickable;
        }

        public boolean tickable() {
            return positionalTickable;
        }

        public boolean underlyingIsLooping() {
            return underlyingLooping;
        }

        public boolean resolved() {
            return semanticState == SemanticState.RESOLVED;
        }

        public boolean unresolved() {
            return semanticState == SemanticState.UNRESOLVED;
        }

        public boolean semanticResolved() {
            return resolved();
        }

        public boolean semanticUnresolved() {
            return unresolved();
        }

        @Nullable
        public String policyClassName() {
            // The outermost moving delegate's class name takes precedence over the inner sound's
            // class name.
            return delegatingClassName == null ? className : delegatingClassName;
        }
    }

    public enum SemanticState {
        RESOLVED,
        UNRESOLVED
    }
}
