package com.brivenia.soundphysics.integration.sable;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Every Sable acoustic space of one level in one tick. version moves when any pose changes,
 * membershipVersion when any space's blocks or the set of spaces change.
 */
record SableAcousticSnapshot(
        ClientLevel level,
        long gameTime,
        long version,
        long signature,
        long membershipVersion,
        long membershipSignature,
        List<SableAcousticSpace> spaces,
        Map<String, SableAcousticSpace> byAcousticId) {
    /**
     * Copies the list and indexes it by acoustic id. toUnmodifiableMap throws on a repeated key,
     * so no two spaces may share an id; one id per sub-level UUID keeps this true.
     */
    SableAcousticSnapshot(ClientLevel level, long gameTime, long version, long signature,
            long membershipVersion, long membershipSignature, List<SableAcousticSpace> spaces) {
        this(level, gameTime, version, signature, membershipVersion, membershipSignature, List.copyOf(spaces),
                spaces.stream().collect(Collectors.toUnmodifiableMap(SableAcousticSpace::acousticId, Function.identity())));
    }

    @Nullable
    SableAcousticSpace space(String acousticId) {
        // A null id finds nothing and never reaches the map, whose unmodifiable form throws on a
        // null key.
        return acousticId == null ? null : byAcousticId.get(acousticId);
    }
}
