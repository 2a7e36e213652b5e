/*
 * Splits the loudness and brightness a blocked sound should regain between its direct path and a
 * few selected multipath routes. The split works in power, where a gain g means power g*g, and the
 * combined power is kept within the target. resolveEffectiveExposure turns route evidence into an
 * exposure value, and computeTarget turns blocked gain and cutoff plus config into a
 * RecoveryTarget via ExposureRecoveryPowerCore. allocate then chooses one funding branch in a
 * fixed priority order. After smoothing, enforcePostSmoothingCap or enforceDirectOnlyPresentation
 * clamp the result again. Each RecoveryAllocation the public methods return is first stored
 * through publish in the shared volatile latest, which diagnosticsSummaryText reads and
 * resetDiagnostics clears.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.util.Mth;

/**
 * All entry points are static and the private constructor blocks instances, so the diagnostics
 * snapshot in latest is the only state the class keeps between calls.
 */
public final class PropellerExposureRecovery {
    /**
     * Tolerance below which powers, amplitudes and split weights count as zero; for example
     * RoutePower.funded needs planned power above it, and allocate branches need more than this
     * much power to fund anything.
     */
    private static final double EPSILON = 1.0E-12D;
    /**
     * Upper bound on the fraction of target power that edge-diffraction routes may receive,
     * applied both to the requested share and to the final edge power.
     */
    private static final double EDGE_MAX_POWER_SHARE = 0.5D;
    /**
     * Upper bound on the fraction of target power that fundable local apertures may receive; it is
     * higher than the edge bound, so local air can carry more of the target than edges.
     */
    private static final double LOCAL_AIR_MAX_POWER_SHARE = 0.7D;
    /**
     * A route is fundable only if its cutoff exceeds the blocked cutoff by more than this margin,
     * so a route no brighter than the blocked direct path earns no power.
     */
    private static final double ROUTE_CUTOFF_MARGIN = 1.0E-6D;
    /**
     * With a portal maximum of 0.5, PerceptualOwnershipPolicy.effectiveDirectMinimumPowerShare is
     * at least 1 - 0.5 = 0.5 under default policies, whatever direct minimum the caller passes.
     */
    private static final double DEFAULT_PORTAL_MAXIMUM_SHARE = 0.5D;
    private static final double DEFAULT_PORTAL_LOW_FREQUENCY_GAIN = 0.25D;
    /**
     * Written only by publish and resetDiagnostics; volatile so a diagnostics reader on another
     * thread sees the latest published reference without locking.
     */
    private static volatile RecoveryAllocation latest = emptyAllocation();

    private PropellerExposureRecovery() {
    }

    /**
     * Returns true only when the allocation has at least one route and every route is funded and
     * marked as a physical portal. Each route must also match exactly one selected candidate by
     * stable id, that candidate must pass isProvenPhysicalExterior and have a resolved listener
     * audible image, and no route id may repeat. An empty route list returns false.
     */
    public static boolean onlyPhysicalContributions(
            final RecoveryAllocation allocation,
            final List<MultipathRouteSearch.Candidate> selected
    ) {
        if (allocation.routes().isEmpty()) {
            return false;
        }
        for (final RoutePower power : allocation.routes()) {
            if (!power.funded() || !power.physicalPortalRole()) {
                return false;
            }
            // Matching is by stable id alone; zero matches or more than one match rejects the
            // allocation, because the route cannot then be tied to a single candidate.
            List<MultipathRouteSearch.Candidate> matches = selected.stream()
                    .filter(candidate -> candidate.stableId().equals(power.routeId()))
                    .toList();
            if (matches.size() != 1) {
                return false;
            }
            MultipathRouteSearch.Candidate route = matches.getFirst();
            if (!isProvenPhysicalExterior(route)
                    || route.listenerAudibleImage() == null
                    || !route.listenerAudibleImage().resolved()
            ) {
                return false;
            }
        }
        // The loop alone would accept two RoutePower entries that share an id, since each finds
        // the same single candidate; counting distinct ids rejects that case.
        return allocation.routes().stream().map(RoutePower::routeId).distinct().count()
                == allocation.routes().size();
    }

    /**
     * Only exterior-aperture routes whose evidence carries an authorized proof count. A
     * source-side aperture raises the effective exposure to the larger of listener exposure and
     * the strongest proof confidence. A listener-ingress aperture leaves exposure as measured but
     * records its strength. For example, listener exposure 0.2 with a source-side proof confidence
     * of 0.6 gives an effective exposure of 0.6 and reason "source_side". When both kinds are
     * present, the source-side rule wins.
     */
    public static RecoveryExposureResolution resolveEffectiveExposure(
            final double listenerExposure,
            final double authorizedEnclosureConfidence,
            final List<MultipathRouteSearch.Candidate> selectedRoutes
    ) {
        // Both inputs are clamped to [0,1] before use, so out-of-range callers cannot push
        // exposure past full or below none.
        final double actualExposure = Mth.clamp(listenerExposure, 0.0D, 1.0D);
        final double enclosureConfidence = Mth.clamp(authorizedEnclosureConfidence, 0.0D, 1.0D);

        double strongestSourceSideProof = 0.0D;
        double strongestListenerIngressStrength = 0.0D;
        boolean hasSourceSideAperture = false;
        boolean hasListenerIngressAperture = false;

        // A null list is treated as empty; then no aperture flags are set and the result is the
        // clamped listener exposure with reason "listener_exposure".
        final List<MultipathRouteSearch.Candidate> routes = selectedRoutes == null ? List.of() : selectedRoutes;
        for (final MultipathRouteSearch.Candidate route : routes) {
            if (route.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
                continue;
            }
            final MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
            if (evidence == null || evidence.proof() == null || !evidence.proof().authorized()) {
                continue;
            }
            // Any ownership other than the two named cases, such as UNRELATED, falls into the
            // empty default and leaves the flags and maxima unchanged.
            switch (evidence.ownership()) {
                case SOURCE_SIDE -> {
                    hasSourceSideAperture = true;
                    strongestSourceSideProof = Math.max(
                            strongestSourceSideProof,
                            Mth.clamp(evidence.proof().confidence(), 0.0D, 1.0D)
                    );
                }
                case LISTENER_INGRESS -> {
                    hasListenerIngressAperture = true;
                    strongestListenerIngressStrength = Math.max(
                            strongestListenerIngressStrength,
                            Mth.clamp(evidence.rawStrength(), 0.0D, 1.0D)
                    );
                }
                default -> {
                }
            }
        }

        // Ingress strength is scaled by enclosure confidence, so strength 0.8 with confidence 0.5
        // gives 0.4; this value is carried in the result record next to the effective exposure.
        final double listenerIngressExposure = Mth.clamp(
                strongestListenerIngressStrength * enclosureConfidence,
                0.0D,
                1.0D
        );

        final double effectiveExposure;
        final String reason;
        // Precedence is source side, then listener ingress, then plain listener exposure; only the
        // source-side case can change the value, and the reason string records which case applied.
        if (hasSourceSideAperture) {
            effectiveExposure = Math.max(actualExposure, strongestSourceSideProof);
            reason = "source_side";
        } else if (hasListenerIngressAperture) {
            effectiveExposure = actualExposure;
            reason = "listener_ingress";
        } else {
            effectiveExposure = actualExposure;
            reason = "listener_exposure";
        }

        final double clampedEffectiveExposure = Mth.clamp(effectiveExposure, 0.0D, 1.0D);
        final boolean hasExteriorAperture = hasSourceSideAperture || hasListenerIngressAperture;

        return new RecoveryExposureResolution(
                actualExposure,
                strongestSourceSideProof,
                strongestListenerIngressStrength,
                enclosureConfidence,
                listenerIngressExposure,
                clampedEffectiveExposure,
                hasExteriorAperture,
                hasSourceSideAperture,
                hasListenerIngressAperture,
                reason
        );
    }

    /**
     * True only for a non-null exterior-aperture route whose evidence exists, whose proof exists
     * and is authorized, and whose ownership is not UNRELATED; every other route returns false.
     */
    private static boolean isAuthorizedExterior(final MultipathRouteSearch.Candidate route) {
        if (route == null || route.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
            return false;
        }
        final MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
        return evidence != null
                && evidence.proof() != null
                && evidence.proof().authorized()
                && evidence.ownership() != MultipathRouteSearch.ExteriorOwnership.UNRELATED;
    }

    /**
     * The && short-circuit runs isAuthorizedExterior first, so exteriorEvidence() is known to be
     * non-null when its ownership is read.
     */
    private static boolean isAuthorizedListenerIngress(final MultipathRouteSearch.Candidate route) {
        return isAuthorizedExterior(route)
                && route.exteriorEvidence().ownership() == MultipathRouteSearch.ExteriorOwnership.LISTENER_INGRESS;
    }

    /**
     * Adds physical proof on top of authorization: a canonical aperture with a real lineage id, a
     * physical descriptor with geometry, and a mouth that is available, has an available
     * constraint, and has a surface authority other than UNAVAILABLE. A null link anywhere in that
     * chain returns false.
     */
    public static boolean isProvenPhysicalExterior(final MultipathRouteSearch.Candidate route) {
        if (!isAuthorizedExterior(route)) {
            return false;
        }
        final MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
        final MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence.canonicalAperture();
        if (aperture == null || !realLineageId(aperture.canonicalApertureId())) {
            return false;
        }
        final MultipathRouteSearch.PhysicalApertureDescriptor physical = aperture.physicalAperture();
        if (physical == null || !physical.geometryAvailable()) {
            return false;
        }
        final MultipathRouteSearch.PhysicalMouthDescriptor mouth = physical.physicalMouth();
        return mouth != null
                && mouth.available()
                && mouth.constraint() != null
                && mouth.constraint().available()
                && mouth.surfaceAuthority()
                != MultipathRouteSearch.PhysicalMouthDescriptor.SurfaceAuthority.UNAVAILABLE;
    }

    /**
     * Rejects null, blank and the three placeholder words, ignoring case, so "Unknown" or "NONE"
     * fail just like an empty id.
     */
    private static boolean realLineageId(final String value) {
        return value != null
                && !value.isBlank()
                && !value.equalsIgnoreCase("unknown")
                && !value.equalsIgnoreCase("none")
                && !value.equalsIgnoreCase("unavailable");
    }

    private static boolean isSelectedEdge(final MultipathRouteSearch.Candidate route) {
        return route != null && route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION;
    }

    private static boolean isSelectedLocalAperture(final MultipathRouteSearch.Candidate route) {
        return route != null && route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE;
    }

    /**
     * A local aperture is fundable only if it has no exterior evidence, at least one sample
     * recovery, positive owned and visible fractions, positive opening and bottleneck areas, and a
     * finite positive amplitude. Its cutoff must also be finite and brighter than the blocked
     * cutoff by the margin. For example, with blocked cutoff 0.3 the route cutoff must exceed
     * 0.300001.
     */
    private static boolean isFundableLocalAperture(
            final RecoveryTarget target,
            final MultipathRouteSearch.Candidate route
    ) {
        if (!isSelectedLocalAperture(route)) {
            return false;
        }
        return route.exteriorEvidence() == null
                && !route.sampleRecoveries().isEmpty()
                && route.ownedFraction() > EPSILON
                && route.visibleFraction() > EPSILON
                && route.openingArea() > EPSILON
                && route.bottleneckArea() > EPSILON
                && Double.isFinite(route.rawAmplitude())
                && route.rawAmplitude() > EPSILON
                && Double.isFinite(route.cutoff())
                && route.cutoff() > target.blockedCutoff() + ROUTE_CUTOFF_MARGIN;
    }

    /**
     * Edges need only a finite positive amplitude and a finite cutoff above the blocked cutoff
     * plus the margin; none of the geometric checks used for local apertures apply.
     */
    private static boolean isFundableEdge(
            final RecoveryTarget target,
            final MultipathRouteSearch.Candidate route
    ) {
        if (!isSelectedEdge(route)) {
            return false;
        }
        final double amplitude = route.rawAmplitude();
        final double cutoff = route.cutoff();
        return Double.isFinite(amplitude)
                && amplitude > EPSILON
                && Double.isFinite(cutoff)
                && cutoff > target.blockedCutoff() + ROUTE_CUTOFF_MARGIN;
    }

    /**
     * Weight is the amplitude clamped to [0,1] and then squared, with NaN or infinite amplitude
     * treated as zero; amplitude 0.6 gives weight 0.36.
     */
    private static double routePowerWeight(final MultipathRouteSearch.Candidate route) {
        final double amplitude = Double.isFinite(route.rawAmplitude()) ? Mth.clamp(route.rawAmplitude(), 0.0D, 1.0D) : 0.0D;
        return amplitude * amplitude;
    }

    private static double desiredEdgePowerShare(final List<MultipathRouteSearch.Candidate> edges) {
        return desiredRoutePowerShare(edges, EDGE_MAX_POWER_SHARE);
    }

    private static double desiredLocalAirPowerShare(final List<MultipathRouteSearch.Candidate> apertures) {
        return desiredRoutePowerShare(apertures, LOCAL_AIR_MAX_POWER_SHARE);
    }

    /**
     * Sums the power weights and clamps the sum to [0, maximumShare]. For example, edges with
     * amplitudes 0.6 and 0.5 request 0.36 + 0.25 = 0.61, which the edge bound cuts to 0.5. As
     * local apertures, the same 0.61 would stay below the 0.7 bound.
     */
    private static double desiredRoutePowerShare(
            final List<MultipathRouteSearch.Candidate> routes,
            final double maximumShare
    ) {
        final double requestedShare = routes.stream()
                .mapToDouble(PropellerExposureRecovery::routePowerWeight)
                .sum();
        return Mth.clamp(requestedShare, 0.0D, maximumShare);
    }

    /**
     * Converts exposure through PropellerOutsideExposure and picks the compensation mode from
     * config, using FLOOR_DIRECT when config is null. It maps that mode to the core target mode,
     * asks ExposureRecoveryPowerCore for the target, and copies the result field by field into a
     * RecoveryTarget.
     */
    public static RecoveryTarget computeTarget(
            final float blockedGain,
            final float blockedCutoff,
            final double combinedBlockedOcclusion,
            final float absorptionCoeff,
            final double effectiveExposure,
            final float farFieldGainMultiplier,
            final float farFieldCutoffMultiplier,
            final float dhGainMultiplier,
            final float dhCutoffMultiplier,
            final double dhStrength,
            final SoundPhysicsConfig config
    ) {
        // The stored effective exposure comes back from the core, so it reflects this transformed
        // value rather than the raw argument.
        final double exposure = PropellerOutsideExposure.compensationExposureForRecovery(effectiveExposure);
        final PropellerOutsideExposure.CompensationMode mode = config == null
                ? PropellerOutsideExposure.CompensationMode.FLOOR_DIRECT
                : PropellerOutsideExposure.compensationMode(config);
        // An exhaustive switch expression over the three compensation modes with no default, so a
        // new CompensationMode constant will not compile until it is mapped here; FLOOR_DIRECT
        // maps to MINIMUM_FLOOR.
        final ExposureRecoveryPowerCore.TargetMode targetMode = switch (mode) {
            case OCCLUSION_REDUCTION -> ExposureRecoveryPowerCore.TargetMode.OCCLUSION_REDUCTION;
            case LEGACY_BLENDED_FLOOR -> ExposureRecoveryPowerCore.TargetMode.LEGACY_BLENDED_FLOOR;
            case FLOOR_DIRECT -> ExposureRecoveryPowerCore.TargetMode.MINIMUM_FLOOR;
        };

        final ExposureRecoveryPowerCore.TargetMode coreMode = targetMode;
        // With a null config each tuning value falls back to a neutral constant: 0 for strengths
        // and minimums, and 1 for the minimum occlusion scale. The final argument is 0.5 when
        // dhStrength is at least 0.5 and 1.0 otherwise, so 0.49 gives 1.0.
        final ExposureRecoveryPowerCore.Target core = ExposureRecoveryPowerCore.computeTarget(
                new ExposureRecoveryPowerCore.TargetRequest(
                        config != null,
                        coreMode,
                        blockedGain,
                        blockedCutoff,
                        combinedBlockedOcclusion,
                        absorptionCoeff,
                        exposure,
                        farFieldGainMultiplier,
                        farFieldCutoffMultiplier,
                        dhGainMultiplier,
                        dhCutoffMultiplier,
                        config == null ? 0.0D : config.propellerOutsideOcclusionReductionStrength.get(),
                        config == null ? 1.0D : config.propellerOutsideMinOcclusionScale.get(),
                        config == null ? 0.0D : config.propellerOutsideMinGainAtFullExposure.get(),
                        config == null ? 0.0D : config.propellerOutsideMinCutoffAtFullExposure.get(),
                        config == null ? 0.0D : config.propellerOutsideGainCompensationStrength.get(),
                        config == null ? 0.0D : config.propellerOutsideCutoffCompensationStrength.get(),
                        dhStrength >= 0.5D ? 0.5D : 1.0D
                )
        );
        return new RecoveryTarget(
                core.blockedGain(),
                core.blockedCutoff(),
                core.targetGain(),
                core.targetCutoff(),
                core.effectiveExposure(),
                core.reason()
        );
    }

    /**
     * Convenience overload that always allows route funding and builds a default policy around the
     * given direct minimum share.
     */
    public static RecoveryAllocation allocate(
            final RecoveryTarget target,
            final List<MultipathRouteSearch.Candidate> selectedRoutes,
            final boolean scalarAuthorized,
            final double configuredCap,
            final double directMinimumShare
    ) {
        return allocate(
                target,
                selectedRoutes,
                scalarAuthorized,
                true,
                configuredCap,
                PerceptualOwnershipPolicy.defaults(directMinimumShare)
        );
    }

    /**
     * Same as the overload above, but the caller decides whether routes may be funded.
     */
    public static RecoveryAllocation allocate(
            final RecoveryTarget target,
            final List<MultipathRouteSearch.Candidate> selectedRoutes,
            final boolean scalarAuthorized,
            final boolean routeFundingAllowed,
            final double configuredCap,
            final double directMinimumShare
    ) {
        return allocate(
                target,
                selectedRoutes,
                scalarAuthorized,
                routeFundingAllowed,
                configuredCap,
                PerceptualOwnershipPolicy.defaults(directMinimumShare)
        );
    }

    /**
     * Tries branches in order: proven physical exterior routes; then legacy exterior routes with
     * recoverable power; then, with nothing recoverable, a transfer from blocked power to exterior
     * routes. After that come fundable local apertures, fundable edges, the core scalar
     * allocation, and finally "none". A transfer or a local or edge branch that yields no usable
     * power falls through to the next step. Every returned allocation is published.
     */
    public static RecoveryAllocation allocate(
            final RecoveryTarget target,
            final List<MultipathRouteSearch.Candidate> selectedRoutes,
            final boolean scalarAuthorized,
            final boolean routeFundingAllowed,
            final double configuredCap,
            final PerceptualOwnershipPolicy policy
    ) {
        // A null policy becomes the default policy with a zero direct minimum, so its portal
        // maximum of 0.5 still sets a direct floor of half the target.
        final PerceptualOwnershipPolicy actualPolicy = policy == null
                ? PerceptualOwnershipPolicy.defaults(0.0D)
                : policy;
        // Rebuilds the core target from the RecoveryTarget so ExposureRecoveryPowerCore can
        // compute blocked, target and recoverable power under the configured cap; every branch
        // below works from these three numbers.
        final ExposureRecoveryPowerCore.Target coreTarget = new ExposureRecoveryPowerCore.Target(
                target.blockedGain(),
                target.blockedCutoff(),
                target.targetGain(),
                target.targetCutoff(),
                target.effectiveExposure(),
                target.reason()
        );
        final ExposureRecoveryPowerCore.PowerBudget coreBudget = ExposureRecoveryPowerCore.powerBudget(
                coreTarget,
                configuredCap
        );
        final double blockedPower = coreBudget.blockedPower();
        final double targetPower = coreBudget.targetPower();
        final double recoverablePower = coreBudget.recoverablePower();
        final List<MultipathRouteSearch.Candidate> routes = selectedRoutes == null
                ? List.of()
                : selectedRoutes;
        // Includes every route of the three directional classes, even unauthorized or unfundable
        // ones; a non-empty list marks the result as transport-owned even when no branch funds a
        // route.
        final List<MultipathRouteSearch.Candidate> handledDirectional = routes.stream()
                .filter(route -> route.routeClass() == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                        || route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
                        || route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION)
                .toList();
        // Only the first two authorized exterior routes in list order are kept; any later ones are
        // never funded or checked.
        final List<MultipathRouteSearch.Candidate> exterior = routes.stream()
                .filter(PropellerExposureRecovery::isAuthorizedExterior)
                .limit(2L)
                .toList();
        final List<MultipathRouteSearch.Candidate> physicalExterior = exterior.stream()
                .filter(PropellerExposureRecovery::isProvenPhysicalExterior)
                .toList();
        // Legacy exterior routes are used only when neither kept route is physically proven; if
        // one of the two is proven, the other is left out of the funding entirely.
        final List<MultipathRouteSearch.Candidate> legacyExterior = physicalExterior.isEmpty() ? exterior : List.of();
        final List<MultipathRouteSearch.Candidate> listenerIngressRoutes = exterior.stream()
                .filter(PropellerExposureRecovery::isAuthorizedListenerIngress)
                .toList();
        // Edges and local apertures are likewise capped at the first two of each class in list
        // order.
        final List<MultipathRouteSearch.Candidate> selectedEdges = routes.stream()
                .filter(PropellerExposureRecovery::isSelectedEdge)
                .limit(2L)
                .toList();
        final List<MultipathRouteSearch.Candidate> selectedLocalApertures = routes.stream()
                .filter(PropellerExposureRecovery::isSelectedLocalAperture)
                .limit(2L)
                .toList();

        // Local apertures are considered only when no authorized exterior route exists, and edges
        // only when, in addition, no local aperture is fundable, so at most one of these two
        // families is funded.
        final List<MultipathRouteSearch.Candidate> fundableLocalApertures = exterior.isEmpty()
                ? selectedLocalApertures.stream().filter(route -> isFundableLocalAperture(target, route)).toList()
                : List.of();
        final List<MultipathRouteSearch.Candidate> fundableEdges = exterior.isEmpty() && fundableLocalApertures.isEmpty()
                ? selectedEdges.stream().filter(route -> isFundableEdge(target, route)).toList()
                : List.of();
        final boolean transportOwned = !handledDirectional.isEmpty();

        // The physical branch is taken even when recoverable power is zero, because
        // allocatePhysicalExterior handles the transfer case itself.
        if (routeFundingAllowed && !physicalExterior.isEmpty()) {
            return allocatePhysicalExterior(
                    target,
                    actualPolicy,
                    blockedPower,
                    targetPower,
                    recoverablePower,
                    physicalExterior,
                    transportOwned
            );
        } else if (routeFundingAllowed && !legacyExterior.isEmpty() && recoverablePower > EPSILON) {
            // Uses the strongest raw exterior strength among the legacy routes, skipping null
            // evidence; if every route lacks evidence the strength is 0.
            final double best = legacyExterior.stream()
                    .map(MultipathRouteSearch.Candidate::exteriorEvidence)
                    .filter(Objects::nonNull)
                    .mapToDouble(MultipathRouteSearch.ExteriorApertureEvidence::rawStrength)
                    .max().orElse(0.0D);
            // Maps strength 0 to 1 onto a directional share of 0.55 to 0.85; strength 0.5 gives
            // 0.70.
            final double directionalShare = Mth.lerp(Mth.clamp(best, 0.0D, 1.0D), 0.55D, 0.85D);
            // The direct floor is the larger of the blocked power and the policy's share of target
            // power, so this branch never takes the direct path below its blocked level.
            final double minimumDirectPower = Math.max(blockedPower, targetPower * Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D));
            final double maximumPortalPower = Math.max(0.0D, targetPower - minimumDirectPower);
            // Example with budget blocked 0.04, target 0.25, recoverable 0.21, direct minimum 0.5
            // and share 0.7: the floor is 0.125, so the portal is at most 0.125. Portal power is
            // min(0.147, 0.125) = 0.125, direct recovery is 0.085, and direct power is 0.125.
            final double portalPower = Math.min(recoverablePower * directionalShare, maximumPortalPower);
            final double directRecovery = recoverablePower - portalPower;
            final double directPower = blockedPower + directRecovery;
            final ArrayList<RoutePower> allocatedRoutes = splitLegacyRoutes(legacyExterior, portalPower);
            final double fraction = recoverablePower <= EPSILON ? 0.0D : directRecovery / recoverablePower;
            // The direct cutoff moves from blocked toward target by the fraction of recoverable
            // power the direct path keeps; in the example above that is 0.085 / 0.21, about 0.40.
            final float cutoff = (float) Mth.lerp(fraction, target.blockedCutoff(), target.targetCutoff());
            // Direct gain here is a plain square root rather than gainForPower; the
            // RecoveryAllocation constructor re-checks direct plus route power against the target
            // and clamps either if needed.
            return publish(new RecoveryAllocation(
                    (float) Math.sqrt(directPower), cutoff, target.blockedGain(), target.blockedCutoff(),
                    target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                    targetPower, recoverablePower, directRecovery, portalPower, List.copyOf(allocatedRoutes),
                    "directional", true, false, true,
                    PerceptualOwnershipEvidence.seed(
                            actualPolicy,
                            false,
                            policyReason(actualPolicy, "legacy_exterior_policy_unchanged"),
                            0.0D,
                            Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                            powerShare(directPower, targetPower)
                    )
            ));
        } else {
            // The cutoff-only transfer applies when legacy exterior routes exist, nothing is
            // recoverable, and the target is still brighter than the blocked cutoff. The
            // listener-ingress transfer applies when ingress routes exist, nothing is recoverable,
            // and the cutoff case did not apply.
            final boolean cutoffOnlyExteriorTransfer = routeFundingAllowed && !legacyExterior.isEmpty()
                    && recoverablePower <= EPSILON && target.targetCutoff() > target.blockedCutoff() + 1.0e-6F;
            final boolean listenerIngressOnlyTransfer = routeFundingAllowed && !listenerIngressRoutes.isEmpty()
                    && recoverablePower <= EPSILON && !cutoffOnlyExteriorTransfer;
            if (cutoffOnlyExteriorTransfer || listenerIngressOnlyTransfer) {
                final List<MultipathRouteSearch.Candidate> transferRoutes = listenerIngressOnlyTransfer
                        ? listenerIngressRoutes
                        : legacyExterior;
                final double best = transferRoutes.stream()
                        .map(MultipathRouteSearch.Candidate::exteriorEvidence)
                        .filter(Objects::nonNull)
                        .mapToDouble(MultipathRouteSearch.ExteriorApertureEvidence::rawStrength)
                        .max().orElse(0.0D);
                // The share of blocked power that may move to the routes is the best exterior
                // strength, capped at 0.85.
                final double transferShare = Mth.clamp(best, 0.0D, 0.85D);
                final double minimumDirectPower = targetPower * Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D);
                final double availableDirectPower = Math.max(0.0D, blockedPower - minimumDirectPower);
                // Moves power from the blocked direct path to the routes while keeping direct
                // power at least the policy share of the target. For example, blocked 0.2, target
                // 0.2, minimum 0.5 and strength 0.6 give room 0.1 against a request of 0.12, so
                // 0.1 moves.
                final double transferPower = Math.min(availableDirectPower, blockedPower * transferShare);
                // If nothing worth moving remains, control falls through to the local, edge and
                // scalar steps instead of returning.
                if (transferPower > EPSILON) {
                    final double directPower = blockedPower - transferPower;
                    final ArrayList<RoutePower> allocatedRoutes = splitLegacyRoutes(transferRoutes, transferPower);
                    // No power is recovered here, so the direct cutoff stays at the blocked cutoff
                    // and direct recovery is reported as zero.
                    return publish(new RecoveryAllocation(
                            (float) Math.sqrt(directPower), target.blockedCutoff(), target.blockedGain(), target.blockedCutoff(),
                            target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                            targetPower, recoverablePower, 0.0D, transferPower, List.copyOf(allocatedRoutes),
                            "directional_transfer", true, false, true,
                            PerceptualOwnershipEvidence.seed(
                                    actualPolicy,
                                    false,
                                    policyReason(actualPolicy, "legacy_exterior_policy_unchanged"),
                                    0.0D,
                                    Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                                    powerShare(directPower, targetPower)
                            )
                    ));
                }
            }

            // Local air is sized against target power, not recoverable power: it takes the
            // smallest of the requested share, the 0.7 bound and the room left above the direct
            // floor.
            if (routeFundingAllowed && exterior.isEmpty() && !fundableLocalApertures.isEmpty()) {
                final double localShare = desiredLocalAirPowerShare(fundableLocalApertures);
                final double minimumDirectPower = targetPower * Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D);
                final double maximumLocalPowerByDirectShare = Math.max(0.0D, targetPower - minimumDirectPower);
                final double maximumLocalPower = Math.min(targetPower * LOCAL_AIR_MAX_POWER_SHARE, maximumLocalPowerByDirectShare);
                // Example with target 0.25, requested share 0.61 and direct minimum 0.5:
                // min(0.1525, min(0.175, 0.125)) = 0.125.
                final double localPower = Math.min(targetPower * localShare, maximumLocalPower);
                if (localPower > EPSILON) {
                    // Direct takes the rest of the target. Any part of that above blocked power
                    // counts as direct recovery, and local power is funded from what recovery
                    // remains before it borrows from blocked power. For example, blocked 0.04 and
                    // recoverable 0.21 give direct 0.125 and direct recovery 0.085, so all 0.125
                    // of local power comes from recovery. With recoverable 0, all 0.125 counts as
                    // transferred.
                    final double directPower = Math.max(0.0D, targetPower - localPower);
                    final double directRecoveryPower = Math.max(0.0D, directPower - blockedPower);
                    final double localPowerFromRecovery = Math.min(localPower, Math.max(0.0D, recoverablePower - directRecoveryPower));
                    final double localPowerTransferredFromBlocked = Math.max(0.0D, localPower - localPowerFromRecovery);

                    final double directRecoveryFraction = recoverablePower <= EPSILON
                            ? 0.0D
                            : Mth.clamp(directRecoveryPower / recoverablePower, 0.0D, 1.0D);
                    final float directCutoff = (float) Mth.lerp(
                            directRecoveryFraction,
                            target.blockedCutoff(),
                            target.targetCutoff()
                    );

                    // The mode records where local power came from: both sources, only transferred
                    // blocked power, or only recovery.
                    final String mode;
                    if (localPowerTransferredFromBlocked > EPSILON && localPowerFromRecovery > EPSILON) {
                        mode = "local_air_mixed";
                    } else if (localPowerTransferredFromBlocked > EPSILON) {
                        mode = "local_air_transfer";
                    } else {
                        mode = "local_air_directional";
                    }

                    final ArrayList<RoutePower> allocatedRoutes = splitLegacyRoutes(fundableLocalApertures, localPower);
                    final double combinedPower = directPower + localPower;
                    // Checks that direct plus local power stays within target power, allowing 1e-9
                    // for rounding; the result becomes the invariant flag passed to the
                    // constructor.
                    final boolean invariantPassed = combinedPower <= targetPower + 1.0e-9D;

                    // gainForPower rounds the gain down, so the squared direct gain never exceeds
                    // the planned direct power.
                    return publish(new RecoveryAllocation(
                            gainForPower(directPower), directCutoff, target.blockedGain(), target.blockedCutoff(),
                            target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                            targetPower, recoverablePower, directRecoveryPower, localPower, List.copyOf(allocatedRoutes),
                            mode, true, false, invariantPassed,
                            PerceptualOwnershipEvidence.seed(
                                    actualPolicy,
                                    false,
                                    policyReason(actualPolicy, "local_air_policy_unchanged"),
                                    0.0D,
                                    Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                                    powerShare(directPower, targetPower)
                            )
                    ));
                }
            }

            // Mirrors the local-air step with the 0.5 edge bound. For example, a single edge with
            // amplitude 0.8 requests 0.64, cut to 0.5. With target 0.2 and direct minimum 0.3 this
            // gives min(0.1, min(0.1, 0.14)) = 0.1 of edge power.
            if (routeFundingAllowed && exterior.isEmpty() && !fundableEdges.isEmpty()) {
                final double edgeShare = desiredEdgePowerShare(fundableEdges);
                final double minimumDirectPower = targetPower * Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D);
                final double maximumEdgePowerByDirectShare = Math.max(0.0D, targetPower - minimumDirectPower);
                final double maximumEdgePower = Math.min(targetPower * EDGE_MAX_POWER_SHARE, maximumEdgePowerByDirectShare);
                final double edgePower = Math.min(targetPower * edgeShare, maximumEdgePower);
                if (edgePower > EPSILON) {
                    final double directPower = Math.max(0.0D, targetPower - edgePower);
                    final double directRecoveryPower = Math.max(0.0D, directPower - blockedPower);
                    final double edgePowerFromRecovery = Math.min(edgePower, Math.max(0.0D, recoverablePower - directRecoveryPower));
                    final double edgePowerTransferredFromBlocked = Math.max(0.0D, edgePower - edgePowerFromRecovery);

                    final double directRecoveryFraction = recoverablePower <= EPSILON
                            ? 0.0D
                            : Mth.clamp(directRecoveryPower / recoverablePower, 0.0D, 1.0D);
                    final float directCutoff = (float) Mth.lerp(
                            directRecoveryFraction,
                            target.blockedCutoff(),
                            target.targetCutoff()
                    );

                    final String mode;
                    // Uses the same labels as local air: mixed, transfer-only or recovery-only
                    // funding.
                    if (edgePowerTransferredFromBlocked > EPSILON && edgePowerFromRecovery > EPSILON) {
                        mode = "edge_mixed";
                    } else if (edgePowerTransferredFromBlocked > EPSILON) {
                        mode = "edge_transfer";
                    } else {
                        mode = "edge_directional";
                    }

                    final ArrayList<RoutePower> allocatedRoutes = splitLegacyRoutes(fundableEdges, edgePower);
                    final double combinedPower = directPower + edgePower;
                    final boolean invariantPassed = combinedPower <= targetPower + 1.0e-9D;

                    return publish(new RecoveryAllocation(
                            gainForPower(directPower), directCutoff, target.blockedGain(), target.blockedCutoff(),
                            target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                            targetPower, recoverablePower, directRecoveryPower, edgePower, List.copyOf(allocatedRoutes),
                            mode, true, false, invariantPassed,
                            PerceptualOwnershipEvidence.seed(
                                    actualPolicy,
                                    false,
                                    policyReason(actualPolicy, "edge_policy_unchanged"),
                                    0.0D,
                                    Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                                    powerShare(directPower, targetPower)
                            )
                    ));
                }
            }

            // The scalar step is authorized only if the caller allows it and no authorized
            // exterior route exists; the core then decides whether to grant it and sets the direct
            // gain, cutoff and recovery power.
            final ExposureRecoveryPowerCore.ScalarAllocation scalar = ExposureRecoveryPowerCore.allocateScalar(
                    coreTarget,
                    scalarAuthorized && exterior.isEmpty(),
                    configuredCap
            );
            if (scalar.authorized()) {
                // A scalar allocation has no routes and no portal power; the "scalar" mode string
                // is what the post-smoothing caps test to grant full target cutoff relief.
                return publish(new RecoveryAllocation(
                        scalar.directGain(), scalar.directCutoff(), target.blockedGain(), target.blockedCutoff(),
                        target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                        targetPower, recoverablePower, scalar.directRecoveryPower(), 0.0D, List.of(), "scalar",
                        true, false, true,
                        PerceptualOwnershipEvidence.seed(
                                actualPolicy,
                                false,
                                policyReason(actualPolicy, "scalar_no_physical_portal"),
                                0.0D,
                                Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                                powerShare(square(scalar.directGain()), targetPower)
                        )
                ));
            } else {
                // Leaves the direct path at blocked gain and cutoff. The reason tells apart "no
                // authorized exterior route" from "exterior routes present but not funded".
                return publish(new RecoveryAllocation(
                        target.blockedGain(), target.blockedCutoff(), target.blockedGain(), target.blockedCutoff(),
                        target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                        targetPower, recoverablePower, 0.0D, 0.0D, List.of(), "none", transportOwned, false, true,
                        PerceptualOwnershipEvidence.seed(
                                actualPolicy,
                                false,
                                policyReason(actualPolicy, exterior.isEmpty()
                                        ? "no_physical_portal"
                                        : "legacy_policy_unchanged"),
                                0.0D,
                                Mth.clamp(actualPolicy.directMinimumPowerShare(), 0.0D, 1.0D),
                                powerShare(blockedPower, targetPower)
                        )
                ));
            }
        }
    }

    /**
     * Keeps physical routes with finite positive amplitude and finite cutoff, and combines their
     * amplitudes into a requested portal share. It caps the portal by the policy maximum and by
     * the effective direct minimum. With recoverable power, the portal is paid from recovery and
     * the rest goes to the direct path. Without it, portal power is taken from blocked power.
     */
    private static RecoveryAllocation allocatePhysicalExterior(
            final RecoveryTarget target,
            final PerceptualOwnershipPolicy policy,
            final double blockedPower,
            final double targetPower,
            final double recoverablePower,
            final List<MultipathRouteSearch.Candidate> physicalRoutes,
            final boolean transportOwned
    ) {
        final List<MultipathRouteSearch.Candidate> fundable = physicalRoutes.stream()
                .filter(route -> Double.isFinite(route.rawAmplitude())
                        && route.rawAmplitude() > EPSILON
                        && Double.isFinite(route.cutoff()))
                .toList();
        final double requestedPortalShare = requestedPhysicalPortalShare(fundable);
        final double portalMaximumShare = Mth.clamp(policy.portalMaximumPowerShare(), 0.0D, 1.0D);
        // The effective direct minimum is the larger of the policy minimum and 1 minus the portal
        // maximum; a minimum of 0.3 with a maximum of 0.5 gives 0.5, so the portal budget is half
        // the target.
        final double effectiveDirectMinimumShare = Math.max(
                Mth.clamp(policy.directMinimumPowerShare(), 0.0D, 1.0D),
                1.0D - portalMaximumShare
        );
        final double directMinimumPower = targetPower * effectiveDirectMinimumShare;
        final double portalBudget = Math.max(0.0D, Math.min(
                targetPower * portalMaximumShare,
                targetPower - directMinimumPower
        ));
        final double requestedPortalPower = targetPower * requestedPortalShare;

        final double portalPower;
        final double directRecovery;
        final double directPower;
        final float directCutoff;
        if (recoverablePower > EPSILON) {
            // Example with target 0.25, requested share 0.64, budget 0.125, blocked 0.04 and
            // recoverable 0.21: the portal gets min(0.16, min(0.21, 0.125)) = 0.125. Direct
            // recovery is 0.085, direct power is 0.125, and the cutoff fraction is about 0.40.
            portalPower = Math.min(
                    requestedPortalPower,
                    Math.min(recoverablePower, portalBudget)
            );
            directRecovery = recoverablePower - portalPower;
            directPower = blockedPower + directRecovery;
            directCutoff = (float) Mth.lerp(
                    Mth.clamp(directRecovery / recoverablePower, 0.0D, 1.0D),
                    target.blockedCutoff(),
                    target.targetCutoff()
            );
        } else {
            // Without recoverable power the portal can take at most the blocked power. If anything
            // moves, the direct cutoff stays blocked; if nothing moves, the direct cutoff is set
            // to the target cutoff.
            portalPower = Math.min(
                    requestedPortalPower,
                    Math.min(portalBudget, blockedPower)
            );
            directRecovery = 0.0D;
            directPower = blockedPower - portalPower;
            directCutoff = portalPower > EPSILON ? target.blockedCutoff() : target.targetCutoff();
        }

        // splitPhysicalRoutes returns an empty list when every cue weight is at or below EPSILON.
        // The constructor then recomputes portal power from the empty list as zero, and the result
        // is labelled physical_body_only.
        final ArrayList<RoutePower> allocatedRoutes = portalPower > EPSILON
                ? splitPhysicalRoutes(fundable, portalPower, policy)
                : new ArrayList<>();
        final boolean policyApplied = !allocatedRoutes.isEmpty();
        final String reason = policyApplied
                ? "proven_physical_body_plus_clarity"
                : "proven_physical_no_fundable_portal";
        // Only this branch can seed evidence with the perceptual policy applied, which later sends
        // the allocation down the perceptual path of enforcePostSmoothingCap.
        return publish(new RecoveryAllocation(
                gainForPower(directPower), directCutoff, target.blockedGain(), target.blockedCutoff(),
                target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower,
                targetPower, recoverablePower, directRecovery, portalPower, List.copyOf(allocatedRoutes),
                policyApplied
                        ? (recoverablePower > EPSILON ? "physical_body_clarity" : "physical_body_clarity_transfer")
                        : "physical_body_only",
                transportOwned, false, true,
                PerceptualOwnershipEvidence.seed(
                        policy,
                        policyApplied,
                        policyReason(policy, reason),
                        requestedPortalShare,
                        effectiveDirectMinimumShare,
                        powerShare(directPower, targetPower)
                )
        ));
    }

    /**
     * Combines amplitudes as independent chances: share = 1 - product of (1 - amplitude), each
     * clamped to [0,1]. Amplitudes 0.6 and 0.5 give 1 - 0.4*0.5 = 0.8, and an empty list gives 0.
     */
    private static double requestedPhysicalPortalShare(final List<MultipathRouteSearch.Candidate> routes) {
        double complement = 1.0D;
        for (final MultipathRouteSearch.Candidate route : routes) {
            complement *= 1.0D - Mth.clamp(route.rawAmplitude(), 0.0D, 1.0D);
        }
        return Mth.clamp(1.0D - complement, 0.0D, 1.0D);
    }

    /**
     * Keeps the allocation's own direct cutoff, so only the smoothed gain is re-capped.
     */
    public static RecoveryAllocation enforcePostSmoothingCap(
            final RecoveryAllocation allocation,
            final float smoothedDirectGain
    ) {
        return enforcePostSmoothingCap(allocation, smoothedDirectGain, allocation.directCutoff());
    }

    /**
     * Allocations without the perceptual policy go to the legacy cap. Otherwise direct power is
     * the smoothed gain squared, capped at the target, and the portal shrinks to fit the remaining
     * headroom. Example with target 0.25, smoothed gain 0.4 and planned portal 0.125: direct is
     * 0.16 and the portal is cut to 0.09, which sets capClamped.
     */
    public static RecoveryAllocation enforcePostSmoothingCap(
            final RecoveryAllocation allocation,
            final float smoothedDirectGain,
            final float smoothedDirectCutoff
    ) {
        if (!allocation.perceptualOwnership().perceptualPolicyApplied()) {
            return enforceLegacyPostSmoothingCap(allocation, smoothedDirectGain, smoothedDirectCutoff);
        }
        final double targetPower = finiteNonNegative(allocation.targetPower());
        final double requestedSmoothedDirectPower = square(finiteNonNegativeFloat(smoothedDirectGain));
        final double actualDirectPower = Math.min(requestedSmoothedDirectPower, targetPower);
        final float cappedDirectGain = gainForPower(actualDirectPower);

        final double plannedPortalPower = Math.min(
                finiteNonNegative(allocation.portalRecoveryPower()),
                targetPower
        );
        // The portal is bounded by the headroom left after direct power, by the policy's maximum
        // share of the target, and by the target minus the effective direct minimum share.
        double maximumPortalPower = Math.max(0.0, targetPower - actualDirectPower);
        final PerceptualOwnershipEvidence evidence = allocation.perceptualOwnership();
        if (evidence.perceptualPolicyApplied()) {
            final PerceptualOwnershipPolicy policy = evidence.policy();
            maximumPortalPower = Math.min(
                    maximumPortalPower,
                    targetPower * Mth.clamp(policy.portalMaximumPowerShare(), 0.0, 1.0)
            );
            maximumPortalPower = Math.min(
                    maximumPortalPower,
                    Math.max(0.0, targetPower - targetPower * evidence.effectiveDirectMinimumShare())
            );
        }
        final double portalTarget = Math.min(plannedPortalPower, maximumPortalPower);

        // Routes are scaled from their planned powers, and portal power is re-summed from the
        // scaled routes; the reduction flags compare against what was asked for.
        ArrayList<RoutePower> routes = scaleRoutes(allocation.routes(), portalTarget);
        double portalPower = routes.stream().mapToDouble(RoutePower::power).sum();
        double combined = actualDirectPower + portalPower;
        boolean directWasReduced = actualDirectPower + EPSILON < requestedSmoothedDirectPower;
        boolean portalWasReduced = portalPower + EPSILON < plannedPortalPower;

        boolean passed = combined <= targetPower + 1.0e-9D;

        // The smoothed cutoff is held between the blocked cutoff and a ceiling set by how much
        // recoverable power the direct path now uses. A scalar allocation with no routes and a
        // brighter target may instead reach the full target cutoff.
        final double directRecovery = Math.max(0.0D, actualDirectPower - allocation.blockedPower());
        final double directFraction = allocation.recoverablePower() <= EPSILON
                ? 0.0D
                : Mth.clamp(directRecovery / allocation.recoverablePower(), 0.0D, 1.0D);
        final boolean scalarRelief = "scalar".equals(allocation.mode())
                && allocation.routes().isEmpty()
                && allocation.targetCutoff() > allocation.blockedCutoff() + 1.0e-6F;
        final float maximumRelievedCutoff = scalarRelief
                ? allocation.targetCutoff()
                : (float) Mth.lerp(directFraction, allocation.blockedCutoff(), allocation.targetCutoff());
        final float cappedDirectCutoff = Mth.clamp(
                smoothedDirectCutoff,
                allocation.blockedCutoff(),
                maximumRelievedCutoff
        );

        // The existing evidence is passed on, and the constructor recomputes its power shares and
        // band proxies for the new powers.
        return publish(new RecoveryAllocation(
                cappedDirectGain,
                cappedDirectCutoff,
                allocation.blockedGain(),
                allocation.blockedCutoff(),
                allocation.targetGain(),
                allocation.targetCutoff(),
                allocation.effectiveExposure(),
                allocation.blockedPower(),
                targetPower,
                allocation.recoverablePower(),
                directRecovery,
                portalPower,
                List.copyOf(routes),
                allocation.mode(),
                allocation.transportOwned(),
                allocation.capClamped() || directWasReduced || portalWasReduced,
                passed,
                evidence
        ));
    }

    /**
     * Rejects any allocation that still has routes or portal power. Power is the smallest of the
     * gain squared, target power and target gain squared, and a non-finite cutoff becomes 0 before
     * it is clamped to [0, target cutoff]. For example, gain 0.6 with target gain 0.5 and target
     * power 0.25 gives power 0.25 and gain 0.5.
     */
    public static RecoveryAllocation enforceDirectOnlyPresentation(
            final RecoveryAllocation allocation,
            final float gain,
            final float cutoff
    ) {
        if (!allocation.routes().isEmpty() || allocation.portalRecoveryPower() > EPSILON) {
            throw new IllegalArgumentException("direct-only presentation has directional funding");
        }
        final double power = Math.min(
                square(finiteNonNegativeFloat(gain)),
                Math.min(allocation.targetPower(), square(allocation.targetGain()))
        );
        final float clampedCutoff = Mth.clamp(
                Float.isFinite(cutoff) ? cutoff : 0.0F,
                0.0F,
                allocation.targetCutoff()
        );
        return publish(new RecoveryAllocation(
                gainForPower(power),
                clampedCutoff,
                allocation.blockedGain(),
                allocation.blockedCutoff(),
                allocation.targetGain(),
                allocation.targetCutoff(),
                allocation.effectiveExposure(),
                allocation.blockedPower(),
                allocation.targetPower(),
                allocation.recoverablePower(),
                Math.max(0.0D, power - allocation.blockedPower()),
                0.0D,
                List.of(),
                allocation.mode(),
                allocation.transportOwned(),
                allocation.capClamped(),
                power <= allocation.targetPower() + EPSILON,
                allocation.perceptualOwnership()
        ));
    }

    /**
     * The direct floor is the square of the smaller of blocked and planned direct gain, and the
     * ceiling is target minus planned portal. If the floor is above the ceiling, the portal
     * shrinks to target minus floor and direct stays at the floor. Otherwise the smoothed direct
     * power is clamped between them. Example with target 0.25, planned portal 0.147 and blocked
     * gain 0.2: the floor is 0.04, the ceiling 0.103, so a smoothed gain of 0.4 is cut to power
     * 0.103.
     */
    private static RecoveryAllocation enforceLegacyPostSmoothingCap(
            final RecoveryAllocation allocation,
            final float smoothedDirectGain,
            final float smoothedDirectCutoff
    ) {
        final double targetPower = finiteNonNegative(allocation.targetPower());
        final double minimumDirectPower = square(Math.min(
                finiteNonNegativeFloat(allocation.blockedGain()),
                finiteNonNegativeFloat(allocation.directGain())
        ));
        final double plannedPortalPower = Math.min(
                finiteNonNegative(allocation.portalRecoveryPower()),
                targetPower
        );
        final double maximumDirectPower = Math.max(0.0, targetPower - plannedPortalPower);
        boolean portalWasReduced = minimumDirectPower > maximumDirectPower + EPSILON;
        final double portalTarget = portalWasReduced
                ? Math.max(0.0, targetPower - minimumDirectPower)
                : plannedPortalPower;

        final double requestedDirectPower = square(finiteNonNegativeFloat(smoothedDirectGain));
        final double directPower = portalWasReduced
                ? Math.min(minimumDirectPower, targetPower)
                : Mth.clamp(requestedDirectPower, minimumDirectPower, maximumDirectPower);

        ArrayList<RoutePower> routes = scaleRoutes(allocation.routes(), portalTarget);
        double portalPower = routes.stream().mapToDouble(RoutePower::power).sum();
        // When planned portal power existed but no funded route survives scaling, the portal is
        // set to zero and flagged as reduced.
        if (routes.isEmpty() && plannedPortalPower > EPSILON) {
            portalPower = 0.0D;
            portalWasReduced = true;
        }
        // Checks the headroom against the final direct power and shrinks the routes again if they
        // still exceed it.
        double maximumPortalPower = Math.max(0.0D, targetPower - directPower);
        if (portalPower > maximumPortalPower + EPSILON) {
            routes = scaleRoutes(routes, maximumPortalPower);
            portalPower = routes.stream().mapToDouble(RoutePower::power).sum();
            portalWasReduced = true;
        }

        final double directRecovery = Math.max(0.0D, directPower - allocation.blockedPower());
        final double directFraction = allocation.recoverablePower() <= EPSILON
                ? 0.0D
                : Mth.clamp(directRecovery / allocation.recoverablePower(), 0.0D, 1.0D);
        // Unlike the perceptual cap, this test uses the rescaled route list, so an allocation
        // whose routes all dropped out can also get scalar cutoff relief.
        final boolean scalarRelief = "scalar".equals(allocation.mode())
                && routes.isEmpty()
                && allocation.targetCutoff() > allocation.blockedCutoff() + 1.0e-6F;
        final float maximumRelievedCutoff = scalarRelief
                ? allocation.targetCutoff()
                : (float) Mth.lerp(directFraction, allocation.blockedCutoff(), allocation.targetCutoff());
        final float cappedDirectCutoff = Mth.clamp(
                smoothedDirectCutoff,
                allocation.blockedCutoff(),
                maximumRelievedCutoff
        );
        final boolean directWasReduced = directPower + EPSILON < requestedDirectPower;
        final boolean passed = directPower + portalPower <= targetPower + 1.0e-9D;
        return publish(new RecoveryAllocation(
                gainForPower(directPower),
                cappedDirectCutoff,
                allocation.blockedGain(),
                allocation.blockedCutoff(),
                allocation.targetGain(),
                allocation.targetCutoff(),
                allocation.effectiveExposure(),
                allocation.blockedPower(),
                targetPower,
                allocation.recoverablePower(),
                directRecovery,
                portalPower,
                List.copyOf(routes),
                allocation.mode(),
                allocation.transportOwned(),
                allocation.capClamped() || directWasReduced || portalWasReduced,
                passed,
                allocation.perceptualOwnership()
        ));
    }

    /**
     * Reads latest once into a local, so every field in the text comes from the same snapshot even
     * if another thread publishes in between.
     */
    public static String diagnosticsSummaryText() {
        final RecoveryAllocation value = latest;
        return "mode=" + value.mode()
                + ", blockedGain=" + value.blockedGain()
                + ", blockedCutoff=" + value.blockedCutoff()
                + ", targetGain=" + value.targetGain()
                + ", targetCutoff=" + value.targetCutoff()
                + ", effectiveExposure=" + value.effectiveExposure()
                + ", blockedPower=" + value.blockedPower()
                + ", targetPower=" + value.targetPower()
                + ", recoverablePower=" + value.recoverablePower()
                + ", directRecoveryPower=" + value.directRecoveryPower()
                + ", portalRecoveryPower=" + value.portalRecoveryPower()
                + ", transportOwned=" + value.transportOwned()
                + ", routePowerFromRecovery=" + value.routePowerFromRecovery()
                + ", routePowerTransferredFromBlocked=" + value.routePowerTransferredFromBlocked()
                + ", routes=" + value.routes()
                + ", finalDirectPower=" + value.finalDirectPower()
                + ", finalCombinedPower=" + value.finalCombinedPower()
                + ", capClamped=" + value.capClamped()
                + ", invariantPassed=" + value.invariantPassed()
                + ", perceptualOwnership=" + value.perceptualOwnership();
    }

    /**
     * Puts back the all-zero "not_evaluated" snapshot, the same value latest starts with.
     */
    public static void resetDiagnostics() {
        latest = emptyAllocation();
    }

    /**
     * Records the allocation as the latest diagnostics snapshot and returns it unchanged, so
     * callers can wrap a return expression with it.
     */
    private static RecoveryAllocation publish(final RecoveryAllocation value) {
        latest = value;
        return value;
    }

    /**
     * Builds the all-zero placeholder through the normal constructor, so its evidence is
     * recomputed from zero powers and reports zero shares.
     */
    private static RecoveryAllocation emptyAllocation() {
        final PerceptualOwnershipPolicy policy = PerceptualOwnershipPolicy.defaults(0.0D);
        return new RecoveryAllocation(
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                List.of(),
                "none",
                false,
                false,
                true,
                PerceptualOwnershipEvidence.seed(
                        policy,
                        false,
                        "not_evaluated",
                        0.0D,
                        policy.effectiveDirectMinimumPowerShare(),
                        0.0D
                )
        );
    }

    /**
     * Weight is strength squared, floored at EPSILON, where strength is the exterior evidence
     * strength or, when there is no evidence, the route amplitude. Each route but the last gets
     * its proportional part, limited by what remains, and the last takes the remainder. Strengths
     * 0.6 and 0.8 with portal power 0.1 give 0.036 and 0.064. An empty list gives no routes.
     */
    private static ArrayList<RoutePower> splitLegacyRoutes(
            final List<MultipathRouteSearch.Candidate> routes,
            final double portalPower
    ) {
        final ArrayList<RoutePower> allocated = new ArrayList<>(routes.size());
        final double totalWeight = routes.stream()
                .mapToDouble(candidate -> {
                    final double strength = candidate.exteriorEvidence() == null
                            ? candidate.rawAmplitude()
                            : candidate.exteriorEvidence().rawStrength();
                    return Math.max(EPSILON, strength * strength);
                })
                .sum();
        double remaining = portalPower;
        for (int index = 0; index < routes.size(); index++) {
            final MultipathRouteSearch.Candidate route = routes.get(index);
            final double strength = route.exteriorEvidence() == null
                    ? route.rawAmplitude()
                    : route.exteriorEvidence().rawStrength();
            final double power = index == routes.size() - 1
                    ? remaining
                    : Math.min(remaining, portalPower * Math.max(EPSILON, strength * strength) / totalWeight);
            // Keeps the remainder non-negative, so a later route never receives negative power
            // from rounding.
            remaining = Math.max(0.0D, remaining - power);
            allocated.add(RoutePower.legacy(
                    route.stableId(),
                    power,
                    route.cutoff(),
                    Math.max(EPSILON, strength * strength) / totalWeight
            ));
        }
        return allocated;
    }

    /**
     * Cue is the finite, non-negative amplitude clamped to [0,1], and weight is cue squared. If
     * the total weight is at or below EPSILON no routes are returned. Otherwise power is split by
     * weight with the remainder going to the last route: cues 0.6 and 0.5 with portal 0.125 give
     * about 0.0738 and 0.0512. Each route carries the policy's low-frequency gain.
     */
    private static ArrayList<RoutePower> splitPhysicalRoutes(
            final List<MultipathRouteSearch.Candidate> routes,
            final double portalPower,
            final PerceptualOwnershipPolicy policy
    ) {
        final double[] cues = new double[routes.size()];
        final double[] weights = new double[routes.size()];
        double totalWeight = 0.0D;
        for (int index = 0; index < routes.size(); index++) {
            final double cue = Mth.clamp(
                    finiteNonNegative(routes.get(index).rawAmplitude()),
                    0.0D,
                    1.0D
            );
            cues[index] = cue;
            weights[index] = square(cue);
            totalWeight += weights[index];
        }
        final ArrayList<RoutePower> allocated = new ArrayList<>(routes.size());
        if (totalWeight <= EPSILON) {
            return allocated;
        }
        double remaining = portalPower;
        for (int index = 0; index < routes.size(); index++) {
            final MultipathRouteSearch.Candidate route = routes.get(index);
            final double normalizedWeight = weights[index] / totalWeight;
            final double power = index == routes.size() - 1
                    ? remaining
                    : Math.min(remaining, portalPower * normalizedWeight);
            remaining = Math.max(0.0D, remaining - power);
            allocated.add(RoutePower.physicalPortal(
                    route.stableId(),
                    power,
                    route.cutoff(),
                    policy.portalLowFrequencyGain(),
                    cues[index],
                    normalizedWeight
            ));
        }
        return allocated;
    }

    /**
     * Drops unfunded routes and scales the rest by their share of total planned power toward the
     * target, capped at the planned total so routes are never scaled up. The last route takes the
     * remainder. For example, planned 0.09 and 0.06 with target 0.05 give 0.03 and 0.02.
     */
    private static ArrayList<RoutePower> scaleRoutes(
            final List<RoutePower> routes,
            final double targetPortalPower
    ) {
        final List<RoutePower> retained = routes.stream().filter(RoutePower::funded).toList();
        final ArrayList<RoutePower> scaled = new ArrayList<>(retained.size());
        // Scaling uses planned power rather than current power, so repeated rescaling keeps the
        // original proportions between routes.
        final double planned = retained.stream().mapToDouble(RoutePower::plannedBroadbandPower).sum();
        final double target = Math.min(finiteNonNegative(targetPortalPower), planned);
        if (planned <= EPSILON) {
            return scaled;
        }
        double remaining = target;
        for (int index = 0; index < retained.size(); index++) {
            final RoutePower route = retained.get(index);
            final double power = index == retained.size() - 1
                    ? remaining
                    : Math.min(remaining, target * route.plannedBroadbandPower() / planned);
            remaining = Math.max(0.0D, remaining - power);
            scaled.add(route.withActualPower(power));
        }
        return scaled;
    }

    /**
     * Returns 0 when target power is at or below EPSILON; otherwise the clamped ratio, so 0.125 of
     * a 0.25 target gives 0.5.
     */
    private static double powerShare(final double power, final double targetPower) {
        return targetPower <= EPSILON
                ? 0.0D
                : Mth.clamp(finiteNonNegative(power) / targetPower, 0.0D, 1.0D);
    }

    /**
     * Adds a suffix to the reason when the configured monitor mode string was not recognised and
     * parse fell back to COMBINED.
     */
    private static String policyReason(
            final PerceptualOwnershipPolicy policy,
            final String reason
    ) {
        return policy.monitorModeInputValid()
                ? reason
                : reason + ":invalid_monitor_defaulted_combined";
    }

    /**
     * Negative inputs are clamped to zero before squaring, so square(-0.5) is 0 rather than 0.25.
     */
    private static double square(final double value) {
        return Math.max(0.0D, value) * Math.max(0.0D, value);
    }

    /**
     * Maps NaN and infinities to 0 and negatives to 0, so later sums and ratios stay finite.
     */
    private static double finiteNonNegative(final double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static float finiteNonNegativeFloat(final float value) {
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    /**
     * Returns 0 for zero, negative or non-finite power; power 0.125 gives a gain of about 0.35355.
     */
    private static float gainForPower(final double power) {
        if (!Double.isFinite(power) || power <= 0.0D) {
            return 0.0F;
        }
        float gain = (float) Math.sqrt(power);
        // Round down so the squared gain never exceeds the requested power.
        if (square(gain) > power) {
            gain = Math.nextDown(gain);
        }
        return gain;
    }

    /**
     * Carries the blocked and target gain and cutoff, the effective exposure and the reason;
     * allocate copies these into every RecoveryAllocation unchanged.
     */
    public record RecoveryTarget(
            float blockedGain,
            float blockedCutoff,
            float targetGain,
            float targetCutoff,
            double effectiveExposure,
            String reason
    ) {
    }

    /**
     * Result of resolveEffectiveExposure; the compact constructor clamps every double to [0,1] and
     * turns a null reason into "unknown".
     */
    public record RecoveryExposureResolution(
            double listenerExposure,
            double sourceSideProofConfidence,
            double listenerIngressRawStrength,
            double enclosureConfidence,
            double listenerIngressExposure,
            double effectiveExposure,
            boolean hasExteriorAperture,
            boolean hasSourceSideAperture,
            boolean hasListenerIngressAperture,
            String reason
    ) {
        public RecoveryExposureResolution {
            listenerExposure = Mth.clamp(listenerExposure, 0.0D, 1.0D);
            sourceSideProofConfidence = Mth.clamp(sourceSideProofConfidence, 0.0D, 1.0D);
            listenerIngressRawStrength = Mth.clamp(listenerIngressRawStrength, 0.0D, 1.0D);
            enclosureConfidence = Mth.clamp(enclosureConfidence, 0.0D, 1.0D);
            listenerIngressExposure = Mth.clamp(listenerIngressExposure, 0.0D, 1.0D);
            effectiveExposure = Mth.clamp(effectiveExposure, 0.0D, 1.0D);
            reason = reason == null ? "unknown" : reason;
        }
    }

    /**
     * One allocation of direct and route power, built by allocate and the cap methods; its compact
     * constructor keeps direct plus route power within target power and recomputes ownership
     * evidence.
     */
    public record RecoveryAllocation(
            float directGain,
            float directCutoff,
            float blockedGain,
            float blockedCutoff,
            float targetGain,
            float targetCutoff,
            double effectiveExposure,
            double blockedPower,
            double targetPower,
            double recoverablePower,
            double directRecoveryPower,
            double portalRecoveryPower,
            List<RoutePower> routes,
            String mode,
            boolean transportOwned,
            boolean capClamped,
            boolean invariantPassed,
            PerceptualOwnershipEvidence perceptualOwnership
    ) {
        /**
         * Target power is made finite and non-negative, routes are copied with null meaning none,
         * and any route at all forces transportOwned to true.
         */
        public RecoveryAllocation {
            targetPower = finiteNonNegative(targetPower);
            routes = routes == null ? List.of() : List.copyOf(routes);
            if (!routes.isEmpty()) {
                transportOwned = true;
            }

            // Route headroom is target power minus direct gain squared. Routes above it are scaled
            // down and flagged, and portalRecoveryPower is always replaced by the route sum,
            // whatever the caller passed. For example, target 0.25 with gain 0.4 leaves 0.09, so
            // routes planned at 0.125 are scaled to 0.09.
            double directPower = square(directGain);
            final double maximumRoutePower = Math.max(0.0D, targetPower - directPower);
            boolean constructorClamped = false;
            double routePower = routes.stream().mapToDouble(RoutePower::power).sum();
            if (routePower > maximumRoutePower + EPSILON && !routes.isEmpty()) {
                constructorClamped = true;
                routes = List.copyOf(PropellerExposureRecovery.scaleRoutes(routes, maximumRoutePower));
                routePower = routes.stream().mapToDouble(RoutePower::power).sum();
            }
            portalRecoveryPower = routePower;

            // The direct gain is capped after routes are sized, so routes were fitted against the
            // uncapped direct power. Gain 0.6 with target 0.25 leaves the routes at zero power and
            // cuts the gain to 0.5.
            if (directPower > targetPower) {
                directGain = PropellerExposureRecovery.gainForPower(targetPower);
                directPower = square(directGain);
                constructorClamped = true;
            }

            // Null evidence is seeded as "legacy_allocation" with the policy not applied, and
            // evidence is then recomputed from the final direct power, cutoff, portal power and
            // routes.
            perceptualOwnership = (perceptualOwnership == null
                    ? PerceptualOwnershipEvidence.seed(
                    PerceptualOwnershipPolicy.defaults(0.0D),
                    false,
                    "legacy_allocation",
                    0.0D,
                    0.0D,
                    PropellerExposureRecovery.powerShare(directPower, targetPower)
            )
                    : perceptualOwnership).recompute(directPower, directCutoff, targetPower, portalRecoveryPower, routes);
            capClamped = capClamped || constructorClamped;
            // The invariant holds only if the caller's flag, the power sum check and all three
            // evidence checks pass.
            invariantPassed = invariantPassed
                    && directPower + portalRecoveryPower <= targetPower + 1.0e-9D
                    && perceptualOwnership.spectralProxyInvariantPassed()
                    && perceptualOwnership.bodyFloorSatisfied()
                    && perceptualOwnership.portalMaximumSatisfied();
        }

        /**
         * Builds an allocation without evidence; the compact constructor then seeds
         * "legacy_allocation" evidence.
         */
        public RecoveryAllocation(
                final float directGain,
                final float directCutoff,
                final float blockedGain,
                final float blockedCutoff,
                final float targetGain,
                final float targetCutoff,
                final double effectiveExposure,
                final double blockedPower,
                final double targetPower,
                final double recoverablePower,
                final double directRecoveryPower,
                final double portalRecoveryPower,
                final List<RoutePower> routes,
                final String mode,
                final boolean transportOwned,
                final boolean capClamped,
                final boolean invariantPassed
        ) {
            this(
                    directGain,
                    directCutoff,
                    blockedGain,
                    blockedCutoff,
                    targetGain,
                    targetCutoff,
                    effectiveExposure,
                    blockedPower,
                    targetPower,
                    recoverablePower,
                    directRecoveryPower,
                    portalRecoveryPower,
                    routes,
                    mode,
                    transportOwned,
                    capClamped,
                    invariantPassed,
                    null
            );
        }

        /**
         * The part of portal power covered by recoverable power left after direct recovery.
         * Recoverable 0.21 with direct recovery 0.085 and portal 0.125 gives 0.125 from recovery
         * and none transferred.
         */
        public double routePowerFromRecovery() {
            final double recoveryRemainingAfterDirect = Math.max(0.0D, recoverablePower - directRecoveryPower);
            return Math.min(Math.max(0.0D, portalRecoveryPower), recoveryRemainingAfterDirect);
        }

        /**
         * Whatever portal power recovery could not cover counts as taken from blocked power.
         */
        public double routePowerTransferredFromBlocked() {
            return Math.max(0.0D, portalRecoveryPower - routePowerFromRecovery());
        }

        public double finalDirectPower() {
            return PropellerExposureRecovery.square(directGain);
        }

        public double finalCombinedPower() {
            // Negative portal power counts as zero in the combined total.
            return finalDirectPower() + Math.max(0.0D, portalRecoveryPower);
        }
    }

    /**
     * Each mode has a serialized name and fixed direct and portal scalars of 0 or 1; COMBINED
     * keeps both at 1.
     */
    public enum MonitorMode {
        COMBINED("combined", 1.0F, 1.0F),
        DIRECT_ONLY("direct_only", 1.0F, 0.0F),
        PORTAL_ONLY("portal_only", 0.0F, 1.0F);

        private final String serializedName;
        private final float directScalar;
        private final float portalScalar;

        MonitorMode(
                final String serializedName,
                final float directScalar,
                final float portalScalar
        ) {
            this.serializedName = serializedName;
            this.directScalar = directScalar;
            this.portalScalar = portalScalar;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public float directScalar() {
            return this.directScalar;
        }

        public float portalScalar() {
            return this.portalScalar;
        }

        /**
         * Trims the input and lowercases it with Locale.ROOT, so the default locale does not
         * change the match; null or unknown input gives COMBINED.
         */
        static MonitorMode parse(final String value) {
            final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (final MonitorMode mode : values()) {
                if (mode.serializedName.equals(normalized)) {
                    return mode;
                }
            }
            return COMBINED;
        }

        /**
         * Uses the same normalization as parse, so an input is valid exactly when parse would find
         * it instead of falling back.
         */
        static boolean valid(final String value) {
            final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (final MonitorMode mode : values()) {
                if (mode.serializedName.equals(normalized)) {
                    return true;
                }
            }
            return false;
        }
    }

    public record PerceptualOwnershipPolicy(
            double directMinimumPowerShare,
            double portalMaximumPowerShare,
            double portalLowFrequencyGain,
            MonitorMode monitorMode,
            boolean monitorModeInputValid
    ) {
        /**
         * Each share and the low-frequency gain become finite, non-negative and at most 1, and a
         * null monitor mode becomes COMBINED.
         */
        public PerceptualOwnershipPolicy {
            directMinimumPowerShare = Mth.clamp(
                    finiteNonNegative(directMinimumPowerShare),
                    0.0D,
                    1.0D
            );
            portalMaximumPowerShare = Mth.clamp(
                    finiteNonNegative(portalMaximumPowerShare),
                    0.0D,
                    1.0D
            );
            portalLowFrequencyGain = Mth.clamp(
                    finiteNonNegative(portalLowFrequencyGain),
                    0.0D,
                    1.0D
            );
            monitorMode = monitorMode == null ? MonitorMode.COMBINED : monitorMode;
        }

        /**
         * Default policy: portal maximum 0.5, portal low-frequency gain 0.25, COMBINED monitor
         * mode, and monitor input marked valid.
         */
        public static PerceptualOwnershipPolicy defaults(final double directMinimumPowerShare) {
            return new PerceptualOwnershipPolicy(
                    directMinimumPowerShare,
                    DEFAULT_PORTAL_MAXIMUM_SHARE,
                    DEFAULT_PORTAL_LOW_FREQUENCY_GAIN,
                    MonitorMode.COMBINED,
                    true
            );
        }

        /**
         * Reads the shares, low-frequency gain and monitor string from config; an unrecognised
         * monitor string still yields COMBINED, but the policy records it as invalid so reasons
         * get tagged.
         */
        public static PerceptualOwnershipPolicy fromConfig(final SoundPhysicsConfig config) {
            if (config == null) {
                return defaults(0.0D);
            }
            final String monitor = config.multipathPerceptualMonitorMode.get();
            return new PerceptualOwnershipPolicy(
                    config.multipathDirectMinEnergyShare.get(),
                    config.multipathPortalMaxEnergyShare.get(),
                    config.multipathPortalLowFrequencyGain.get(),
                    MonitorMode.parse(monitor),
                    MonitorMode.valid(monitor)
            );
        }

        /**
         * A direct minimum of 0.3 with a portal maximum of 0.5 gives 0.5, because the portal may
         * never take more than its maximum.
         */
        public double effectiveDirectMinimumPowerShare() {
            return Math.max(directMinimumPowerShare, 1.0D - portalMaximumPowerShare);
        }
    }

    public record PerceptualOwnershipEvidence(
            PerceptualOwnershipPolicy policy,
            boolean perceptualPolicyApplied,
            String reason,
            double requestedPortalShare,
            double effectiveDirectMinimumShare,
            double steadyStateDirectPowerShare,
            double directPowerShare,
            double portalPowerShare,
            double directBroadbandPower,
            double portalBroadbandPower,
            double combinedBroadbandPower,
            double directLowBandPowerProxy,
            double portalLowBandPowerProxy,
            double combinedLowBandPowerProxy,
            double directHighBandPowerProxy,
            double portalHighBandPowerProxy,
            double combinedHighBandPowerProxy,
            boolean bodyFloorSatisfied,
            boolean portalMaximumSatisfied,
            boolean spectralProxyInvariantPassed
    ) {
        /**
         * Starts with all power fields at zero and all checks passing; the RecoveryAllocation
         * constructor replaces it with the result of recompute.
         */
        public static PerceptualOwnershipEvidence seed(
                final PerceptualOwnershipPolicy policy,
                final boolean applied,
                final String reason,
                final double requestedPortalShare,
                final double effectiveDirectMinimumShare,
                final double steadyStateDirectPowerShare
        ) {
            return new PerceptualOwnershipEvidence(
                    policy,
                    applied,
                    reason,
                    requestedPortalShare,
                    effectiveDirectMinimumShare,
                    steadyStateDirectPowerShare,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    true,
                    true,
                    true
            );
        }

        /**
         * Direct low-band power is the full direct power, and direct high-band power is direct
         * power times cutoff squared, with cutoff clamped to [0,1]. Portal band proxies are summed
         * from the routes. For example, direct 0.125 with cutoff 0.6 gives high-band 0.045.
         */
        PerceptualOwnershipEvidence recompute(
                final double directPower,
                final float directCutoff,
                final double targetPower,
                final double portalPower,
                final List<RoutePower> routes
        ) {
            final PerceptualOwnershipPolicy actualPolicy = this.policy == null
                    ? PerceptualOwnershipPolicy.defaults(0.0D)
                    : this.policy;
            final double direct = finiteNonNegative(directPower);
            final double portal = finiteNonNegative(portalPower);
            final double combined = direct + portal;
            final double directLow = direct;
            final double directHigh = direct * square(Mth.clamp(directCutoff, 0.0F, 1.0F));
            final double portalLow = routes.stream().mapToDouble(RoutePower::lowBandPowerProxy).sum();
            final double portalHigh = routes.stream().mapToDouble(RoutePower::highBandPowerProxy).sum();
            final double combinedLow = directLow + portalLow;
            final double combinedHigh = directHigh + portalHigh;
            final boolean finite = Double.isFinite(combined)
                    && Double.isFinite(combinedLow)
                    && Double.isFinite(combinedHigh)
                    && Double.isFinite(this.requestedPortalShare)
                    && routes.stream().allMatch(RoutePower::finiteAndNonNegative);
            // The body check uses the steady-state direct share from the seed, not the recomputed
            // share, so smoothing does not fail it. Both the body and portal checks pass
            // automatically when the policy was not applied.
            final boolean bodySatisfied = !this.perceptualPolicyApplied
                    || this.steadyStateDirectPowerShare + 1.0e-9D >= this.effectiveDirectMinimumShare;
            final boolean portalSatisfied = !this.perceptualPolicyApplied
                    || targetPower <= EPSILON
                    || portal / targetPower <= actualPolicy.portalMaximumPowerShare() + 1.0e-9D;
            // The spectral check needs all values finite, every route finite and non-negative, and
            // each band proxy no larger than the combined broadband power.
            final boolean spectral = finite
                    && combinedLow <= combined + 1.0e-9D
                    && combinedHigh <= combined + 1.0e-9D;
            return new PerceptualOwnershipEvidence(
                    actualPolicy,
                    this.perceptualPolicyApplied,
                    this.reason == null ? "unknown" : this.reason,
                    Mth.clamp(this.requestedPortalShare, 0.0D, 1.0D),
                    Mth.clamp(this.effectiveDirectMinimumShare, 0.0D, 1.0D),
                    Mth.clamp(this.steadyStateDirectPowerShare, 0.0D, 1.0D),
                    PropellerExposureRecovery.powerShare(direct, targetPower),
                    PropellerExposureRecovery.powerShare(portal, targetPower),
                    direct,
                    portal,
                    combined,
                    directLow,
                    portalLow,
                    combinedLow,
                    directHigh,
                    portalHigh,
                    combinedHigh,
                    bodySatisfied,
                    portalSatisfied,
                    spectral
            );
        }
    }

    /**
     * Power assigned to one route. The compact constructor sanitizes every value, clamps cutoff
     * and low-frequency gain to [0,1], and always recomputes both band proxies from power, so
     * proxies passed in are ignored.
     */
    public record RoutePower(
            String routeId,
            double power,
            double plannedBroadbandPower,
            double gain,
            double cutoff,
            double lowFrequencyGain,
            double lowBandPowerProxy,
            double highBandPowerProxy,
            double cueDemand,
            double splitWeight,
            boolean physicalPortalRole
    ) {
        public RoutePower {
            routeId = routeId == null ? "unknown" : routeId;
            power = finiteNonNegative(power);
            plannedBroadbandPower = finiteNonNegative(plannedBroadbandPower);
            gain = finiteNonNegative(gain);
            cutoff = Mth.clamp(finiteNonNegative(cutoff), 0.0D, 1.0D);
            lowFrequencyGain = Mth.clamp(finiteNonNegative(lowFrequencyGain), 0.0D, 1.0D);
            lowBandPowerProxy = power * square(lowFrequencyGain);
            highBandPowerProxy = power * square(cutoff);
            cueDemand = Mth.clamp(finiteNonNegative(cueDemand), 0.0D, 1.0D);
            splitWeight = Mth.clamp(finiteNonNegative(splitWeight), 0.0D, 1.0D);
        }

        /**
         * Planned power equals power, cutoff and low-frequency gain are 1, and the route is not a
         * physical portal, so both proxies equal the power.
         */
        public RoutePower(
                final String routeId,
                final double power,
                final double gain
        ) {
            this(routeId, power, power, gain, 1.0D, 1.0D, power, power, 0.0D, 1.0D, false);
        }

        /**
         * Legacy routes keep full low-frequency gain and are not physical portals, so
         * onlyPhysicalContributions rejects any allocation containing them.
         */
        static RoutePower legacy(
                final String routeId,
                final double power,
                final double cutoff,
                final double splitWeight
        ) {
            return new RoutePower(
                    routeId,
                    power,
                    power,
                    Math.sqrt(power),
                    cutoff,
                    1.0D,
                    power,
                    power * square(cutoff),
                    0.0D,
                    splitWeight,
                    false
            );
        }

        /**
         * Physical portal routes take their low-frequency gain from the policy, so their low-band
         * proxy is power times that gain squared.
         */
        static RoutePower physicalPortal(
                final String routeId,
                final double power,
                final double cutoff,
                final double lowFrequencyGain,
                final double cueDemand,
                final double splitWeight
        ) {
            return new RoutePower(
                    routeId,
                    power,
                    power,
                    Math.sqrt(power),
                    cutoff,
                    lowFrequencyGain,
                    power * square(lowFrequencyGain),
                    power * square(cutoff),
                    cueDemand,
                    splitWeight,
                    true
            );
        }

        /**
         * Keeps planned power unchanged, so scaleRoutes can rescale from the original plan and
         * funded() still holds even when the actual power is zero.
         */
        RoutePower withActualPower(final double actualPower) {
            final double actual = finiteNonNegative(actualPower);
            return new RoutePower(
                    this.routeId,
                    actual,
                    this.plannedBroadbandPower,
                    Math.sqrt(actual),
                    this.cutoff,
                    this.lowFrequencyGain,
                    actual * square(this.lowFrequencyGain),
                    actual * square(this.cutoff),
                    this.cueDemand,
                    this.splitWeight,
                    this.physicalPortalRole
            );
        }

        /**
         * Funding depends on planned power, not actual power, so a route scaled to zero stays in
         * later rescaling.
         */
        public boolean funded() {
            return plannedBroadbandPower > EPSILON;
        }

        boolean finiteAndNonNegative() {
            return Double.isFinite(power) && power >= 0.0D
                    && Double.isFinite(plannedBroadbandPower) && plannedBroadbandPower >= 0.0D
                    && Double.isFinite(gain) && gain >= 0.0D
                    && Double.isFinite(cutoff) && cutoff >= 0.0D
                    && Double.isFinite(lowFrequencyGain) && lowFrequencyGain >= 0.0D
                    && Double.isFinite(lowBandPowerProxy) && lowBandPowerProxy >= 0.0D
                    && Double.isFinite(highBandPowerProxy) && highBandPowerProxy >= 0.0D;
        }
    }
}
