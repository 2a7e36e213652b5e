/*
 * Decides whether sound can leave a portal into open field, and builds physical aperture
 * descriptors from physical-aperture resolver output. portalOpenFieldProof picks an anchor and
 * normal, then looks up a process-wide proof cache. On a miss it casts up to eight probe rays,
 * four on each side of the portal plane, and stores the result. cachePhysicalMouthProof can seed
 * that same cache under a physical-mouth key built the same way. Every proof passes through
 * recordPortalProof, which adds to the shared LongAdder counters that ratio formats. The two
 * comparison helpers decide when two portals or routes count as the same opening.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and shared static state, so every counter and the proof cache are
 * common to all callers and threads.
 */
public final class MultipathRouteSearch {
    /**
     * Widest angle, seen from the listener, between two arrival portals that can still be one
     * passage: 24 degrees.
     */
    private static final double ROUTE_LOBE_MAX_ANGLE_RADIANS = Math.toRadians(24.0);
    /**
     * LongAdder counters take concurrent increments cheaply; each is read as a running total since
     * class load.
     */
    private static final LongAdder PORTAL_PROOF_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_CACHE_HITS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_LOGICAL_RAYS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_PHYSICAL_LEGS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_AUTHORITY_FAILURES = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ELAPSED_NANOS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ROOT_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ROOT_NANOS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_SABLE_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_SABLE_NANOS = new LongAdder();
    /**
     * Single-entry depth weight table handed to every probe's settings; it is shared, so it must
     * not be written to.
     */
    private static final double[] PORTAL_PROOF_DEPTH_WEIGHTS = new double[] { 1.0 };

    /**
     * One face of a resolved physical cut, copied out of the resolver's face so the descriptor
     * carries plain values: plane axis and coordinate, UV bounds, area, listener-facing normal and
     * the local frame vectors.
     */
    public record PhysicalCutFaceDescriptor(String stableFaceKey,
                                            String acousticSpaceId,
                                            Direction.Axis axis,
                                            double coordinate,
                                            double minU,
                                            double maxU,
                                            double minV,
                                            double maxV,
                                            double area,
                                            Direction listenerNormal,
                                            Vec3 localOrigin,
                                            Vec3 localU,
                                            Vec3 localV) {
    }

    private record PortalComponent(
            String stableId,
            AcousticBlockRef ref,
            PortalPlaneKey plane,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            double area,
            double listenerPathLength,
            Vec3 listenerAnchorWorldPosition,
            Vec3 listenerAnchorLocalPosition,
            int representativeNodeIndex,
            double minU,
            double maxU,
            double minV,
            double maxV,
            List<PortalPatch> patches,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            @Nullable PathLabel pathLabel) {
        /**
         * List.copyOf gives unmodifiable copies and throws on a null list or null element, so a
         * component's lists never change after construction.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    private record QualifiedExteriorWork(CanonicalExteriorWork group, ExteriorPortalWork work, PortalOpenFieldProof proof) {
        /**
         * Joins the group's stable key and the work's variant id with a pipe, so variants of one
         * canonical group get distinct ids.
         */
        private String evidenceId() { return this.group.stableKey() + "|" + this.work.variantId(); }
    }

    /**
     * Doubles are stored as raw long bits, so record equality means an exact bit-for-bit match of
     * position, normal and settings rather than a tolerance match.
     */
    private record PortalProofCacheKey(
            MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
            String portalId,
            long relativePoseSignature,
            long portalX,
            long portalY,
            long portalZ,
            long normalX,
            long normalY,
            long normalZ,
            long listenerAwayLengthSquared,
            long listenerOrientationDot,
            boolean orientationAmbiguous,
            long settingsHash) {
    }

    // Two routes share a passage when their arrival portals match, or lie close together in the
    // same space within one listener lobe.
    private static boolean sameFallbackPassage(
            QualifiedExteriorWork first,
            QualifiedExteriorWork second,
            Vec3 listener
    ) {
        // Only the last route portal, the arrival portal nearest the listener, is compared;
        // earlier portals on the routes do not matter.
        PortalComponent firstArrival = first.work().routePortals().getLast();
        PortalComponent secondArrival = second.work().routePortals().getLast();
        if (firstArrival.stableId().equals(secondArrival.stableId())) return true;
        if (!portalSpaceId(firstArrival).equals(portalSpaceId(secondArrival))) return false;
        // Example: two arrivals 1.2 blocks apart whose directions from the listener differ by 20
        // degrees are merged. At 30 degrees, or at 1.6 blocks apart, they stay separate.
        return firstArrival.worldPosition().distanceTo(secondArrival.worldPosition()) <= 1.5
                && angle(direction(listener, firstArrival.worldPosition()),
                        direction(listener, secondArrival.worldPosition())) <= ROUTE_LOBE_MAX_ANGLE_RADIANS;
    }

    /**
     * Two portals share a collar only when they are in the same space, on the same axis, and on
     * planes no more than about one block apart. Their area and all four UV bounds must also match
     * within 1e-4. The 1.0001 limit lets the two faces of a one-block-thick opening match.
     */
    private static boolean sameProofCollar(PortalComponent first, PortalComponent second) {
        return portalSpaceId(first).equals(portalSpaceId(second))
                && first.plane().axis() == second.plane().axis()
                && Math.abs(first.plane().coordinate() - second.plane().coordinate()) <= 1.0001d
                && Math.abs(first.area() - second.area()) <= 1.0e-4d
                && Math.abs(first.minU() - second.minU()) <= 1.0e-4d
                && Math.abs(first.maxU() - second.maxU()) <= 1.0e-4d
                && Math.abs(first.minV() - second.minV()) <= 1.0e-4d
                && Math.abs(first.maxV() - second.maxV()) <= 1.0e-4d;
    }

    @Nullable
    static PhysicalApertureDescriptor physicalDescriptor(
            Request request,
            PhysicalApertureResolver.Result physicalResult,
            @Nullable PhysicalApertureResolver.Component component,
            PhysicalMouthDescriptor physicalMouth
    ) {
        // Diagnostics are taken whenever a result exists, so even unavailable descriptors keep the
        // resolver's counts.
        PhysicalApertureResolver.Diagnostics diagnostics = physicalResult == null
                ? PhysicalApertureResolver.Diagnostics.empty()
                : physicalResult.diagnostics();
        if (physicalResult == null || !physicalResult.available() || component == null) {
            // Reason precedence: no result at all is reported as not requested. An available
            // result with no component is reported as unassigned. Otherwise the resolver's own
            // failure reason is passed through.
            String reason = physicalResult == null
                    ? "physical_solve_not_requested"
                    : physicalResult.available()
                    ? "physical_component_unassigned"
                    : physicalResult.reason();
            // The ambiguity flag is set only from the resolver's reason text, and only when a
            // result exists.
            return PhysicalApertureDescriptor.unavailable(reason, diagnostics,
                    physicalResult != null && physicalResult.reason().contains("ambiguous"));
        }
        List<PhysicalCutFaceDescriptor> faces = new ArrayList<>();
        // Faces are copied before the mouth check, but an unavailable mouth below discards them.
        for (PhysicalApertureResolver.ResolvedFace face : component.faces()) {
            PhysicalApertureResolver.Face raw = face.face();
            Vec3 localU = raw.uVector();
            Vec3 localV = raw.vVector();
            faces.add(new PhysicalCutFaceDescriptor(raw.physicalFaceKey(), raw.acousticSpaceId(),
                    raw.axis(), raw.coordinate(), raw.minU(), raw.maxU(), raw.minV(), raw.maxV(),
                    raw.area(), face.listenerNormal(), raw.origin(), localU, localV));
        }
        if (physicalMouth == null || !physicalMouth.available()) {
            return PhysicalApertureDescriptor.unavailable(
                    physicalMouth == null ? "physical_mouth_unavailable"
                            : physicalMouth.unavailableReason(),
                    diagnostics, false);
        }
        List<Vec3> worldSamples = new ArrayList<>();
        // Samples that the scene cannot project return null and are dropped. The world list can
        // therefore be shorter than the local sample list passed alongside it.
        for (Vec3 sample : component.exteriorAttachmentSamples()) {
            Vec3 world = request.scene().toWorldPosition(component.acousticSpaceId(), sample);
            if (world != null) worldSamples.add(world);
        }
        Vec3 worldNormal = request.scene().toWorldDirection(
                component.acousticSpaceId(), component.effectiveNormal());
        // A normal that fails to project or has near-zero length makes the whole descriptor
        // unavailable, because it is normalized below.
        if (worldNormal == null || worldNormal.lengthSqr() <= 1.0e-12d) {
            return PhysicalApertureDescriptor.unavailable(
                    "physical_effective_normal_projection_failed", diagnostics, false);
        }
        return new PhysicalApertureDescriptor(true,
                component.structuralApertureId(),
                physicalResult.reason().startsWith("finite")
                        ? "source_neutral_finite_collar_v1"
                        : "bounded_collision_shape_separator_v1",
                component.physicalArea(),
                "exact_physical_opening_area", true, component.cutCapacity(), List.copyOf(faces),
                component.axisDistribution(), component.listenerRegionId(),
                component.exteriorRegionId(), component.faces().size(),
                component.faces().size(), physicalMouth.localAnchor(), physicalMouth.worldAnchor(),
                component.effectiveNormal(), worldNormal.normalize(),
                component.exteriorAttachmentSamples(), List.copyOf(worldSamples),
                diagnostics.corridorNodes(), diagnostics.corridorTransitions(),
                diagnostics.candidateCutTransitions(),
                physicalResult.components().size(), diagnostics.frontierTouched(),
                diagnostics.solverBudgetExhausted(), false, "none", false, false,
                physicalMouth.constraint(), physicalMouth);
    }

    private static PortalOpenFieldProof portalOpenFieldProof(
            Request request, PortalComponent raw,
            MultipathStructuralTopologyCache.StructuralAuthority authority
    ) {
        long started = System.nanoTime();
        AcousticDomainKey domain = request.scene().acousticDomainKey();
        // Probe leg length: 256 when no config is loaded, otherwise the configured value clamped
        // to 32..512. For example, 1000 becomes 512 and 10 becomes 32. The chosen length is part
        // of the cache key.
        double maxExactLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength
                        .get().doubleValue(), 32.0, 512.0);
        // Early failures like this one are recorded but never cached, so they are retried on every
        // call.
        if (!domain.known()) {
            return recordPortalProof(request.scene(), new PortalOpenFieldProof(false, domain, -1, 0.0,
                    0, 0, 0, false, "unknown_domain", 0,
                    Math.max(0L, System.nanoTime() - started)));
        }
        // Prefer the cached physical mouth anchor when it projects into the world cleanly;
        // otherwise fall back to the portal's own position and normal.
        String proofSpaceId = portalSpaceId(raw);
        PhysicalApertureSetResolver.ProofAnchor proofAnchor = PhysicalApertureSetResolver.cachedProofAnchor(
                authority, semanticDomainAuthority(domain), proofSpaceId, raw.localPosition());
        Vec3 proofWorldPosition = raw.worldPosition();
        Vec3 normal = null;
        if (proofAnchor != null) {
            Vec3 physicalWorld = request.scene().toWorldPosition(
                    proofAnchor.acousticSpaceId(), proofAnchor.localMouthAnchor());
            Vec3 physicalWorldNormal = request.scene().toWorldDirection(
                    proofAnchor.acousticSpaceId(), proofAnchor.localNormal());
            // The cached anchor is used only if both its position and normal project into the
            // world. Otherwise it is dropped, which also makes this a non-mouth proof below.
            if (physicalWorld != null && physicalWorldNormal != null
                    && physicalWorldNormal.lengthSqr() > 1.0e-12d) {
                proofSpaceId = proofAnchor.acousticSpaceId();
                proofWorldPosition = physicalWorld;
                normal = physicalWorldNormal;
            } else {
                proofAnchor = null;
            }
        }
        if (normal == null) {
            // Fallback normal: the portal's block-face direction as a unit vector, rotated into
            // world space for its own space.
            normal = request.scene().toWorldDirection(proofSpaceId, new Vec3(raw.localNormal().step()));
        }
        if (normal == null || normal.lengthSqr() <= 1.0e-12d) {
            return recordPortalProof(request.scene(), new PortalOpenFieldProof(false, domain, -1, 0.0,
                    0, 0, 0, false, "invalid_normal", 0,
                    Math.max(0L, System.nanoTime() - started)));
        }
        normal = normal.normalize();
        Vec3 proofNormal = normal;
        boolean physicalMouthProof = proofAnchor != null;
        // A mouth proof measures the offset from the listener's actual position. A portal proof
        // measures it from the portal's stored listener anchor.
        Vec3 awayFromListener = physicalMouthProof
                ? proofWorldPosition.subtract(request.listenerPosition())
                : raw.worldPosition().subtract(raw.listenerAnchorWorldPosition());
        double orientationDot = normal.dot(awayFromListener);
        // Mouth proofs always count as ambiguous, so their normal is never flipped and both sides
        // are searched from the raw normal. A zero offset, or one lying in the portal plane, also
        // counts as ambiguous.
        boolean orientationAmbiguous = physicalMouthProof
                || awayFromListener.lengthSqr() <= 1.0e-12d
                || Math.abs(orientationDot) < 1.0e-6d;
        long poseSignature = request.scene().relativePoseSignature(List.of(proofSpaceId));
        String cacheApertureId = physicalMouthProof
                ? proofAnchor.structuralApertureId()
                : raw.stableId();
        // For mouth proofs the offset length and dot are stored as zero. The key then depends only
        // on the aperture, pose, anchor, normal and leg length, which is what
        // cachePhysicalMouthProof reproduces.
        PortalProofCacheKey cacheKey = new PortalProofCacheKey(authority,
                cacheApertureId, poseSignature,
                Double.doubleToLongBits(proofWorldPosition.x),
                Double.doubleToLongBits(proofWorldPosition.y),
                Double.doubleToLongBits(proofWorldPosition.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z),
                Double.doubleToLongBits(physicalMouthProof ? 0.0 : awayFromListener.lengthSqr()),
                Double.doubleToLongBits(physicalMouthProof ? 0.0 : orientationDot),
                orientationAmbiguous, Double.doubleToLongBits(maxExactLeg));
        PortalOpenFieldProof cached = PORTAL_PROOF_CACHE.get(cacheKey);
        if (cached != null) {
            // A hit reuses the stored outcome but is relabeled with this call's portal id and
            // space, and with this call's elapsed time.
            return recordPortalProof(request.scene(), cached.withCacheHit(
                    Math.max(0L, System.nanoTime() - started), raw.stableId(), proofSpaceId));
        }
        // The lookup happens before this flip, on purpose. The key holds the unflipped normal plus
        // the dot sign, and the flip follows entirely from those.
        if (!orientationAmbiguous && orientationDot < 0.0) {
            normal = normal.scale(-1.0);
        }
        int logicalRays = 0;
        int physicalLegs = 0;
        int authorityFailures = 0;
        OpenFieldRayProbe.Result success = null;
        int successfulSide = 0;
        Vec3 successfulOrigin = Vec3.ZERO;
        Vec3 successfulDirection = Vec3.ZERO;
        double requiredClearDistance = OpenFieldRayProbe.boundedRequiredClearDistance(maxExactLeg);
        OpenFieldRayProbe.Settings probeSettings = new OpenFieldRayProbe.Settings(
                maxExactLeg, requiredClearDistance, 0, PORTAL_PROOF_DEPTH_WEIGHTS, 0.020d, 0.30d);
        // Seeds come from the aperture id's hash in the high 32 bits, XORed with side << 16 and
        // the ray index. For example, side 1, ray 2 sets the low bits to 0x10002, so each ray has
        // its own repeatable seed.
        long seedBase = ((long) cacheApertureId.hashCode()) << 32;
        // On each side, try the straight outward ray and three rays tilted around it; stop at the
        // first probe that finds a long clear leg.
        for (int side = 0; side < 2 && success == null; side++) {
            Vec3 outward = side == 0 ? normal : normal.scale(-1.0);
            // The reference axis is world up unless the outward ray is nearly vertical (|y| >=
            // 0.9). In that case world X is used, so the cross product never collapses to zero.
            Vec3 tangentA = Math.abs(outward.y) < 0.9d
                    ? new Vec3(0.0d, 1.0d, 0.0d).cross(outward).normalize()
                    : new Vec3(1.0d, 0.0d, 0.0d).cross(outward).normalize();
            Vec3 tangentB = outward.cross(tangentA).normalize();
            for (int ray = 0; ray < 4 && success == null; ray++) {
                // Ray 0 is straight out. Rays 1 to 3 sit at 0, 120 and 240 degrees around it.
                // Mixing 0.82 outward with 0.40 tangent tilts each one by about 26 degrees
                // (atan(0.40/0.82)).
                double angle = ray == 0 ? 0.0 : (ray - 1) * Math.PI * 2.0 / 3.0;
                Vec3 direction = ray == 0 ? outward
                        : outward.scale(0.82d)
                                .add(tangentA.scale(Math.cos(angle) * 0.40d))
                                .add(tangentB.scale(Math.sin(angle) * 0.40d))
                                .normalize();
                // The origin is nudged 0.08 along the outward side, so the first leg starts just
                // off the portal plane.
                Vec3 origin = proofWorldPosition.add(outward.scale(0.08d));
                logicalRays++;
                long seed = seedBase ^ ((long) side << 16) ^ ray;
                OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(
                        request.scene(), origin, direction, probeSettings, seed);
                physicalLegs += result.legsCast();
                authorityFailures += result.authorityFailures();
                if (result.successful()) {
                    success = result;
                    // The side is reported against the normal before any flip. +1 means the clear
                    // ray left along the portal's own normal and -1 means the opposite side.
                    successfulSide = outward.dot(proofNormal) >= 0.0 ? 1 : -1;
                    successfulOrigin = origin;
                    successfulDirection = direction;
                }
            }
        }
        long elapsed = Math.max(0L, System.nanoTime() - started);
        // Both outcomes are cached, so a portal with no clear leg is not probed again until its
        // key changes. The clear distance is capped at the required distance.
        PortalOpenFieldProof result = success == null
                ? new PortalOpenFieldProof(false, domain, -1, 0.0, logicalRays, physicalLegs,
                authorityFailures, false,
                physicalMouthProof ? "no_long_clear_leg_physical_mouth" : "no_long_clear_leg",
                0, elapsed)
                : new PortalOpenFieldProof(true, domain, success.successfulDepth(),
                success.contribution(), logicalRays, physicalLegs, authorityFailures,
                false, physicalMouthProof ? "authorized_physical_mouth" : "authorized",
                successfulSide, successfulOrigin, successfulDirection.normalize(),
                Math.min(success.clearDistance(), requiredClearDistance),
                raw.stableId(), proofSpaceId, elapsed);
        PORTAL_PROOF_CACHE.put(cacheKey, result);
        return recordPortalProof(request.scene(), result);
    }

    private static void cachePhysicalMouthProof(
            Request request,
            MultipathStructuralTopologyCache.StructuralAuthority authority,
            PhysicalMouthDescriptor mouth,
            PortalOpenFieldProof proof
    ) {
        // Only authorized proofs that succeeded at depth 0 and have an available mouth are copied.
        if (proof == null || !proof.authorized() || proof.successfulDepth() != 0
                || mouth == null || !mouth.available()) {
            return;
        }
        Vec3 world = mouth.worldAnchor();
        Vec3 normal = mouth.anchorWorldNormal();
        if (world == null || normal == null || normal.lengthSqr() <= 1.0e-12d) {
            return;
        }
        normal = normal.normalize();
        Vec3 expectedOrigin = world.add(normal.scale(0.08d));
        Vec3 alternateOrigin = world.add(normal.scale(-0.08d));
        // The proof's origin must lie within 0.20 of a point offset 0.08 along either side of the
        // mouth normal. That matches how portalOpenFieldProof places origins.
        if (Math.min(proof.proofOrigin().distanceTo(expectedOrigin),
                proof.proofOrigin().distanceTo(alternateOrigin)) > 0.20d) {
            return;
        }
        // |dot| >= 0.75 allows about 41 degrees. A tilted probe ray has a dot of 0.82/0.912 =
        // 0.899 with its outward axis, so proofs from straight and tilted rays both pass.
        if (Math.abs(proof.successfulWorldDirection().normalize().dot(normal)) < 0.75d) {
            return;
        }
        double maxExactLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength
                .get().doubleValue(), 32.0, 512.0);
        long poseSignature = request.scene().relativePoseSignature(
                List.of(mouth.acousticSpaceId()));
        // Same layout as the physical-mouth key in portalOpenFieldProof: zeroed offset and dot,
        // the ambiguous flag true, and the same leg-length rule. A later mouth proof at this
        // anchor can then hit this entry.
        PortalProofCacheKey key = new PortalProofCacheKey(authority,
                mouth.constraint() == null ? mouth.mouthFamilyId()
                        : mouth.constraint().structuralApertureId(),
                poseSignature, Double.doubleToLongBits(world.x),
                Double.doubleToLongBits(world.y), Double.doubleToLongBits(world.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z), Double.doubleToLongBits(0.0),
                Double.doubleToLongBits(0.0), true, Double.doubleToLongBits(maxExactLeg));
        // The copy keeps all ray statistics and the original elapsed time, but takes the mouth's
        // raw portal id and space as its identity.
        PortalOpenFieldProof physical = new PortalOpenFieldProof(true, proof.domain(),
                proof.successfulDepth(), proof.confidence(), proof.logicalRaysTested(),
                proof.legsCast(), proof.authorityFailures(), proof.cacheHit(),
                "authorized_physical_mouth", proof.successfulSide(), proof.proofOrigin(),
                proof.successfulWorldDirection(), proof.successfulClearDistance(),
                mouth.selectedRawPortalId(), mouth.acousticSpaceId(), proof.elapsedNanos());
        PORTAL_PROOF_CACHE.put(key, physical);
    }

    /**
     * Counts each proof once per call, including cache hits; on a hit it adds that hit's own ray
     * and leg counts. Time is also split into sable or root totals depending on the scene's
     * sublevel awareness. The same result is returned so callers can wrap their return value.
     */
    private static PortalOpenFieldProof recordPortalProof(AcousticScene scene, PortalOpenFieldProof result) {
        PORTAL_PROOF_REQUESTS.increment();
        if (result.cacheHit()) PORTAL_PROOF_CACHE_HITS.increment();
        PORTAL_PROOF_LOGICAL_RAYS.add(result.logicalRaysTested());
        PORTAL_PROOF_PHYSICAL_LEGS.add(result.legsCast());
        PORTAL_PROOF_AUTHORITY_FAILURES.add(result.authorityFailures());
        PORTAL_PROOF_ELAPSED_NANOS.add(result.elapsedNanos());
        boolean sable = scene.sceneInfo().sublevelAware();
        if (sable) {
            PORTAL_PROOF_SABLE_REQUESTS.increment();
            PORTAL_PROOF_SABLE_NANOS.add(result.elapsedNanos());
        } else {
            PORTAL_PROOF_ROOT_REQUESTS.increment();
            PORTAL_PROOF_ROOT_NANOS.add(result.elapsedNanos());
        }
        return result;
    }

    private static String ratio(long numerator, long denominator) {
        // Formats with the ROOT locale so the decimal point never changes. Example: 3 and 4 give
        // "0.750", and a zero or negative denominator gives "0.000" rather than dividing.
        return denominator <= 0L ? "0.000"
                : String.format(Locale.ROOT, "%.3f", numerator / (double) denominator);
    }

}
