/*
 * Packages one propeller group's transport decision, meaning the fraction of power given to the
 * direct path and to portal routes, together with the recovery, render-plan and presentation data
 * it was derived from. finalizeDraft turns a Draft into fractions of one ownership target and
 * builds per-route controls. directOnly builds a fallback with no routes. withGroupPresentation
 * and withFingerprint return copies that complete the record. validate cross-checks the control
 * against its presentation, allocation and render plan. atPresentationTime and atDirectTime sample
 * time-varying presentation into fresh copies. applyToAuthoredPower scales the fractions into
 * absolute layer powers.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEnergyAllocator;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable control for one presentation epoch. normalizedDirectPower and normalizedPortalPower
 * are fractions of the ownership target chosen in finalizeDraft, and each route carries its own
 * fraction of that target. validate expects presentationEpoch to be positive and groupPresentation
 * to be present with the same epoch. The stored fingerprint is whatever a builder passed in;
 * deterministicFingerprint computes a separate value and never reads this field.
 */
public record PropellerGroupTransportControl(long presentationEpoch, String mode, boolean transportOwned,
                                      double normalizedDirectPower, double normalizedPortalPower,
                                      List<RouteControl> routes,
                                      @Nullable MultipathAudioRenderer.GroupPresentation groupPresentation,
                                      float environmentalDirectGain, float environmentalDirectCutoff,
                                      PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
                                      PropellerExposureRecovery.RecoveryTarget recoveryTarget,
                                      PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
                                      MultipathEngine.RenderPlan renderPlan,
                                      PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
                                      float farFieldGainMultiplier, float farFieldCutoffMultiplier,
                                      float distantTerrainGainMultiplier, float distantTerrainCutoffMultiplier,
                                      double distantTerrainStrength, float airAbsorption, long fingerprint) {
    /**
     * Powers at or below this are treated as zero, and it is the slack allowed in equality and
     * upper-bound checks between recomputed powers.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * Only mode and routes are normalised here: a null mode becomes "none", and routes becomes an
     * immutable copy, or an empty list when null. Every other field is accepted as given and
     * checked only by validate.
     */
    public PropellerGroupTransportControl {
        mode = mode == null ? "none" : mode;
        routes = List.copyOf(routes == null ? List.of() : routes);
    }

    /**
     * Reads powers from the recovery allocation when it is transport-owned and from the render
     * plan's energy otherwise, then divides each power by one ownership target. Example with a
     * plan that is not owned: cap 0.8, combined 0.6, direct 0.4, auxiliary 0.3. The target is 0.8,
     * direct becomes 0.5, and portal becomes min(0.375, 1 - 0.5) = 0.375. The result has no group
     * presentation, so it fails validate until withGroupPresentation supplies one.
     */
    static PropellerGroupTransportControl finalizeDraft(
            Draft draft, long presentationEpoch, long fingerprint) {
        var allocation = draft.recoveryAllocation();
        var renderPlan = draft.renderPlan();
        // When owned, the allocator's target power is the denominator. Otherwise the larger of the
        // energy cap and the combined energy is used, so fractions stay at or below 1 even if the
        // combined energy exceeds the cap.
        double ownershipTarget = allocation.transportOwned()
                ? finiteNonNegative(allocation.targetPower())
                : Math.max(finiteNonNegative(renderPlan.energy().energyCap()),
                finiteNonNegative(renderPlan.energy().combinedEnergy()));
        double directPower = allocation.transportOwned()
                ? finiteNonNegative(allocation.finalDirectPower())
                : finiteNonNegative(renderPlan.energy().directEnergy());
        double portalPower = allocation.transportOwned()
                ? finiteNonNegative(allocation.portalRecoveryPower())
                : finiteNonNegative(renderPlan.energy().auxiliaryEnergy());
        // Keeps real power from being reported as zero when the target collapses. With a target of
        // 0, direct 0.2 and portal 0.3, the target becomes 0.5 and the fractions become 0.4 and
        // 0.6.
        if (ownershipTarget <= EPSILON && directPower + portalPower > EPSILON) {
            ownershipTarget = directPower + portalPower;
        }
        // A zero target yields zero fractions instead of dividing by zero. Clamping keeps the
        // direct fraction within [0, 1].
        double normalizedDirect = ownershipTarget <= EPSILON ? 0.0
                : Mth.clamp(directPower / ownershipTarget, 0.0, 1.0);
        // The portal fraction is capped at the headroom the direct fraction leaves, so the two sum
        // to at most 1. For example, direct 0.7 with a raw portal of 0.5 gives a portal fraction
        // of 0.3.
        double normalizedPortal = ownershipTarget <= EPSILON ? 0.0
                : Mth.clamp(portalPower / ownershipTarget, 0.0,
                Math.max(0.0, 1.0 - normalizedDirect));
        // Maps a route id to its sanitized power. If an id repeats, the later entry overwrites the
        // earlier one. recoveryRoutes is filled only in owned mode and supplies the spectral
        // values copied into the controls.
        Map<String, Double> routePower = new LinkedHashMap<>();
        Map<String, PropellerExposureRecovery.RoutePower> recoveryRoutes
                = new LinkedHashMap<>();
        // The source of route power matches the source chosen for the group powers above. In owned
        // mode only allocator routes are consulted, so a selected candidate missing from the
        // allocator gets zero power.
        if (allocation.transportOwned()) {
            for (var route : allocation.routes()) {
                routePower.put(route.routeId(), finiteNonNegative(route.power()));
                recoveryRoutes.put(route.routeId(), route);
            }
        } else {
            for (var route : renderPlan.routes()) {
                routePower.put(route.candidate().stableId(),
                        finiteNonNegative(route.energy()));
            }
        }
        var controls = new ArrayList<RouteControl>(
                draft.selectedRoutes().size());
        // One control is built per selected candidate, in selection order. Candidates with no
        // entry in routePower get power 0.0.
        for (var route : draft.selectedRoutes()) {
            double power = routePower.getOrDefault(route.stableId(), 0.0);
            // ownedFraction is measured against the ownership target, while portalShare is
            // measured against the portal power. With target 1.0, portal 0.4 and route power 0.1,
            // owned is 0.1 and share is 0.25.
            double ownedFraction = ownershipTarget <= EPSILON ? 0.0
                    : Mth.clamp(power / ownershipTarget, 0.0, 1.0);
            double portalShare = portalPower <= EPSILON ? 0.0
                    : Mth.clamp(power / portalPower, 0.0, 1.0);
            var recoveryRoute = recoveryRoutes.get(route.stableId());
            // If the allocator has a matching route, its spectral values and flags are copied
            // verbatim, which is what validate compares later. Otherwise defaults are derived from
            // raw power: low-frequency gain 1, low-band proxy equal to power, high-band proxy
            // power × cutoff², and funded only when power exceeds EPSILON. In owned mode such a
            // route has power 0, so every value is zero or false, which is what validate requires.
            controls.add(new RouteControl(route.stableId(), route.routeClass(),
                    route.arrivalPosition(), route.cutoff(), ownedFraction, portalShare,
                    route.mouthConstraint() == null ? null
                            : route.mouthConstraint().structuralApertureId(),
                    recoveryRoute == null ? 1.0 : recoveryRoute.lowFrequencyGain(),
                    recoveryRoute == null ? power : recoveryRoute.lowBandPowerProxy(),
                    recoveryRoute == null ? power * route.cutoff() * route.cutoff()
                            : recoveryRoute.highBandPowerProxy(),
                    recoveryRoute != null && recoveryRoute.physicalPortalRole(),
                    recoveryRoute == null ? power > EPSILON : recoveryRoute.funded()));
        }
        // The mode comes from the allocation even when transportOwned is false, and the group
        // presentation is left null.
        return new PropellerGroupTransportControl(presentationEpoch, allocation.mode(),
                allocation.transportOwned(), normalizedDirect, normalizedPortal,
                List.copyOf(controls), null, draft.environmentalDirectGain(),
                draft.environmentalDirectCutoff(), draft.exposureResolution(),
                draft.recoveryTarget(), allocation, renderPlan,
                draft.finalDirectVisibility(), draft.farFieldGainMultiplier(),
                draft.farFieldCutoffMultiplier(), draft.distantTerrainGainMultiplier(),
                draft.distantTerrainCutoffMultiplier(), draft.distantTerrainStrength(),
                draft.airAbsorption(), fingerprint);
    }

    /**
     * validate checks every rule without stopping early. Per-route issues such as
     * NULL_ROUTE_CONTROL, ROUTE_SPECTRAL_EVIDENCE_MISMATCH and MISSING_ROUTE_SMOOTHER_STATE can
     * therefore appear several times in one result.
     */
    public enum ValidationIssue {
        INVALID_PRESENTATION_EPOCH, INVALID_NORMALIZED_DIRECT_POWER,
        INVALID_NORMALIZED_PORTAL_POWER, COMBINED_POWER_ABOVE_CAP,
        MISSING_GROUP_PRESENTATION, PRESENTATION_EPOCH_MISMATCH,
        INVALID_DIRECT_GAIN, INVALID_DIRECT_CUTOFF,
        MISSING_RECOVERY_EVIDENCE, RECOVERY_INVARIANT_FAILED,
        INVALID_PHYSICAL_TRANSFER_AUTHORITY,
        INVALID_FAR_FIELD_OR_AIR_VALUE,
        NULL_ROUTE_CONTROL, DUPLICATE_ROUTE_CONTROL_IDS, NULL_ALLOCATED_ROUTE,
        DUPLICATE_ALLOCATED_ROUTE_IDS, NULL_ROUTE_CLASS,
        NONFINITE_ROUTE_POSITION, INVALID_ROUTE_CUTOFF_POWER_OR_SHARE,
        ROUTE_SPECTRAL_EVIDENCE_MISMATCH,
        DUPLICATE_GROUP_PRESENTATION_ROUTE_IDS,
        MISSING_ROUTE_SMOOTHER_STATE, INVALID_PRESENTATION_STATE,
        NULL_RENDER_PLAN_ROUTE, SELECTED_PRESENTATION_IDS_MISMATCH,
        ALLOCATED_ROUTE_IDS_MISMATCH,
        ROUTE_OWNED_SUM_ABOVE_PORTAL_POWER, ROUTE_SHARE_SUM_ABOVE_ONE
    }

    /**
     * Diagnostic snapshot attached only to a failed validation. Id lists are sorted and hold at
     * most 64 entries. Multiplicity maps count each normalised id. The "missing"/"from" lists are
     * multiset differences. missingIds holds selected presentation ids not in the render plan, and
     * extraIds holds render-plan ids not selected. controlPresentationEpoch receives this
     * control's epoch, and presentationEpoch receives the group presentation's epoch, or 0 when
     * there is none.
     */
    public record ValidationEvidence(List<String> routeControlIds, List<String> renderPlanRouteIds,
                                     List<String> allPresentationRouteIds,
                                     List<String> selectedPresentationRouteIds,
                                     List<String> allocatedRouteIds,
                                     Map<String, Integer> routeControlIdMultiplicities,
                                     Map<String, Integer> presentationIdMultiplicities,
                                     Map<String, Integer> allocatedRouteIdMultiplicities,
                                     List<String> fundedAllocatedRouteIds,
                                     Map<String, Integer> fundedAllocatedRouteIdMultiplicities,
                                     List<String> missingIds,
                                     List<String> extraIds,
                                     List<String> fundedAllocatorMissingFromRenderPlanIds,
                                     List<String> renderPlanMissingFromFundedAllocatorIds,
                                     List<String> fundedAllocatorMissingFromSelectedPresentationIds,
                                     List<String> selectedPresentationMissingFromFundedAllocatorIds,
                                     List<String> fundedAllocatorMissingFromRouteControlIds,
                                     List<String> routeControlMissingFromFundedAllocatorIds,
                                     Map<String, List<Double>> routeTargetPositions,
                                     Map<String, String> routeMouthConstraintIds,
                                     double normalizedDirectPower,
                                     double normalizedPortalPower,
                                     double combinedNormalizedPower,
                                     double routeOwnedSum,
                                     double routeShareSum,
                                     @Nullable Float recoveryTargetGain,
                                     @Nullable Float recoveryTargetCutoff,
                                     @Nullable Double recoveryTargetPower,
                                     @Nullable Double recoveryPortalPower,
                                     long controlPresentationEpoch,
                                     long presentationEpoch) {
        // Every null collection becomes empty and every collection is stored as an immutable copy.
        // List.copyOf and Map.copyOf reject null elements, keys and values, which is why validate
        // passes every id through normalizedId first.
        public ValidationEvidence {
            routeControlIds = List.copyOf(routeControlIds == null ? List.of() : routeControlIds);
            renderPlanRouteIds = List.copyOf(
                    renderPlanRouteIds == null ? List.of() : renderPlanRouteIds);
            allPresentationRouteIds = List.copyOf(allPresentationRouteIds == null
                    ? List.of() : allPresentationRouteIds);
            selectedPresentationRouteIds = List.copyOf(selectedPresentationRouteIds
                    == null ? List.of() : selectedPresentationRouteIds);
            allocatedRouteIds = List.copyOf(
                    allocatedRouteIds == null ? List.of() : allocatedRouteIds);
            routeControlIdMultiplicities = Map.copyOf(routeControlIdMultiplicities
                    == null ? Map.of() : routeControlIdMultiplicities);
            presentationIdMultiplicities = Map.copyOf(presentationIdMultiplicities
                    == null ? Map.of() : presentationIdMultiplicities);
            allocatedRouteIdMultiplicities = Map.copyOf(allocatedRouteIdMultiplicities
                    == null ? Map.of() : allocatedRouteIdMultiplicities);
            fundedAllocatedRouteIds = List.copyOf(fundedAllocatedRouteIds
                    == null ? List.of() : fundedAllocatedRouteIds);
            fundedAllocatedRouteIdMultiplicities = Map.copyOf(fundedAllocatedRouteIdMultiplicities
                    == null ? Map.of() : fundedAllocatedRouteIdMultiplicities);
            missingIds = List.copyOf(missingIds == null ? List.of() : missingIds);
            extraIds = List.copyOf(extraIds == null ? List.of() : extraIds);
            fundedAllocatorMissingFromRenderPlanIds = List.copyOf(
                    fundedAllocatorMissingFromRenderPlanIds == null ? List.of()
                            : fundedAllocatorMissingFromRenderPlanIds);
            renderPlanMissingFromFundedAllocatorIds = List.copyOf(
                    renderPlanMissingFromFundedAllocatorIds == null ? List.of()
                            : renderPlanMissingFromFundedAllocatorIds);
            fundedAllocatorMissingFromSelectedPresentationIds = List.copyOf(
                    fundedAllocatorMissingFromSelectedPresentationIds == null ? List.of()
                            : fundedAllocatorMissingFromSelectedPresentationIds);
            selectedPresentationMissingFromFundedAllocatorIds = List.copyOf(
                    selectedPresentationMissingFromFundedAllocatorIds == null ? List.of()
                            : selectedPresentationMissingFromFundedAllocatorIds);
            fundedAllocatorMissingFromRouteControlIds = List.copyOf(
                    fundedAllocatorMissingFromRouteControlIds == null ? List.of()
                            : fundedAllocatorMissingFromRouteControlIds);
            routeControlMissingFromFundedAllocatorIds = List.copyOf(
                    routeControlMissingFromFundedAllocatorIds == null ? List.of()
                            : routeControlMissingFromFundedAllocatorIds);
            routeTargetPositions = Map.copyOf(routeTargetPositions == null
                    ? Map.of() : routeTargetPositions);
            routeMouthConstraintIds = Map.copyOf(routeMouthConstraintIds == null
                    ? Map.of() : routeMouthConstraintIds);
        }

        // Evidence with all collections empty, every number zero and all recovery fields null. It
        // is used by the shared VALID result and in place of null evidence.
        static ValidationEvidence empty() {
            return new ValidationEvidence(List.of(), List.of(), List.of(),
                    List.of(), List.of(), Map.of(), Map.of(), Map.of(),
                    List.of(), Map.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of(), Map.of(), Map.of(),
                    0.0, 0.0, 0.0, 0.0, 0.0, null, null, null, null, 0L, 0L);
        }
    }

    /**
     * The valid flag is passed in and is not derived from the issues. validate sets it to false
     * exactly when it collected at least one issue.
     */
    public record ValidationResult(boolean valid, List<ValidationIssue> issues,
                                   ValidationEvidence evidence) {
        /**
         * Shared result returned by every passing validate, so a pass carries no evidence.
         */
        static final ValidationResult VALID = new ValidationResult(
                true, List.of(), ValidationEvidence.empty());
        /**
         * A null issue list becomes empty and null evidence becomes the empty evidence, so callers
         * can read both without null checks.
         */
        public ValidationResult {
            issues = List.copyOf(issues == null ? List.of() : issues);
            evidence = evidence == null ? ValidationEvidence.empty() : evidence;
        }
    }

    /**
     * Runs every structural and numeric check, collecting issues in order. It also gathers route
     * ids from the controls, the allocator, the presentation and the render plan as counted
     * multisets, and compares those multisets. Evidence is built only when at least one issue was
     * found.
     */
    ValidationResult validate() {
        var issues = new ArrayList<ValidationIssue>();
        // Epochs must be positive. directOnly guarantees this by clamping to at least 1.
        if (presentationEpoch <= 0L) {
            issues.add(ValidationIssue.INVALID_PRESENTATION_EPOCH);
        }
        if (!finiteUnit(normalizedDirectPower)) {
            issues.add(ValidationIssue.INVALID_NORMALIZED_DIRECT_POWER);
        }
        if (!finiteUnit(normalizedPortalPower)) {
            issues.add(ValidationIssue.INVALID_NORMALIZED_PORTAL_POWER);
        }
        // The tolerance matches finiteUnit. For example, 0.6 + 0.4000000005 still passes, but 0.6
        // + 0.41 fails.
        double combinedPower = normalizedDirectPower + normalizedPortalPower;
        if (!Double.isFinite(combinedPower) || combinedPower > 1.000_000_001D) {
            issues.add(ValidationIssue.COMBINED_POWER_ABOVE_CAP);
        }
        // The group presentation must exist and must carry this control's epoch. A control fresh
        // from finalizeDraft fails here until a presentation is attached.
        if (groupPresentation == null) {
            issues.add(ValidationIssue.MISSING_GROUP_PRESENTATION);
        } else if (groupPresentation.presentationEpoch() != presentationEpoch) {
            issues.add(ValidationIssue.PRESENTATION_EPOCH_MISMATCH);
        }
        if (!Float.isFinite(environmentalDirectGain) || environmentalDirectGain < 0.0F) {
            issues.add(ValidationIssue.INVALID_DIRECT_GAIN);
        }
        if (!Float.isFinite(environmentalDirectCutoff) || environmentalDirectCutoff < 0.0F) {
            issues.add(ValidationIssue.INVALID_DIRECT_CUTOFF);
        }
        // Any of the five evidence objects being null yields a single issue, not one per field.
        if (exposureResolution == null || recoveryTarget == null
                || recoveryAllocation == null || renderPlan == null
                || finalDirectVisibility == null) {
            issues.add(ValidationIssue.MISSING_RECOVERY_EVIDENCE);
        }
        if (recoveryAllocation != null && !recoveryAllocation.invariantPassed()) {
            issues.add(ValidationIssue.RECOVERY_INVARIANT_FAILED);
        }
        // A physical transfer is accepted only if all of these hold: the allocation exists and has
        // no recoverable power left; the transfer's total power is finite, positive and within
        // EPSILON of the allocation's target power; the presentation's maximum power does not
        // exceed the portal recovery power; there is no direct body; onlyPhysicalContributions
        // holds; and every presentation route is selected. Any single failure adds one issue.
        if (groupPresentation != null && groupPresentation.transfer() != null) {
            var transfer = groupPresentation.transfer();
            if (recoveryAllocation == null
                    || recoveryAllocation.recoverablePower() > EPSILON
                    || !Double.isFinite(transfer.totalPower())
                    || transfer.totalPower() <= EPSILON
                    || Math.abs(transfer.totalPower()
                    - recoveryAllocation.targetPower()) > EPSILON
                    || groupPresentation.maximumPower()
                    > recoveryAllocation.portalRecoveryPower() + EPSILON
                    || groupPresentation.direct() != null
                    || !onlyPhysicalContributions()
                    || groupPresentation.routes().stream().anyMatch(
                    route -> !route.selected())) {
                issues.add(ValidationIssue.INVALID_PHYSICAL_TRANSFER_AUTHORITY);
            }
        }
        // Every far-field, distant-terrain and air value must be finite and non-negative. All of
        // them share one issue.
        if (!Float.isFinite(farFieldGainMultiplier) || farFieldGainMultiplier < 0.0F
                || !Float.isFinite(farFieldCutoffMultiplier) || farFieldCutoffMultiplier < 0.0F
                || !Float.isFinite(distantTerrainGainMultiplier) || distantTerrainGainMultiplier < 0.0F
                || !Float.isFinite(distantTerrainCutoffMultiplier) || distantTerrainCutoffMultiplier < 0.0F
                || !Double.isFinite(distantTerrainStrength) || distantTerrainStrength < 0.0
                || !Float.isFinite(airAbsorption) || airAbsorption < 0.0F) {
            issues.add(ValidationIssue.INVALID_FAR_FIELD_OR_AIR_VALUE);
        }

        // These sums over all non-null controls feed the two aggregate checks after the loops.
        // routeControlIdCounts feeds the duplicate and funded-id checks.
        double routeOwned = 0.0;
        double routeShares = 0.0;
        var routeControlIds = new ArrayList<String>();
        var routeControlIdCounts = new HashMap<String, Integer>();
        for (var route : routes) {
            if (route == null) {
                issues.add(ValidationIssue.NULL_ROUTE_CONTROL);
                continue;
            }
            // A null id is counted as "<null>", so it still takes part in multiset comparisons and
            // cannot break the immutable copies made for the evidence.
            String routeId = normalizedId(route.routeId());
            routeControlIds.add(routeId);
            routeControlIdCounts.merge(routeId, 1, Integer::sum);
            if (route.routeClass() == null) {
                issues.add(ValidationIssue.NULL_ROUTE_CLASS);
            }
            if (!finite(route.presentationPosition())) {
                issues.add(ValidationIssue.NONFINITE_ROUTE_POSITION);
            }
            // Cutoff and both band proxies must be finite and non-negative. Low-frequency gain,
            // owned fraction and portal share must lie within [0, 1], allowing the finiteUnit
            // tolerance.
            if (!Double.isFinite(route.cutoff()) || route.cutoff() < 0.0
                    || !finiteUnit(route.lowFrequencyGain())
                    || !Double.isFinite(route.lowBandPowerProxy())
                    || route.lowBandPowerProxy() < 0.0
                    || !Double.isFinite(route.highBandPowerProxy())
                    || route.highBandPowerProxy() < 0.0
                    || !finiteUnit(route.normalizedOwnedPower())
                    || !finiteUnit(route.normalizedPortalShare())) {
                issues.add(ValidationIssue.INVALID_ROUTE_CUTOFF_POWER_OR_SHARE);
            }
            if (recoveryAllocation != null) {
                // Finds the first allocator route with the same normalised id by scanning the
                // list, so the cost is the number of controls times the number of allocator
                // routes. A null entry in the allocator list would fail inside this lambda before
                // the null check further down.
                PropellerExposureRecovery.RoutePower allocated = recoveryAllocation
                        .routes().stream()
                        .filter(value -> normalizedId(value.routeId()).equals(routeId))
                        .findFirst().orElse(null);
                // A control that has an allocator counterpart must match its gain and band proxies
                // within EPSILON, and must match its portal-role and funding flags exactly. This
                // holds for controls built by finalizeDraft in owned mode.
                if (allocated != null
                        && (Math.abs(route.lowFrequencyGain()
                        - allocated.lowFrequencyGain()) > EPSILON
                        || Math.abs(route.lowBandPowerProxy()
                        - allocated.lowBandPowerProxy()) > EPSILON
                        || Math.abs(route.highBandPowerProxy()
                        - allocated.highBandPowerProxy()) > EPSILON
                        || route.physicalPortalRole() != allocated.physicalPortalRole()
                        || route.retainedFunding() != allocated.funded())) {
                    issues.add(ValidationIssue.ROUTE_SPECTRAL_EVIDENCE_MISMATCH);
                }
                // In owned mode, a control with no allocator counterpart must be completely inert:
                // both flags false and every power, share and proxy exactly zero. For example, a
                // leftover route with an owned fraction of 0.1 adds this issue.
                if (recoveryAllocation.transportOwned() && allocated == null
                        && (route.retainedFunding() || route.physicalPortalRole()
                        || route.normalizedOwnedPower() != 0.0
                        || route.normalizedPortalShare() != 0.0
                        || route.lowBandPowerProxy() != 0.0
                        || route.highBandPowerProxy() != 0.0)) {
                    issues.add(ValidationIssue.ROUTE_SPECTRAL_EVIDENCE_MISMATCH);
                }
            }
            routeOwned += route.normalizedOwnedPower();
            routeShares += route.normalizedPortalShare();
        }
        if (hasDuplicate(routeControlIdCounts)) {
            issues.add(ValidationIssue.DUPLICATE_ROUTE_CONTROL_IDS);
        }
        // All allocator ids are counted to detect duplicates. The funded subset is counted
        // separately because only funded routes must appear in the render plan, the selected
        // presentation and the controls.
        var allocatedRouteIds = new ArrayList<String>();
        var allocatedRouteIdCounts = new HashMap<String, Integer>();
        var fundedAllocatedRouteIds = new ArrayList<String>();
        var fundedAllocatedRouteIdCounts = new HashMap<String, Integer>();
        if (recoveryAllocation != null) {
            for (var route : recoveryAllocation.routes()) {
                if (route == null) {
                    issues.add(ValidationIssue.NULL_ALLOCATED_ROUTE);
                    continue;
                }
                String routeId = normalizedId(route.routeId());
                allocatedRouteIds.add(routeId);
                allocatedRouteIdCounts.merge(routeId, 1, Integer::sum);
                if (route.funded()) {
                    fundedAllocatedRouteIds.add(routeId);
                    fundedAllocatedRouteIdCounts.merge(routeId, 1, Integer::sum);
                }
            }
        }
        if (hasDuplicate(allocatedRouteIdCounts)) {
            issues.add(ValidationIssue.DUPLICATE_ALLOCATED_ROUTE_IDS);
        }

        // Every presentation route is counted, and only selected ones are collected for the
        // render-plan comparison. A null presentation route is reported as missing smoother state.
        var allPresentationRouteIds = new ArrayList<String>();
        var selectedPresentationRouteIds = new ArrayList<String>();
        var presentationIdCounts = new HashMap<String, Integer>();
        if (groupPresentation != null) {
            for (var route : groupPresentation.routes()) {
                if (route == null) {
                    issues.add(ValidationIssue.MISSING_ROUTE_SMOOTHER_STATE);
                    continue;
                }
                String routeId = normalizedId(route.routeId());
                allPresentationRouteIds.add(routeId);
                presentationIdCounts.merge(routeId, 1, Integer::sum);
                if (route.selected()) {
                    selectedPresentationRouteIds.add(routeId);
                }
                MultipathRouteSmoother.State state = route.state();
                // Smoother state must have finite, non-negative gain, cutoff and route air, and a
                // finite position.
                if (state == null) {
                    issues.add(ValidationIssue.MISSING_ROUTE_SMOOTHER_STATE);
                } else if (!Double.isFinite(state.gain()) || state.gain() < 0.0
                        || !Double.isFinite(state.cutoff()) || state.cutoff() < 0.0
                        || !Double.isFinite(state.routeAir()) || state.routeAir() < 0.0
                        || !finite(state.position())) {
                    issues.add(ValidationIssue.INVALID_PRESENTATION_STATE);
                }
            }
        }
        if (hasDuplicate(presentationIdCounts)) {
            issues.add(ValidationIssue.DUPLICATE_GROUP_PRESENTATION_ROUTE_IDS);
        }

        var renderPlanRouteIds = new ArrayList<String>();
        var renderPlanRouteIdCounts = new HashMap<String, Integer>();
        if (renderPlan != null) {
            for (var route : renderPlan.routes()) {
                // Render-plan routes without a candidate are reported and skipped, so they take no
                // part in the id comparisons.
                if (route == null || route.candidate() == null) {
                    issues.add(ValidationIssue.NULL_RENDER_PLAN_ROUTE);
                    continue;
                }
                String routeId = normalizedId(route.candidate().stableId());
                renderPlanRouteIds.add(routeId);
                renderPlanRouteIdCounts.merge(routeId, 1, Integer::sum);
            }
        }

        // The route fractions share the ownership target with the portal fraction, so their sum
        // may not exceed it. With portal 0.3 and routes of 0.2 and 0.15, the sum of 0.35 fails.
        if (routeOwned > normalizedPortalPower + EPSILON) {
            issues.add(ValidationIssue.ROUTE_OWNED_SUM_ABOVE_PORTAL_POWER);
        }
        // Shares are relative to portal power, so this check only applies when there is portal
        // power. With no portal power, every share was set to 0 in finalizeDraft.
        if (normalizedPortalPower > EPSILON
                && routeShares > 1.000_000_001D) {
            issues.add(ValidationIssue.ROUTE_SHARE_SUM_ABOVE_ONE);
        }

        // Compared as multisets: the same ids with the same counts in both. Map equality ignores
        // the different map types built here.
        Map<String, Integer> selectedPresentationIdCounts =
                multiplicities(selectedPresentationRouteIds);
        if (!selectedPresentationIdCounts.equals(renderPlanRouteIdCounts)) {
            issues.add(ValidationIssue.SELECTED_PRESENTATION_IDS_MISMATCH);
        }
        // All six differences are computed for the evidence. Only the funded-minus-controls
        // difference also takes part in a check.
        List<String> fundedAllocatorMissingFromRenderPlanIds =
                difference(fundedAllocatedRouteIdCounts, renderPlanRouteIdCounts);
        List<String> renderPlanMissingFromFundedAllocatorIds =
                difference(renderPlanRouteIdCounts, fundedAllocatedRouteIdCounts);
        List<String> fundedAllocatorMissingFromSelectedPresentationIds =
                difference(fundedAllocatedRouteIdCounts, selectedPresentationIdCounts);
        List<String> selectedPresentationMissingFromFundedAllocatorIds =
                difference(selectedPresentationIdCounts, fundedAllocatedRouteIdCounts);
        List<String> fundedAllocatorMissingFromRouteControlIds =
                difference(fundedAllocatedRouteIdCounts, routeControlIdCounts);
        List<String> routeControlMissingFromFundedAllocatorIds =
                difference(routeControlIdCounts, fundedAllocatedRouteIdCounts);
        // In owned mode the funded allocator multiset must equal both the render-plan multiset and
        // the selected-presentation multiset. Every funded id must also appear among the controls
        // at least as often. Extra unfunded controls are allowed here; they are policed by the
        // inert-route check above.
        if (recoveryAllocation != null && recoveryAllocation.transportOwned()
                && (!fundedAllocatedRouteIdCounts.equals(renderPlanRouteIdCounts)
                || !fundedAllocatedRouteIdCounts.equals(selectedPresentationIdCounts)
                || !fundedAllocatorMissingFromRouteControlIds.isEmpty())) {
            issues.add(ValidationIssue.ALLOCATED_ROUTE_IDS_MISMATCH);
        }

        // Returning the shared constant avoids building evidence for passing controls.
        if (issues.isEmpty()) {
            return ValidationResult.VALID;
        }
        // Order matches the ValidationEvidence components. The multiplicity maps are rebuilt from
        // the id lists, the allocator count maps are passed through, and the constructor copies
        // each map.
        return new ValidationResult(false, List.copyOf(issues),
                new ValidationEvidence(sorted(routeControlIds), sorted(renderPlanRouteIds),
                        sorted(allPresentationRouteIds),
                        sorted(selectedPresentationRouteIds), sorted(allocatedRouteIds),
                        multiplicities(routeControlIds), multiplicities(allPresentationRouteIds),
                        allocatedRouteIdCounts, sorted(fundedAllocatedRouteIds),
                        fundedAllocatedRouteIdCounts,
                        difference(selectedPresentationIdCounts, renderPlanRouteIdCounts),
                        difference(renderPlanRouteIdCounts, selectedPresentationIdCounts),
                        fundedAllocatorMissingFromRenderPlanIds,
                        renderPlanMissingFromFundedAllocatorIds,
                        fundedAllocatorMissingFromSelectedPresentationIds,
                        selectedPresentationMissingFromFundedAllocatorIds,
                        fundedAllocatorMissingFromRouteControlIds,
                        routeControlMissingFromFundedAllocatorIds,
                        routeTargetPositions(routes), routeMouthConstraintIds(routes),
                        normalizedDirectPower, normalizedPortalPower,
                        combinedPower, routeOwned, routeShares,
                        recoveryTarget == null ? null : recoveryTarget.targetGain(),
                        recoveryTarget == null ? null : recoveryTarget.targetCutoff(),
                        recoveryAllocation == null ? null : recoveryAllocation.targetPower(),
                        recoveryAllocation == null ? null
                                : recoveryAllocation.portalRecoveryPower(),
                        presentationEpoch,
                        groupPresentation == null ? 0L : groupPresentation.presentationEpoch()));
    }

    /**
     * Requires an allocation and a render plan. PropellerExposureRecovery must accept the plan's
     * candidates as physical. Every render-plan route must be a funded physical portal. Every
     * control that keeps funding must have the physical portal role, and every control that does
     * not keep funding must have an owned fraction and a share of exactly zero. An empty render
     * plan satisfies the render-route clause.
     */
    public boolean onlyPhysicalContributions() {
        return recoveryAllocation != null && renderPlan != null
                && PropellerExposureRecovery.onlyPhysicalContributions(recoveryAllocation,
                renderPlan.routes().stream().map(MultipathEngine.RenderRoute::candidate).toList())
                && renderPlan.routes().stream().allMatch(route -> route.physicalPortalRole()
                && route.retainedFunding())
                && routes.stream().allMatch(route -> route.retainedFunding()
                ? route.physicalPortalRole() : route.normalizedOwnedPower() == 0.0
                && route.normalizedPortalShare() == 0.0);
    }

    /**
     * Runs the full validate, with all its scans and multiset building, on every call.
     */
    boolean valid() { return validate().valid(); }

    /**
     * Keeps the Draft's exposure, target, allocation, direct visibility and far-field values. It
     * drops the render plan and the selected routes. The allocation is used only for its target
     * power. A null draft yields null.
     */
    static PropellerGroupTransportControl directOnly(Draft draft, long presentationEpoch) {
        if (draft == null) return null;
        return directOnly(draft.exposureResolution(), draft.recoveryTarget(),
                draft.recoveryAllocation(), draft.finalDirectVisibility(),
                draft.environmentalDirectGain(), draft.environmentalDirectCutoff(),
                draft.farFieldGainMultiplier(), draft.farFieldCutoffMultiplier(),
                draft.distantTerrainGainMultiplier(), draft.distantTerrainCutoffMultiplier(),
                draft.distantTerrainStrength(), draft.airAbsorption(), presentationEpoch);
    }

    /**
     * Fallback built from an epoch snapshot when transport failed. The baseline gain and cutoff
     * are sanitized, and a missing baseline gives zero for both. The target uses those values as
     * both blocked and target values with zero exposure. Exposure is resolved from zeros, there is
     * no allocation, far-field multipliers are 1, and distant strength is 0.
     */
    public static PropellerGroupTransportControl directOnly(
            PropellerGroupControlEpoch.ControlSnapshot snapshot, float baseAirAbsorption,
            long presentationEpoch) {
        if (snapshot == null) return null;
        var baseline = snapshot.environmentalDirectBaseline();
        float gain = baseline == null ? 0.0F : finiteNonNegative(baseline.gain());
        float cutoff = baseline == null ? 0.0F : finiteNonNegative(baseline.cutoff());
        var target = new PropellerExposureRecovery.RecoveryTarget(
                gain, cutoff, gain, cutoff, 0.0,
                "transport_failure_direct_only");
        return directOnly(PropellerExposureRecovery.resolveEffectiveExposure(
                        0.0, 0.0, List.of()), target, null,
                snapshot.directVisibility(), gain, cutoff, 1.0F, 1.0F, 1.0F, 1.0F, 0.0,
                baseAirAbsorption, presentationEpoch);
    }

    /**
     * Direct power is the square of the sanitized gain. For example, gain 0.5 gives power 0.25. If
     * the allocation's target is 0.4, the target power is 0.4 and both recoverable-power arguments
     * are 0.15. The new allocation has no routes, and its mode string is the same as the
     * control's.
     */
    private static PropellerGroupTransportControl directOnly(
            PropellerExposureRecovery.RecoveryExposureResolution exposure,
            PropellerExposureRecovery.RecoveryTarget target,
            PropellerExposureRecovery.RecoveryAllocation allocation,
            PropellerLargeEmitterOcclusion.Result visibility,
            float directGain, float directCutoff, float farGain, float farCutoff,
            float distantGain, float distantCutoff, double distantStrength, float air,
            long presentationEpoch) {
        float safeGain = finiteNonNegative(directGain);
        float safeCutoff = finiteNonNegative(directCutoff);
        double directPower = safeGain * safeGain;
        // A missing target is replaced by one whose blocked and target values equal the sanitized
        // direct values.
        var safeTarget = target == null
                ? new PropellerExposureRecovery.RecoveryTarget(
                safeGain, safeCutoff, safeGain, safeCutoff, 0.0,
                "transport_failure_direct_only") : target;
        // The target power is never below the direct power, so the differences passed below are
        // non-negative even without the max.
        double targetPower = Math.max(directPower,
                finiteNonNegative(allocation == null ? directPower : allocation.targetPower()));
        var safeAllocation = new PropellerExposureRecovery.RecoveryAllocation(
                safeGain, safeCutoff, safeTarget.blockedGain(), safeTarget.blockedCutoff(),
                Math.max(safeGain, safeTarget.targetGain()),
                Math.max(safeCutoff, safeTarget.targetCutoff()),
                safeTarget.effectiveExposure(), directPower, targetPower,
                Math.max(0.0, targetPower - directPower),
                Math.max(0.0, targetPower - directPower), 0.0, List.of(),
                "transport_failure_direct_only", false, false, true);
        // The render plan comes from MultipathEngine.allocate, fed the sanitized gain and direct
        // power and no portal energy.
        var plan = MultipathEngine.allocate(null, safeGain, directPower, 0.0);
        // Clamping to at least 1 keeps validate from reporting an invalid epoch.
        long epoch = Math.max(1L, presentationEpoch);
        // The direct fraction is 1 whenever any gain remains, and 0 otherwise. There is no portal
        // fraction and there are no routes. An empty GroupPresentation with the same epoch is
        // attached, so the presentation checks in validate pass. A non-finite distant strength
        // becomes 0, and the fingerprint is 0.
        return new PropellerGroupTransportControl(epoch,
                "transport_failure_direct_only", false,
                safeGain > 0.0F ? 1.0 : 0.0, 0.0, List.of(),
                new MultipathAudioRenderer.GroupPresentation(epoch, List.of()),
                safeGain, safeCutoff, exposure == null
                ? PropellerExposureRecovery.resolveEffectiveExposure(0.0, 0.0, List.of())
                : exposure, safeTarget, safeAllocation, plan, visibility,
                finiteNonNegative(farGain), finiteNonNegative(farCutoff),
                finiteNonNegative(distantGain), finiteNonNegative(distantCutoff),
                Double.isFinite(distantStrength) ? distantStrength : 0.0,
                finiteNonNegative(air), 0L);
    }

    /**
     * Captures only mode and each route's id, class, position and cutoff. Two controls that differ
     * only in power fractions or spectral values have equal signatures.
     */
    PresentationSignature presentationSignature() {
        return new PresentationSignature(mode, routes.stream().map(route -> new
                PresentationRoute(route.routeId(), route.routeClass(),
                route.presentationPosition(), route.cutoff())).toList());
    }

    /**
     * Copy that differs only in the stored fingerprint.
     */
    PropellerGroupTransportControl withFingerprint(long value) {
        return new PropellerGroupTransportControl(presentationEpoch, mode, transportOwned,
                normalizedDirectPower, normalizedPortalPower, routes,
                groupPresentation, environmentalDirectGain, environmentalDirectCutoff,
                exposureResolution, recoveryTarget, recoveryAllocation, renderPlan,
                finalDirectVisibility, farFieldGainMultiplier, farFieldCutoffMultiplier,
                distantTerrainGainMultiplier, distantTerrainCutoffMultiplier,
                distantTerrainStrength, airAbsorption, value);
    }

    /**
     * Copy that attaches or replaces the group presentation while keeping everything else,
     * including the stored fingerprint. A control from finalizeDraft needs this before it can pass
     * validate.
     */
    PropellerGroupTransportControl withGroupPresentation(
            MultipathAudioRenderer.GroupPresentation value) {
        return new PropellerGroupTransportControl(presentationEpoch, mode, transportOwned,
                normalizedDirectPower, normalizedPortalPower, routes, value,
                environmentalDirectGain, environmentalDirectCutoff,
                exposureResolution, recoveryTarget, recoveryAllocation, renderPlan,
                finalDirectVisibility, farFieldGainMultiplier, farFieldCutoffMultiplier,
                distantTerrainGainMultiplier, distantTerrainCutoffMultiplier,
                distantTerrainStrength, airAbsorption, fingerprint);
    }

    /**
     * Hashes mode, ownership, the group fractions, direct gain and cutoff, every route control in
     * order, and, when present, the presentation epoch and each presentation route's selection and
     * smoother state. Recovery evidence, far-field values, air and the control's own epoch are not
     * hashed. Reordering routes changes the result. A null route class or smoother state would
     * throw here, so call this only after validate passes.
     */
    long deterministicFingerprint() {
        long hash = 0xCBF29CE484222325L;
        hash = mix(hash, mode); hash = mix(hash, transportOwned ? 1L : 0L);
        hash = mix(hash, normalizedDirectPower); hash = mix(hash, normalizedPortalPower);
        hash = mix(hash, environmentalDirectGain); hash = mix(hash, environmentalDirectCutoff);
        // Each route value is folded in sequence, so the hash depends on both values and order.
        for (var c : routes) {
            hash = mix(hash, c.routeId()); hash = mix(hash, c.routeClass().ordinal());
            hash = mix(hash, c.presentationPosition().x); hash = mix(hash, c.presentationPosition().y);
            hash = mix(hash, c.presentationPosition().z); hash = mix(hash, c.cutoff());
            hash = mix(hash, c.normalizedOwnedPower()); hash = mix(hash, c.normalizedPortalShare());
            hash = mix(hash, c.lowFrequencyGain());
            hash = mix(hash, c.lowBandPowerProxy());
            hash = mix(hash, c.highBandPowerProxy());
            hash = mix(hash, c.physicalPortalRole() ? 1L : 0L);
            hash = mix(hash, c.retainedFunding() ? 1L : 0L);
        }
        if (groupPresentation != null) {
            hash = mix(hash, groupPresentation.presentationEpoch());
            for (var r : groupPresentation.routes()) {
                hash = mix(hash, r.routeId()); hash = mix(hash, r.selected() ? 1L : 0L);
                hash = mix(hash, r.state().gain()); hash = mix(hash, r.state().cutoff());
                hash = mix(hash, r.state().routeAir());
                hash = mix(hash, r.state().position().x); hash = mix(hash, r.state().position().y);
                hash = mix(hash, r.state().position().z);
            }
        }
        return hash;
    }

    /**
     * With a physical transfer, only the direct gain and cutoff are replaced by the transfer body
     * sampled at this time, and the powers and plan are kept. Without a transfer, sampling is
     * delegated to atDirectTime.
     */
    public PropellerGroupTransportControl atPresentationTime(long nowNanos) {
        if (groupPresentation != null && groupPresentation.transfer() != null) {
            var body = groupPresentation.bodyAt(nowNanos);
            return new PropellerGroupTransportControl(presentationEpoch, mode,
                    transportOwned, normalizedDirectPower, normalizedPortalPower,
                    routes, groupPresentation, body.gain(), body.cutoff(),
                    exposureResolution, recoveryTarget, recoveryAllocation,
                    renderPlan, finalDirectVisibility, farFieldGainMultiplier,
                    farFieldCutoffMultiplier, distantTerrainGainMultiplier,
                    distantTerrainCutoffMultiplier, distantTerrainStrength,
                    airAbsorption, fingerprint);
        }
        return atDirectTime(nowNanos);
    }

    /**
     * Samples a direct-only presentation body and rebuilds the allocation, energy and plan around
     * it. Controls without a presentation or a direct body are returned unchanged.
     */
    public PropellerGroupTransportControl atDirectTime(long nowNanos) {
        // Transfer presentations must be sampled through atPresentationTime, which reads the body
        // and the powers together.
        if (groupPresentation != null && groupPresentation.transfer() != null) {
            throw new IllegalStateException(
                    "physical transfer requires paired presentation sampling");
        }
        if (groupPresentation == null || groupPresentation.direct() == null) return this;
        // A direct body is only valid for a plan without routes, because the rebuilt plan below
        // discards all routes.
        if (!renderPlan.routes().isEmpty()) {
            throw new IllegalStateException("direct-only sample has routes");
        }
        // The sampled gain and cutoff go through enforceDirectOnlyPresentation, which returns the
        // adjusted allocation whose values define the new direct gain, power and cutoff.
        var body = groupPresentation.direct().at(nowNanos);
        var adjusted = PropellerExposureRecovery.enforceDirectOnlyPresentation(
                recoveryAllocation, body.gain(), body.cutoff());
        float gain = adjusted.directGain();
        double power = adjusted.finalDirectPower();
        var oldAllocation = renderPlan.energy();
        // The rebuilt energy keeps the old cap, limits the old reserved direct energy to the new
        // power and has no routes. For example, an old reservation of 0.2 with a new power of 0.09
        // becomes 0.09.
        var energy = new MultipathEnergyAllocator.Allocation(
                gain, power, Math.min(oldAllocation.reservedDirectEnergy(), power),
                0.0, power, oldAllocation.energyCap(), List.of());
        var plan = new MultipathEngine.RenderPlan(energy, List.of(),
                renderPlan.commonBaseline(), renderPlan.downstreamCommonScalar(),
                renderPlan.structuralDirectInput(), gain, gain, 0.0, 0.0,
                renderPlan.monitorMode());
        // The direct fraction is recomputed against the adjusted target power. For example, power
        // 0.09 against target 0.36 gives 0.25. A zero target gives 0, and the portal fraction is
        // always 0.
        return new PropellerGroupTransportControl(presentationEpoch, mode, transportOwned,
                adjusted.targetPower() > EPSILON ? power / adjusted.targetPower() : 0.0,
                0.0, routes, groupPresentation, gain, adjusted.directCutoff(),
                exposureResolution, recoveryTarget, adjusted, plan, finalDirectVisibility,
                farFieldGainMultiplier, farFieldCutoffMultiplier,
                distantTerrainGainMultiplier, distantTerrainCutoffMultiplier,
                distantTerrainStrength, airAbsorption, fingerprint);
    }

    /**
     * Non-finite or negative authored power becomes 0. Otherwise each fraction is multiplied by
     * it. For example, authored 2.0 with a direct fraction of 0.5 gives direct power 1.0, and a
     * route fraction of 0.1 gives 0.2.
     */
    public LayerPower applyToAuthoredPower(double authoredPower) {
        double scale = finiteNonNegative(authoredPower);
        return new LayerPower(scale * normalizedDirectPower,
                scale * normalizedPortalPower,
                routes.stream().map(route -> new LayerRoutePower(route.routeId(),
                        scale * route.normalizedOwnedPower())).toList());
    }


    /**
     * Per-route output. normalizedOwnedPower is a fraction of the group's ownership target, while
     * normalizedPortalShare is a fraction of the portal power. The spectral proxies and flags must
     * equal the allocator's route values whenever the allocator has this id.
     */
    public record RouteControl(String routeId, MultipathRouteSearch.RouteClass routeClass, Vec3 presentationPosition,
                               double cutoff, double normalizedOwnedPower,
                               double normalizedPortalShare, @Nullable String mouthConstraintStructuralId,
                               double lowFrequencyGain, double lowBandPowerProxy,
                               double highBandPowerProxy, boolean physicalPortalRole,
                               boolean retainedFunding) {
        /**
         * Fills the spectral fields from the owned fraction: low-frequency gain 1, low-band proxy
         * equal to the fraction, high-band proxy fraction × cutoff², no portal role, and funded
         * only above EPSILON. For example, a fraction of 0.2 with cutoff 0.5 gives a high-band
         * proxy of 0.05.
         */
        public RouteControl(String routeId, MultipathRouteSearch.RouteClass routeClass,
                            Vec3 presentationPosition, double cutoff,
                            double normalizedOwnedPower, double normalizedPortalShare,
                            @Nullable String mouthConstraintStructuralId) {
            this(routeId, routeClass, presentationPosition, cutoff, normalizedOwnedPower,
                    normalizedPortalShare, mouthConstraintStructuralId, 1.0,
                    normalizedOwnedPower, normalizedOwnedPower * cutoff * cutoff,
                    false, normalizedOwnedPower > EPSILON);
        }
    }
    /**
     * The route list is copied, so later changes to the caller's list cannot alter a stored
     * signature.
     */
    record PresentationSignature(String mode, List<PresentationRoute> routes) {
        PresentationSignature { routes = List.copyOf(routes); }
    }
    private record PresentationRoute(String routeId, MultipathRouteSearch.RouteClass routeClass,
                                     Vec3 position, double cutoff) {}
    /**
     * Absolute powers produced by applyToAuthoredPower, with one route entry per control in
     * control order.
     */
    public record LayerPower(double directPower, double portalPower, List<LayerRoutePower> routes) {
        public LayerPower { routes = List.copyOf(routes); }
    }
    public record LayerRoutePower(String routeId, double power) {}
    /**
     * Input bundle for finalizeDraft and directOnly. selectedRoutes decides which route controls
     * are built and in what order. The allocation and the plan supply powers, and the remaining
     * values are copied into the control.
     */
    public record Draft(
            PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
            PropellerExposureRecovery.RecoveryTarget recoveryTarget,
            PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
            MultipathEngine.RenderPlan renderPlan,
            List<MultipathRouteSearch.Candidate> selectedRoutes,
            PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
            float environmentalDirectGain, float environmentalDirectCutoff,
            float farFieldGainMultiplier, float farFieldCutoffMultiplier,
            float distantTerrainGainMultiplier, float distantTerrainCutoffMultiplier,
            double distantTerrainStrength, float airAbsorption,
            int presentationAttackMillis, int presentationReleaseMillis,
            @Nullable PropellerDirectClearingResponse.TonalExposure directClearing,
            @Nullable MultipathAudioRenderer.PhysicalTransfer physicalTransfer) {
        /**
         * A null route list becomes empty. Attack and release times below 1 are raised to 1.
         */
        public Draft {
            selectedRoutes = List.copyOf(selectedRoutes == null ? List.of() : selectedRoutes);
            presentationAttackMillis = Math.max(1, presentationAttackMillis);
            presentationReleaseMillis = Math.max(1, presentationReleaseMillis);
        }
        /**
         * Overload that leaves the physical transfer null.
         */
        public Draft(
                PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
                PropellerExposureRecovery.RecoveryTarget recoveryTarget,
                PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
                MultipathEngine.RenderPlan renderPlan,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
                float environmentalDirectGain, float environmentalDirectCutoff,
                float farFieldGainMultiplier, float farFieldCutoffMultiplier,
                float distantTerrainGainMultiplier,
                float distantTerrainCutoffMultiplier,
                double distantTerrainStrength, float airAbsorption,
                int presentationAttackMillis, int presentationReleaseMillis,
                @Nullable PropellerDirectClearingResponse.TonalExposure directClearing) {
            this(exposureResolution, recoveryTarget, recoveryAllocation, renderPlan,
                    selectedRoutes, finalDirectVisibility, environmentalDirectGain,
                    environmentalDirectCutoff, farFieldGainMultiplier,
                    farFieldCutoffMultiplier, distantTerrainGainMultiplier,
                    distantTerrainCutoffMultiplier, distantTerrainStrength,
                    airAbsorption, presentationAttackMillis, presentationReleaseMillis,
                    directClearing, null);
        }
        /**
         * Overload that also leaves the direct-clearing exposure null.
         */
        public Draft(
                PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
                PropellerExposureRecovery.RecoveryTarget recoveryTarget,
                PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
                MultipathEngine.RenderPlan renderPlan,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
                float environmentalDirectGain, float environmentalDirectCutoff,
                float farFieldGainMultiplier, float farFieldCutoffMultiplier,
                float distantTerrainGainMultiplier,
                float distantTerrainCutoffMultiplier,
                double distantTerrainStrength, float airAbsorption,
                int presentationAttackMillis, int presentationReleaseMillis) {
            this(exposureResolution, recoveryTarget, recoveryAllocation, renderPlan,
                    selectedRoutes, finalDirectVisibility, environmentalDirectGain,
                    environmentalDirectCutoff, farFieldGainMultiplier,
                    farFieldCutoffMultiplier, distantTerrainGainMultiplier,
                    distantTerrainCutoffMultiplier, distantTerrainStrength,
                    airAbsorption, presentationAttackMillis, presentationReleaseMillis,
                    null);
        }
        /**
         * Overload that uses an attack of 75 and a release of 150.
         */
        public Draft(
                PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
                PropellerExposureRecovery.RecoveryTarget recoveryTarget,
                PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
                MultipathEngine.RenderPlan renderPlan,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
                float environmentalDirectGain, float environmentalDirectCutoff,
                float farFieldGainMultiplier, float farFieldCutoffMultiplier,
                float distantTerrainGainMultiplier,
                float distantTerrainCutoffMultiplier,
                double distantTerrainStrength, float airAbsorption) {
            this(exposureResolution, recoveryTarget, recoveryAllocation, renderPlan,
                    selectedRoutes, finalDirectVisibility, environmentalDirectGain,
                    environmentalDirectCutoff, farFieldGainMultiplier,
                    farFieldCutoffMultiplier, distantTerrainGainMultiplier,
                    distantTerrainCutoffMultiplier, distantTerrainStrength,
                    airAbsorption, 75, 150);
        }
    }

    /**
     * True only for finite power above EPSILON.
     */
    private static boolean isFundedAllocation(double power) {
        return Double.isFinite(power) && power > EPSILON;
    }
    /**
     * Accepts [0, 1] with the same 1e-9 upper slack used for the combined-power and share-sum
     * checks. NaN and infinities fail.
     */
    private static boolean finiteUnit(double value) { return Double.isFinite(value) && value >= 0.0 && value <= 1.000_000_001D; }
    private static boolean finite(@Nullable Vec3 v) { return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
    /**
     * NaN and infinities become 0, and negatives are raised to 0, so the result can always be used
     * as a power or a divisor guard.
     */
    private static double finiteNonNegative(double v) { return Double.isFinite(v) ? Math.max(0.0, v) : 0.0; }
    private static float finiteNonNegative(float v) { return Float.isFinite(v) ? Math.max(0.0F, v) : 0.0F; }
    /**
     * Substitutes a fixed placeholder for null ids so they can be counted, sorted and stored in
     * immutable collections.
     */
    private static String normalizedId(String value) {
        return value == null ? "<null>" : value;
    }
    /**
     * True when any id was counted more than once.
     */
    private static boolean hasDuplicate(Map<String, Integer> counts) {
        return counts.values().stream().anyMatch(count ->
                count != null && count > 1);
    }
    /**
     * Counts each normalised value. The returned map is an immutable copy, so its iteration order
     * is unspecified.
     */
    private static Map<String, Integer> multiplicities(List<String> values) {
        var counts = new java.util.TreeMap<String, Integer>();
        for (String value : values) counts.merge(normalizedId(value), 1, Integer::sum);
        return Map.copyOf(counts);
    }
    /**
     * Normalises, sorts and keeps only the first 64 ids, which bounds the evidence size.
     */
    private static List<String> sorted(List<String> values) {
        return values.stream().map(PropellerGroupTransportControl::normalizedId).sorted()
                .limit(64L).toList();
    }
    /**
     * Multiset difference in key order: each key is repeated as many times as first's count
     * exceeds second's. For example, first {a:2, b:1} and second {a:1} gives [a, b]. The output
     * stops at 64 entries.
     */
    private static List<String> difference(Map<String, Integer> first,
                                           Map<String, Integer> second) {
        var result = new ArrayList<String>();
        for (var entry : new java.util.TreeMap<>(first).entrySet()) {
            int missing = Math.max(0,
                    entry.getValue() - second.getOrDefault(entry.getKey(), 0));
            for (int i = 0; i < missing && result.size()
                    < 64; i++) {
                result.add(entry.getKey());
            }
        }
        return List.copyOf(result);
    }
    /**
     * Keeps the first finite position per normalised id and skips null or non-finite routes. It
     * stops adding once 64 ids are stored.
     */
    private static Map<String, List<Double>> routeTargetPositions(
            List<RouteControl> routes) {
        var positions = new java.util.TreeMap<String, List<Double>>();
        for (var route : routes) {
            if (route == null || !finite(route.presentationPosition())
                    || positions.size() >= 64) continue;
            var p = route.presentationPosition();
            positions.putIfAbsent(normalizedId(route.routeId()),
                    List.of(p.x, p.y, p.z));
        }
        return Map.copyOf(positions);
    }
    /**
     * Keeps the first mouth-constraint id per route id and skips routes without one, so no null
     * value reaches Map.copyOf. It is capped at 64 entries.
     */
    private static Map<String, String> routeMouthConstraintIds(
            List<RouteControl> routes) {
        var ids = new java.util.TreeMap<String, String>();
        for (var route : routes) {
            if (route == null || route.mouthConstraintStructuralId() == null
                    || ids.size() >= 64) continue;
            ids.putIfAbsent(normalizedId(route.routeId()),
                    route.mouthConstraintStructuralId());
        }
        return Map.copyOf(ids);
    }
    // FNV-1a style mixing over whole values
    private static long mix(long h, String value) { return mix(h, value == null ? 0L : value.hashCode()); }
    /**
     * The float is mixed through its raw int bits, widened to long, so 0.0F and -0.0F hash
     * differently.
     */
    private static long mix(long h, float value) { return mix(h, Float.floatToIntBits(value)); }
    /**
     * The double is mixed through Double.doubleToLongBits, which collapses every NaN to one
     * pattern but keeps the sign of zero.
     */
    private static long mix(long h, double value) { return mix(h, Double.doubleToLongBits(value)); }
    /**
     * XORs the value in and then multiplies by the fixed prime. Overflow wraps, as Java long
     * arithmetic always does.
     */
    private static long mix(long h, long value) { return (h ^ value) * 0x100000001B3L; }
}
