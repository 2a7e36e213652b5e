/*
 * Resolves which acoustic host a Create contraption entity belongs to when Sable sub-levels may
 * contain it. begin takes one snapshot of the level's current publication and root host, and the
 * returned session resolves each entity against that snapshot. Entities outside any sub-level map
 * to the root host. Entities inside a sub-level map to a host built from its published view, or
 * else to a named failure.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.brivenia.soundphysics.integration.sable.SableAcousticHostPublication;
import com.brivenia.soundphysics.integration.sable.SableAcousticHostView;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;

final class SableCreateContraptionHostResolver implements CreateContraptionHostResolver {
    @Override
    public Session begin(ClientLevel level) {
        SableAcousticHostPublication publication =
                SableAcousticHostPublication.currentForLevel(level);
        CreateContraptionAcousticHost root = CreateContraptionAcousticHost.root(level);
        return entity -> resolve(level, publication, root, entity);
    }

    private static Resolution resolve(ClientLevel level,
                                      SableAcousticHostPublication publication,
                                      CreateContraptionAcousticHost root,
                                      AbstractContraptionEntity entity) {
        SubLevel containing;
        try {
            // Any throwable from the containment lookup becomes a failure reason that carries the
            // exception's simple class name, instead of propagating.
            containing = Sable.HELPER.getContaining(entity);
        } catch (Throwable throwable) {
            return Resolution.failed("sable_containment_"
                    + throwable.getClass().getSimpleName());
        }
        if (containing == null) {
            return Resolution.available(root);
        }
        if (!(((Object) containing) instanceof ClientSubLevel clientHost)) {
            return Resolution.failed("sable_host_not_client");
        }
        // The policy fails whenever the publication is null or lacks this host, so the
        // publication.host call below runs only on a non-null publication with a published view.
        String failure = SableCreateHostPolicy.failureReason(
                clientHost.getLevel() == level,
                clientHost.isRemoved(),
                clientHost.isFinalized(),
                publication != null && publication.rootLevelIdentity() == level,
                publication != null && publication.host(clientHost.getUniqueId()) != null);
        if (failure != null) {
            return Resolution.failed(failure);
        }
        SableAcousticHostView view = publication.host(clientHost.getUniqueId());
        CreateContraptionAcousticHost host = hostFromView(level, view);
        return host == null
                ? Resolution.failed("sable_host_transform_invalid")
                : Resolution.available(host);
    }

    static CreateContraptionAcousticHost hostFromView(Object expectedRootLevelIdentity,
                                                     SableAcousticHostView view) {
        // The level identity is compared by reference, so a view published for a different level
        // object is rejected.
        if (view == null || view.rootLevelIdentity() != expectedRootLevelIdentity) {
            return null;
        }
        // A degenerate or non-finite set of sampled points makes fromSamples return null, which
        // the caller reports as sable_host_transform_invalid.
        CreateContraptionPose pose = CreateContraptionPose.fromSamples(
                view.originWorld(),
                view.unitXWorld(),
                view.unitYWorld(),
                view.unitZWorld());
        if (pose == null) {
            return null;
        }
        return new CreateContraptionAcousticHost(
                view.acousticId(),
                view.subLevelId(),
                pose,
                view.membershipSignature(),
                view.poseSignature(),
                view.localPublicationBounds(),
                false);
    }
}
