package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.ManagedDirectSoundPolicy;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Decides which sounds the acoustic path processes, and names the sound families other parts
 * single out (propellers, thrusters, managed train whistles).
 */
public final class SoundPhysicsSoundPolicy {
    public static final ResourceLocation AERONAUTICS_PROPELLER_SMALL =
            ResourceLocation.fromNamespaceAndPath("aeronautics", "propeller_bearing_small");
    public static final ResourceLocation AERONAUTICS_PROPELLER_LARGE =
            ResourceLocation.fromNamespaceAndPath("aeronautics", "propeller_bearing_large");
    private static final ResourceLocation CREATE_PROPULSION_THRUSTER_LOOP =
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop");
    private static final ResourceLocation CREATE_PROPULSION_ION_THRUSTER_LOOP =
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "ion_thruster_loop");
    private static final String MOD_NAMESPACE = "sound_physics_remastered";
    private static final String PROPELLER_SOUND_CLASS = "PropellerBearingSound";

    private SoundPhysicsSoundPolicy() {
    }

    /** Who owns the EFX filter and sends of a source: this path, or nobody (the sound is left dry). */
    public enum AcousticEfxOwnership {
        SOUND_PHYSICS,
        NONE
    }

    /** Why a sound's acoustic state is carried from one evaluation to the next. */
    public enum AcousticContinuityReason {
        UNDERLYING_TICKABLE("underlying_tickable"),
        UNDERLYING_LOOPING("underlying_looping"),
        SEMANTIC_UNRESOLVED("semantic_unresolved"),
        ONE_SHOT("one_shot");

        private final String diagnosticName;

        AcousticContinuityReason(String diagnosticName) {
            this.diagnosticName = diagnosticName;
        }

        public String diagnosticName() {
            return diagnosticName;
        }
    }

    /** What the policy decided for one sound, with the reason for diagnostics. */
    public record Decision(boolean process, String reason) {
    }

    /**
     * Everything the acoustic path knows about one played sound. The effective (unwrapped) sound
     * names the id and class; the wrapper class is kept when a moving delegate was involved.
     */
    public record SoundContext(
            @Nullable ResourceLocation soundId,
            @Nullable SoundSource category,
            @Nullable String soundInstanceClassName,
            boolean relative,
            boolean noAttenuation,
            boolean streaming,
            boolean startEvent,
            boolean tickable,
            AcousticEfxOwnership acousticEfxOwnership,
            @Nullable LongRangeEmitterFamily managedEmitterFamily,
            boolean underlyingTickable,
            boolean underlyingLooping,
            SoundInstanceResolver.SemanticState semanticState,
            @Nullable String underlyingSoundInstanceClassName,
            @Nullable String delegatedWrapperClassName,
            boolean spatialSemanticsResolved) {

        /**
         * The short form: the tickable flag also stands for the underlying tickable flag, this path
         * owns the EFX, and the class is both the effective and the underlying one.
         */
        public SoundContext(@Nullable ResourceLocation soundId, @Nullable SoundSource category,
                            @Nullable String soundInstanceClassName, boolean relative, boolean noAttenuation,
                            boolean streaming, boolean startEvent, boolean tickable) {
            // Defaults: this path owns the EFX, there is no managed family, the sound is not
            // looping, semantics are resolved, and there is no wrapper class.
            this(soundId, category, soundInstanceClassName, relative, noAttenuation, streaming, startEvent, tickable,
                    AcousticEfxOwnership.SOUND_PHYSICS, null, tickable, false,
                    SoundInstanceResolver.SemanticState.RESOLVED, soundInstanceClassName, null, true);
        }

        /** A context known only by its sound id and category: a plain positional one-shot. */
        public static SoundContext of(@Nullable ResourceLocation soundId, @Nullable SoundSource category) {
            // Not relative, attenuated, not streaming, not a start event and not tickable. Both
            // class names are null.
            return new SoundContext(soundId, category, null, false, false, false, false, false);
        }

        /**
         * Built from the resolver's view of the sound: the effective sound's id and class, and the
         * wrapper class when a moving delegate was unwrapped. A managed long-range sound (the
         * effective one, else the original played instance) names its emitter family.
         */
        public static SoundContext fromResolved(SoundInstanceResolver.ResolvedSound resolved,
                                                @Nullable SoundInstance original,
                                                @Nullable SoundSource category,
                                                boolean streaming,
                                                boolean startEvent) {
            // A sound that ManagedDirectSoundPolicy marks dry gets ownership NONE, so decide skips
            // it as efx_owned_elsewhere. The policy class name goes into soundInstanceClassName
            // and the resolver's own class name into the underlying one.
            return new SoundContext(resolved.policySoundId(), category, resolved.policyClassName(),
                    resolved.relative(), resolved.noAttenuation(), streaming, startEvent, resolved.tickable(),
                    ManagedDirectSoundPolicy.dry(resolved.policySoundId()) ? AcousticEfxOwnership.NONE
                            : AcousticEfxOwnership.SOUND_PHYSICS, managedFamily(resolved.effective(), original),
                    resolved.underlyingTickable(),
                    resolved.underlyingLooping(), resolved.semanticState(), resolved.className(),
                    resolved.delegatingClassName(),
                    resolved.spatialSemanticsResolved());
        }

        /**
         * Copies every other component unchanged.
         */
        public SoundContext withAcousticEfxOwnership(AcousticEfxOwnership ownership) {
            return new SoundContext(soundId, category, soundInstanceClassName, relative, noAttenuation, streaming,
                    startEvent, tickable, ownership, managedEmitterFamily, underlyingTickable, underlyingLooping,
                    semanticState, underlyingSoundInstanceClassName, delegatedWrapperClassName,
                    spatialSemanticsResolved);
        }

        /**
         * Copies every other component unchanged.
         */
        public SoundContext withManagedEmitterFamily(@Nullable LongRangeEmitterFamily family) {
            return new SoundContext(soundId, category, soundInstanceClassName, relative, noAttenuation, streaming,
                    startEvent, tickable, acousticEfxOwnership, family, underlyingTickable, underlyingLooping,
                    semanticState, underlyingSoundInstanceClassName, delegatedWrapperClassName,
                    spatialSemanticsResolved);
        }
    }

    @Nullable
    private static LongRangeEmitterFamily managedFamily(@Nullable SoundInstance effective, @Nullable SoundInstance original) {
        // The effective instance takes precedence. The original is consulted only when the
        // effective one is not a managed long-range sound.
        ManagedLongRangeSound managed = effective instanceof ManagedLongRangeSound e ? e
                : original instanceof ManagedLongRangeSound o ? o : null;
        if (managed == null) return null;
        ManagedLongRangeEmitterMetadata metadata = managed.spra$managedEmitterMetadata();
        return metadata == null ? null : metadata.family();
    }

    /**
     * Order matters. An unresolved state wins even over tickable or looping flags, and tickable
     * wins over looping.
     */
    public static AcousticContinuityReason acousticContinuityReason(SoundContext context) {
        if (context.semanticState() == SoundInstanceResolver.SemanticState.UNRESOLVED) {
            return AcousticContinuityReason.SEMANTIC_UNRESOLVED;
        }
        if (context.underlyingTickable()) return AcousticContinuityReason.UNDERLYING_TICKABLE;
        if (context.underlyingLooping()) return AcousticContinuityReason.UNDERLYING_LOOPING;
        return AcousticContinuityReason.ONE_SHOT;
    }

    /**
     * Whether the acoustic path evaluates this sound. Sounds heard at the listener (relative
     * without attenuation), sounds whose EFX belongs to another owner, the categories the config
     * leaves out and the denylist are skipped; the allowlist overrides the category switches.
     */
    public static Decision decide(SoundContext context, @Nullable SoundPhysicsConfig config) {
        // A missing or disabled config and foreign EFX ownership skip the sound without touching
        // any diagnostics counter.
        if (config == null || !config.enabled.get()) return new Decision(false, "disabled");
        if (context.acousticEfxOwnership() != AcousticEfxOwnership.SOUND_PHYSICS) {
            return new Decision(false, "efx_owned_elsewhere");
        }
        // A null id becomes the empty string, which bypasses both the denylist and the allowlist.
        String id = context.soundId() == null ? "" : context.soundId().toString();
        // The denylist is checked first, so an id matching both lists is skipped.
        if (!id.isEmpty() && config.soundPhysicsDenylistMatcher.matches(id)) {
            return counted(new Decision(false, "denylist"), SoundPhysicsPolicyDiagnostics.Counter.SKIPPED_DENYLIST);
        }
        // The allowlist comes before the relative check and the category switch. An allowlisted
        // sound is processed even when it is relative without attenuation, or in a disabled
        // category.
        if (!id.isEmpty() && config.soundPhysicsAllowlistMatcher.matches(id)) {
            return counted(new Decision(true, "allowlist"), SoundPhysicsPolicyDiagnostics.Counter.ALLOWED_BY_ALLOWLIST);
        }
        // Only the combination skips. A relative sound that attenuates, or an absolute one without
        // attenuation, goes on to the category checks.
        if (context.relative() && context.noAttenuation()) {
            return counted(new Decision(false, "listener_relative"), SoundPhysicsPolicyDiagnostics.Counter.SKIPPED_RELATIVE);
        }
        SoundSource category = context.category();
        // No category means the sound is processed, and nothing is counted.
        if (category == null) return new Decision(true, "uncategorized");
        return switch (category) {
            case MUSIC -> decision(config.soundPhysicsApplyToMusic.get(), "music");
            case RECORDS -> decision(config.soundPhysicsApplyToRecords.get(), "records");
            case WEATHER -> decision(config.soundPhysicsApplyToWeatherSounds.get(), "weather");
            case AMBIENT -> {
                // && binds tighter than ||. Evaluating ambient sounds admits all of them;
                // otherwise only non-relative ambient sounds pass, and only when the positional
                // switch is on. These are counted under the AMBIENT_* counters, never under
                // SKIPPED_CATEGORY.
                boolean process = config.evaluateAmbientSounds.get()
                        || !context.relative() && config.soundPhysicsApplyToPositionalAmbientSounds.get();
                SoundPhysicsPolicyDiagnostics.count(process ? SoundPhysicsPolicyDiagnostics.Counter.AMBIENT_ALLOWED
                        : SoundPhysicsPolicyDiagnostics.Counter.AMBIENT_SKIPPED);
                yield new Decision(process, process ? "ambient" : "ambient_disabled");
            }
            // MASTER and VOICE are always skipped, with the reason "master_disabled" or
            // "voice_disabled".
            case MASTER, VOICE -> decision(false, category.name().toLowerCase(Locale.ROOT));
            // Every other category is processed, and nothing is counted.
            default -> new Decision(true, "category");
        };
    }

    /** Impact bursts are one-shot sounds; tickable sounds join only when the config lets them. */
    public static boolean impactBurstDedupeEligible(SoundContext context, SoundPhysicsConfig config) {
        // Neither tickable flag set means eligible whatever the config says. Either flag set
        // leaves it to the config switch.
        return !(context.tickable() || context.underlyingTickable())
                || config.soundPhysicsImpactBurstDedupeApplyToTickableSounds.get();
    }

    private static Decision decision(boolean process, String category) {
        if (!process) SoundPhysicsPolicyDiagnostics.count(SoundPhysicsPolicyDiagnostics.Counter.SKIPPED_CATEGORY);
        // The reason is the category name when processed, otherwise the name with "_disabled", for
        // example "music_disabled". Only skips are counted.
        return new Decision(process, process ? category : category + "_disabled");
    }

    private static Decision counted(Decision decision, SoundPhysicsPolicyDiagnostics.Counter counter) {
        SoundPhysicsPolicyDiagnostics.count(counter);
        return decision;
    }

    public static boolean isAeronauticsPropeller(@Nullable SoundContext context) {
        return context != null && (AERONAUTICS_PROPELLER_SMALL.equals(context.soundId())
                || AERONAUTICS_PROPELLER_LARGE.equals(context.soundId()));
    }

    /** The exact propeller loop, played by its own propeller sound class (not a wrapper). */
    public static boolean isExactAeronauticsPropellerLoop(@Nullable SoundContext context) {
        // isAeronauticsPropeller returns false on null, so context is non-null for the remaining
        // checks.
        return isAeronauticsPropeller(context) && context.delegatedWrapperClassName() == null
                && (context.underlyingLooping() || context.underlyingTickable());
    }

    public static boolean isKnownPropeller(@Nullable SoundContext context) {
        if (context == null) return false;
        // Any single signal is enough: the exact id, the managed family, or the propeller class
        // name in either class field.
        return isAeronauticsPropeller(context)
                || context.managedEmitterFamily() == LongRangeEmitterFamily.AERONAUTICS_PROPELLER
                || containsPropellerClass(context.soundInstanceClassName())
                || containsPropellerClass(context.underlyingSoundInstanceClassName());
    }

    /** A looping or tickable sound that may be a propeller but is not recognised as one. */
    public static boolean isPropellerCandidate(@Nullable SoundContext context) {
        if (context == null || isKnownPropeller(context)) return false;
        // Only the path is checked, not the namespace. A null id yields an empty path, which never
        // matches. Known propellers are excluded first, so the two predicates never both hold.
        String path = context.soundId() == null ? "" : context.soundId().getPath();
        return (context.underlyingLooping() || context.underlyingTickable())
                && (path.contains("propeller") || path.contains("rotor"));
    }

    public static boolean isCreatePropulsionThrusterLoop(@Nullable SoundContext context) {
        // The managed thruster family alone qualifies, even when the sound id is some other sound.
        return context != null && (CREATE_PROPULSION_THRUSTER_LOOP.equals(context.soundId())
                || CREATE_PROPULSION_ION_THRUSTER_LOOP.equals(context.soundId())
                || context.managedEmitterFamily() == LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER);
    }

    /**
     * The mod's own long-range whistle markers for a moving train: manual whistle markers for the
     * manual release family, arrival whistle markers for the arrival family.
     */
    public static boolean isManagedMovingTrainWhistleMarker(@Nullable ResourceLocation soundId,
                                                            @Nullable LongRangeEmitterFamily family) {
        // Only ids in this mod's namespace can match. A missing id or family gives false.
        if (soundId == null || family == null || !MOD_NAMESPACE.equals(soundId.getNamespace())) return false;
        String path = soundId.getPath();
        // With the arrival family, "create_train_arrival_whistle_long_range" matches. The same
        // path with the manual release family does not.
        if (!path.endsWith("_long_range")) return false;
        return switch (family) {
            case TRAIN_MANUAL_WHISTLE_RELEASE -> path.startsWith("create_train_manual_whistle");
            case TRAIN_ARRIVAL_WHISTLE -> path.startsWith("create_train_arrival_whistle");
            default -> false;
        };
    }

    private static boolean containsPropellerClass(@Nullable String className) {
        // A substring match, so any class name containing PropellerBearingSound counts.
        return className != null && className.contains(PROPELLER_SOUND_CLASS);
    }
}
