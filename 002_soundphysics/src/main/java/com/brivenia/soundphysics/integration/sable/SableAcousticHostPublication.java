/*
 * Builds an immutable, per-level view of sub-level acoustic hosts from the current acoustic
 * snapshot. It copies the snapshot's pose and membership versions and signatures, and maps each
 * sub-level id to a SableAcousticHostView. currentForLevel returns null when the snapshot manager
 * has no snapshot for the level. In fromSnapshot, only spaces that are SableAcousticSpaceSnapshot
 * instances are considered, and each view is built with that space's own signatures. A space whose
 * view cannot be created is skipped, so hostCount can be smaller than the number of spaces.
 */
package com.brivenia.soundphysics.integration.sable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

public final class SableAcousticHostPublication {

        private final Object rootLevelIdentity;
    private final long poseVersion;
    private final long poseSignature;
    private final long membershipVersion;
    private final long membershipSignature;
    private final Map<UUID, SableAcousticHostView> hosts;

        private SableAcousticHostPublication(Object rootLevelIdentity,
            long poseVersion,
            long poseSignature,
            long membershipVersion,
            long membershipSignature,
            Map<UUID, SableAcousticHostView> hosts) {
        this.rootLevelIdentity = rootLevelIdentity;
        this.poseVersion = poseVersion;
        this.poseSignature = poseSignature;
        this.membershipVersion = membershipVersion;
        this.membershipSignature = membershipSignature;
        // Map.copyOf gives an unmodifiable map and throws on null keys or values.
        this.hosts = Map.copyOf(hosts);
    }

        @Nullable
    public static SableAcousticHostPublication currentForLevel(@Nullable ClientLevel level) {
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(level);
        return snapshot == null ? null : fromSnapshot(snapshot);
    }

    static SableAcousticHostPublication fromSnapshot(SableAcousticSnapshot snapshot) {
        Map<UUID, SableAcousticHostView> hosts = new LinkedHashMap<>();
        for (SableAcousticSpace space : snapshot.spaces()) {
            // Other space implementations are skipped entirely and never get a host entry.
            if (!(space instanceof SableAcousticSpaceSnapshot immutableSpace)) {
                continue;
            }
            SableAcousticHostView view = SableAcousticHostView.create(
                    snapshot.level(),
                    immutableSpace.subLevelId(),
                    immutableSpace,
                    immutableSpace.signature(),
                    immutableSpace.membershipSignature());
            // create returns null for missing ids or a transform that is non-finite or nearly
            // singular. If two spaces share a sub-level id, the later one wins.
            if (view != null) {
                hosts.put(immutableSpace.subLevelId(), view);
            }
        }
        // Publication-wide versions and signatures come from the snapshot itself, while each host
        // keeps the signatures of its own space.
        return new SableAcousticHostPublication(
                snapshot.level(),
                snapshot.version(),
                snapshot.signature(),
                snapshot.membershipVersion(),
                snapshot.membershipSignature(),
                hosts);
    }

        /**
         * Builds a publication directly from given values without reading any snapshot.
         */
        static SableAcousticHostPublication createForTesting(Object rootLevelIdentity,
            long poseVersion,
            long poseSignature,
            long membershipVersion,
            long membershipSignature,
            Map<UUID, SableAcousticHostView> hosts) {
        return new SableAcousticHostPublication(rootLevelIdentity, poseVersion, poseSignature, membershipVersion, membershipSignature, hosts);
    }

    public Object rootLevelIdentity() {
        return rootLevelIdentity;
    }

    public long poseVersion() {
        return poseVersion;
    }

    public long poseSignature() {
        return poseSignature;
    }

    public long membershipVersion() {
        return membershipVersion;
    }

    public long membershipSignature() {
        return membershipSignature;
    }

    @Nullable
    public SableAcousticHostView host(UUID subLevelId) {
        return hosts.get(subLevelId);
    }

    public int hostCount() {
        return hosts.size();
    }
}
