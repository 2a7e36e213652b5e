/*
 * Wires Sable ships into the sound engine. init installs a scene provider, a Doppler motion
 * provider, a propeller-frame resolver and the propagation clients, and registers one tick
 * listener. Each client tick refreshes the shared snapshot of ship spaces before the clients run.
 * Provider builds one Scene per snapshot and level view; its ray casts test the world first, then
 * each ship whose world bounds the segment's box touches, and keep the nearest hit. Static
 * counters track rays and cache use and are reported through snapshot() and
 * diagnosticsSummaryText().
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.acoustic.AcousticSpace;
import com.brivenia.soundphysics.acoustic.AcousticWorldProvider;
import com.brivenia.soundphysics.acoustic.OcclusionSegmentTrace;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propeller.PropellerEmitterOrientation;
import com.brivenia.soundphysics.utils.LevelAccessUtils;
import com.brivenia.soundphysics.utils.RaycastUtils;
import com.brivenia.soundphysics.world.ClientLevelProxy;

import java.util.ArrayList;
import java.util.List;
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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Entry point of the Sable integration: ships' blocks become acoustic spaces that the ray casts
 * see where the ships are now, propeller frames turn with their ship, and the propeller, thruster
 * and windrush clients run once a client tick after the spaces were captured.
 */
public final class SableAcousticIntegration {
    /**
     * A single provider instance, so its cached scene carries over from one createScene call to
     * the next.
     */
    private static final Provider PROVIDER = new Provider();
    private static boolean initialized;
    /**
     * Kept apart from initialized so that init after resetForTests does not register a second tick
     * listener; the old listener stays and returns early while uninitialized.
     */
    private static boolean listening;
    /**
     * Running counters for diagnostics; resetForTests leaves them untouched, and snapshot() reads
     * them.
     */
    private static long rootRays;
    private static long sableRays;
    private static long candidateQueries;
    private static long candidateCacheHits;
    private static long sourceCacheHits;
    private static long sourceCacheMisses;
    private static long providerRootFallbacks;

    private SableAcousticIntegration() {
    }

    /** Installs the scene, Doppler motion and frame providers and the propagation clients; once. */
    public static void init() {
        if (initialized) return;
        initialized = true;
        AcousticScenes.setProvider(PROVIDER);
        DopplerEngine.installKinematicsProvider(new SableDopplerKinematicsProvider());
        PropellerEmitterOrientation.setProvider(SableAcousticIntegration::resolveFrame);
        SablePropellerPropagationClient.install();
        SableThrusterPropagationClient.install();
        if (!listening) NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, SableAcousticIntegration::onClientTick);
        listening = true;
        Loggers.log("Sable acoustic integration initialized");
    }

    /** Capture first, so every client below reads this tick's spaces. */
    static void onClientTick(ClientTickEvent.Post event) {
        if (!initialized) return;
        Minecraft minecraft = Minecraft.getInstance();
        SableAcousticSnapshotManager.refresh(minecraft.level, enabled());
        SablePropellerPropagationClient.onClientTick(event);
        SableThrusterPropagationClient.maintainPolicy();
        SableWindrushClient.onClientTick(minecraft);
    }

    /** Takes the integration out again, so tests leave no provider or clients behind. */
    static void resetForTests() {
        initialized = false;
        AcousticScenes.setProvider(null);
        DopplerEngine.installKinematicsProvider(null);
        PropellerEmitterOrientation.setProvider(null);
        SablePropellerPropagationClient.uninstall();
        SableAcousticSnapshotManager.clear();
        SableWindrushClient.reset();
    }

    static boolean enabled() {
        // With no config loaded yet the integration counts as enabled; otherwise the diagnostic
        // overrides decide from the config.
        return SoundPhysicsMod.CONFIG == null || DiagnosticRuntimeOverrides.sableAcousticsEnabled(SoundPhysicsMod.CONFIG);
    }

    public static void applySnapshotConfigurationForLifecycle() {
        // Snapshots are dropped only when Sable acoustics are off; windrush state is reset either
        // way.
        if (!enabled()) SableAcousticSnapshotManager.clear();
        SableWindrushClient.reset();
    }

    public static void resetSnapshotsForLifecycle() {
        SableAcousticSnapshotManager.clear();
        SablePropellerPropagationClient.resetForLifecycle("lifecycle_reset");
    }

    /**
     * Diagnostic view: snapshot fields read 0 when no snapshot is present, the skip and build
     * counts come from the snapshot manager, and the ray and cache counts come from this class.
     */
    public record Snapshot(boolean initialized, boolean enabled, boolean snapshotPresent, long poseVersion,
                           long membershipVersion, long gameTime, int spaces, int chunks, long snapshotsBuilt,
                           long skippedUnfinalized, long skippedRemoved, long skippedFailed, long rootRays,
                           long sableRays, long candidateQueries, long candidateCacheHits, long sourceCacheHits,
                           long sourceCacheMisses, long providerRootFallbacks) {}

    public static Snapshot snapshot() {
        SableAcousticSnapshot current = SableAcousticSnapshotManager.current();
        // Only spaces that are SableAcousticSpaceSnapshot carry a chunk count; any other space
        // type adds 0.
        int chunks = current == null ? 0 : current.spaces().stream()
                .mapToInt(space -> space instanceof SableAcousticSpaceSnapshot body ? body.chunks() : 0).sum();
        return new Snapshot(initialized, enabled(), current != null,
                current == null ? 0L : current.version(), current == null ? 0L : current.membershipVersion(),
                current == null ? 0L : current.gameTime(), current == null ? 0 : current.spaces().size(), chunks,
                SableAcousticSnapshotManager.snapshotsBuilt(), SableAcousticSnapshotManager.skippedUnfinalized(),
                SableAcousticSnapshotManager.skippedRemoved(), SableAcousticSnapshotManager.skippedFailed(),
                rootRays, sableRays, candidateQueries, candidateCacheHits, sourceCacheHits, sourceCacheMisses,
                providerRootFallbacks);
    }

    public static String diagnosticsSummaryText() {
        Snapshot value = snapshot();
        return "sable initialized=" + value.initialized() + " enabled=" + value.enabled()
                + " spaces=" + value.spaces() + " poseVersion=" + value.poseVersion()
                + " membershipVersion=" + value.membershipVersion() + " rootRays=" + value.rootRays()
                + " sableRays=" + value.sableRays() + " rootFallbacks=" + value.providerRootFallbacks()
                + " | " + SablePropellerPropagationClient.diagnosticsSummaryText()
                + " | " + String.join("; ", SableWindrushClient.diagnostics());
    }

    /** A propeller's local axis turned by the pose of the ship whose plot holds it. */
    private static PropellerEmitterOrientation.Frame resolveFrame(Vec3 worldPosition, Vec3 localPosition, Vec3 localAxis) {
        // Reads the snapshot for the player's current level, so with no level or no snapshot the
        // root frame is returned.
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(Minecraft.getInstance().level);
        if (snapshot != null) {
            for (SableAcousticSpace space : snapshot.spaces()) {
                // The first space in snapshot order that owns the block holding localPosition
                // supplies the frame; e.g. a ship turned a quarter turn about the vertical turns a
                // local X axis into a world axis along Z.
                if (space.isLocalBlockAuthoritative(BlockPos.containing(localPosition))) {
                    return new PropellerEmitterOrientation.Frame(space.directionToWorld(localAxis).normalize(),
                            space.acousticId());
                }
            }
        }
        // Blocks owned by no ship keep their local axis unchanged and get the root space id.
        return new PropellerEmitterOrientation.Frame(localAxis, PropellerEmitterOrientation.ROOT_ACOUSTIC_SPACE_ID);
    }

    /** Replaces the root scene by one that also holds the ships of the current snapshot. */
    private static final class Provider implements AcousticWorldProvider {
        /**
         * The last scene built; volatile so cadenceAuthority sees the newest one. It is not
         * cleared when createScene falls back, so cadence keeps reporting the previous scene.
         */
        @Nullable private volatile Scene cached;

        @Override
        public AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext context) {
            Scene scene = cached;
            // Unavailable until a first scene is built; after that it reports the cached scene's
            // level and versions.
            return scene == null ? AcousticCadenceAuthority.unavailable("no_sable_scene")
                    : AcousticCadenceAuthority.available(scene.level, scene.acousticTopologyVersion(), scene.acousticVersion());
        }

        @Override
        @Nullable
        public AcousticScene createScene(Minecraft client, AcousticSceneContext context) {
            ClientLevel level = client == null ? null : client.level;
            SableAcousticSnapshot snapshot = enabled() ? SableAcousticSnapshotManager.currentForLevel(level) : null;
            // Returning null means no Sable scene for this call; each such case adds one to
            // providerRootFallbacks.
            if (snapshot == null || snapshot.spaces().isEmpty()) {
                providerRootFallbacks++;
                return null;
            }
            // The view is looked up at the listener's block position; a null view there also
            // counts as a fallback.
            BlockGetter view = LevelAccessUtils.levelAccess(level, BlockPos.containing(context.listenerPosition()));
            if (view == null) {
                providerRootFallbacks++;
                return null;
            }
            // Both reuse checks compare identity with ==, so a new snapshot object or a new view
            // object builds a new scene even when the contents are equal.
            Scene scene = cached;
            // One scene per snapshot and level view; sounds of the same tick share it.
            if (scene != null && scene.snapshot == snapshot && scene.root.view == view) {
                sourceCacheHits++;
                return scene;
            }
            sourceCacheMisses++;
            // Replacing the cache also discards the old scene's remembered candidate list.
            cached = new Scene(level, new RootSpace(view), snapshot);
            return cached;
        }
    }

    /** The world frame of a Sable scene. */
    private record RootSpace(BlockGetter view) implements AcousticSpace {
        /**
         * The root frame is world coordinates, so every block query goes straight to the level
         * view.
         */
        @Override public String acousticId() { return AcousticScenes.ROOT_SPACE; }

        @Override public BlockState getBlockState(BlockPos pos) { return view.getBlockState(pos); }

        @Override public int getHeight() { return view.getHeight(); }

        @Override public int getMinBuildHeight() { return view.getMinBuildHeight(); }
    }

    /** The world plus every ship: a ray ends at the nearest block of any of them. */
    private static final class Scene implements AcousticScene {
        private final ClientLevel level;
        private final RootSpace root;
        private final SableAcousticSnapshot snapshot;
        /**
         * Only the last segment and its candidate list are remembered, so alternating between two
         * segments recomputes each time.
         */
        private Vec3 lastFrom;
        private Vec3 lastTo;
        private List<SableAcousticSpace> lastCandidates = List.of();

        private Scene(ClientLevel level, RootSpace root, SableAcousticSnapshot snapshot) {
            this.level = level;
            this.root = root;
            this.snapshot = snapshot;
        }

        private List<SableAcousticSpace> candidates(Vec3 from, Vec3 to) {
            candidateQueries++;
            // Vec3 equality compares coordinates; on the first call the fields are null, so the
            // list is always computed.
            if (from.equals(lastFrom) && to.equals(lastTo)) {
                candidateCacheHits++;
                return lastCandidates;
            }
            List<SableAcousticSpace> found = new ArrayList<>();
            for (SableAcousticSpace space : snapshot.spaces()) {
                SpraFlightRecorderHooks.recordSableCandidateTest();
                // A box-against-box test only: a diagonal segment can list a ship it merely passes
                // beside, and the per-space ray cast settles whether it is hit.
                if (space.worldBounds().intersectsSegment(from, to)) found.add(space);
            }
            lastFrom = from;
            lastTo = to;
            // Stored as an unmodifiable copy, since the same list is handed to every repeat
            // caller.
            lastCandidates = List.copyOf(found);
            return lastCandidates;
        }

        @Override
        public AcousticRayHit rayCast(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore) {
            rootRays++;
            // The ignored block is passed only to the cast in its own space, because block
            // positions of different spaces are in different frames.
            BlockHitResult rootHit = RaycastUtils.rayCast(root, from, to,
                    ignore != null && ignore.space().equals(root) ? ignore.pos() : null);
            AcousticRayHit best = new AcousticRayHit(rootHit, root, rootHit.getLocation(),
                    new Vec3(rootHit.getDirection().step()), true);
            // A root miss starts at infinity so that any ship hit wins; squared distances are
            // compared, which keeps the same order as plain distances.
            double bestDistance = rootHit.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY
                    : rootHit.getLocation().distanceToSqr(from);
            boolean rootBlocked = rootHit.getType() != HitResult.Type.MISS;
            SpraFlightRecorderHooks.recordRootRay(from, to, rootHit.getLocation(), rootBlocked,
                    rootBlocked ? best.worldNormal() : null);
            for (SableAcousticSpace space : candidates(from, to)) {
                sableRays++;
                // Each ship is cast in its own local frame with both endpoints converted; the hit
                // location and face normal are turned back into world terms below.
                BlockHitResult hit = RaycastUtils.rayCast(space, space.toLocal(from), space.toLocal(to),
                        ignore != null && ignore.space().equals(space) ? ignore.pos() : null);
                if (hit.getType() == HitResult.Type.MISS) {
                    SpraFlightRecorderHooks.recordSableRay(space.acousticId(), from, to, to, false, null);
                    continue;
                }
                Vec3 world = space.toWorld(hit.getLocation());
                SpraFlightRecorderHooks.recordSableRay(space.acousticId(), from, to, world, true,
                        space.directionToWorld(new Vec3(hit.getDirection().step())).normalize());
                double distance = world.distanceToSqr(from);
                // Ties keep the earlier hit, the root's or an earlier space's. E.g. a root hit 10
                // blocks away (100 squared) loses to a ship hit 6 blocks away (36 squared).
                if (distance >= bestDistance) continue;
                bestDistance = distance;
                best = new AcousticRayHit(hit, space, world,
                        space.directionToWorld(new Vec3(hit.getDirection().step())).normalize(), true);
            }
            // When nothing is hit at all, the root's miss result is returned.
            return best;
        }

        @Override
        public boolean supportsOrderedOcclusionSegments() {
            return true;
        }

        @Override
        public void collectOcclusionSegment(OcclusionSegmentTrace.Builder builder, Vec3 from, Vec3 to) {
            // The root is added first with identity mappings, then each candidate ship with local
            // endpoints and mappings back to world, in that order.
            builder.add(root, from, to, Function.identity(), Function.identity(), OcclusionSegmentTrace.Kind.ROOT);
            for (SableAcousticSpace space : candidates(from, to)) {
                builder.add(space, space.toLocal(from), space.toLocal(to), space::toWorld,
                        normal -> space.directionToWorld(normal).normalize(), OcclusionSegmentTrace.Kind.SABLE);
            }
        }

        @Override
        public AcousticBlockRef blockAt(Vec3 position) {
            // The first space whose world box holds the point and whose local block there is not
            // air wins; air inside a ship's box falls through to the world block.
            for (SableAcousticSpace space : snapshot.spaces()) {
                if (!space.containsWorldPosition(position)) continue;
                BlockPos local = BlockPos.containing(space.toLocal(position));
                if (!space.getBlockState(local).isAir()) return new AcousticBlockRef(space, local);
            }
            return new AcousticBlockRef(root, BlockPos.containing(position));
        }

        @Override
        @Nullable
        public AcousticBlockRef resolveBlockRef(String acousticSpaceId, BlockPos localPosition) {
            // A root id takes the position as it is; an id absent from the snapshot gives null.
            if (AcousticScenes.ROOT_SPACE.equals(acousticSpaceId)) return new AcousticBlockRef(root, localPosition);
            SableAcousticSpace space = snapshot.space(acousticSpaceId);
            return space == null ? null : new AcousticBlockRef(space, localPosition);
        }

        @Override
        public boolean isSegmentAuthoritative(Vec3 from, Vec3 to) {
            // Every segment is treated as covered by this scene, ships included.
            return true;
        }

        @Override
        public AcousticDomainKey acousticDomainKey() {
            // Keyed by the level's dimension alone, so ship spaces share the world's domain.
            return AcousticDomainKey.of(level, "root:" + level.dimension().location());
        }

        @Override
        public Object geometryCacheIdentity() {
            // The identity changes, by element equality, whenever the view or the snapshot does.
            return List.of(root.view(), snapshot);
        }

        /** The root view's sections as the root scene gives them, and the ships' blocks; a pose alone keeps the regions. */
        @Override
        public Object portalRegionIdentity(String acousticSpaceId, BlockPos center, int radius) {
            // A view that is not a ClientLevelProxy stands for its own region identity.
            return List.of(root.view() instanceof ClientLevelProxy proxy ? proxy.portalRegionIdentity(center, radius) : root.view(),
                    acousticTopologyVersion());
        }

        @Override
        public Vec3 toLocalPosition(AcousticBlockRef blockRef, Vec3 worldPosition) {
            return blockRef.space() instanceof SableAcousticSpace space ? space.toLocal(worldPosition) : worldPosition;
        }

        @Override
        public Vec3 toWorldPosition(AcousticBlockRef blockRef, Vec3 localPosition) {
            return blockRef.space() instanceof SableAcousticSpace space ? space.toWorld(localPosition) : localPosition;
        }

        @Override
        public Vec3 toLocalDirection(AcousticBlockRef blockRef, Vec3 worldDirection) {
            // A direction is moved to the ship's world origin and that point is taken to the local
            // frame; e.g. a ship only translated by t maps direction d to toLocal(t + d) = d. The
            // result is not normalized.
            return blockRef.space() instanceof SableAcousticSpace space
                    ? space.toLocal(worldDirection.add(space.toWorld(Vec3.ZERO))) : worldDirection;
        }

        @Override
        public Vec3 toWorldDirection(AcousticBlockRef blockRef, Vec3 localDirection) {
            return blockRef.space() instanceof SableAcousticSpace space ? space.directionToWorld(localDirection) : localDirection;
        }

        @Override
        @Nullable
        public Vec3 toWorldPosition(String acousticSpaceId, Vec3 localPosition) {
            // Unknown ids give null rather than falling back to the root mapping, here and in the
            // two lookups below.
            if (AcousticScenes.ROOT_SPACE.equals(acousticSpaceId)) return localPosition;
            SableAcousticSpace space = snapshot.space(acousticSpaceId);
            return space == null ? null : space.toWorld(localPosition);
        }

        @Override
        @Nullable
        public Vec3 toLocalPosition(String acousticSpaceId, Vec3 worldPosition) {
            if (AcousticScenes.ROOT_SPACE.equals(acousticSpaceId)) return worldPosition;
            SableAcousticSpace space = snapshot.space(acousticSpaceId);
            return space == null ? null : space.toLocal(worldPosition);
        }

        @Override
        @Nullable
        public Vec3 toWorldDirection(String acousticSpaceId, Vec3 localDirection) {
            if (AcousticScenes.ROOT_SPACE.equals(acousticSpaceId)) return localDirection;
            SableAcousticSpace space = snapshot.space(acousticSpaceId);
            return space == null ? null : space.directionToWorld(localDirection);
        }

        @Override
        public AcousticSceneInfo sceneInfo() {
            return AcousticSceneInfo.sable();
        }

        @Override
        public long acousticVersion() {
            // The snapshot's pose version, which differs from the membership version returned as
            // the topology version below.
            return snapshot.version();
        }

        @Override
        public long acousticTopologyVersion() {
            return snapshot.membershipVersion();
        }
    }
}
