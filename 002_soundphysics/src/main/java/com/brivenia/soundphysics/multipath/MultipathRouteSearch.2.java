/*
 * Decides whether a physical aperture mouth opens onto open field, which side owns it, and how
 * strongly a route through it can be heard. retainedPhysicalMouthProof casts a short stem ray out
 * of the mouth and then four lobe probes, and caches proofs in a shared portal-proof cache.
 * currentPhysicalOwnership assigns the mouth to the source side or listener ingress, and falls
 * back to genericPhysicalOwnershipFallback when no mouth geometry exists. inventoryCandidate takes
 * a proof, an ownership decision and a traced path, so both must be computed first, and it builds
 * an exterior-aperture candidate with amplitude, cutoff and score.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * Holds a single depth weight, which is passed to every lobe probe's settings below.
     */
    private static final double[] PORTAL_PROOF_DEPTH_WEIGHTS = {1.0};

    public record ListenerEnclosureContext(boolean authoritative, boolean authorized, double confidence, String reason) {
        /**
         * Normalises inputs, so a confidence of 1.4 is stored as 1.0 and a null reason becomes
         * "unknown".
         */
        public ListenerEnclosureContext {
            confidence = Mth.clamp(confidence, 0.0, 1.0);
            reason = reason == null ? "unknown" : reason;
        }

        /**
         * Because this context is not authoritative, genericPhysicalOwnershipFallback skips its
         * enclosure branch and goes on to the cut-face test.
         */
        public static ListenerEnclosureContext unavailable() {
            return new ListenerEnclosureContext(false, false, 0.0, "unavailable");
        }
    }

    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    public enum RouteClass {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION
    }

    public record PhysicalCutFaceDescriptor(String stableFaceKey, String acousticSpaceId, Direction.Axis axis,
                                            double coordinate, double minU, double maxU, double minV, double maxV,
                                            double area, Direction listenerNormal, Vec3 localOrigin, Vec3 localU,
                                            Vec3 localV) {}

    public enum PhysicalListenerSide {
        INSIDE,
        PASSAGE,
        OUTSIDE,
        UNKNOWN
    }

    /**
     * The doubles are stored as raw bit patterns, so keys match only on exact values, and 0.0 and
     * -0.0 count as different. In the one construction below, the listenerAwayLengthSquared slot
     * carries the finiteTerminal flag and settingsHash carries maxLeg.
     */
    private record PortalProofCacheKey(MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
                                       String portalId, long relativePoseSignature,
                                       long portalX, long portalY, long portalZ,
                                       long normalX, long normalY, long normalZ, long listenerAwayLengthSquared,
                                       long listenerOrientationDot, boolean orientationAmbiguous, long settingsHash) {}

    /**
     * Returns null when the template has no canonical aperture, when the mouth geometry is
     * unavailable, or when the bottleneck area collapses to zero.
     */
    @Nullable
    private static Candidate inventoryCandidate(Candidate template, PhysicalApertureDescriptor physical,
                                                PortalOpenFieldProof proof, OwnershipDecision ownership,
                                                TargetedPath path, Request request) {
        ExteriorApertureEvidence previous = template.exteriorEvidence();
        CanonicalApertureDescriptor previousAperture = previous == null ? null : previous.canonicalAperture();
        if (previousAperture == null || physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return null;
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        CanonicalApertureDescriptor aperture = previousAperture.withPhysicalAperture(physical, ownership);
        double listenerStraightDistance = request.listenerPosition().distanceTo(mouth.worldAnchor());
        // Measures how far the path runs beyond a straight line from the listener to the mouth
        // anchor. A path of 12 against a straight distance of 9 gives an excess of 3, and with a
        // penalty of 0.1 that becomes pathScale exp(-0.3) ≈ 0.741.
        double excess = Math.max(0.0, path.length() - listenerStraightDistance);
        double pathScale = Math.exp(-request.settings().apertureDistancePenalty() * excess);
        double retainedBottleneck = template.bottleneckArea();
        // A template bottleneck that is non-finite or near zero is replaced here, so the min below
        // does not drive every candidate to rejection.
        if (!Double.isFinite(retainedBottleneck) || retainedBottleneck <= 1.0e-8) {
            retainedBottleneck = Math.min(mouth.area(), physical.cutCapacity());
        }
        double bottleneck = Math.min(Math.min(mouth.area(), physical.cutCapacity()), retainedBottleneck);
        if (!Double.isFinite(bottleneck) || bottleneck <= 1.0e-8) {
            return null;
        }
        // The response saturates with area: a bottleneck of 4 gives 1 - e^-1 ≈ 0.632 before the
        // exponent is applied.
        double apertureResponse = Math.pow(
                1.0 - Math.exp(-bottleneck / 4.0), request.settings().apertureAreaExponent());
        // Each bend multiplies the response by exp(-0.18) ≈ 0.835, so two bends leave about 0.698.
        double listenerResponse = pathScale * Math.exp(-0.18 * path.bends());
        double rawAmplitude = Mth.clamp(
                proof.confidence() * apertureResponse * listenerResponse *
                        request.settings().apertureGainScale(), 0.0, 1.0);
        ExteriorApertureEvidence evidence = new ExteriorApertureEvidence(proof, aperture.ownership(),
                mouth.selectedRawPortalId(), mouth.selectedRawPortalId(),
                List.of(aperture.acousticSpaceId()), List.of(aperture.acousticSpaceId()),
                listenerResponse, apertureResponse, rawAmplitude, aperture, null);
        // Rises with bottleneck area and proof confidence. A bottleneck of 2 with confidence 1
        // gives 0.22 + 0.75 × 0.5 = 0.595, and the clamp keeps the result within 0.08 to 1.0.
        double cutoff = Mth.clamp(0.22 + 0.75 * (bottleneck / (bottleneck + 2.0)) *
                Math.sqrt(proof.confidence()), 0.08, 1.0);
        // Lightly penalises long paths: an amplitude of 0.5 on a path of length 10 scores 0.5 /
        // 1.2 ≈ 0.417.
        double score = rawAmplitude / (1.0 + 0.02 * path.length());
        // The set keeps the path's space order and drops duplicates, so the aperture space is
        // appended only if it is new. The route counts as multi-space only when more than one
        // distinct space remains.
        LinkedHashSet<String> spaces = new LinkedHashSet<>(path.participatingSpaces());
        spaces.add(aperture.acousticSpaceId());
        ListenerAudibleImage listenerImage = resolveListenerAudibleImage(request, mouth.worldAnchor(), path,
                mouth.constraint());
        // Keeps the template's stable id and its visibility, material and sample statistics, but
        // takes anchor, normals and constraint from the current physical mouth.
        return new Candidate(template.stableId(), RouteClass.EXTERIOR_APERTURE, aperture.acousticSpaceId(),
                BlockPos.containing(mouth.localAnchor()), mouth.localAnchor(), mouth.worldAnchor(),
                mouth.anchorWorldNormal(), mouth.anchorLocalNormal(), physical.physicalStructuralApertureId(),
                null, List.copyOf(spaces), spaces.size() > 1, path.length(), excess, mouth.area(),
                bottleneck, template.visibleFraction(), path.bends(), template.bendAngleRadians(),
                template.materialCrossings(), template.materials(), rawAmplitude, cutoff, score,
                template.solidNeighbors(), template.ownedFraction(), template.sampleRecoveries(),
                path.routeThroats(), evidence, mouth.constraint(), listenerImage);
    }

    /// Returns the open-field proof for the current physical mouth, with lobes parallel to the mouth plane.
    static PortalOpenFieldProof retainedPhysicalMouthProof(Request request,
                                                           MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
                                                           PhysicalApertureDescriptor physical) {
        // Leaves the lobes purely tangential to the mouth plane.
        return retainedPhysicalMouthProof(request, structuralAuthority, physical, false);
    }

    /// Returns the open-field proof for the current physical mouth.
    ///
    /// Four lobes are probed from just outside the mouth; at least two must reach open field. A finite
    /// terminal tilts the lobes toward the mouth normal. Proofs without authority failures are cached.
    static PortalOpenFieldProof retainedPhysicalMouthProof(Request request,
                                                           MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
                                                           PhysicalApertureDescriptor physical,
                                                           boolean finiteTerminal) {
        // Each elapsed time is computed as Math.max(0, now - started), so it is never negative.
        long started = System.nanoTime();
        AcousticDomainKey domain = request.scene().acousticDomainKey();
        // This early failure, like the next one, records one authority failure and returns before
        // the cache is reached.
        if (!domain.known() || physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return recordPortalProof(request.scene(),
                    new PortalOpenFieldProof(false, domain, -1, 0.0, 0, 0, 1, false,
                            "physical_mouth_unavailable", 0, Math.max(0L, System.nanoTime() - started)));
        }
        PhysicalMouthDescriptor mouthDescriptor = physical.physicalMouth();
        String space = mouthDescriptor.acousticSpaceId();
        Vec3 mouth = mouthDescriptor.worldAnchor();
        Vec3 normal = mouthDescriptor.anchorWorldNormal();
        // A missing anchor or a zero-length normal cannot be normalised into a probing frame.
        if (mouth == null || normal == null || normal.lengthSqr() <= 1.0e-12) {
            return recordPortalProof(request.scene(),
                    new PortalOpenFieldProof(false, domain, -1, 0.0, 0, 0, 1, false,
                            "physical_mouth_projection_unavailable", 0,
                            Math.max(0L, System.nanoTime() - started)));
        }
        normal = normal.normalize();
        // Uses 256 when no config is loaded; otherwise the configured ray length is clamped to
        // 32..512.
        double maxLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength.get().doubleValue(),
                32.0, 512.0);
        // The passed-in authority is replaced by one taken from the portal-local topology cache at
        // the mouth's local anchor, so only the recomputed value enters the key.
        structuralAuthority = MultipathStructuralTopologyCache.portalLocal(request.scene(),
                request.scene().portalRegionIdentity(space, BlockPos.containing(mouthDescriptor.localAnchor()), 36))
                .authority();
        // The portal id is the constraint's structural aperture id when a constraint exists, and
        // the mouth family id otherwise.
        PortalProofCacheKey key = new PortalProofCacheKey(structuralAuthority,
                mouthDescriptor.constraint() == null ? mouthDescriptor.mouthFamilyId()
                        : mouthDescriptor.constraint().structuralApertureId(),
                request.scene().portalRelativePoseSignature(mouth, 34.0), Double.doubleToLongBits(mouth.x),
                Double.doubleToLongBits(mouth.y), Double.doubleToLongBits(mouth.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z), Double.doubleToLongBits(finiteTerminal ? 1.0 : 0.0),
                Double.doubleToLongBits(0.0), true, Double.doubleToLongBits(maxLeg));
        PortalOpenFieldProof cached = PORTAL_PROOF_CACHE.get(key);
        // A hit reuses the stored proof but restamps it with the current elapsed time, raw portal
        // id and space.
        if (cached != null) {
            return recordPortalProof(request.scene(),
                    cached.withCacheHit(Math.max(0L, System.nanoTime() - started),
                            mouthDescriptor.selectedRawPortalId(), space));
        }
        OpenFieldRayProbe.Settings settings = new OpenFieldRayProbe.Settings(
                OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg),
                OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg), 0, PORTAL_PROOF_DEPTH_WEIGHTS, 0.02, 0.3);
        OpenFieldRayProbe.Result success = null;
        int logical = 0;
        int legs = 0;
        int failures = 0;
        // Stays 1 throughout this method, so every successful proof reports side 1.
        int successfulSide = 1;
        // The probe origin sits 0.08 along the normal, just outside the mouth surface.
        Vec3 successfulOrigin = mouth.add(normal.scale(0.08));
        Vec3 successfulDirection = Vec3.ZERO;
        int clearLobes = 0;
        String firstFailure = "none";
        // Short stem from the mouth anchor to the probe origin just outside it.
        AcousticRayHit stem = request.scene().rayCast(mouth, successfulOrigin, null);
        // The stem is clear only if the ray is authoritative, misses, and the whole segment is
        // authoritative.
        boolean stemClear = stem.authoritative() && stem.localHit().getType() == HitResult.Type.MISS
                && request.scene().isSegmentAuthoritative(mouth, successfulOrigin);
        legs++;
        if (!stem.authoritative()) {
            failures++;
            firstFailure = "mouth_stem_ray_unavailable";
        } else if (!stemClear) {
            firstFailure = request.scene().segmentAuthorityFailure(mouth, successfulOrigin);
            if (!firstFailure.equals("none")) {
                failures++;
            } else {
                firstFailure = "mouth_stem_blocked";
            }
        }
        // When the stem is not clear, no lobes are cast, logical stays 0 and the proof fails.
        if (stemClear) {
            // Crosses with the up axis unless the normal is nearly vertical (|y| ≥ 0.9), where the
            // x axis avoids a near-zero cross product. For a normal of (0,0,1) this gives tangentA
            // (1,0,0) and tangentB (0,1,0).
            Vec3 tangentA = (Math.abs(normal.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0).cross(normal)
                    : new Vec3(1.0, 0.0, 0.0).cross(normal)).normalize();
            Vec3 tangentB = normal.cross(tangentA).normalize();
            Vec3[] directions = {tangentA, tangentA.scale(-1.0), tangentB, tangentB.scale(-1.0)};
            // Adding the unit normal to each unit tangent and normalising tilts every lobe 45
            // degrees outward.
            if (finiteTerminal) {
                for (int i = 0; i < directions.length; i++) {
                    directions[i] = normal.add(directions[i]).normalize();
                }
            }
            for (int ray = 0; ray < directions.length; ray++) {
                // The seed shifts the family id's hash into the high 32 bits and XORs in the lobe
                // index, because shift binds tighter than XOR.
                OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(request.scene(), successfulOrigin,
                        directions[ray], settings,
                        (long) mouthDescriptor.mouthFamilyId().hashCode() << 32 ^ ray);
                logical++;
                legs += result.legsCast();
                failures += result.authorityFailures();
                // Only the first failing reason is kept, tagged with its lobe index; a stem
                // failure recorded earlier takes precedence.
                if (!result.successful() && firstFailure.equals("none")) {
                    firstFailure = "lobe_" + ray + ":" + result.reason();
                }
                // A later clear lobe overwrites an earlier one, so the proof reports the last
                // clear lobe's depth, contribution and direction.
                if (result.successful()) {
                    clearLobes++;
                    success = result;
                    successfulDirection = directions[ray];
                }
            }
        }
        // A single clear lobe is not enough; the mouth must see open field in at least two
        // directions.
        if (clearLobes < 2) {
            success = null;
        }
        PortalOpenFieldProof proof = success == null
                ? new PortalOpenFieldProof(false, domain, -1, 0.0, logical, legs, failures, false,
                "mouth_exterior_lobe_incomplete_or_confined:" + firstFailure, 0,
                Math.max(0L, System.nanoTime() - started))
                : new PortalOpenFieldProof(true, domain, success.successfulDepth(), success.contribution(),
                logical, legs, failures, false, "authorized_current_physical_mouth", successfulSide,
                successfulOrigin, successfulDirection,
                Math.min(success.clearDistance(), OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg)),
                mouthDescriptor.selectedRawPortalId(), space, Math.max(0L, System.nanoTime() - started));
        // Both successful and geometrically failed proofs are cached when they have no authority
        // failures. Proofs with authority failures are recomputed on the next call.
        if (proof.authorityFailures() == 0) {
            PORTAL_PROOF_CACHE.put(key, proof);
        }
        return recordPortalProof(request.scene(), proof);
    }

    /*
    Decides source/listener ownership of the physical mouth from the current endpoint authorization.
    Listener ingress requires a mouth witness whose listener side lies on the listener path.
     */
    private static OwnershipDecision currentPhysicalOwnership(Request request,
                                                              PhysicalApertureDescriptor physical,
                                                              List<String> listenerPathSpaces) {
        // A source that is unauthorised, or that belongs to another acoustic domain, gives a hard
        // ownership failure.
        if (!request.exteriorContext().sourceAuthorized() ||
                !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())) {
            return OwnershipDecision.hard();
        }
        // This specific source space id assigns the mouth to the source side without any geometry
        // test.
        if ("*legacy_source_side*".equals(request.exteriorContext().sourceSpaceId())) {
            return OwnershipDecision.valid(ExteriorOwnership.SOURCE_SIDE, "source_side",
                    "current_physical_endpoint_authorization");
        }
        if (physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return genericPhysicalOwnershipFallback(request, physical, listenerPathSpaces);
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        // The signed distance is only carried in the decision; it does not decide the ownership.
        double diagnosticDistance = diagnosticSignedSurfaceDistance(request.listenerPosition(), mouth);
        // The mouth counts as connected when any witness's listener-side space appears on the
        // listener path. A null or empty path list always yields an incomplete decision.
        boolean connected = listenerPathSpaces != null && !listenerPathSpaces.isEmpty() &&
                mouth.witnesses().stream().map(PhysicalMouthDescriptor.TransitionWitness::listenerSide)
                        .map(PhysicalMouthDescriptor.SideIdentity::acousticSpaceId)
                        .anyMatch(listenerPathSpaces::contains);
        return connected
                ? OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
                "topology_free_region_membership", diagnosticDistance, PhysicalListenerSide.INSIDE,
                "topology_free_region_membership", false)
                : OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.UNKNOWN,
                "topology_endpoint_membership_pending", false);
    }

    /*
    Fallback when no physical mouth is available. An authoritative listener enclosure decides directly;
    otherwise the source is tested against the plane of the first cut face.
     */
    private static OwnershipDecision genericPhysicalOwnershipFallback(Request request,
                                                                      @Nullable PhysicalApertureDescriptor physical,
                                                                      List<String> listenerPathSpaces) {
        ListenerEnclosureContext enclosure = request.exteriorContext().listenerEnclosure();
        // An authoritative enclosure decides on its own: authorised gives listener ingress, and
        // otherwise the result is a hard failure carrying the enclosure's reason.
        if (enclosure.authoritative()) {
            return enclosure.authorized()
                    ? OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
                    "generic_enclosure_fallback", Double.NaN, PhysicalListenerSide.UNKNOWN,
                    enclosure.reason(), true)
                    : OwnershipDecision.hard(Double.NaN, PhysicalListenerSide.UNKNOWN,
                    enclosure.reason(), true);
        }
        // Without cut faces there is no space to place the source in, so the decision stays
        // incomplete.
        if (physical == null || !physical.geometryAvailable() || physical.cutFaces().isEmpty()) {
            return OwnershipDecision.incomplete(Double.NaN, PhysicalListenerSide.UNKNOWN,
                    "generic_endpoint_fallback_unavailable", true);
        }
        String space = physical.cutFaces().getFirst().acousticSpaceId();
        Vec3 sourceLocal = request.scene().toLocalPosition(space, request.sourcePosition());
        // Projects the source's offset from the listener mouth anchor onto the effective normal,
        // so a source 0.5 beyond the anchor along it gives 0.5 > 0.02 and is on the source side. A
        // null local position or a zero normal falls through to incomplete.
        if (sourceLocal != null && physical.effectiveLocalNormal().lengthSqr() > 1.0e-12 &&
                sourceLocal.subtract(physical.localListenerMouthAnchor())
                        .dot(physical.effectiveLocalNormal()) > 0.02) {
            return OwnershipDecision.valid(ExteriorOwnership.SOURCE_SIDE, "source_side",
                    "generic_endpoint_fallback", Double.NaN, PhysicalListenerSide.UNKNOWN,
                    "physical_mouth_unavailable", true);
        }
        return OwnershipDecision.incomplete(Double.NaN, PhysicalListenerSide.UNKNOWN,
                "generic_endpoint_fallback_unavailable", true);
    }

}
