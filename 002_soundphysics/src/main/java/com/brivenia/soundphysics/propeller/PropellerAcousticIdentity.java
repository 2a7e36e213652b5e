/*
 * Turns a propeller emitter observation into an owner key, a voice key and a set of propagation
 * capabilities. resolve calls parseSableUuid on the acoustic space id. A parsable sable-prefixed
 * UUID makes the craft the owner and adds the shock and route-delay capabilities; otherwise the
 * bearing token owns the sound. The voice key combines the owner with a per-bearing emitter key
 * and a large or small layer.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

/** Builds the acoustic owner and voice identity for one propeller bearing and layer. */
public final class PropellerAcousticIdentity {
    private static final String SABLE_PREFIX = "sable:";

    private PropellerAcousticIdentity() {
    }

    @Nullable
    public static Resolution resolve(PropellerEmitterObservation observation) {
        // Without an observation or a positive bearing token there is no identity, so null is
        // returned.
        if (observation == null || observation.bearingOwnerToken() <= 0L) {
            return null;
        }

        UUID craftId = parseSableUuid(observation.acousticSpaceId());
        boolean craftOwner = craftId != null;
        // A craft owner uses the parsed UUID's string form, while the fallback uses the bearing
        // token written as an unsigned decimal.
        PhysicalAcousticOwnerKey ownerKey = craftOwner
                ? new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, craftId.toString())
                : new PhysicalAcousticOwnerKey(
                OwnerKind.AERONAUTICS_BEARING_FALLBACK,
                Long.toUnsignedString(observation.bearingOwnerToken()));
        // The emitter key always comes from the bearing token, so several bearings under one craft
        // share an owner but keep separate voices.
        LongRangeEmitterKey emitterKey = LongRangeEmitterKey.of(
                "aeronautics_propeller",
                "bearing:" + Long.toUnsignedString(observation.bearingOwnerToken()));
        // Any sound id other than the large propeller sound maps to the small layer.
        String layer = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(observation.soundId())
                ? "large"
                : "small";
        PropagationCapabilities capabilities = craftOwner
                ? PropagationCapabilities.of(
                PropagationCapability.CONTINUOUS_LAG,
                PropagationCapability.ATTACHED_NEAR_FIELD,
                PropagationCapability.EXTERNAL_SHOCK,
                PropagationCapability.ROUTE_EXCESS_DELAY)
                : PropagationCapabilities.of(
                PropagationCapability.CONTINUOUS_LAG,
                PropagationCapability.ATTACHED_NEAR_FIELD);

        return new Resolution(
                ownerKey,
                new AcousticVoiceKey(ownerKey, emitterKey, layer),
                capabilities,
                craftOwner,
                observation.acousticSpaceId(),
                observation.bearingOwnerToken());
    }

    @Nullable
    public static UUID parseSableUuid(String acousticSpaceId) {
        if (acousticSpaceId == null) {
            return null;
        }
        // Trimming and lowercasing let an id such as " SABLE:<uuid>" still match the prefix.
        String normalized = acousticSpaceId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.startsWith(SABLE_PREFIX)) {
            return null;
        }
        try {
            return UUID.fromString(normalized.substring(SABLE_PREFIX.length()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public record Resolution(PhysicalAcousticOwnerKey ownerKey,
                             AcousticVoiceKey voiceKey,
                             PropagationCapabilities capabilities,
                             boolean craftOwner,
                             String acousticSpaceId,
                             long bearingOwnerToken) {
    }
}
