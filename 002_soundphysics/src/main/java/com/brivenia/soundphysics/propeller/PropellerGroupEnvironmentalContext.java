/*
 * Resolves the environmental context of a groupable propeller loop. It looks up the loop's
 * identity snapshot by source id and takes the canonical sound and position from it where present.
 * It then evaluates emitter authority for the canonical source and packs identity, sound context,
 * authority and an acoustic scene into one record. It returns null when the loop is not groupable
 * or the authority is incomplete, so callers must handle an absent context.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy.SoundContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch.EmitterAuthority;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Environmental context of a groupable propeller loop, resolved from its canonical source.
 *
 * @param identity canonical propeller loop identity
 * @param soundContext canonical sound/category context used for environmental evaluation
 * @param emitterAuthority emitter authority evaluated for the canonical source
 * @param sceneContext canonical acoustic scene
 */
public record PropellerGroupEnvironmentalContext(PropellerLoopIdentity.Snapshot identity,
                                                 SoundContext soundContext,
                                                 EmitterAuthority emitterAuthority,
                                                 AcousticSceneContext sceneContext) {
    /**
     * Evaluates against the quality policy that is current at call time.
     */
    @Nullable
    public static PropellerGroupEnvironmentalContext resolve(int sourceId,
                                                             SoundContext callbackContext,
                                                             Vec3 callbackSourcePosition,
                                                             Vec3 listenerPosition) {
        return resolve(EffectiveQualityPolicy.current(), sourceId, callbackContext,
                callbackSourcePosition, listenerPosition);
    }

    /**
     * The callback sound id and position are only fallbacks: the sound id is used when the
     * snapshot has no canonical sound, and the position when the canonical one is missing or
     * non-finite.
     */
    @Nullable
    public static PropellerGroupEnvironmentalContext resolve(EffectiveQualityPolicy quality,
                                                             int sourceId,
                                                             SoundContext callbackContext,
                                                             Vec3 callbackSourcePosition,
                                                             Vec3 listenerPosition) {
        Objects.requireNonNull(callbackContext, "callbackContext");
        Objects.requireNonNull(callbackSourcePosition, "callbackSourcePosition");
        Objects.requireNonNull(listenerPosition, "listenerPosition");
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        if (!identity.groupable()) {
            return null;
        }
        ResourceLocation canonicalSound = identity.canonicalSound() == null
                ? callbackContext.soundId() : identity.canonicalSound();
        // The category comes from the identity's group key, not from the callback context.
        SoundContext canonicalContext = SoundContext.of(canonicalSound, identity.groupKey().category());
        // A null position, or one with any NaN or infinite coordinate, falls back to the callback
        // position.
        Vec3 canonicalSourcePosition = finite(identity.canonicalSourcePosition())
                ? identity.canonicalSourcePosition() : callbackSourcePosition;
        // Authority is evaluated for the canonical source id, not for the sourceId passed in.
        EmitterAuthority observed = PropellerLargeEmitterOcclusion.emitterAuthorityForEvaluation(quality,
                identity.canonicalSourceId(), canonicalContext, canonicalSourcePosition, listenerPosition);
        // Copies the observed authority component by component, except that the observed center
        // fills both of the first two components.
        EmitterAuthority emitter = new EmitterAuthority(observed.center(), observed.center(),
                observed.axis(), observed.radius(), observed.largeEmitter(), observed.basisFallback(),
                observed.rpm(), observed.acousticSpaceId(), observed.physicalOwnerToken(),
                observed.directSamples(), observed.routeSampleLimit(), observed.centerWeight(),
                observed.innerRadiusFactor(), observed.outerRadiusFactor(),
                observed.angularPhase(), observed.worldTangent(), observed.localFrame());
        // An authority that reports itself incomplete yields no context.
        if (!emitter.complete()) {
            return null;
        }
        // The scene is centred on the emitter's center, not on the canonical source position. Its
        // bounce count comes from the quality policy's reflection settings.
        return new PropellerGroupEnvironmentalContext(identity, canonicalContext, emitter,
                new AcousticSceneContext(identity.canonicalSourceId(), emitter.center(),
                        listenerPosition, canonicalContext.category(), canonicalSound,
                        quality.reflection().bounces()));
    }

    /**
     * True only when the vector is non-null and all three coordinates are finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
