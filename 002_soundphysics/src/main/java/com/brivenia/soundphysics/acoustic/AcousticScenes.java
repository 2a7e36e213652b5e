package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.utils.LevelAccessUtils;
import com.brivenia.soundphysics.utils.RaycastUtils;
import com.brivenia.soundphysics.world.ClientLevelProxy;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses the acoustic scene a source is evaluated in: the root scene over the client level's
 * ray-cast view, replaced by an optional provider's scene and then decorated by an optional
 * overlay. Provider and overlay failures fall back to the scene before them.
 */
public final class AcousticScenes {
    /** The space id of the world frame. */
    public static final String ROOT_SPACE = "root";

    /**
     * Both fields are volatile and each call reads them once into a local. A concurrent set
     * therefore cannot change them in the middle of one selection.
     */
    @Nullable private static volatile AcousticWorldProvider provider;
    @Nullable private static volatile AcousticSceneOverlay overlay;

    private AcousticScenes() {
    }

    /**
     * A selected scene and the cadence to schedule its updates on. An unavailable selection has no
     * scene and says why.
     */
    public record SceneSelection(@Nullable AcousticScene scene, AcousticCadenceAuthority cadence,
                                 String unavailableReason) {
        public boolean available() {
            return scene != null;
        }

        static SceneSelection unavailable(String reason) {
            return new SceneSelection(null, AcousticCadenceAuthority.unavailable(reason), reason);
        }
    }

    /** Installs (or with null removes) the compatibility provider that may replace the root scene. */
    public static void setProvider(@Nullable AcousticWorldProvider worldProvider) {
        provider = worldProvider;
    }

    /** Installs (or with null removes) the overlay that decorates every selected scene. */
    public static void setOverlay(@Nullable AcousticSceneOverlay sceneOverlay) {
        AcousticSceneOverlay previous = overlay;
        overlay = sceneOverlay;
        // Only a replaced overlay is reset. Installing the same instance again keeps its state. A
        // failing reset is reported to that overlay and not rethrown.
        if (previous != null && previous != sceneOverlay) resetOverlay(previous);
    }

    /** Clears the installed overlay's state; the overlay stays installed. */
    public static void resetOverlayState() {
        AcousticSceneOverlay current = overlay;
        if (current != null) resetOverlay(current);
    }

    /** The scene a sound with this context is evaluated in. */
    public static SceneSelection selectScene(Minecraft client, AcousticSceneContext context) {
        return select(client, context, false);
    }

    /**
     * The scene a source or portal search starts in: the provider's separate source scene when it
     * has one, else the scene {@link #selectScene} gives.
     */
    public static SceneSelection selectPortalSourceScene(Minecraft client, AcousticSceneContext context) {
        return select(client, context, true);
    }

    /** Whether the overlay asks for a moving sound's acoustics to be updated now; false without an overlay. */
    public static boolean dynamicAcousticUpdateDue(Minecraft client, DynamicAcousticUpdateContext context) {
        AcousticSceneOverlay current = overlay;
        if (current == null) return false;
        try {
            return current.dynamicAcousticUpdateDue(client, context);
        } catch (RuntimeException failure) {
            current.onFailure("dynamic_update", failure);
            // A failing overlay answers true, so moving sounds keep being updated instead of
            // freezing.
            return true;
        }
    }

    /** Lets the overlay drop what it keeps for an ended moving sound. */
    public static void forgetDynamicSound(Object soundIdentity) {
        AcousticSceneOverlay current = overlay;
        // No try here, unlike the other overlay calls, so an exception from forgetDynamicSound
        // reaches the caller.
        if (current != null) current.forgetDynamicSound(soundIdentity);
    }

    private static SceneSelection select(Minecraft client, AcousticSceneContext context, boolean portalSource) {
        ClientLevel level = client == null ? null : client.level;
        // Covers both a null client and a client without a loaded level.
        if (level == null) return SceneSelection.unavailable("no_level");
        BlockGetter view = LevelAccessUtils.levelAccess(level, BlockPos.containing(context.listenerPosition()));
        if (view == null) return SceneSelection.unavailable("level_clone_unavailable");
        AcousticScene scene = new RootScene(level, new RootSpace(view));
        // The root frame's cadence follows the live level, which outlives each tick's clone.
        AcousticCadenceAuthority cadence = AcousticCadenceAuthority.available(level, scene.acousticTopologyVersion(), 0L);

        AcousticWorldProvider currentProvider = provider;
        if (currentProvider != null) {
            try {
                // The portal source scene is asked for only on the portal path. A null result
                // falls back to the provider's normal scene.
                AcousticScene provided = portalSource ? currentProvider.createPortalSourceScene(client, context) : null;
                if (provided == null) provided = currentProvider.createScene(client, context);
                // A provider returning null keeps the root scene and the root cadence.
                if (provided != null) {
                    scene = provided;
                    cadence = currentProvider.cadenceAuthority(client, context);
                }
            } catch (RuntimeException failure) {
                // The root scene stays; providers report their own failures.
            }
        }

        AcousticSceneOverlay currentOverlay = overlay;
        if (currentOverlay != null) {
            try {
                // A null wrap keeps the current scene, but the cadence is still combined. If
                // either call throws, the values set before it stay.
                AcousticScene wrapped = currentOverlay.wrapScene(client, context, scene);
                if (wrapped != null) scene = wrapped;
                cadence = currentOverlay.combineCadenceAuthority(client, context, cadence);
            } catch (RuntimeException failure) {
                currentOverlay.onFailure("select_scene", failure);
            }
        }
        // An available selection carries "none" as its reason.
        return new SceneSelection(scene, cadence, "none");
    }

    private static void resetOverlay(AcousticSceneOverlay target) {
        try {
            target.reset();
        } catch (RuntimeException failure) {
            target.onFailure("reset", failure);
        }
    }

    /** The world frame as an acoustic space. */
    record RootSpace(BlockGetter level) implements AcousticSpace {
        @Override
        public String acousticId() {
            return ROOT_SPACE;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }

    /** The world alone: ray casts against the level view in world coordinates. */
    record RootScene(ClientLevel host, RootSpace space) implements AcousticScene {
        @Override
        public AcousticRayHit rayCast(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore) {
            // The ignored block is passed on only when its ref belongs to this root space. Refs
            // from other spaces ignore nothing here.
            BlockHitResult hit = RaycastUtils.rayCast(space, from, to,
                    ignore != null && ignore.space().equals(space) ? ignore.pos() : null);
            // A miss still produces an AcousticRayHit, with location and normal taken from the
            // miss result.
            boolean blocked = hit.getType() != HitResult.Type.MISS;
            SpraFlightRecorderHooks.recordRootRay(from, to, hit.getLocation(), blocked,
                    blocked ? new Vec3(hit.getDirection().step()) : null);
            return new AcousticRayHit(hit, space, hit.getLocation(), new Vec3(hit.getDirection().step()),
                    isSegmentAuthoritative(from, hit.getLocation()));
        }

        @Override
        public boolean supportsOrderedOcclusionSegments() {
            return true;
        }

        @Override
        public void collectOcclusionSegment(OcclusionSegmentTrace.Builder builder, Vec3 from, Vec3 to) {
            // The segment is still added after marking the trace unavailable, so segment order is
            // kept. The identity transforms hold because the root frame is the world frame.
            if (!isSegmentAuthoritative(from, to)) builder.unavailable();
            builder.add(space, from, to, Function.identity(), Function.identity(), OcclusionSegmentTrace.Kind.ROOT);
        }

        @Override
        public AcousticBlockRef blockAt(Vec3 position) {
            return new AcousticBlockRef(space, BlockPos.containing(position));
        }

        @Override
        @Nullable
        public AcousticBlockRef resolveBlockRef(String acousticSpaceId, BlockPos localPosition) {
            // Only the root space id resolves. Any other id gives null.
            return ROOT_SPACE.equals(acousticSpaceId) ? new AcousticBlockRef(space, localPosition) : null;
        }

        /** Both ends lie in blocks the view really holds. */
        @Override
        public boolean isSegmentAuthoritative(Vec3 from, Vec3 to) {
            // A view that is not a ClientLevelProxy is always authoritative. With a proxy, the
            // blocks at both endpoints must be authoritative.
            return !(space.level() instanceof ClientLevelProxy proxy)
                    || proxy.isBlockAuthoritative(BlockPos.containing(from))
                    && proxy.isBlockAuthoritative(BlockPos.containing(to));
        }

        @Override
        public AcousticDomainKey acousticDomainKey() {
            // One domain key per dimension of the host level.
            return AcousticDomainKey.of(host, "root:" + host.dimension().location());
        }

        @Override
        public Object geometryCacheIdentity() {
            // A proxy supplies its own cache identity. Otherwise the view object itself is the
            // identity.
            return space.level() instanceof ClientLevelProxy proxy ? proxy.acousticGeometryCacheIdentity() : space.level();
        }

        @Override
        public Object portalRegionIdentity(String acousticSpaceId, BlockPos center, int radius) {
            return space.level() instanceof ClientLevelProxy proxy
                    ? proxy.portalRegionIdentity(center, radius)
                    : AcousticScene.super.portalRegionIdentity(acousticSpaceId, center, radius);
        }

        @Override
        public AcousticSceneInfo sceneInfo() {
            return AcousticSceneInfo.root();
        }
    }
}
