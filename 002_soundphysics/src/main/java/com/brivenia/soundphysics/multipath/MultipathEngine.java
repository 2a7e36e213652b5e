/*
 * Runs multipath route evaluation for each sound group and turns the chosen routes into render
 * gains. evaluate keeps one GroupState per group id in a shared concurrent map and holds that
 * state's lock for the whole evaluation. Under the lock it resolves the listener anchor, qualifies
 * remembered physical apertures, runs a broad search only when needed, reconciles canonical
 * aperture lineages, validates inventory entries, and then picks routes with hysteresis or holds
 * earlier ones under probation. A selection becomes pending funding until confirmFundedRoute
 * promotes it; only confirmed routes can later be held through an empty result. allocate and
 * allocateExteriorRecovery split energy between the direct path and those routes, and clear resets
 * every cache and counter.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathEngine {
   /**
    * Upper bound on the size of GROUPS. pruneIfNeeded evicts the least recently touched groups
    * once an evaluation pushes the count past it.
    */
   private static final int MAX_TRACKED_GROUPS = 256;
   /**
    * Cap on the canonical aperture lineages kept per group. Lineages for apertures seen in the
    * current search are stored first, and unmatched older lineages only fill the slots that remain
    * under this cap.
    */
   private static final int MAX_RETAINED_APERTURE_LINEAGES = 16;
   /**
    * A lineage without physical geometry survives this many consecutive unmatched evaluations.
    * With 1 it is kept after its first miss and dropped at the second; lineages with physical
    * geometry are not removed by this rule.
    */
   private static final int MAX_PASSIVE_LEGACY_LINEAGE_MISSES = 1;
   /**
    * Probation lasts at most 350 ms. A held selection whose deadline has passed is released with a
    * timeout outcome rather than a second-miss outcome.
    */
   private static final long PROBATION_MAX_NANOS = 350_000_000L;
   /**
    * Floor for the visible fraction in the aperture coverage ratio inside allocate, so a route
    * with zero visible fraction does not divide by zero.
    */
   private static final double COVERAGE_EPSILON = 1.0E-12;
   /**
    * Per-group state keyed by the eligibility group id. The map itself is concurrent; reads and
    * writes of a GroupState's fields in this class happen inside synchronized(state).
    */
   private static final ConcurrentMap<String, MultipathEngine.GroupState> GROUPS = new ConcurrentHashMap<>();
   /**
    * Canonical lineage counters: apertures given a fresh id, apertures that reused a predecessor's
    * id, and apertures marked ambiguous. canonicalLineageCounters reports them and clear sets them
    * to zero.
    */
   private static final AtomicLong CANONICAL_LINEAGES_NEW = new AtomicLong();
   private static final AtomicLong CANONICAL_LINEAGES_REUSED = new AtomicLong();
   private static final AtomicLong CANONICAL_LINEAGES_AMBIGUOUS = new AtomicLong();
   /**
    * Physical validation and legacy suppression counters, raised by
    * recordPhysicalValidationCounters once per evaluation and read through
    * physicalLineageCounters.
    */
   private static final AtomicLong PHYSICAL_VALID_REUSES = new AtomicLong();
   private static final AtomicLong PHYSICAL_CONFIRMED_RESIZES = new AtomicLong();
   private static final AtomicLong PHYSICAL_INCOMPLETE_REVALIDATIONS = new AtomicLong();
   private static final AtomicLong PHYSICAL_CONFIRMED_CLOSURES = new AtomicLong();
   private static final AtomicLong PHYSICAL_ENDPOINT_EXITS = new AtomicLong();
   private static final AtomicLong PHYSICAL_HARD_LOSSES = new AtomicLong();
   private static final AtomicLong LEGACY_ACTIVE_SUPPRESSIONS = new AtomicLong();
   private static final AtomicLong LEGACY_CLOSED_SUPPRESSIONS = new AtomicLong();
   /**
    * One counter per eligibility reason. The static initializer puts an AtomicLong for every
    * reason before any call can run, so the get in evaluate always finds a counter; afterwards
    * only the counter values change, never the map's keys.
    */
   private static final EnumMap<MultipathEligibilityPolicy.Reason, AtomicLong> ELIGIBILITY_COUNTS =
           new EnumMap<>(MultipathEligibilityPolicy.Reason.class);

   private MultipathEngine() {
   }

   /**
    * Production entry point: uses the shared structural cache and does not ask the finite portal
    * search to prefer an ambiguity stop.
    */
   public static MultipathEngine.Evaluation evaluate(MultipathEngine.Request request) {
      return evaluate(request, false, false);
   }

   /**
    * Same pipeline as evaluate, but with a fresh structural work session, so no structural entries
    * are read from or stored in the shared cache.
    */
   static MultipathEngine.Evaluation evaluateFreshForTests(MultipathEngine.Request request) {
      return evaluate(request, true, false);
   }

   /**
    * Runs a broad route search limited to the nodes left in the ledger after known-physical
    * qualification. The visited nodes are charged to the ledger, and the result is credited with
    * the nodes spent earlier, so its totals cover the whole evaluation against the original
    * maxNodes. Example: maxNodes 1000 and qualification used 300, so the search runs with a cap of
    * 700; if it visits 500, the ledger reaches 800 and 300 extra expanded nodes are added to the
    * result.
    */
   private static MultipathRouteSearch.SearchResult searchWithRemainingNodeAuthority(
           MultipathRouteSearch.Request request,
           ListenerGeometryAnchorResolver.Resolution listenerAnchor,
           MultipathStructuralTopologyCache.WorkSession structuralWork,
           MultipathRouteSearch.NodeWorkLedger nodeLedger
   ) {
      int remaining = nodeLedger.remaining();
      // With no nodes left the search is skipped and reported as an EMPTY_BUDGET outcome with zero
      // elapsed time and zero visited nodes.
      if (remaining == 0) {
         return MultipathRouteSearch.SearchResult.empty(0L, MultipathRouteSearch.Outcome.EMPTY_BUDGET);
      } else {
         MultipathRouteSearch.SearchResult broad =
                 MultipathRouteSearch.search(
                         MultipathRouteSearch.withMaxNodes(request, remaining),
                         listenerAnchor,
                         structuralWork
                 );
         nodeLedger.consume(broad.visitedNodes());
         return broad.withAdditionalExpandedNodes(nodeLedger.used() - broad.visitedNodes(), request.settings().maxNodes());
      }
   }

   /**
    * Entry point that is the same as evaluate except that it passes preferAmbiguityStop to the
    * finite portal search.
    */
   public static MultipathEngine.Evaluation evaluatePublished(MultipathEngine.Request request) {
      return evaluate(request, false, true);
   }

   /**
    * Central per-group pipeline. Ineligible requests return at once without creating a group.
    * Otherwise the group's state is created on first use and locked for the whole evaluation, so
    * concurrent calls for one group run one after another while different groups proceed in
    * parallel. The steps run in a fixed order: anchor resolution, physical qualification or finite
    * portal search, optional broad discovery, lineage reconciliation, physical validation,
    * inventory merge, selection or probation, and finally state and diagnostics updates. Group
    * pruning runs after the lock is released.
    */
   private static MultipathEngine.Evaluation evaluate(
           MultipathEngine.Request request, boolean bypassStructuralStorage, boolean preferAmbiguityStop
   ) {
      // Counted before the eligibility check, so ineligible reasons are tallied as well.
      ELIGIBILITY_COUNTS.get(request.eligibility().reason()).incrementAndGet();
      if (!request.eligibility().eligible()) {
         return MultipathEngine.Evaluation.ineligible(request.eligibility());
      } else {
         MultipathEngine.GroupState state =
                 GROUPS.computeIfAbsent(request.eligibility().groupId(), ignored -> new MultipathEngine.GroupState());
         MultipathEngine.Evaluation evaluation;
         synchronized (state) {
            MultipathRouteSearch.Request searchRequest = request.searchRequest();
            // A fresh session when bypassing storage; otherwise the shared cache keyed by the
            // scene, its topology version and this group id.
            MultipathStructuralTopologyCache.WorkSession structuralWork = bypassStructuralStorage
                    ? MultipathStructuralTopologyCache.fresh(
                    searchRequest.scene(),
                    request.sceneTopologyVersion()
            )
                    : MultipathStructuralTopologyCache.shared(
                    searchRequest.scene(),
                    request.sceneTopologyVersion(),
                    request.eligibility().groupId()
            );
            // The last confirmed funding, when present, is the reference for the relative pose
            // check; without it the last raw search and the signature stored after it are used
            // instead.
            MultipathEngine.FundedSelection fundedAuthority = state.lastFunded;
            MultipathRouteSearch.SearchResult authoritySearch = fundedAuthority == null ? state.lastSearch : fundedAuthority.search();
            // Recompute the relative pose signature over the spaces the reference search touched,
            // using the current scene, so it can be compared with the signature recorded when that
            // search was taken.
            long priorRelativePose = authoritySearch == null
                    ? 0L
                    : searchRequest.scene().relativePoseSignature(authoritySearch.participatingSpaces());
            long recordedRelativePose = fundedAuthority == null ? state.relativePoseSignature : fundedAuthority.authority().relativePoseSignature();
            // Only pose-sensitive reference searches are invalidated by relative movement; on a
            // group's first evaluation there is no reference search and this is false.
            boolean relativePoseInvalidated =
                    authoritySearch != null && authoritySearch.poseSensitive() && recordedRelativePose != priorRelativePose;
            // Anchor resolution is timed on its own; the difference is clamped at zero before it
            // is attached to the search result.
            long anchorStarted = System.nanoTime();
            // Passes the anchor hint saved at the end of the previous evaluation together with the
            // current topology version and structural session.
            ListenerGeometryAnchorResolver.Resolution listenerAnchor = ListenerGeometryAnchorResolver.resolve(
                    searchRequest.scene(),
                    request.listenerPosition(),
                    state.listenerAnchorHint,
                    request.sceneTopologyVersion(),
                    structuralWork
            );
            long anchorNanos = Math.max(0L, System.nanoTime() - anchorStarted);
            // A topology change only counts as invalidation once a previous search exists for this
            // group.
            boolean topologyInvalidated = state.lastSearch != null && state.topologyVersion != request.sceneTopologyVersion();
            // One node budget shared by known-physical qualification and any broad discovery that
            // follows it.
            MultipathRouteSearch.NodeWorkLedger nodeLedger = new MultipathRouteSearch.NodeWorkLedger(searchRequest.settings().maxNodes());
            // In production qualification mode the finite portal runtime produces the search, and
            // the physical inventory, broad discovery, lineage reconciliation and physical
            // validation are all skipped.
            boolean finiteAuthority = MultipathRouteSearch.usesProductionQualification(searchRequest.qualificationMode());
            // Outside finite mode, qualification checks the group's physical inventory first and
            // charges its node work to the shared ledger.
            MultipathRouteSearch.KnownPhysicalQualification knownPhysical = finiteAuthority
                    ? MultipathRouteSearch.KnownPhysicalQualification.none()
                    : MultipathRouteSearch.qualifyKnownPhysical(
                    searchRequest,
                    listenerAnchor,
                    structuralWork,
                    state.physicalInventory,
                    nodeLedger
            );
            // Finite mode takes the runtime's result directly; otherwise the qualification's
            // search, which may be null when qualification produced none.
            MultipathRouteSearch.SearchResult search = finiteAuthority
                    ? FinitePortalRuntime.search(searchRequest, listenerAnchor, preferAmbiguityStop)
                    : knownPhysical.search();
            MultipathRouteSearch.SearchResult discovery = null;
            // Any lineage needing a successor probe forces broad discovery, because
            // resolvePhysicalValidation hands the discovery result to the successor probe.
            boolean successorRevalidation = !knownPhysical.revalidationRequiredLineageIds().isEmpty();
            // After a topology change even an authoritative inventory result is supplemented by a
            // broad search, which is then combined with it.
            boolean additiveRequired =
                    topologyInvalidated && knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.AUTHORITATIVE;
            // Broad search is required when qualification found no inventory status at all, when a
            // successor must be revalidated, or for the additive case above.
            boolean broadRequired = knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.NONE
                    || successorRevalidation
                    || additiveRequired;
            // Default when no broad search runs: nothing seen, nothing suppressed, no claimed
            // lineages.
            MultipathRouteSearch.LegacySuppressionResult legacySuppression = new MultipathRouteSearch.LegacySuppressionResult(
                    search, 0, 0, "legacy_allowed_no_physical_claim", Set.of(), 0
            );
            // Broad discovery runs only outside finite mode, only when required and only while
            // budget remains; with a spent ledger the known-physical search stands alone.
            if (!finiteAuthority && broadRequired && nodeLedger.remaining() > 0) {
               discovery = searchWithRemainingNodeAuthority(searchRequest, listenerAnchor, structuralWork, nodeLedger);
               // The discovery result is filtered against the group's physical inventory, and the
               // filtered search replaces the raw discovery before merging.
               legacySuppression = MultipathRouteSearch.suppressLegacyRivals(discovery, state.physicalInventory, searchRequest);
               discovery = legacySuppression.search();
               // Reason for the combined result, in priority order: successor revalidation, then
               // the qualification reason when the search was additive, else discovery's own
               // reason.
               search = MultipathRouteSearch.combineSearches(
                       search,
                       discovery,
                       searchRequest,
                       successorRevalidation
                               ? "physical_successor_revalidation"
                               : additiveRequired ? knownPhysical.reason() : discovery.reason()
               );
            }
            // When no search was produced at all, an empty result keeps the qualification's
            // elapsed time and reason so diagnostics still explain the evaluation.
            if (search == null) {
               search = MultipathRouteSearch.SearchResult.empty(knownPhysical.elapsedNanos(), knownPhysical.reason());
            }
            MultipathStructuralTopologyCache.Stats structuralStats = structuralWork.stats();
            // Attach structural cache statistics and anchor timing to the result that later steps
            // rewrite.
            search = MultipathRouteSearch.withStructuralEvaluation(search, structuralStats, anchorNanos);
            if (!finiteAuthority) {
               // Rewrites candidates' aperture ids to canonical lineage ids and updates the
               // group's lineage list; validation below matches lineage ids against these
               // rewritten ids.
               search = reconcileCanonicalApertureLineages(state, search);
            }
            // Finite mode gets an empty resolution: no validations, no provisional routes, no
            // retirements.
            MultipathEngine.PhysicalValidationResolution physicalValidation = finiteAuthority
                    ? new MultipathEngine.PhysicalValidationResolution(List.of(), Set.of(), Set.of())
                    : resolvePhysicalValidation(
                    state,
                    knownPhysical,
                    search,
                    discovery,
                    searchRequest.scene(),
                    structuralWork,
                    request.sceneTopologyVersion()
            );
            // Counters are recorded on every eligible evaluation, including finite mode, where the
            // empty resolution adds nothing but legacy suppressions are still counted.
            recordPhysicalValidationCounters(physicalValidation, legacySuppression);
            // Reason precedence: provisional funding needed, then confirmed resize, then any
            // incomplete validation, then confirmed closure. The physical_revalidation_incomplete
            // reason is read again by classifyEmptyResult.
            if (physicalValidation.requiresProvisionalFunding()) {
               search = search.withReason("physical_revalidation_incomplete");
            } else if (physicalValidation.confirmedResizeCount() > 0) {
               search = search.withReason("physical_inventory_confirmed_resize");
            } else if (physicalValidation.incompleteCount() > 0) {
               search = search.withReason("physical_revalidation_incomplete");
            } else if (physicalValidation.confirmedClosureCount() > 0) {
               search = search.withReason("physical_inventory_confirmed_closure");
            }
            if (!finiteAuthority) {
               // The inventory absorbs the current search first; dispositions from validation are
               // stamped on the lineages afterwards.
               state.physicalInventory.merge(search, searchRequest.scene());
            }
            for (MultipathEngine.LineageValidation validation : physicalValidation.validations()) {
               state.physicalInventory.markDisposition(validation.lineageId(), validation.disposition());
            }
            // Lineages retired by validation are also removed from the canonical lineage list, so
            // they cannot be matched as predecessors next time.
            retireCanonicalLineages(state, physicalValidation.retiredLineageIds());
            // Reported qualification calls: 1 when the search carries a geometry snapshot or when
            // qualification reached any inventory-backed status, 0 only when neither holds.
            long qualificationCalls = search.geometrySnapshot() == null
                    && (knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.AUTHORITATIVE
                    || knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.STRUCTURALLY_VALID_DORMANT
                    || knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.STRUCTURALLY_VALID_UNFUNDED
                    || knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.PROVISIONAL
                    || knownPhysical.status() == MultipathRouteSearch.KnownPhysicalStatus.REVALIDATION_REQUIRED)
                    ? 1L
                    : (search.geometrySnapshot() == null ? 0L : 1L);
            // Finite mode reports the runtime's own geometry reuse; otherwise reuse comes from the
            // structural session's statistics.
            boolean geometryCacheHit = finiteAuthority ? search.geometryReused() : structuralStats.reused();
            boolean crossGroupReuse = structuralStats.crossGroupReuse();
            // Order-independent hash of the current direct blockers, compared with the previous
            // evaluation's hash.
            int blockerHash = MultipathEngine.DynamicEvidenceKey.blockerHash(searchRequest.directBlockers());
            boolean blockerChanged = state.lastSearch != null && state.lastBlockerHash != blockerHash;
            // Invalidation precedence: relative pose, then topology, then blocker evidence. Null
            // means nothing changed and is reported as none.
            String invalidationReason = relativePoseInvalidated ? "relative_pose_invalidated"
                    : (topologyInvalidated ? "topology_changed"
                    : (blockerChanged ? "dynamic_blocker_evidence_changed_geometry_reused" : null));
            MultipathEngine.Selection selection = null;
            MultipathEngine.RouteProbation probation = null;
            boolean physicalIncomplete = physicalValidation.requiresProvisionalFunding();
            // Only routes from the last confirmed funding that validation still lists as
            // provisionally eligible may be held; without confirmed funding nothing can be held.
            List<MultipathRouteSearch.Candidate> eligiblePhysicalHold = state.lastFunded == null
                    ? List.of()
                    : state.lastFunded.selectedRoutes().stream()
                    .filter(route -> physicalValidation.provisionalRouteIds().contains(route.stableId()))
                    .toList();
            // Branch 1, incomplete physical revalidation with something to hold or a probation to
            // resolve. A first miss merges the current routes with the held ones and starts
            // probation; a further miss while probation is active releases it and keeps only the
            // current routes.
            if (physicalIncomplete && (!eligiblePhysicalHold.isEmpty() || state.probation != null)) {
               MultipathEngine.Selection current = search.selected().isEmpty()
                       ? new MultipathEngine.Selection(List.of(), "physical_revalidation_current_empty")
                       : new MultipathEngine.Selection(
                       MultipathRouteSearch.conserveOwnership(search.selected()),
                       "physical_revalidation_current"
               );
               // First miss: probation starts now with one completed miss and a deadline
               // PROBATION_MAX_NANOS later.
               if (state.probation == null) {
                  selection = mergeProbationSelection(current, eligiblePhysicalHold);
                  state.probation = new MultipathEngine.ProbationState(
                          request.nowNanos(),
                          request.nowNanos() + PROBATION_MAX_NANOS,
                          1,
                          MultipathEngine.ProbationReason.PHYSICAL_REVALIDATION_INCOMPLETE,
                          eligiblePhysicalHold
                  );
                  probation = MultipathEngine.RouteProbation.holding(state.probation, request.nowNanos());
                  SoundPhysicsPerfDiagnostics.recordMultipathProbationStarted();
               } else {
                  MultipathEngine.ProbationState prior = state.probation;
                  // Later miss: a timeout when the deadline has passed, otherwise an early release
                  // on the second miss.
                  boolean timeout = request.nowNanos() >= prior.deadlineNanos();
                  MultipathEngine.ProbationOutcome outcome = timeout
                          ? MultipathEngine.ProbationOutcome.RELEASED_TIMEOUT
                          : MultipathEngine.ProbationOutcome.RELEASED_SECOND_MISS;
                  MultipathEngine.ProbationReason reason = timeout
                          ? MultipathEngine.ProbationReason.PROBATION_TIMEOUT
                          : MultipathEngine.ProbationReason.PROBATION_SECOND_MISS;
                  if (timeout) {
                     SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedTimeout();
                  } else {
                     SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedSecondMiss();
                  }
                  selection = current;
                  // The released probation reports VALID availability if the current search still
                  // has routes, otherwise HARD_EMPTY.
                  probation = MultipathEngine.RouteProbation.released(outcome, reason, prior, request.nowNanos(), !current.selected().isEmpty());
                  state.probation = null;
               }
               // A non-empty selection waits as pending funding for confirmFundedRoute; an empty
               // one also drops the confirmed funding below, so nothing remains to be held later.
               state.pendingFunding = selection.selected().isEmpty() ? null : new MultipathEngine.FundedSelection(
                       selection.selected(),
                       search,
                       MultipathEngine.RouteValidityAuthority.from(request, validatedRelativePose(searchRequest, search)),
                       request.gameTime(),
                       request.nowNanos()
               );
               if (selection.selected().isEmpty()) {
                  state.lastFunded = null;
               }
            } else if (!search.selected().isEmpty()) {
               MultipathEngine.Selection provisionalSelection =
                       selectWithHysteresis(state, search, request.nowNanos(), request.switchMillis(), invalidationReason);
               selection = new MultipathEngine.Selection(
                       MultipathRouteSearch.conserveOwnership(provisionalSelection.selected()), provisionalSelection.reason());
               MultipathEngine.ProbationOutcome outcome = state.probation == null
                       ? MultipathEngine.ProbationOutcome.INACTIVE
                       : MultipathEngine.ProbationOutcome.RESOLVED_VALID;
               state.probation = null;
               state.pendingFunding = new MultipathEngine.FundedSelection(
                       selection.selected(),
                       search,
                       MultipathEngine.RouteValidityAuthority.from(request, validatedRelativePose(searchRequest, search)),
                       request.gameTime(),
                       request.nowNanos()
               );
               probation = MultipathEngine.RouteProbation.valid(outcome);
               if (outcome == MultipathEngine.ProbationOutcome.RESOLVED_VALID) {
                  SoundPhysicsPerfDiagnostics.recordMultipathProbationResolvedValid();
               }
            } else {
               // Branch 3, empty result: finite mode always treats it as a hard loss; otherwise
               // classifyEmptyResult decides whether confirmed routes may be held.
               MultipathEngine.ProbationDecision decision = finiteAuthority
                       ? MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.NO_PORTAL_NOT_REVALIDATED)
                       : classifyEmptyResult(
                       state,
                       request,
                       search,
                       relativePoseInvalidated,
                       physicalValidation.provisionalRouteIds(),
                       physicalValidation.confirmedClosureCount() > 0
               );
               boolean startedProbation = false;
               // A provisional decision is only returned when lastFunded exists with routes, so
               // funded is not null here.
               if (decision.provisional() && state.probation == null) {
                  MultipathEngine.FundedSelection funded = state.lastFunded;
                  List<MultipathRouteSearch.Candidate> heldRoutes = funded.selectedRoutes();
                  // For incomplete physical revalidation only the funded routes still marked
                  // provisional are held; if none remain the decision becomes hard.
                  if (decision.reason() == MultipathEngine.ProbationReason.PHYSICAL_REVALIDATION_INCOMPLETE) {
                     heldRoutes = heldRoutes.stream()
                             .filter(route -> physicalValidation.provisionalRouteIds().contains(route.stableId()))
                             .toList();
                  }
                  if (heldRoutes.isEmpty()) {
                     decision = MultipathEngine.ProbationDecision.hard(
                             MultipathEngine.ProbationReason.PHYSICAL_REVALIDATION_NO_ELIGIBLE_ROUTE
                     );
                  } else {
                     selection = new MultipathEngine.Selection(
                             heldRoutes, "probation_holding_" + decision.reason().telemetryName());
                     state.probation =
                             new MultipathEngine.ProbationState(
                                     request.nowNanos(),
                                     request.nowNanos() + PROBATION_MAX_NANOS,
                                     1,
                                     decision.reason(),
                                     heldRoutes
                             );
                     probation = MultipathEngine.RouteProbation.holding(state.probation, request.nowNanos());
                     SoundPhysicsPerfDiagnostics.recordMultipathProbationStarted();
                     startedProbation = true;
                  }
               }
               // Hard path: hysteresis still runs so smoothed scores and route-set evidence keep
               // tracking the clusters, and then any non-empty selection is forced empty.
               if (!startedProbation) {
                  MultipathEngine.Selection provisionalSelection =
                          selectWithHysteresis(state, search, request.nowNanos(), request.switchMillis(), invalidationReason);
                  selection = forceHardEmpty(state, provisionalSelection, request.nowNanos(), decision.reason());
                  MultipathEngine.ProbationOutcome outcome;
                  MultipathEngine.ProbationReason reason;
                  // With an active probation the release is a timeout past its deadline and a
                  // second miss before it; without probation the outcome is INACTIVE if nothing
                  // was funded, else BYPASSED_HARD_INVALID.
                  if (state.probation != null && request.nowNanos() >= state.probation.deadlineNanos()) {
                     outcome = MultipathEngine.ProbationOutcome.RELEASED_TIMEOUT;
                     reason = MultipathEngine.ProbationReason.PROBATION_TIMEOUT;
                     SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedTimeout();
                  } else if (state.probation != null) {
                     outcome = MultipathEngine.ProbationOutcome.RELEASED_SECOND_MISS;
                     reason = MultipathEngine.ProbationReason.PROBATION_SECOND_MISS;
                     SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedSecondMiss();
                  } else {
                     outcome = state.lastFunded == null
                             ? MultipathEngine.ProbationOutcome.INACTIVE
                             : MultipathEngine.ProbationOutcome.BYPASSED_HARD_INVALID;
                     reason = decision.reason();
                     if (outcome == MultipathEngine.ProbationOutcome.BYPASSED_HARD_INVALID) {
                        SoundPhysicsPerfDiagnostics.recordMultipathProbationBypassedHardInvalid();
                     }
                  }
                  // Funding and probation are all cleared, so the next non-empty result starts as
                  // pending funding with no probation history.
                  probation = MultipathEngine.RouteProbation.hard(outcome, reason, state.probation, request.nowNanos());
                  state.probation = null;
                  state.pendingFunding = null;
                  state.lastFunded = null;
               }
            }
            // Bookkeeping below runs on every eligible evaluation whichever branch was taken.
            state.lastTouchedNanos = request.nowNanos();
            state.searches += 1L;
            state.cacheHits += geometryCacheHit ? 1L : 0L;
            state.lastSearch = search;
            state.lastSelection = selection;
            state.lastEvaluationNanos = request.nowNanos();
            state.lastCacheHit = geometryCacheHit;
            // Endpoints fall back to world coordinates and an unknown space when the scene lookup
            // throws.
            state.source = endpoint(request.searchRequest(), request.sourcePosition());
            state.listener = endpoint(request.searchRequest(), request.listenerPosition());
            state.sourceOutside = request.searchRequest().sourceOutside();
            state.listenerOutside = request.searchRequest().listenerOutside();
            state.poseVersion = request.scenePoseVersion();
            state.topologyVersion = request.sceneTopologyVersion();
            state.lastBlockerHash = blockerHash;
            // Hint for the next anchor resolution, built for this topology version.
            state.listenerAnchorHint = listenerAnchor.hint(request.sceneTopologyVersion());
            // Signature recorded for the next evaluation's relative pose comparison.
            long validatedRelativePose = validatedRelativePose(searchRequest, search);
            state.relativePoseSignature = validatedRelativePose;
            // The two 1L values record one anchor resolution and one endpoint solve per
            // evaluation, the same fixed counts StructuralWorkDiagnostics.from reports.
            SoundPhysicsPerfDiagnostics.recordMultipathEvaluation(
                    search.listenerGeometryNanos(),
                    search.dynamicQualificationNanos(),
                    geometryCacheHit,
                    crossGroupReuse,
                    search.portalDiagnostics().counters().attachmentRayCalls(),
                    structuralStats.blockHits(),
                    structuralStats.blockBuilds(),
                    structuralStats.faceHits(),
                    structuralStats.faceBuilds(),
                    structuralStats.avoidedTopologyLookups(),
                    structuralStats.structuralBuildNanos(),
                    1L,
                    1L,
                    qualificationCalls
            );
            // When the anchor did not resolve, anchor positions fall back to zero vectors, the
            // space and block come from the lookup, the component is -1 and displacement is 0.
            evaluation = new MultipathEngine.Evaluation(
                    request.eligibility(),
                    true,
                    geometryCacheHit,
                    search,
                    selection.selected(),
                    selection.reason(),
                    request.gameTime(),
                    request.nowNanos(),
                    new MultipathEngine.CacheDiagnostics(
                            request.scenePoseVersion(),
                            request.sceneTopologyVersion(),
                            validatedRelativePose,
                            relativePoseInvalidated,
                            invalidationReason == null ? "none" : invalidationReason,
                            geometryCacheHit,
                            crossGroupReuse,
                            search.listenerGeometryNanos(),
                            search.dynamicQualificationNanos(),
                            search.portalDiagnostics().counters().attachmentRayCalls(),
                            listenerAnchor.trueWorldPosition(),
                            listenerAnchor.resolved() ? listenerAnchor.anchorWorldPosition() : Vec3.ZERO,
                            listenerAnchor.resolved() ? listenerAnchor.anchorLocalPosition() : Vec3.ZERO,
                            listenerAnchor.resolved() ? listenerAnchor.anchorRef().space().acousticId() : listenerAnchor.lookupSpaceId(),
                            listenerAnchor.resolved() ? listenerAnchor.anchorRef().pos() : listenerAnchor.lookupBlockPosition(),
                            listenerAnchor.resolved() ? listenerAnchor.component().id() : -1,
                            listenerAnchor.resolved() && listenerAnchor.exact(),
                            listenerAnchor.resolved() && !listenerAnchor.exact(),
                            listenerAnchor.resolved() ? listenerAnchor.displacement() : 0.0,
                            listenerAnchor.reason().name().toLowerCase(Locale.ROOT),
                            MultipathEngine.StructuralWorkDiagnostics.from(structuralStats, search.listenerGeometryNanos(), qualificationCalls),
                            MultipathEngine.PhysicalInventoryDiagnostics.from(knownPhysical, search, physicalValidation, legacySuppression)
                    ),
                    probation
            );
         }

         // Pruning runs outside the group lock, so no group monitor is held while other groups are
         // scanned and removed.
         pruneIfNeeded();
         return evaluation;
      }
   }

   /**
    * Convenience overload: unit baseline, unit downstream scalar and zero direct transmission.
    * With transmission 0 the blocked fraction is 1, so aperture routes take no share of the direct
    * amplitude.
    */
   public static MultipathEngine.RenderPlan allocate(
           MultipathEngine.Evaluation evaluation, double directAmplitude, double energyCap, double directMinimumShare
   ) {
      return allocate(evaluation, directAmplitude, 1.0, 0.0, energyCap, directMinimumShare);
   }

   /**
    * Overload with a unit downstream scalar.
    */
   public static MultipathEngine.RenderPlan allocate(
           MultipathEngine.Evaluation evaluation,
           double directAmplitude,
           double commonBaseline,
           double directTransmission,
           double energyCap,
           double directMinimumShare
   ) {
      return allocate(evaluation, directAmplitude, commonBaseline, directTransmission, energyCap, directMinimumShare, 1.0);
   }

   /**
    * Splits energy between the direct path and the selected routes. Aperture routes claim direct
    * amplitude only beyond what is already blocked: aperture owned fractions summing to 0.7 with
    * transmission 0.6 (blocked 0.4) transfer 0.3, so the owned direct amplitude is 0.7 of the
    * input. Each route's raw amplitude is scaled by the baseline and, for apertures, by a coverage
    * factor; MultipathEnergyAllocator then applies the energy cap and direct minimum share. Render
    * gains divide by the downstream scalar and clamp to [0,1].
    */
   public static MultipathEngine.RenderPlan allocate(
           MultipathEngine.Evaluation evaluation,
           double directAmplitude,
           double commonBaseline,
           double directTransmission,
           double energyCap,
           double directMinimumShare,
           double downstreamCommonScalar
   ) {
      // Non-finite inputs become 0, and negative ones are raised to 0.
      double baseline = Math.max(0.0, Double.isFinite(commonBaseline) ? commonBaseline : 0.0);
      double downstream = Math.max(0.0, Double.isFinite(downstreamCommonScalar) ? downstreamCommonScalar : 0.0);
      // A null, unevaluated or route-less evaluation renders the direct path alone.
      if (evaluation != null && evaluation.evaluated() && !evaluation.selectedRoutes().isEmpty()) {
         double apertureEvidence = evaluation.selectedRoutes().stream()
                 .filter(route -> route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE)
                 .mapToDouble(route -> Math.max(0.0, route.ownedFraction()))
                 .sum();
         // Aperture ownership is capped at 1 even when the routes' fractions sum higher.
         double portalOwned = Math.min(1.0, apertureEvidence);
         double blockedFraction = 1.0 - Math.max(0.0, Math.min(1.0, directTransmission));
         double transferredFromDirect = Math.max(0.0, portalOwned - blockedFraction);
         double ownedDirect = Math.max(0.0, directAmplitude) * Math.max(0.0, 1.0 - transferredFromDirect);
         List<MultipathEnergyAllocator.RawPath> raw = evaluation.selectedRoutes().stream()
                 .map(
                         route -> {
                            // Coverage factor: sqrt(owned / visible) clamped to [0,1]. Owned 0.25
                            // of visible 1.0 gives 0.5; owned above visible clamps to 1.
                            // Non-aperture routes keep factor 1.
                            double coverageScale = route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
                                    ? Math.sqrt(Mth.clamp(route.ownedFraction() / Math.max(route.visibleFraction(), COVERAGE_EPSILON), 0.0, 1.0))
                                    : 1.0;
                            return new MultipathEnergyAllocator.RawPath(route.stableId(), baseline * route.rawAmplitude() * coverageScale);
                         }
                 )
                 .toList();
         MultipathEnergyAllocator.Allocation allocation = MultipathEnergyAllocator.allocate(ownedDirect, raw, energyCap, directMinimumShare);
         // Insertion-ordered map from route id to allocation; routes are emitted below in the
         // evaluation's selection order, not the allocator's.
         Map<String, MultipathEnergyAllocator.AllocatedPath> byId = new LinkedHashMap<>();

         for (MultipathEnergyAllocator.AllocatedPath path : allocation.paths()) {
            byId.put(path.routeId(), path);
         }

         ArrayList<MultipathEngine.RenderRoute> routes = new ArrayList<>();

         for (MultipathRouteSearch.Candidate candidate : evaluation.selectedRoutes()) {
            MultipathEnergyAllocator.AllocatedPath allocated = byId.get(candidate.stableId());
            // Routes the allocator dropped or left at zero amplitude are left out of the plan.
            if (allocated != null && allocated.amplitude() > 0.0) {
               routes.add(new MultipathEngine.RenderRoute(
                       candidate, renderGain(allocated.amplitude(), downstream), allocated.energy(), allocated.amplitude(), candidate.cutoff(), 1.0, false, true
               ));
            }
         }

         return new MultipathEngine.RenderPlan(
                 allocation,
                 List.copyOf(routes),
                 baseline,
                 downstream,
                 directAmplitude,
                 ownedDirect,
                 renderGain(allocation.directAmplitude(), downstream),
                 portalOwned,
                 transferredFromDirect
         );
      } else {
         // Direct-only plan: owned direct equals the input and no portal fraction is transferred.
         MultipathEnergyAllocator.Allocation allocation = MultipathEnergyAllocator.allocate(directAmplitude, List.of(), energyCap, directMinimumShare);
         return new MultipathEngine.RenderPlan(
                 allocation, List.of(), baseline, downstream, directAmplitude, directAmplitude, renderGain(allocation.directAmplitude(), downstream), 0.0, 0.0
         );
      }
   }

   /**
    * Converts a dry transport amplitude into a gain applied before a downstream common scalar:
    * amplitude divided by the scalar, clamped to [0,1]. A non-finite input or a scalar at or below
    * 1e-12 gives 0. Example: amplitude 0.3 with scalar 0.6 gives 0.5; amplitude 0.9 with scalar
    * 0.6 clamps to 1.
    */
   private static double renderGain(double dryTransportAmplitude, double downstreamCommonScalar) {
      return !Double.isFinite(dryTransportAmplitude)
              || !Double.isFinite(downstreamCommonScalar)
              || downstreamCommonScalar <= 1.0E-12
              ? 0.0
              : Math.max(0.0, Math.min(1.0, dryTransportAmplitude / downstreamCommonScalar));
   }

   /**
    * Builds a plan from a precomputed exterior recovery instead of running the energy allocator
    * over raw paths. Without a recovery it falls back to allocate with zero direct amplitude, unit
    * energy cap and no minimum direct share. Otherwise only recovery routes that are funded and
    * still among the evaluation's selected routes are rendered, and the direct energy is the
    * square of the recovery's direct gain.
    */
   public static MultipathEngine.RenderPlan allocateExteriorRecovery(
           MultipathEngine.Evaluation evaluation,
           PropellerExposureRecovery.RecoveryAllocation recovery,
           double downstreamCommonScalar
   ) {
      if (recovery == null) {
         return allocate(evaluation, 0.0, 1.0, 0.0, 1.0, 0.0, downstreamCommonScalar);
      } else {
         double downstream = Math.max(0.0, Double.isFinite(downstreamCommonScalar) ? downstreamCommonScalar : 0.0);
         Map<String, MultipathRouteSearch.Candidate> selected = new LinkedHashMap<>();
         // A null evaluation leaves the map empty, so no recovery route can be rendered.
         if (evaluation != null) {
            for (MultipathRouteSearch.Candidate candidate : evaluation.selectedRoutes()) {
               selected.put(candidate.stableId(), candidate);
            }
         }

         ArrayList<MultipathEnergyAllocator.AllocatedPath> allocatedPaths = new ArrayList<>();
         ArrayList<MultipathEngine.RenderRoute> renderRoutes = new ArrayList<>();

         for (PropellerExposureRecovery.RoutePower route : recovery.routes()) {
            MultipathRouteSearch.Candidate candidate = selected.get(route.routeId());
            if (candidate != null && route.funded()) {
               allocatedPaths.add(new MultipathEnergyAllocator.AllocatedPath(route.routeId(), route.gain(), route.power(), route.gain()));
               renderRoutes.add(new MultipathEngine.RenderRoute(
                       candidate,
                       renderGain(route.gain() * downstream, downstream),
                       route.power(),
                       route.gain(),
                       route.cutoff(),
                       route.lowFrequencyGain(),
                       route.physicalPortalRole(),
                       true
               ));
            }
         }

         // Direct power is the square of the direct gain; the total handed on is direct power plus
         // the portal recovery power.
         double directPower = recovery.directGain() * recovery.directGain();
         MultipathEnergyAllocator.Allocation energy = new MultipathEnergyAllocator.Allocation(
                 recovery.directGain(),
                 directPower,
                 directPower,
                 recovery.portalRecoveryPower(),
                 directPower + recovery.portalRecoveryPower(),
                 recovery.targetPower(),
                 List.copyOf(allocatedPaths)
         );
         return new MultipathEngine.RenderPlan(
                 energy,
                 List.copyOf(renderRoutes),
                 1.0,
                 downstream,
                 recovery.blockedPower() <= 0.0 ? 0.0 : Math.sqrt(recovery.blockedPower()),
                 recovery.directGain(),
                 recovery.directGain(),
                 0.0,
                 0.0,
                 recovery.perceptualOwnership().policy().monitorMode()
         );
      }
   }

   /**
    * Builds a read-only view of each group, most recently touched first. Each group is read under
    * its own lock, so its fields agree with one another, but groups are read one after another
    * rather than at a single moment. Selection age is the time since the selection last changed,
    * in milliseconds, or 0 when no selection time was set.
    */
   public static List<MultipathEngine.GroupSnapshot> snapshots() {
      return GROUPS.entrySet()
              .stream()
              .map(
                      entry -> {
                         MultipathEngine.GroupState state = entry.getValue();
                         MultipathEngine.GroupSnapshot snapshot;
                         synchronized (state) {
                            MultipathRouteSearch.SearchResult search = state.lastSearch;
                            snapshot = new MultipathEngine.GroupSnapshot(
                                    entry.getKey(),
                                    state.searches,
                                    state.cacheHits,
                                    state.lastCacheHit,
                                    search == null ? 0 : search.visitedNodes(),
                                    search == null ? 0 : search.boundarySeeds(),
                                    search == null ? 0 : search.rankedCandidates(),
                                    search == null ? 0 : search.testedCandidates(),
                                    search == null ? 0 : search.candidates().size(),
                                    search == null ? 0 : search.clusters().size(),
                                    search == null ? 0L : search.elapsedNanos(),
                                    search != null && search.nodeBudgetExhausted(),
                                    search != null && search.candidateBudgetExhausted(),
                                    search != null && search.pathStateBudgetExhausted(),
                                    search == null ? "none" : search.outcome().code(),
                                    search == null ? "none" : search.reason(),
                                    search == null ? MultipathRouteSearch.RejectionCounts.none() : search.rejections(),
                                    search == null ? List.of() : search.participatingSpaces(),
                                    search != null && search.poseSensitive(),
                                    search == null ? 0 : search.topologyCacheHits(),
                                    search == null ? 0 : search.topologyCacheMisses(),
                                    search == null ? List.of() : search.candidates(),
                                    state.lastSelection == null ? List.of() : state.lastSelection.selected(),
                                    state.lastSelection == null ? "none" : state.lastSelection.reason(),
                                    smoothedScoreValues(state),
                                    state.source,
                                    state.listener,
                                    state.sourceOutside,
                                    state.listenerOutside,
                                    state.poseVersion,
                                    state.topologyVersion,
                                    state.selectionSinceNanos == 0L ? 0L : Math.max(0L, (System.nanoTime() - state.selectionSinceNanos) / 1000000L),
                                    state.lastTouchedNanos
                            );
                         }

                         return snapshot;
                      }
              )
              .sorted(Comparator.comparingLong(MultipathEngine.GroupSnapshot::lastTouchedNanos).reversed())
              .toList();
   }

   /**
    * Resets every cache and counter this engine drives, including the finite portal runtime, the
    * structural topology cache and the route search's production caches. Counters are set to zero
    * in place, so the eligibility map keeps one counter per reason.
    */
   public static void clear() {
      FinitePortalRuntime.clear();
      GROUPS.clear();
      MultipathStructuralTopologyCache.clear();
      MultipathRouteSearch.clearProductionCaches();
      ELIGIBILITY_COUNTS.values().forEach(value -> value.set(0L));
      CANONICAL_LINEAGES_NEW.set(0L);
      CANONICAL_LINEAGES_REUSED.set(0L);
      CANONICAL_LINEAGES_AMBIGUOUS.set(0L);
      PHYSICAL_VALID_REUSES.set(0L);
      PHYSICAL_CONFIRMED_RESIZES.set(0L);
      PHYSICAL_INCOMPLETE_REVALIDATIONS.set(0L);
      PHYSICAL_CONFIRMED_CLOSURES.set(0L);
      PHYSICAL_ENDPOINT_EXITS.set(0L);
      PHYSICAL_HARD_LOSSES.set(0L);
      LEGACY_ACTIVE_SUPPRESSIONS.set(0L);
      LEGACY_CLOSED_SUPPRESSIONS.set(0L);
   }

   public static MultipathEngine.CanonicalLineageCounters canonicalLineageCounters() {
      return new MultipathEngine.CanonicalLineageCounters(
              CANONICAL_LINEAGES_NEW.get(), CANONICAL_LINEAGES_REUSED.get(), CANONICAL_LINEAGES_AMBIGUOUS.get()
      );
   }

   /**
    * Removes the group's whole state: selection, funding, probation, lineages and physical
    * inventory.
    */
   public static void removeGroup(String groupId) {
      invalidateRouteValidityAuthority(groupId);
   }

   /**
    * Null or blank ids are ignored; removal of a group id that is not tracked does nothing.
    */
   public static void invalidateRouteValidityAuthority(String groupId) {
      if (groupId != null && !groupId.isBlank()) {
         GROUPS.remove(groupId);
      }
   }

   /**
    * Confirms every selected route of the evaluation as funded.
    */
   public static void confirmFundedRoute(MultipathEngine.Evaluation evaluation) {
      confirmFundedRoute(
              evaluation,
              evaluation == null
                      ? List.of()
                      : evaluation.selectedRoutes().stream().map(MultipathRouteSearch.Candidate::stableId).toList()
      );
   }

   /**
    * Promotes pending funding from the matching evaluation to lastFunded, keeping only the routes
    * whose ids are in fundedRouteIds. The evaluation must be VALID with routes, and the group must
    * still hold pending funding from that same evaluation: equal evaluatedNanos and the same route
    * ids in the same order. A later evaluation or a clear in between makes the call do nothing,
    * and if no funded id matches, lastFunded stays as it was.
    */
   public static void confirmFundedRoute(MultipathEngine.Evaluation evaluation, Collection<String> fundedRouteIds) {
      if (evaluation != null
              && evaluation.evaluated()
              && evaluation.routeProbation().availability() == MultipathEngine.RouteAvailability.VALID
              && !evaluation.selectedRoutes().isEmpty()) {
         Set<String> fundedIds = fundedRouteIds == null ? Set.of() : Set.copyOf(fundedRouteIds);
         if (fundedIds.isEmpty()) {
            return;
         } else {
            MultipathEngine.GroupState state = GROUPS.get(evaluation.eligibility().groupId());
            if (state == null) {
               return;
            } else {
               synchronized (state) {
                  MultipathEngine.FundedSelection pending = state.pendingFunding;
                  if (pending != null
                          && state.lastEvaluationNanos == evaluation.evaluatedNanos()
                          && ids(pending.selectedRoutes()).equals(ids(evaluation.selectedRoutes()))) {
                     List<MultipathRouteSearch.Candidate> fundedRoutes = pending.selectedRoutes().stream()
                             .filter(route -> fundedIds.contains(route.stableId()))
                             .toList();
                     if (fundedRoutes.isEmpty()) {
                        return;
                     }

                     state.lastFunded = new MultipathEngine.FundedSelection(
                             fundedRoutes, pending.search(), pending.authority(), pending.gameTime(), pending.nowNanos()
                     );
                     state.pendingFunding = null;
                  }

                  return;
               }
            }
         }
      }
   }

   /**
    * Drops pending and confirmed funding and ends any probation, so a later empty result cannot
    * hold routes. Selection hysteresis, lineages and inventory are left in place.
    */
   public static void clearFundedRoute(MultipathEngine.Evaluation evaluation) {
      if (evaluation != null && evaluation.eligibility() != null) {
         MultipathEngine.GroupState state = GROUPS.get(evaluation.eligibility().groupId());
         if (state == null) {
            return;
         }

         synchronized (state) {
            state.pendingFunding = null;
            state.lastFunded = null;
            state.probation = null;
         }
      }
   }

   /**
    * Point-in-time copy of the per-reason counts; later evaluations do not change the returned
    * map.
    */
   public static Map<MultipathEligibilityPolicy.Reason, Long> eligibilityCounts() {
      EnumMap<MultipathEligibilityPolicy.Reason, Long> counts = new EnumMap<>(MultipathEligibilityPolicy.Reason.class);
      ELIGIBILITY_COUNTS.forEach((reason, count) -> counts.put(reason, count.get()));
      return Map.copyOf(counts);
   }

   public static int trackedGroupCountForTests() {
      return GROUPS.size();
   }

   /**
    * Test hook: runs one hysteresis step for a group with no anchor, inventory or probation
    * handling, creating the group if needed.
    */
   static MultipathEngine.SelectionProbe advanceSelectionForTests(
           String groupId, MultipathRouteSearch.SearchResult search, long nowNanos, int switchMillis
   ) {
      MultipathEngine.GroupState state = GROUPS.computeIfAbsent(groupId, ignored -> new MultipathEngine.GroupState());
      MultipathEngine.SelectionProbe probe;
      synchronized (state) {
         MultipathEngine.Selection selection = selectWithHysteresis(state, search, nowNanos, switchMillis);
         state.lastSelection = selection;
         probe = new MultipathEngine.SelectionProbe(ids(selection.selected()), selection.reason(), smoothedScoreValues(state));
      }

      return probe;
   }

   /**
    * Test hook: true when both requests produce equal structural cache authority keys.
    */
   static boolean cacheKeysEqualForTests(MultipathEngine.Request first, MultipathEngine.Request second) {
      return MultipathStructuralTopologyCache.structuralAuthority(first.searchRequest().scene(), first.sceneTopologyVersion())
              .equals(MultipathStructuralTopologyCache.structuralAuthority(second.searchRequest().scene(), second.sceneTopologyVersion()));
   }

   public static MultipathEngine.PhysicalLineageCounters physicalLineageCounters() {
      return new MultipathEngine.PhysicalLineageCounters(
              PHYSICAL_VALID_REUSES.get(),
              PHYSICAL_CONFIRMED_RESIZES.get(),
              PHYSICAL_INCOMPLETE_REVALIDATIONS.get(),
              PHYSICAL_CONFIRMED_CLOSURES.get(),
              PHYSICAL_ENDPOINT_EXITS.get(),
              PHYSICAL_HARD_LOSSES.get(),
              LEGACY_ACTIVE_SUPPRESSIONS.get(),
              LEGACY_CLOSED_SUPPRESSIONS.get()
      );
   }

   /**
    * Raises one counter per validation disposition. Legacy suppressions are split into
    * closed-lineage ones and the remainder, counted as active and clamped at zero.
    */
   private static void recordPhysicalValidationCounters(
           MultipathEngine.PhysicalValidationResolution resolution, MultipathRouteSearch.LegacySuppressionResult legacy
   ) {
      for (MultipathEngine.LineageValidation value : resolution.validations()) {
         switch (value.disposition()) {
            case VALID_UNCHANGED -> PHYSICAL_VALID_REUSES.incrementAndGet();
            case CONFIRMED_RESIZE -> PHYSICAL_CONFIRMED_RESIZES.incrementAndGet();
            case REVALIDATION_INCOMPLETE -> PHYSICAL_INCOMPLETE_REVALIDATIONS.incrementAndGet();
            case CONFIRMED_CLOSURE -> PHYSICAL_CONFIRMED_CLOSURES.incrementAndGet();
            case ENDPOINT_EXIT_CONFIRMED -> PHYSICAL_ENDPOINT_EXITS.incrementAndGet();
            case DOMAIN_OR_LIFECYCLE_LOST, SOURCE_DESTROYED -> PHYSICAL_HARD_LOSSES.incrementAndGet();
         }
      }
      if (legacy != null) {
         LEGACY_CLOSED_SUPPRESSIONS.addAndGet(legacy.closedLineageSuppressions());
         LEGACY_ACTIVE_SUPPRESSIONS.addAndGet(Math.max(0, legacy.candidatesSuppressed() - legacy.closedLineageSuppressions()));
      }
   }

   /**
    * Gives a disposition to inventory entries and works out which funded route ids may still be
    * held provisionally. Entries qualification found valid are unchanged; endpoint exits are
    * recorded and lose provisional status; entries needing revalidation are probed for a successor
    * in the discovery result. Provisional entries not handled above become incomplete, and every
    * entry still without a validation is retired as a hard loss. The inventory is changed while
    * this runs: successors replace entries, dispositions are marked and lineages are retired.
    */
   private static MultipathEngine.PhysicalValidationResolution resolvePhysicalValidation(
           MultipathEngine.GroupState state,
           MultipathRouteSearch.KnownPhysicalQualification known,
           MultipathRouteSearch.SearchResult search,
           @Nullable MultipathRouteSearch.SearchResult discovery,
           AcousticScene scene,
           MultipathStructuralTopologyCache.WorkSession structuralWork,
           long topologyVersion
   ) {
      ArrayList<MultipathEngine.LineageValidation> validations = new ArrayList<>();
      // Starts from the route ids qualification marked provisionally eligible; the steps below add
      // and remove ids.
      LinkedHashSet<String> provisionalRouteIds = new LinkedHashSet<>(known.provisionallyEligibleRouteIds());
      LinkedHashSet<String> retiredLineages = new LinkedHashSet<>();
      // Lineage ids with no inventory entry are skipped in each of these loops.
      for (String lineageId : known.validLineageIds()) {
         PhysicalApertureInventory.Entry entry = state.physicalInventory.entryForLineage(lineageId);
         if (entry != null) {
            validations.add(MultipathEngine.LineageValidation.unchanged(entry));
         }
      }
      for (String lineageId : known.endpointExitLineageIds()) {
         PhysicalApertureInventory.Entry entry = state.physicalInventory.entryForLineage(lineageId);
         if (entry != null) {
            validations.add(MultipathEngine.LineageValidation.endpointExit(entry));
         }
         if (entry != null) {
            provisionalRouteIds.remove(entry.template().stableId());
         }
      }
      for (String lineageId : known.revalidationRequiredLineageIds()) {
         PhysicalApertureInventory.Entry previous = state.physicalInventory.entryForLineage(lineageId);
         if (previous != null) {
            PhysicalApertureInventory.SuccessorProbe probe =
                    state.physicalInventory.probeSuccessor(previous, scene, structuralWork, discovery);
            switch (probe.outcome()) {
               case UNIQUE_CONNECTED_SUCCESSOR -> {
                  PhysicalApertureInventory.Entry successor = probe.successor();
                  // A unique successor reported without an entry is treated as incomplete rather
                  // than confirmed.
                  if (successor == null) {
                     state.physicalInventory.markDisposition(
                             lineageId, PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE
                     );
                     validations.add(MultipathEngine.LineageValidation.incomplete(previous, probe));
                  } else {
                     // Resize means the mouth patches differ; identical patches make the
                     // revalidation an unchanged result.
                     boolean resized = !samePhysicalGeometry(previous.physical(), successor.physical());
                     state.physicalInventory.replaceSuccessor(successor);
                     PhysicalApertureInventory.ValidationDisposition disposition = resized
                             ? PhysicalApertureInventory.ValidationDisposition.CONFIRMED_RESIZE
                             : PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED;
                     validations.add(
                             MultipathEngine.LineageValidation.successor(previous, successor.physical(), disposition, probe)
                     );
                     // If the current search already carries a candidate attached to this lineage,
                     // the route is live and need not be held; otherwise the predecessor's route
                     // becomes provisionally eligible.
                     if (hasCurrentRouteAttachment(search, lineageId)) {
                        provisionalRouteIds.remove(previous.template().stableId());
                     } else {
                        provisionalRouteIds.add(previous.template().stableId());
                     }
                  }
               }
               // Ambiguous or budget-limited probes keep the lineage and mark it incomplete.
               case MULTIPLE_OR_AMBIGUOUS_SUCCESSORS, INCOMPLETE_BUDGET_OR_LOOKUP -> {
                  state.physicalInventory.markDisposition(
                          lineageId, PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE
                  );
                  validations.add(MultipathEngine.LineageValidation.incomplete(previous, probe));
               }
               // A closure counts as confirmed only when the inventory can retire the lineage at
               // this topology version; otherwise it is recorded as incomplete with a fixed reason
               // and the route stays provisional.
               case CONFIRMED_SEALED -> {
                  if (state.physicalInventory.retireClosed(probe, topologyVersion)) {
                     retiredLineages.add(lineageId);
                     provisionalRouteIds.remove(previous.template().stableId());
                     validations.add(MultipathEngine.LineageValidation.closure(previous, probe));
                  } else {
                     validations.add(
                             MultipathEngine.LineageValidation.incomplete(
                                     previous,
                                     PhysicalApertureInventory.SuccessorProbe.incomplete(
                                             lineageId, "topology_local_closure_retirement_unavailable", false
                                     )
                             )
                     );
                  }
               }
               // Lost domain or lifecycle: the lineage is retired at once and its route is no
               // longer held.
               case DOMAIN_OR_LIFECYCLE_LOST -> {
                  validations.add(
                          MultipathEngine.LineageValidation.hard(
                                  previous,
                                  PhysicalApertureInventory.ValidationDisposition.DOMAIN_OR_LIFECYCLE_LOST,
                                  probe.evidenceKind(),
                                  probe
                          )
                  );
                  state.physicalInventory.retireHard(lineageId);
                  retiredLineages.add(lineageId);
                  provisionalRouteIds.remove(previous.template().stableId());
               }
            }
         }
      }
      // Provisional entries that none of the steps above validated are recorded as incomplete with
      // the qualification's reason and no successor count.
      for (PhysicalApertureInventory.Entry entry : state.physicalInventory.entries()) {
         if (provisionalRouteIds.contains(entry.template().stableId())
                 && validations.stream().noneMatch(value -> value.lineageId().equals(entry.lineageId()))) {
            validations.add(
                    MultipathEngine.LineageValidation.incomplete(
                            entry, known.reason(), 0, false
                    )
            );
         }
      }
      // Any inventory entry still unaccounted for has lost its domain or source and is retired.
      for (PhysicalApertureInventory.Entry entry : state.physicalInventory.entries()) {
         if (validations.stream().noneMatch(value -> value.lineageId().equals(entry.lineageId()))) {
            // The retirement reason is SOURCE_DESTROYED when the qualification reason text
            // contains "source", otherwise DOMAIN_OR_LIFECYCLE_LOST.
            PhysicalApertureInventory.ValidationDisposition disposition =
                    known.reason().contains("source")
                            ? PhysicalApertureInventory.ValidationDisposition.SOURCE_DESTROYED
                            : PhysicalApertureInventory.ValidationDisposition.DOMAIN_OR_LIFECYCLE_LOST;
            validations.add(MultipathEngine.LineageValidation.hard(entry, disposition, known.reason()));
            state.physicalInventory.retireHard(entry.lineageId());
            retiredLineages.add(entry.lineageId());
            provisionalRouteIds.remove(entry.template().stableId());
         }
      }
      // All three collections are copied into immutable ones for the caller.
      return new MultipathEngine.PhysicalValidationResolution(
              List.copyOf(validations), Set.copyOf(provisionalRouteIds), Set.copyOf(retiredLineages)
      );
   }

   /**
    * True when any candidate's exterior evidence carries a canonical aperture whose canonical id
    * equals the lineage id; candidates without evidence or aperture are skipped.
    */
   private static boolean hasCurrentRouteAttachment(MultipathRouteSearch.SearchResult search, String lineageId) {
      return search != null
              && search.candidates().stream()
              .map(MultipathRouteSearch.Candidate::exteriorEvidence)
              .filter(Objects::nonNull)
              .map(MultipathRouteSearch.ExteriorApertureEvidence::canonicalAperture)
              .filter(Objects::nonNull)
              .anyMatch(aperture -> lineageId.equals(aperture.canonicalApertureId()));
   }

   /**
    * Equal only when both descriptors have geometry, the patch counts match, and each patch of the
    * first has some patch in the second with the same space, axis, plane coordinate and UV bounds
    * within 1e-9. Missing geometry on either side counts as different.
    */
   private static boolean samePhysicalGeometry(
           MultipathRouteSearch.PhysicalApertureDescriptor first, MultipathRouteSearch.PhysicalApertureDescriptor second
   ) {
      if (first != null && second != null && first.geometryAvailable() && second.geometryAvailable()) {
         List<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> firstPatches = first.physicalMouth().patches();
         List<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> secondPatches = second.physicalMouth().patches();
         if (firstPatches.size() != secondPatches.size()) {
            return false;
         } else {
            return firstPatches.stream()
                    .allMatch(
                            firstPatch -> secondPatches.stream()
                                    .anyMatch(
                                            secondPatch -> firstPatch.acousticSpaceId().equals(secondPatch.acousticSpaceId())
                                                    && firstPatch.axis() == secondPatch.axis()
                                                    && Math.abs(firstPatch.coordinate() - secondPatch.coordinate()) <= 1.0E-9
                                                    && Math.abs(firstPatch.minU() - secondPatch.minU()) <= 1.0E-9
                                                    && Math.abs(firstPatch.maxU() - secondPatch.maxU()) <= 1.0E-9
                                                    && Math.abs(firstPatch.minV() - secondPatch.minV()) <= 1.0E-9
                                                    && Math.abs(firstPatch.maxV() - secondPatch.maxV()) <= 1.0E-9
                                    )
                    );
         }
      } else {
         return false;
      }
   }

   /**
    * Drops lineages whose canonical id was retired; a null or empty set leaves the list as it is.
    */
   private static void retireCanonicalLineages(MultipathEngine.GroupState state, Set<String> retiredLineages) {
      if (retiredLineages != null && !retiredLineages.isEmpty()) {
         state.apertureLineages = state.apertureLineages.stream()
                 .filter(lineage -> !retiredLineages.contains(lineage.canonicalApertureId()))
                 .toList();
      }
   }

   /**
    * Gives each aperture in the search a canonical lineage id that stays stable across
    * evaluations. Pass one reuses a previous lineage with the same structural id and the same
    * aperture authority when exactly one exists. Pass two matches the rest by compatibility and
    * overlap, reusing a lineage only when each side is the other's unique best. Everything else
    * gets a new id, with a lifecycle suffix when it reopens a closed footprint. Unmatched previous
    * lineages are kept as passive, within the miss and size limits.
    */
   private static MultipathRouteSearch.SearchResult reconcileCanonicalApertureLineages(
           MultipathEngine.GroupState state, MultipathRouteSearch.SearchResult search
   ) {
      LinkedHashMap<String, MultipathRouteSearch.CanonicalApertureDescriptor> current = canonicalApertures(search);
      // With no apertures in this search, each stored lineage ages by one miss; those without
      // physical geometry drop out past the miss limit and the list is capped at 16.
      if (current.isEmpty()) {
         state.apertureLineages = state.apertureLineages.stream()
                 .map(MultipathEngine.CanonicalApertureLineage::missed)
                 .filter(value -> value.physicalGeometry() || value.missedEvaluations() <= MAX_PASSIVE_LEGACY_LINEAGE_MISSES)
                 .limit(MAX_RETAINED_APERTURE_LINEAGES)
                 .toList();
         return search;
      } else {
         List<MultipathEngine.CanonicalApertureLineage> previous = state.apertureLineages;
         LinkedHashMap<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments = new LinkedHashMap<>();
         // Indexes into previous that are already claimed, so one predecessor is never reused by
         // two current apertures.
         Set<Integer> usedPrevious = new HashSet<>();
         Set<String> ambiguousCurrent = new HashSet<>();

         // First pass: exact structural id matches with the same mouth authority.
         for (Map.Entry<String, MultipathRouteSearch.CanonicalApertureDescriptor> entry : current.entrySet()) {
            ArrayList<Integer> exact = new ArrayList<>();

            for (int index = 0; index < previous.size(); index++) {
               MultipathEngine.CanonicalApertureLineage candidate = previous.get(index);
               if (!usedPrevious.contains(index)
                       && entry.getKey().equals(candidate.structuralApertureId())
                       && sameApertureAuthority(entry.getValue(), candidate)) {
                  exact.add(index);
               }
            }

            // Exactly one match reuses the predecessor's canonical id and counts as a resize if
            // faces, bounds or area changed. More than one match makes the aperture ambiguous,
            // which also keeps it out of pass two.
            if (exact.size() == 1) {
               int index = exact.getFirst();
               MultipathEngine.CanonicalApertureLineage predecessor = previous.get(index);
               boolean resize = apertureResizeDetected(entry.getValue(), predecessor);
               assignments.put(
                       entry.getKey(),
                       new MultipathRouteSearch.CanonicalLineageAssignment(
                               predecessor.canonicalApertureId(),
                               null,
                               resize ? "structural_reuse_resize" : "structural_reuse",
                               resize,
                               predecessor.localListenerMouthAnchor(),
                               "same_mouth_authority_exact_separator",
                               lineagePatchOverlapArea(entry.getValue(), predecessor),
                               lineageAnchorDistance(entry.getValue(), predecessor),
                               null
                       )
               );
               usedPrevious.add(index);
               CANONICAL_LINEAGES_REUSED.incrementAndGet();
            } else if (exact.size() > 1) {
               ambiguousCurrent.add(entry.getKey());
            }
         }

         // Second pass: reuse a lineage only when current and previous agree on a unique maximum overlap.
         Map<String, List<MultipathEngine.LineageMatch>> compatibleByCurrent = new HashMap<>();
         // Matches are indexed both ways so a pairing must be the unique best from the current
         // aperture's side and from the previous lineage's side.
         Map<Integer, List<MultipathEngine.LineageMatch>> compatibleByPrevious = new HashMap<>();

         for (Map.Entry<String, MultipathRouteSearch.CanonicalApertureDescriptor> entry : current.entrySet()) {
            if (!assignments.containsKey(entry.getKey()) && !ambiguousCurrent.contains(entry.getKey())) {
               ArrayList<MultipathEngine.LineageMatch> compatible = new ArrayList<>();

               for (int i = 0; i < previous.size(); i++) {
                  if (!usedPrevious.contains(i) && lineageCompatible(entry.getValue(), previous.get(i))) {
                     double overlapArea = lineagePatchOverlapArea(entry.getValue(), previous.get(i));
                     compatible.add(new MultipathEngine.LineageMatch(entry.getKey(), i, overlapArea));
                     // Each compatible pair is recorded under both the current aperture and the
                     // previous index.
                     compatibleByPrevious.computeIfAbsent(i, ignored -> new ArrayList<>())
                             .add(new MultipathEngine.LineageMatch(entry.getKey(), i, overlapArea));
                  }
               }

               compatibleByCurrent.put(entry.getKey(), List.copyOf(compatible));
            }
         }

         // Example: current A overlaps previous 0 by 2.0 and previous 1 by 1.0, so A's best is 0;
         // if current B overlaps 0 by 3.0, then 0's best is B, and A is marked ambiguous instead
         // of reusing 0. Ties within 1e-9 on either side are ambiguous too.
         for (Map.Entry<String, List<MultipathEngine.LineageMatch>> entry : compatibleByCurrent.entrySet()) {
            MultipathEngine.LineageMatch currentBest = uniqueMaximumOverlap(entry.getValue());
            if (currentBest == null) {
               // No compatible predecessor leaves the aperture new but not ambiguous; a tied best
               // marks it ambiguous.
               if (!entry.getValue().isEmpty()) {
                  ambiguousCurrent.add(entry.getKey());
               }
            } else {
               MultipathEngine.LineageMatch previousBest = uniqueMaximumOverlap(
                       compatibleByPrevious.getOrDefault(currentBest.previousIndex(), List.of())
               );
               // A second-pass reuse is always recorded as a resize and names the predecessor's
               // structural id as the previous id.
               if (previousBest != null && entry.getKey().equals(previousBest.structuralApertureId())) {
                  int index = currentBest.previousIndex();
                  MultipathEngine.CanonicalApertureLineage predecessor = previous.get(index);
                  assignments.put(
                          entry.getKey(),
                          new MultipathRouteSearch.CanonicalLineageAssignment(
                                  predecessor.canonicalApertureId(),
                                  predecessor.structuralApertureId(),
                                  "lineage_reuse_resize",
                                  true,
                                  predecessor.localListenerMouthAnchor(),
                                  "same_physical_opening_authority_unique_maximum_overlap",
                                  currentBest.overlapArea(),
                                  lineageAnchorDistance(current.get(entry.getKey()), predecessor),
                                  null
                          )
                  );
                  usedPrevious.add(index);
                  CANONICAL_LINEAGES_REUSED.incrementAndGet();
               } else {
                  ambiguousCurrent.add(entry.getKey());
               }
            }
         }

         // Every aperture still without an assignment gets a new lineage.
         for (String structuralId : current.keySet()) {
            if (!assignments.containsKey(structuralId)) {
               boolean ambiguous = ambiguousCurrent.contains(structuralId);
               // If the footprint matches a closed lineage in the inventory, the new id gets
               // ":lifecycle:" and the next value of the group's sequence, so it differs from the
               // retired id. Example: structural id "a" after one earlier reopening in this group
               // becomes "a:lifecycle:2".
               boolean reopened = state.physicalInventory.closedFootprintClaims(current.get(structuralId));
               String canonicalId = reopened
                       ? structuralId + ":lifecycle:" + (state.physicalLineageLifecycleSequence += 1L)
                       : structuralId;
               assignments.put(
                       structuralId,
                       new MultipathRouteSearch.CanonicalLineageAssignment(
                               canonicalId,
                               null,
                               reopened
                                       ? "new_lineage_after_confirmed_closure"
                                       : (ambiguous ? "new_lineage_after_ambiguity" : "new_lineage"),
                               false,
                               null,
                               ambiguous
                                       ? "ambiguous_physical_opening_overlap"
                                       : (reopened ? "confirmed_closed_lineage_retired" : "no_compatible_previous_physical_opening"),
                               null,
                               null,
                               ambiguous ? "unique_maximum_topology_overlap_ambiguous" : null
                       )
               );
               CANONICAL_LINEAGES_NEW.incrementAndGet();
            }
         }

         // Each ambiguous aperture counts once, whichever pass marked it.
         if (!ambiguousCurrent.isEmpty()) {
            CANONICAL_LINEAGES_AMBIGUOUS.addAndGet(ambiguousCurrent.size());
         }

         // The assignments are applied to the search, and the lineages stored for this evaluation
         // are built from the rewritten descriptors with their assigned canonical ids.
         MultipathRouteSearch.SearchResult reconciled = search.withCanonicalApertureLineages(assignments);
         current = canonicalApertures(reconciled);
         ArrayList<MultipathEngine.CanonicalApertureLineage> retained = new ArrayList<>();

         for (Map.Entry<String, MultipathRouteSearch.CanonicalApertureDescriptor> entry : current.entrySet()) {
            MultipathRouteSearch.CanonicalLineageAssignment assignment = assignments.get(entry.getKey());
            retained.add(MultipathEngine.CanonicalApertureLineage.from(entry.getValue(), assignment.canonicalApertureId()));
         }

         // Unmatched previous lineages fill the slots left under 16 in their stored order, each
         // aging by one miss; the current lineages added above are not cut by this limit.
         for (int index = 0; index < previous.size() && retained.size() < MAX_RETAINED_APERTURE_LINEAGES; index++) {
            if (!usedPrevious.contains(index)) {
               MultipathEngine.CanonicalApertureLineage passive = previous.get(index).missed();
               if (passive.physicalGeometry() || passive.missedEvaluations() <= MAX_PASSIVE_LEGACY_LINEAGE_MISSES) {
                  retained.add(passive);
               }
            }
         }

         state.apertureLineages = List.copyOf(retained);
         return reconciled;
      }
   }

   /**
    * Collects one descriptor per structural aperture id. Candidates are visited sorted by stable
    * id, so when several share an aperture the first in that order supplies the descriptor;
    * candidates without exterior evidence or aperture are ignored.
    */
   private static LinkedHashMap<String, MultipathRouteSearch.CanonicalApertureDescriptor> canonicalApertures(
           MultipathRouteSearch.SearchResult search
   ) {
      LinkedHashMap<String, MultipathRouteSearch.CanonicalApertureDescriptor> result = new LinkedHashMap<>();
      search.candidates().stream().sorted(Comparator.comparing(MultipathRouteSearch.Candidate::stableId)).forEach(candidate -> {
         MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
         MultipathRouteSearch.CanonicalApertureDescriptor descriptor = evidence == null ? null : evidence.canonicalAperture();
         if (descriptor != null) {
            result.putIfAbsent(descriptor.structuralApertureId(), descriptor);
         }
      });
      return result;
   }

   /**
    * Without geometry on either side, the same authority means the same domain, space, axis and
    * inside and outside plane coordinates. Otherwise both sides need geometry and an available
    * mouth, with the same domain, surface authority and set of cut-face spaces; geometry on only
    * one side is never the same authority.
    */
   private static boolean sameApertureAuthority(
           MultipathRouteSearch.CanonicalApertureDescriptor current, MultipathEngine.CanonicalApertureLineage previous
   ) {
      MultipathRouteSearch.PhysicalApertureDescriptor physical = current.physicalAperture();
      if (!physical.geometryAvailable() && !previous.physicalGeometry()) {
         return current.domainAuthority().equals(previous.domainAuthority())
                 && current.acousticSpaceId().equals(previous.acousticSpaceId())
                 && current.axis() == previous.axis()
                 && current.insideMouth().planeCoordinate() == previous.insidePlaneCoordinate()
                 && current.outsideMouth().planeCoordinate() == previous.outsidePlaneCoordinate();
      } else {
         return physical.geometryAvailable()
                 && physical.physicalMouth().available()
                 && previous.physicalGeometry()
                 && current.domainAuthority().equals(previous.domainAuthority())
                 && physical.physicalMouth().surfaceAuthority() == previous.physicalSurfaceAuthority()
                 && physical.cutFaces().stream().map(MultipathRouteSearch.PhysicalCutFaceDescriptor::acousticSpaceId).collect(Collectors.toUnmodifiableSet()).equals(previous.physicalAcousticSpaces());
      }
   }

   /**
    * Requires the same authority first. With geometry, any pair of connected mouth patches is
    * enough. Without it, the UV rectangles must overlap by at least half of the smaller area, or
    * have centers within 0.35 of each other. Example: [0,1]x[0,1] against [0.6,1.6]x[0,1] overlaps
    * 0.4 with centers 0.6 apart, so it fails; shifted to [0.3,1.3] the overlap is 0.7 and it
    * passes.
    */
   private static boolean lineageCompatible(
           MultipathRouteSearch.CanonicalApertureDescriptor current, MultipathEngine.CanonicalApertureLineage previous
   ) {
      if (!sameApertureAuthority(current, previous)) {
         return false;
      } else if (current.physicalAperture().geometryAvailable()) {
         MultipathRouteSearch.PhysicalMouthDescriptor mouth = current.physicalAperture().physicalMouth();
         boolean connected = mouth.patches()
                 .stream()
                 .anyMatch(
                         currentPatch -> previous.physicalSurfacePatches()
                                 .stream()
                                 .anyMatch(previousPatch -> MultipathRouteSearch.physicalSurfacePatchesConnected(currentPatch, previousPatch))
                 );
         return connected;
      } else {
         double overlapU = Math.max(0.0, Math.min(current.maxU(), previous.maxU()) - Math.max(current.minU(), previous.minU()));
         double overlapV = Math.max(0.0, Math.min(current.maxV(), previous.maxV()) - Math.max(current.minV(), previous.minV()));
         double overlap = overlapU * overlapV;
         // Areas are floored at 1e-9 so a degenerate rectangle does not divide by zero.
         double currentArea = Math.max(1.0E-9, (current.maxU() - current.minU()) * (current.maxV() - current.minV()));
         double previousArea = Math.max(1.0E-9, (previous.maxU() - previous.minU()) * (previous.maxV() - previous.minV()));
         double coverage = overlap / Math.min(currentArea, previousArea);
         double centerU = (current.minU() + current.maxU()) * 0.5;
         double centerV = (current.minV() + current.maxV()) * 0.5;
         double previousCenterU = (previous.minU() + previous.maxU()) * 0.5;
         double previousCenterV = (previous.minV() + previous.maxV()) * 0.5;
         double centerDistanceSquared = (centerU - previousCenterU) * (centerU - previousCenterU)
                 + (centerV - previousCenterV) * (centerV - previousCenterV);
         // Compatible when the rectangles mostly overlap or their centers lie within 0.35 blocks.
         return coverage >= 0.5 || centerDistanceSquared <= 0.35 * 0.35;
      }
   }

   /**
    * With geometry, a resize is any change in the set of cut-face keys or an area change beyond
    * 1e-6; without geometry, any UV bound or area estimate moving beyond 1e-6.
    */
   private static boolean apertureResizeDetected(
           MultipathRouteSearch.CanonicalApertureDescriptor current, MultipathEngine.CanonicalApertureLineage previous
   ) {
      if (current.physicalAperture().geometryAvailable()) {
         MultipathRouteSearch.PhysicalApertureDescriptor physical = current.physicalAperture();
         Set<String> currentFaces = physical.cutFaces()
                 .stream()
                 .map(MultipathRouteSearch.PhysicalCutFaceDescriptor::stableFaceKey)
                 .collect(Collectors.toUnmodifiableSet());
         return !currentFaces.equals(previous.physicalFaceKeys())
                 || Math.abs(physical.physicalArea() - previous.areaEstimate()) > 1.0E-6;
      } else {
         return Math.abs(current.minU() - previous.minU()) > 1.0E-6
                 || Math.abs(current.maxU() - previous.maxU()) > 1.0E-6
                 || Math.abs(current.minV() - previous.minV()) > 1.0E-6
                 || Math.abs(current.maxV() - previous.maxV()) > 1.0E-6
                 || Math.abs(current.areaEstimate() - previous.areaEstimate()) > 1.0E-6;
      }
   }

   /**
    * Sums the overlap of every pair of current and previous mouth patches when both sides have
    * geometry; otherwise the UV rectangle intersection. Example: [0,2]x[0,1] against [1,3]x[0,1]
    * gives 1x1 = 1.
    */
   private static double lineagePatchOverlapArea(
           MultipathRouteSearch.CanonicalApertureDescriptor current, MultipathEngine.CanonicalApertureLineage previous
   ) {
      if (current.physicalAperture().geometryAvailable() && previous.physicalGeometry()) {
         double overlap = 0.0;

         for (MultipathRouteSearch.PhysicalMouthDescriptor.Patch currentPatch : current.physicalAperture().physicalMouth().patches()) {
            for (MultipathRouteSearch.PhysicalMouthDescriptor.Patch previousPatch : previous.physicalSurfacePatches()) {
               overlap += MultipathRouteSearch.physicalSurfacePatchOverlapArea(currentPatch, previousPatch);
            }
         }

         return overlap;
      } else {
         double overlapU = Math.max(0.0, Math.min(current.maxU(), previous.maxU()) - Math.max(current.minU(), previous.minU()));
         double overlapV = Math.max(0.0, Math.min(current.maxV(), previous.maxV()) - Math.max(current.minV(), previous.minV()));
         return overlapU * overlapV;
      }
   }

   /**
    * Returns the match with the largest overlap, or null for an empty list or a top overlap tied
    * within 1e-9. A later strictly larger match clears an earlier tie. Example: overlaps 2.0, 2.0,
    * 3.0 return the 3.0 match; 3.0, 2.0, 3.0 return null.
    */
   @Nullable
   private static MultipathEngine.LineageMatch uniqueMaximumOverlap(List<MultipathEngine.LineageMatch> matches) {
      MultipathEngine.LineageMatch best = null;
      boolean tied = false;

      for (MultipathEngine.LineageMatch match : matches) {
         if (best == null || match.overlapArea() > best.overlapArea() + 1.0E-9) {
            best = match;
            tied = false;
         } else if (Math.abs(match.overlapArea() - best.overlapArea()) <= 1.0E-9) {
            tied = true;
         }
      }

      return tied ? null : best;
   }

   /**
    * Distance from the current anchor (the physical mouth's local anchor, or the UV local center
    * without geometry) to the anchor stored with the previous lineage.
    */
   private static double lineageAnchorDistance(
           MultipathRouteSearch.CanonicalApertureDescriptor current, MultipathEngine.CanonicalApertureLineage previous
   ) {
      Vec3 currentAnchor = current.physicalAperture().geometryAvailable()
              ? current.physicalAperture().physicalMouth().localAnchor()
              : current.localCenter();
      return currentAnchor.distanceTo(previous.localListenerMouthAnchor());
   }

   /**
    * Test hook: runs lineage reconciliation alone for a group, creating the group if needed.
    */
   static MultipathRouteSearch.SearchResult reconcileCanonicalApertureLineagesForTests(
           String groupId, MultipathRouteSearch.SearchResult search
   ) {
      MultipathEngine.GroupState state = GROUPS.computeIfAbsent(groupId, ignored -> new MultipathEngine.GroupState());
      MultipathRouteSearch.SearchResult result;
      synchronized (state) {
         result = reconcileCanonicalApertureLineages(state, search);
      }

      return result;
   }

   /**
    * Overload without an invalidation reason; replacement reasons then use the search outcome
    * code.
    */
   private static MultipathEngine.Selection selectWithHysteresis(
           MultipathEngine.GroupState state, MultipathRouteSearch.SearchResult search, long nowNanos, int switchMillis
   ) {
      return selectWithHysteresis(state, search, nowNanos, switchMillis, null);
   }

   /**
    * Decides which route set to expose while resisting flips. Smoothed scores and route-set
    * evidence are updated first. With nothing selected yet, or when any selected route is no
    * longer available, the desired set is taken at once. An unchanged desire is stable. A
    * different desire becomes a challenger that must stay the same for switchMillis and then beat
    * the selection on smoothed evidence, except that a set made only of fallback routes yields at
    * once to a ready physical exterior aperture route.
    */
   private static MultipathEngine.Selection selectWithHysteresis(
           MultipathEngine.GroupState state,
           MultipathRouteSearch.SearchResult search,
           long nowNanos,
           int switchMillis,
           String invalidationReason
   ) {
      // Available routes come from the clusters and desired ones from the selected list, so a
      // current selection stands as long as its routes still appear among the clusters.
      List<MultipathRouteSearch.Candidate> availableCandidates = MultipathRouteSearch.SearchResult.uniqueEffectiveRoutes(search.clusters());
      updateSmoothedScores(state, availableCandidates, nowNanos, switchMillis);
      List<MultipathRouteSearch.Candidate> desired = MultipathRouteSearch.SearchResult.uniqueEffectiveRoutes(search.selected());
      updateSmoothedRouteSets(state, availableCandidates, ids(desired), nowNanos, switchMillis);
      if (state.selectedIds.isEmpty()) {
         state.selectedIds = ids(desired);
         state.selectionSinceNanos = nowNanos;
         state.challengerIds = List.of();
         state.challengerSinceNanos = 0L;
         return new MultipathEngine.Selection(
                 desired, desired.isEmpty() ? "no_valid_route_" + search.outcome().code() : "initial_selection"
         );
      } else {
         Map<String, MultipathRouteSearch.Candidate> available = availableByStableId(availableCandidates);
         // The previous set stays valid only if every selected id is still available; one missing
         // route drops the whole set.
         boolean previousStillValid = state.selectedIds.stream().allMatch(available::containsKey);
         if (!previousStillValid) {
            state.selectedIds = ids(desired);
            state.selectionSinceNanos = nowNanos;
            state.challengerIds = List.of();
            state.challengerSinceNanos = 0L;
            String reason = invalidationReason == null ? search.outcome().code() : invalidationReason;
            return new MultipathEngine.Selection(
                    desired, desired.isEmpty() ? "route_disappeared_" + reason : "invalid_route_replaced_" + reason
            );
         } else {
            List<String> desiredIds = ids(desired);
            if (desiredIds.equals(state.selectedIds)) {
               state.challengerIds = List.of();
               state.challengerSinceNanos = 0L;
               return new MultipathEngine.Selection(resolve(state.selectedIds, available), "selection_stable");
            } else {
               // Fallback-only means every currently selected route is edge diffraction or plain
               // aperture.
               boolean fallbackOnly = resolve(state.selectedIds, available)
                       .stream()
                       .allMatch(
                               candidate -> candidate.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION
                                       || candidate.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
                       );
               // A physical route is ready when it is an exterior aperture with authorized proof,
               // available physical geometry and a resolved listener audible image.
               boolean readyPhysical = desired.stream().anyMatch(candidate -> {
                  MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
                  return candidate.routeClass() == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                          && evidence != null
                          && evidence.proof() != null
                          && evidence.proof().authorized()
                          && evidence.canonicalAperture() != null
                          && evidence.canonicalAperture().physicalAperture().geometryAvailable()
                          && candidate.listenerAudibleImage().resolved();
               });
               if (fallbackOnly && readyPhysical) {
                  state.selectedIds = desiredIds;
                  state.selectionSinceNanos = nowNanos;
                  state.challengerIds = List.of();
                  state.challengerSinceNanos = 0L;
                  return new MultipathEngine.Selection(desired, "physical_admitted_over_fallback");
               } else if (!desiredIds.equals(state.challengerIds)) {
                  state.challengerIds = desiredIds;
                  state.challengerSinceNanos = nowNanos;
                  return new MultipathEngine.Selection(resolve(state.selectedIds, available), "challenger_started");
               } else {
                  // Example: switchMillis 120 needs the same challenger for 120,000,000 ns; a
                  // negative value needs no wait. If the clock reads earlier than the challenger
                  // start, the challenger keeps waiting.
                  long requiredNanos = Math.max(0L, (long)switchMillis) * 1000000L;
                  if (nowNanos >= state.challengerSinceNanos && nowNanos - state.challengerSinceNanos >= requiredNanos) {
                     // Time alone is not enough: the challenger's smoothed evidence must also be
                     // superior.
                     if (!smoothedRouteSetSuperior(state, state.challengerIds, state.selectedIds, available)) {
                        return new MultipathEngine.Selection(resolve(state.selectedIds, available), "challenger_score_waiting");
                     } else {
                        state.selectedIds = desiredIds;
                        state.selectionSinceNanos = nowNanos;
                        state.challengerIds = List.of();
                        state.challengerSinceNanos = 0L;
                        return new MultipathEngine.Selection(desired, "challenger_accepted");
                     }
                  } else {
                     return new MultipathEngine.Selection(resolve(state.selectedIds, available), "challenger_waiting");
                  }
               }
            }
         }
      }
   }

   /**
    * Keeps an exponentially smoothed score for each available route id and drops ids no longer
    * available. A new id starts at its target when nothing is selected, else at 0 so it has to
    * rise. If the clock reads earlier than the last update, the value snaps to the target.
    * Otherwise alpha = 1 - exp(-elapsed/tau) with tau = switchMillis/ln(100): for 100 ms, tau is
    * about 21.7 ms, alpha about 0.63 after 21.7 ms and 0.99 after 100 ms.
    */
   private static void updateSmoothedScores(
           MultipathEngine.GroupState state, List<MultipathRouteSearch.Candidate> candidates, long nowNanos, int switchMillis
   ) {
      Map<String, Double> targets = new LinkedHashMap<>();

      for (MultipathRouteSearch.Candidate candidate : candidates) {
         targets.put(candidate.stableId(), Math.max(0.0, candidate.score()));
      }

      state.smoothedScores.keySet().removeIf(id -> !targets.containsKey(id));
      // Switch durations below 1 ms are treated as 1 ms, which keeps the time constant positive.
      double durationMillis = Math.max(1.0, (double)switchMillis);
      // ln(100): the smoothed value covers 99% of a step within the switch duration.
      double timeConstantMillis = durationMillis / 4.605170186;

      for (Map.Entry<String, Double> entry : targets.entrySet()) {
         MultipathEngine.SmoothedScore previous = state.smoothedScores.get(entry.getKey());
         if (previous == null) {
            double initial = state.selectedIds.isEmpty() ? entry.getValue() : 0.0;
            state.smoothedScores.put(entry.getKey(), new MultipathEngine.SmoothedScore(initial, nowNanos));
         } else if (nowNanos < previous.updatedNanos()) {
            state.smoothedScores.put(entry.getKey(), new MultipathEngine.SmoothedScore(entry.getValue(), nowNanos));
         } else {
            double elapsedMillis = (nowNanos - previous.updatedNanos()) / 1000000.0;
            double alpha = 1.0 - Math.exp(-elapsedMillis / timeConstantMillis);
            double score = previous.value() + (entry.getValue() - previous.value()) * alpha;
            state.smoothedScores.put(entry.getKey(), new MultipathEngine.SmoothedScore(score, nowNanos));
         }
      }
   }

   /**
    * Applies the same smoothing to whole route sets, keyed by sorted ids, but only for the current
    * selection and the desired set; other keys are discarded. A new key starts at its targets when
    * nothing is selected or it is the selected set, else at zero, so a challenger builds evidence
    * over time.
    */
   private static void updateSmoothedRouteSets(
           MultipathEngine.GroupState state,
           List<MultipathRouteSearch.Candidate> candidates,
           List<String> desiredIds,
           long nowNanos,
           int switchMillis
   ) {
      Map<String, MultipathRouteSearch.Candidate> available = availableByStableId(candidates);
      LinkedHashMap<String, MultipathEngine.RouteSetTarget> targets = new LinkedHashMap<>();
      if (!state.selectedIds.isEmpty()) {
         targets.put(routeSetKey(state.selectedIds), routeSetTarget(state.selectedIds, available));
      }
      targets.put(routeSetKey(desiredIds), routeSetTarget(desiredIds, available));
      state.smoothedRouteSets.keySet().removeIf(key -> !targets.containsKey(key));
      double durationMillis = Math.max(1.0, (double)switchMillis);
      double timeConstantMillis = durationMillis / 4.605170186;
      String selectedKey = routeSetKey(state.selectedIds);

      for (Map.Entry<String, MultipathEngine.RouteSetTarget> entry : targets.entrySet()) {
         MultipathEngine.RouteSetTarget target = entry.getValue();
         MultipathEngine.SmoothedRouteSet previous = state.smoothedRouteSets.get(entry.getKey());
         if (previous == null) {
            boolean initialize = state.selectedIds.isEmpty() || entry.getKey().equals(selectedKey);
            state.smoothedRouteSets
                    .put(
                            entry.getKey(),
                            new MultipathEngine.SmoothedRouteSet(
                                    initialize ? target.recovered() : 0.0,
                                    initialize ? target.independent() : 0.0,
                                    initialize ? target.fallbackScore() : 0.0,
                                    nowNanos
                            )
                    );
         } else if (nowNanos < previous.updatedNanos()) {
            state.smoothedRouteSets
                    .put(
                            entry.getKey(), new MultipathEngine.SmoothedRouteSet(target.recovered(), target.independent(), target.fallbackScore(), nowNanos)
                    );
         } else {
            double elapsedMillis = (nowNanos - previous.updatedNanos()) / 1000000.0;
            double alpha = 1.0 - Math.exp(-elapsedMillis / timeConstantMillis);
            state.smoothedRouteSets
                    .put(
                            entry.getKey(),
                            new MultipathEngine.SmoothedRouteSet(
                                    previous.recovered() + (target.recovered() - previous.recovered()) * alpha,
                                    previous.independent() + (target.independent() - previous.independent()) * alpha,
                                    previous.fallbackScore() + (target.fallbackScore() - previous.fallbackScore()) * alpha,
                                    nowNanos
                            )
                    );
         }
      }
   }

   /**
    * Compares challenger and selection on targets and then on smoothed evidence. When any
    * available route has sample recoveries, recovered ownership is compared first and independent
    * score second, each with 1e-6 slack; on a tie the challenger wins only once its smoothed
    * values have settled near its targets. Otherwise the same rule applies to the summed fallback
    * score. Example: challenger target recovered 0.8 against 0.5 wins only once its smoothed
    * recovered value also exceeds the selection's.
    */
   private static boolean smoothedRouteSetSuperior(
           MultipathEngine.GroupState state,
           List<String> challenger,
           List<String> selected,
           Map<String, MultipathRouteSearch.Candidate> available
   ) {
      MultipathEngine.SmoothedRouteSet challengerEvidence = state.smoothedRouteSets.getOrDefault(
              routeSetKey(challenger), MultipathEngine.SmoothedRouteSet.zero()
      );
      MultipathEngine.SmoothedRouteSet selectedEvidence = state.smoothedRouteSets.getOrDefault(
              routeSetKey(selected), MultipathEngine.SmoothedRouteSet.zero()
      );
      MultipathEngine.RouteSetTarget challengerTarget = routeSetTarget(challenger, available);
      MultipathEngine.RouteSetTarget selectedTarget = routeSetTarget(selected, available);
      boolean recoveryAware = available.values().stream().anyMatch(candidate -> !candidate.sampleRecoveries().isEmpty());
      if (recoveryAware) {
         if (challengerTarget.recovered() > selectedTarget.recovered() + 1.0E-6) {
            return challengerEvidence.recovered() > selectedEvidence.recovered() + 1.0E-6;
         }

         if (challengerTarget.recovered() + 1.0E-6 < selectedTarget.recovered()) {
            return false;
         }

         if (challengerTarget.independent() > selectedTarget.independent() + 1.0E-6) {
            return challengerEvidence.independent() > selectedEvidence.independent() + 1.0E-6;
         }

         if (challengerTarget.independent() + 1.0E-6 < selectedTarget.independent()) {
            return false;
         }

         return settled(challengerEvidence.recovered(), challengerTarget.recovered())
                 && settled(challengerEvidence.independent(), challengerTarget.independent());
      }

      if (challengerTarget.fallbackScore() > selectedTarget.fallbackScore() + 1.0E-6) {
         return challengerEvidence.fallbackScore() > selectedEvidence.fallbackScore() + 1.0E-6;
      }

      if (challengerTarget.fallbackScore() + 1.0E-6 < selectedTarget.fallbackScore()) {
         return false;
      }

      return settled(challengerEvidence.fallbackScore(), challengerTarget.fallbackScore());
   }

   /**
    * Settled within 1% of the target, with 1e-6 slack. Example: for target 2.0, a value of about
    * 1.98 or more is settled.
    */
   private static boolean settled(double value, double target) {
      return value + 1.0E-6 >= target * 0.99;
   }

   /**
    * Computes a set's targets from its ids that are still available. fallbackScore sums
    * non-negative scores, independent sums those of routes without sample recoveries, and
    * recovered takes the maximum ownership per sample index and sums over indices. Example: routes
    * recovering sample 3 at 0.4 and 0.6 and sample 5 at 0.2 give recovered 0.8.
    */
   private static MultipathEngine.RouteSetTarget routeSetTarget(
           List<String> ids, Map<String, MultipathRouteSearch.Candidate> candidates
   ) {
      ArrayList<MultipathRouteSearch.Candidate> routes = new ArrayList<>(ids.size());

      for (String id : ids) {
         MultipathRouteSearch.Candidate candidate = candidates.get(id);
         if (candidate != null) {
            routes.add(candidate);
         }
      }

      Map<Integer, Double> recovered = new LinkedHashMap<>();
      double independent = 0.0;
      double fallbackScore = 0.0;

      for (MultipathRouteSearch.Candidate route : routes) {
         double score = Math.max(0.0, route.score());
         fallbackScore += score;
         if (route.sampleRecoveries().isEmpty()) {
            independent += score;
         }

         for (MultipathRouteSearch.SampleRecovery recovery : route.sampleRecoveries()) {
            recovered.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Math::max);
         }
      }

      double union = recovered.values().stream().mapToDouble(Double::doubleValue).sum();
      return new MultipathEngine.RouteSetTarget(union, independent, fallbackScore);
   }

   /**
    * Order-insensitive key: ids sorted and joined with "|", so the same set in any order maps to
    * one entry.
    */
   private static String routeSetKey(List<String> ids) {
      return ids.stream().sorted().collect(Collectors.joining("|"));
   }

   /**
    * Immutable copy of each route's current smoothed value, for snapshots and test probes.
    */
   private static Map<String, Double> smoothedScoreValues(MultipathEngine.GroupState state) {
      LinkedHashMap<String, Double> values = new LinkedHashMap<>();
      state.smoothedScores.forEach((id, score) -> values.put(id, score.value()));
      return Map.copyOf(values);
   }

   private static List<String> ids(List<MultipathRouteSearch.Candidate> candidates) {
      return candidates.stream().map(MultipathRouteSearch.Candidate::stableId).toList();
   }

   /**
    * Distinct, sorted canonical aperture ids of routes carrying exterior evidence with a canonical
    * aperture; reported as held lineages in probation diagnostics.
    */
   private static List<String> physicalLineageIds(List<MultipathRouteSearch.Candidate> candidates) {
      return candidates.stream()
              .map(MultipathRouteSearch.Candidate::exteriorEvidence)
              .filter(Objects::nonNull)
              .map(MultipathRouteSearch.ExteriorApertureEvidence::canonicalAperture)
              .filter(Objects::nonNull)
              .map(MultipathRouteSearch.CanonicalApertureDescriptor::canonicalApertureId)
              .distinct()
              .sorted()
              .toList();
   }

   /**
    * Current routes come first and win on duplicate ids; held routes fill in ids the current
    * search lacks. Ownership is then conserved across the merged set.
    */
   private static MultipathEngine.Selection mergeProbationSelection(
           MultipathEngine.Selection current, List<MultipathRouteSearch.Candidate> held
   ) {
      LinkedHashMap<String, MultipathRouteSearch.Candidate> unique = new LinkedHashMap<>();

      for (MultipathRouteSearch.Candidate candidate : current.selected()) {
         unique.put(candidate.stableId(), candidate);
      }

      for (MultipathRouteSearch.Candidate candidate : held) {
         unique.putIfAbsent(candidate.stableId(), candidate);
      }

      return new MultipathEngine.Selection(
              MultipathRouteSearch.conserveOwnership(List.copyOf(unique.values())),
              "probation_holding_physical_revalidation_incomplete"
      );
   }

   /**
    * Map from stable id to candidate; a later duplicate id overwrites an earlier one.
    */
   private static Map<String, MultipathRouteSearch.Candidate> availableByStableId(List<MultipathRouteSearch.Candidate> candidates) {
      LinkedHashMap<String, MultipathRouteSearch.Candidate> available = new LinkedHashMap<>();

      for (MultipathRouteSearch.Candidate candidate : candidates) {
         available.put(candidate.stableId(), candidate);
      }

      return available;
   }

   /**
    * Maps ids to candidates in id order, skipping ids that are no longer available.
    */
   private static List<MultipathRouteSearch.Candidate> resolve(List<String> ids, Map<String, MultipathRouteSearch.Candidate> candidates) {
      ArrayList<MultipathRouteSearch.Candidate> result = new ArrayList<>(ids.size());

      for (String id : ids) {
         MultipathRouteSearch.Candidate candidate = candidates.get(id);
         if (candidate != null) {
            result.add(candidate);
         }
      }

      return List.copyOf(result);
   }

   /**
    * Evicts the groups with the oldest lastTouchedNanos, as many as the count exceeded 256 when it
    * was read.
    */
   private static void pruneIfNeeded() {
      if (GROUPS.size() > MAX_TRACKED_GROUPS) {
         GROUPS.entrySet()
                 .stream()
                 .sorted(Comparator.comparingLong(entry -> entry.getValue().lastTouchedNanos))
                 .limit(GROUPS.size() - MAX_TRACKED_GROUPS)
                 .map(Map.Entry::getKey)
                 .toList()
                 .forEach(GROUPS::remove);
      }
   }

   /**
    * Maps a world position to its block's acoustic space and local coordinates; any Throwable from
    * the scene lookup gives world coordinates and the space "unknown".
    */
   private static MultipathEngine.EndpointSnapshot endpoint(MultipathRouteSearch.Request request, Vec3 worldPosition) {
      try {
         AcousticBlockRef ref = request.scene().blockAt(worldPosition);
         return new MultipathEngine.EndpointSnapshot(worldPosition, request.scene().toLocalPosition(ref, worldPosition), ref.space().acousticId());
      } catch (Throwable ignored) {
         return new MultipathEngine.EndpointSnapshot(worldPosition, worldPosition, "unknown");
      }
   }

   /**
    * Test hook that applies only the funding and probation rules to a given search, with no search
    * request, hysteresis, lineages or inventory. A non-empty search becomes pending funding; an
    * empty one is classified as in evaluate, and a provisional first miss holds every route of the
    * last funding.
    */
   public static MultipathEngine.Evaluation evaluateRouteProbationForTests(
      String groupId,
      MultipathRouteSearch.SearchResult search,
      MultipathEngine.RouteValidityContext validityContext,
      long scenePoseVersion,
      long gameTime,
      long nowNanos,
      boolean relativePoseInvalidated
   ) {
      MultipathEligibilityPolicy.Decision eligibility = MultipathEligibilityPolicy.eligible(groupId);
      MultipathEngine.Request request = new MultipathEngine.Request(
              eligibility, null, scenePoseVersion, 0L, Vec3.ZERO, Vec3.ZERO, gameTime, nowNanos, 0, validityContext
      );
      MultipathEngine.GroupState state = GROUPS.computeIfAbsent(groupId, ignored -> new MultipathEngine.GroupState());
      MultipathEngine.Evaluation evaluation;
      synchronized (state) {
         List<MultipathRouteSearch.Candidate> effective;
         MultipathEngine.RouteProbation probation;
         String selectionReason;
         if (!search.selected().isEmpty()) {
            effective = List.copyOf(search.selected());
            state.pendingFunding = new MultipathEngine.FundedSelection(
                    effective, search, MultipathEngine.RouteValidityAuthority.from(request, 0L), gameTime, nowNanos
            );
            probation = MultipathEngine.RouteProbation.valid(
                    state.probation == null ? MultipathEngine.ProbationOutcome.INACTIVE : MultipathEngine.ProbationOutcome.RESOLVED_VALID
            );
            state.probation = null;
            selectionReason = "test_valid";
         } else {
            MultipathEngine.ProbationDecision decision = classifyEmptyResult(state, request, search, relativePoseInvalidated, Set.of(), false);
            if (decision.provisional() && state.probation == null) {
               state.probation = new MultipathEngine.ProbationState(
                       nowNanos, nowNanos + PROBATION_MAX_NANOS, 1, decision.reason(), state.lastFunded.selectedRoutes()
               );
               effective = state.lastFunded.selectedRoutes();
               probation = MultipathEngine.RouteProbation.holding(state.probation, nowNanos);
               selectionReason = "test_probation_holding";
            } else {
               // Outcome order: past the deadline is a timeout; an active probation meeting
               // another provisional miss is a second miss; no funding and no probation is
               // inactive; anything else is bypassed as hard invalid.
               MultipathEngine.ProbationOutcome outcome = state.probation != null && nowNanos >= state.probation.deadlineNanos()
                       ? MultipathEngine.ProbationOutcome.RELEASED_TIMEOUT
                       : (decision.provisional() && state.probation != null
                       ? MultipathEngine.ProbationOutcome.RELEASED_SECOND_MISS
                       : (state.lastFunded == null && state.probation == null ? MultipathEngine.ProbationOutcome.INACTIVE : MultipathEngine.ProbationOutcome.BYPASSED_HARD_INVALID));
               MultipathEngine.ProbationReason reason = outcome == MultipathEngine.ProbationOutcome.RELEASED_TIMEOUT
                       ? MultipathEngine.ProbationReason.PROBATION_TIMEOUT
                       : (outcome == MultipathEngine.ProbationOutcome.RELEASED_SECOND_MISS ? MultipathEngine.ProbationReason.PROBATION_SECOND_MISS : decision.reason());
               probation = MultipathEngine.RouteProbation.hard(outcome, reason, state.probation, nowNanos);
               state.probation = null;
               state.pendingFunding = null;
               state.lastFunded = null;
               effective = List.of();
               selectionReason = "test_hard_empty";
            }
         }

         state.lastEvaluationNanos = nowNanos;
         state.lastSearch = search;
         evaluation = new MultipathEngine.Evaluation(
                 eligibility, true, false, search, effective, selectionReason, gameTime, nowNanos, MultipathEngine.CacheDiagnostics.unknown(), probation
         );
      }

      return evaluation;
   }

   /**
    * Empties a non-empty selection and resets selection and challenger state, so the next routes
    * found are taken as an initial selection without a hysteresis wait.
    */
   private static MultipathEngine.Selection forceHardEmpty(
           MultipathEngine.GroupState state, MultipathEngine.Selection normalSelection, long nowNanos, MultipathEngine.ProbationReason reason
   ) {
      if (normalSelection.selected().isEmpty()) {
         return normalSelection;
      } else {
         state.selectedIds = List.of();
         state.challengerIds = List.of();
         state.challengerSinceNanos = 0L;
         state.selectionSinceNanos = nowNanos;
         return new MultipathEngine.Selection(List.of(), "hard_empty_" + reason.telemetryName());
      }
   }

   /**
    * Signature of the current scene pose over the spaces this search used.
    */
   private static long validatedRelativePose(MultipathRouteSearch.Request request, MultipathRouteSearch.SearchResult search) {
      return request.scene().relativePoseSignature(search.participatingSpaces());
   }

   /**
    * Decides whether an empty search may keep holding the last confirmed routes (provisional) or
    * must drop them (hard). Holding requires confirmed funding whose authority still matches, no
    * backward step in game time or clock, a blocked direct path, and an authorized source in the
    * scene's domain. Then a confirmed closure, incomplete physical revalidation, the listener
    * enclosure, a funded route still among the clusters, and finally the search outcome each
    * decide in turn.
    */
   private static MultipathEngine.ProbationDecision classifyEmptyResult(
           MultipathEngine.GroupState state,
           MultipathEngine.Request request,
           MultipathRouteSearch.SearchResult search,
           boolean relativePoseInvalidated,
           Set<String> provisionallyEligibleRouteIds,
           boolean confirmedPhysicalClosure
   ) {
      MultipathEngine.FundedSelection funded = state.lastFunded;
      if (funded != null && !funded.selectedRoutes().isEmpty()) {
         MultipathEngine.RouteValidityContext current = request.validityContext();
         if (funded.authority().matches(request, relativePoseInvalidated)
                 && request.gameTime() >= funded.gameTime()
                 && request.nowNanos() >= funded.nowNanos()
                 && !current.directClear()
                 && current.sourceAuthorized()
                 && current.sourceDomainMatchesScene()) {
            // A confirmed closure rules out holding whatever else holds.
            if (confirmedPhysicalClosure) {
               return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.CONFIRMED_PHYSICAL_CLOSURE);
            } else if ("physical_revalidation_incomplete".equals(search.reason())) {
               boolean eligible = funded.selectedRoutes().stream().anyMatch(route -> provisionallyEligibleRouteIds.contains(route.stableId()));
               if (!eligible) {
                  return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.PHYSICAL_REVALIDATION_NO_ELIGIBLE_ROUTE);
               } else {
                  return MultipathEngine.ProbationDecision.provisional(MultipathEngine.ProbationReason.PHYSICAL_REVALIDATION_INCOMPLETE);
               }
            } else if (current.listenerEnclosureAuthoritative() && !current.listenerEnclosureAuthorized()) {
               return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.LISTENER_ENCLOSURE_UNAUTHORIZED);
            } else {
               PropellerContinuity continuity = PropellerContinuity.from(current.listenerContinuity());
               // Eligible when the enclosure is authoritative and authorized, or when it is not
               // authoritative but continuity shows revalidated geometry with carried
               // authorization.
               boolean enclosureEligible = current.listenerEnclosureAuthoritative() && current.listenerEnclosureAuthorized()
                       || continuity.geometryRevalidated()
                       && continuity.previousAuthorizationCarried()
                       && !current.listenerEnclosureAuthoritative();
               if (!enclosureEligible) {
                  return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.LISTENER_ENCLOSURE_UNAVAILABLE);
               } else {
                  Map<String, MultipathRouteSearch.Candidate> currentCandidates = new LinkedHashMap<>();

                  for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
                     currentCandidates.put(candidate.stableId(), candidate);
                  }

                  // A funded route still present among the clusters was not lost, so the result is
                  // hard rather than a probation.
                  if (funded.selectedRoutes().stream().anyMatch(route -> currentCandidates.containsKey(route.stableId()))) {
                     return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.PREVIOUS_ROUTE_STILL_AVAILABLE);
                  } else {
                     MultipathEngine.ProbationDecision decision;
                     // Only NO_PORTAL with revalidated geometry and carried authorization, and
                     // listener lookup or component failures with stable or revalidated
                     // continuity, may hold; every other listed outcome is hard.
                     switch (search.outcome()) {
                        case NO_PORTAL:
                           decision = continuity.geometryRevalidated() && continuity.previousAuthorizationCarried()
                                   ? MultipathEngine.ProbationDecision.provisional(
                                   MultipathEngine.ProbationReason.TOPOLOGY_REVALIDATION_NO_PORTAL
                           )
                                   : MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.NO_PORTAL_NOT_REVALIDATED);
                           break;
                        case LISTENER_LOOKUP_FAILED:
                        case LISTENER_NOT_IN_FREE_COMPONENT:
                           decision = continuity.stableOrGeometryRevalidated()
                                   ? MultipathEngine.ProbationDecision.provisional(MultipathEngine.ProbationReason.LISTENER_ANCHOR_REVALIDATION)
                                   : MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.LISTENER_ANCHOR_NOT_STABLE);
                           break;
                        case DIRECT_ONLY:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.DIRECT_ONLY);
                           break;
                        case EMPTY_BUDGET:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.EMPTY_BUDGET);
                           break;
                        case SOURCE_VISIBILITY_REJECTED:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.SOURCE_VISIBILITY_REJECTED);
                           break;
                        case PORTAL_OWNERSHIP_REJECTED:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.PORTAL_OWNERSHIP_REJECTED);
                           break;
                        case EDGE_AUTHORIZATION_REJECTED:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.EDGE_AUTHORIZATION_REJECTED);
                           break;
                        case NO_VALID_ROUTE:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.NO_VALID_ROUTE);
                           break;
                        case ROUTES_FOUND:
                           decision = MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.ROUTES_FOUND_EMPTY);
                           break;
                        default:
                           // Any outcome constant not listed above throws.
                           throw new MatchException(null, null);
                     }

                     return decision;
                  }
               }
            }
         } else {
            return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.AUTHORITY_CHANGED);
         }
      } else {
         return MultipathEngine.ProbationDecision.hard(MultipathEngine.ProbationReason.NO_FUNDED_SELECTION);
      }
   }

   static {
      // Fills one counter per eligibility reason before evaluate can read the map.
      for (MultipathEligibilityPolicy.Reason reason : MultipathEligibilityPolicy.Reason.values()) {
         ELIGIBILITY_COUNTS.put(reason, new AtomicLong());
      }
   }

   /**
    * How probation stood or ended for one evaluation, reported through RouteProbation.
    */
   public static enum ProbationOutcome {
      INACTIVE,
      HOLDING,
      RESOLVED_VALID,
      RELEASED_SECOND_MISS,
      RELEASED_TIMEOUT,
      BYPASSED_HARD_INVALID;
   }

   /**
    * Why routes were held or dropped; the lowercase telemetry name is embedded in selection
    * reasons such as "probation_holding_" and "hard_empty_".
    */
   public static enum ProbationReason {
      NONE,
      ENCLOSURE_GEOMETRY_REVALIDATION,
      LISTENER_ANCHOR_REVALIDATION,
      TOPOLOGY_REVALIDATION_NO_PORTAL,
      PHYSICAL_REVALIDATION_INCOMPLETE,
      PHYSICAL_MOUTH_RESIZED_OR_CLOSED,
      CONFIRMED_PHYSICAL_CLOSURE,
      PROBATION_SECOND_MISS,
      PROBATION_TIMEOUT,
      NO_FUNDED_SELECTION,
      AUTHORITY_CHANGED,
      LISTENER_ENCLOSURE_UNAUTHORIZED,
      LISTENER_ENCLOSURE_UNAVAILABLE,
      PREVIOUS_ROUTE_STILL_AVAILABLE,
      NO_PORTAL_NOT_REVALIDATED,
      PHYSICAL_REVALIDATION_NO_ELIGIBLE_ROUTE,
      LISTENER_ANCHOR_NOT_STABLE,
      DIRECT_ONLY,
      EMPTY_BUDGET,
      SOURCE_VISIBILITY_REJECTED,
      PORTAL_OWNERSHIP_REJECTED,
      EDGE_AUTHORIZATION_REJECTED,
      NO_VALID_ROUTE,
      ROUTES_FOUND_EMPTY;

      public String telemetryName() {
         return this.name().toLowerCase(Locale.ROOT);
      }
   }

   /**
    * Stored identity and geometry of one aperture, used as a predecessor when matching the next
    * evaluation's apertures. missedEvaluations counts consecutive evaluations in which it went
    * unmatched and restarts at 0 when it is matched.
    */
   private record CanonicalApertureLineage(
      String canonicalApertureId,
      String structuralApertureId,
      String domainAuthority,
      String acousticSpaceId,
      Direction.Axis axis,
      int insidePlaneCoordinate,
      int outsidePlaneCoordinate,
      double minU,
      double maxU,
      double minV,
      double maxV,
      double areaEstimate,
      boolean physicalGeometry,
      Set<String> physicalFaceKeys,
      Set<String> physicalAcousticSpaces,
      MultipathRouteSearch.PhysicalMouthDescriptor.SurfaceAuthority physicalSurfaceAuthority,
      List<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> physicalSurfacePatches,
      Vec3 localListenerMouthAnchor,
      int missedEvaluations
   ) {
      /**
       * Fresh lineage with zero misses; physical fields are copied from the descriptor even when
       * its geometry is unavailable.
       */
      private static MultipathEngine.CanonicalApertureLineage from(
         MultipathRouteSearch.CanonicalApertureDescriptor descriptor, String canonicalApertureId
      ) {
         return new MultipathEngine.CanonicalApertureLineage(
                 canonicalApertureId,
                 descriptor.structuralApertureId(),
                 descriptor.domainAuthority(),
                 descriptor.acousticSpaceId(),
                 descriptor.axis(),
                 descriptor.insideMouth().planeCoordinate(),
                 descriptor.outsideMouth().planeCoordinate(),
                 descriptor.minU(),
                 descriptor.maxU(),
                 descriptor.minV(),
                 descriptor.maxV(),
                 descriptor.areaEstimate(),
                 descriptor.physicalAperture().geometryAvailable(),
                 descriptor.physicalAperture()
                         .cutFaces()
                         .stream()
                         .map(MultipathRouteSearch.PhysicalCutFaceDescriptor::stableFaceKey)
                         .collect(Collectors.toUnmodifiableSet()),
                 descriptor.physicalAperture()
                         .cutFaces()
                         .stream()
                         .map(MultipathRouteSearch.PhysicalCutFaceDescriptor::acousticSpaceId)
                         .collect(Collectors.toUnmodifiableSet()),
                 descriptor.physicalAperture().physicalMouth().surfaceAuthority(),
                 descriptor.physicalAperture().physicalMouth().patches(),
                 descriptor.physicalAperture().physicalMouth().localAnchor(),
                 0
         );
      }

      /**
       * Copy with the miss count raised by one and every other field unchanged.
       */
      private MultipathEngine.CanonicalApertureLineage missed() {
         return new MultipathEngine.CanonicalApertureLineage(
                 this.canonicalApertureId,
                 this.structuralApertureId,
                 this.domainAuthority,
                 this.acousticSpaceId,
                 this.axis,
                 this.insidePlaneCoordinate,
                 this.outsidePlaneCoordinate,
                 this.minU,
                 this.maxU,
                 this.minV,
                 this.maxV,
                 this.areaEstimate,
                 this.physicalGeometry,
                 this.physicalFaceKeys,
                 this.physicalAcousticSpaces,
                 this.physicalSurfaceAuthority,
                 this.physicalSurfacePatches,
                 this.localListenerMouthAnchor,
                 this.missedEvaluations + 1
         );
      }
   }

   /**
    * Per-evaluation cache, anchor and inventory diagnostics. The compact constructor replaces null
    * strings, vectors, block positions and nested diagnostics with fixed defaults and turns
    * non-finite or negative anchor displacement into 0.
    */
   public static record CacheDiagnostics(
      long scenePoseVersion,
      long sceneTopologyVersion,
      long relativePoseSignature,
      boolean relativePoseRevalidated,
      String invalidationReason,
      boolean geometryCacheHit,
      boolean crossGroupSnapshotReuse,
      long listenerGeometryNanos,
      long dynamicQualificationNanos,
      int attachmentRayCalls,
      Vec3 trueListenerWorldPosition,
      Vec3 resolvedAnchorWorldPosition,
      Vec3 resolvedAnchorLocalPosition,
      String resolvedAnchorSpaceId,
      BlockPos resolvedAnchorBlockPosition,
      int resolvedComponentId,
      boolean exactSeedValid,
      boolean fallbackUsed,
      double anchorDisplacement,
      String anchorReason,
      MultipathEngine.StructuralWorkDiagnostics structuralWork,
      MultipathEngine.PhysicalInventoryDiagnostics physicalInventory
   ) {
      public CacheDiagnostics {
         invalidationReason = invalidationReason == null ? "none" : invalidationReason;
         trueListenerWorldPosition = trueListenerWorldPosition == null ? Vec3.ZERO : trueListenerWorldPosition;
         resolvedAnchorWorldPosition = resolvedAnchorWorldPosition == null ? Vec3.ZERO : resolvedAnchorWorldPosition;
         resolvedAnchorLocalPosition = resolvedAnchorLocalPosition == null ? Vec3.ZERO : resolvedAnchorLocalPosition;
         resolvedAnchorSpaceId = resolvedAnchorSpaceId == null ? "unknown" : resolvedAnchorSpaceId;
         resolvedAnchorBlockPosition = resolvedAnchorBlockPosition == null ? BlockPos.ZERO : resolvedAnchorBlockPosition;
         anchorDisplacement = Double.isFinite(anchorDisplacement) ? Math.max(0.0, anchorDisplacement) : 0.0;
         anchorReason = anchorReason == null ? "unknown" : anchorReason;
         structuralWork = structuralWork == null ? MultipathEngine.StructuralWorkDiagnostics.empty() : structuralWork;
         physicalInventory = physicalInventory == null ? MultipathEngine.PhysicalInventoryDiagnostics.empty() : physicalInventory;
      }

      /**
       * Shortest form: cache flags false, timings and ray calls zero, then the anchor defaults of
       * the next overload.
       */
      public CacheDiagnostics(
         long scenePoseVersion,
         long sceneTopologyVersion,
         long relativePoseSignature,
         boolean relativePoseRevalidated,
         String invalidationReason
      ) {
         this(scenePoseVersion, sceneTopologyVersion, relativePoseSignature, relativePoseRevalidated, invalidationReason, false, false, 0L, 0L, 0);
      }

      /**
       * Fills anchor fields with zero vectors, "unknown", component -1 and zero displacement, and
       * nested diagnostics with their empty values.
       */
      public CacheDiagnostics(
         long scenePoseVersion,
         long sceneTopologyVersion,
         long relativePoseSignature,
         boolean relativePoseRevalidated,
         String invalidationReason,
         boolean geometryCacheHit,
         boolean crossGroupSnapshotReuse,
         long listenerGeometryNanos,
         long dynamicQualificationNanos,
         int attachmentRayCalls
      ) {
         this(
            scenePoseVersion,
            sceneTopologyVersion,
            relativePoseSignature,
            relativePoseRevalidated,
            invalidationReason,
            geometryCacheHit,
            crossGroupSnapshotReuse,
            listenerGeometryNanos,
            dynamicQualificationNanos,
            attachmentRayCalls,
            Vec3.ZERO,
            Vec3.ZERO,
            Vec3.ZERO,
            "unknown",
            BlockPos.ZERO,
            -1,
            false,
            false,
            0.0,
            "unknown",
            MultipathEngine.StructuralWorkDiagnostics.empty(),
            MultipathEngine.PhysicalInventoryDiagnostics.empty()
         );
      }

      /**
       * Fills only the nested structural and inventory diagnostics with their empty values.
       */
      public CacheDiagnostics(
         long scenePoseVersion,
         long sceneTopologyVersion,
         long relativePoseSignature,
         boolean relativePoseRevalidated,
         String invalidationReason,
         boolean geometryCacheHit,
         boolean crossGroupSnapshotReuse,
         long listenerGeometryNanos,
         long dynamicQualificationNanos,
         int attachmentRayCalls,
         Vec3 trueListenerWorldPosition,
         Vec3 resolvedAnchorWorldPosition,
         Vec3 resolvedAnchorLocalPosition,
         String resolvedAnchorSpaceId,
         BlockPos resolvedAnchorBlockPosition,
         int resolvedComponentId,
         boolean exactSeedValid,
         boolean fallbackUsed,
         double anchorDisplacement,
         String anchorReason
      ) {
         this(
            scenePoseVersion,
            sceneTopologyVersion,
            relativePoseSignature,
            relativePoseRevalidated,
            invalidationReason,
            geometryCacheHit,
            crossGroupSnapshotReuse,
            listenerGeometryNanos,
            dynamicQualificationNanos,
            attachmentRayCalls,
            trueListenerWorldPosition,
            resolvedAnchorWorldPosition,
            resolvedAnchorLocalPosition,
            resolvedAnchorSpaceId,
            resolvedAnchorBlockPosition,
            resolvedComponentId,
            exactSeedValid,
            fallbackUsed,
            anchorDisplacement,
            anchorReason,
            MultipathEngine.StructuralWorkDiagnostics.empty(),
            MultipathEngine.PhysicalInventoryDiagnostics.empty()
         );
      }

      /**
       * All-default diagnostics, used where no real evaluation data exists, such as ineligible
       * results and the probation test hook.
       */
      static MultipathEngine.CacheDiagnostics unknown() {
         return new MultipathEngine.CacheDiagnostics(
                 0L,
                 0L,
                 0L,
                 false,
                 "unknown",
                 false,
                 false,
                 0L,
                 0L,
                 0,
                 Vec3.ZERO,
                 Vec3.ZERO,
                 Vec3.ZERO,
                 "unknown",
                 BlockPos.ZERO,
                 -1,
                 false,
                 false,
                 0.0,
                 "unknown",
                 MultipathEngine.StructuralWorkDiagnostics.empty(),
                 MultipathEngine.PhysicalInventoryDiagnostics.empty()
         );
      }

      /**
       * Alias of geometryCacheHit.
       */
      public boolean structuralPrimitiveReuse() {
         return this.geometryCacheHit;
      }

      /**
       * Alias of crossGroupSnapshotReuse.
       */
      public boolean crossGroupStructuralReuse() {
         return this.crossGroupSnapshotReuse;
      }
   }

   public static record CanonicalLineageCounters(long newLineages, long lineageReuses, long lineageAmbiguities) {
   }

   public static record EndpointSnapshot(Vec3 worldPosition, Vec3 localPosition, String acousticSpaceId) {
   }

   /**
    * Result of one evaluate call, passed on to allocate and confirmFundedRoute; evaluatedNanos
    * identifies the evaluation when funding is confirmed.
    */
   public static record Evaluation(
      MultipathEligibilityPolicy.Decision eligibility,
      boolean evaluated,
      boolean cacheHit,
      MultipathRouteSearch.SearchResult search,
      List<MultipathRouteSearch.Candidate> selectedRoutes,
      String selectionReason,
      long gameTime,
      long evaluatedNanos,
      MultipathEngine.CacheDiagnostics cacheDiagnostics,
      MultipathEngine.RouteProbation routeProbation
   ) {
      /**
       * Constructor without diagnostics or probation: unknown diagnostics and probation derived
       * from evaluated and route presence.
       */
      public Evaluation(
         MultipathEligibilityPolicy.Decision eligibility,
         boolean evaluated,
         boolean cacheHit,
         MultipathRouteSearch.SearchResult search,
         List<MultipathRouteSearch.Candidate> selectedRoutes,
         String selectionReason,
         long gameTime,
         long evaluatedNanos
      ) {
         this(
                 eligibility,
                 evaluated,
                 cacheHit,
                 search,
                 selectedRoutes,
                 selectionReason,
                 gameTime,
                 evaluatedNanos,
                 MultipathEngine.CacheDiagnostics.unknown(),
                 MultipathEngine.RouteProbation.legacy(evaluated, selectedRoutes)
         );
      }

      public Evaluation(
         MultipathEligibilityPolicy.Decision eligibility,
         boolean evaluated,
         boolean cacheHit,
         MultipathRouteSearch.SearchResult search,
         List<MultipathRouteSearch.Candidate> selectedRoutes,
         String selectionReason,
         long gameTime,
         long evaluatedNanos,
         MultipathEngine.CacheDiagnostics cacheDiagnostics
      ) {
         this(
                 eligibility,
                 evaluated,
                 cacheHit,
                 search,
                 selectedRoutes,
                 selectionReason,
                 gameTime,
                 evaluatedNanos,
                 cacheDiagnostics,
                 MultipathEngine.RouteProbation.legacy(evaluated, selectedRoutes)
         );
      }

      /**
       * Copies selectedRoutes into an immutable list (a null list throws) and fills null
       * diagnostics and probation with defaults.
       */
      public Evaluation {
         selectedRoutes = List.copyOf(selectedRoutes);
         cacheDiagnostics = cacheDiagnostics == null ? MultipathEngine.CacheDiagnostics.unknown() : cacheDiagnostics;
         routeProbation = routeProbation == null ? MultipathEngine.RouteProbation.legacy(evaluated, selectedRoutes) : routeProbation;
      }

      /**
       * Ineligible results carry an empty search whose reason is the lowercase eligibility reason,
       * no routes and HARD_EMPTY availability.
       */
      static MultipathEngine.Evaluation ineligible(MultipathEligibilityPolicy.Decision decision) {
         return new MultipathEngine.Evaluation(
                 decision,
                 false,
                 false,
                 MultipathRouteSearch.SearchResult.empty(0L, decision.reason().name().toLowerCase()),
                 List.of(),
                 decision.reason().name().toLowerCase(),
                 0L,
                 0L,
                 MultipathEngine.CacheDiagnostics.unknown(),
                 MultipathEngine.RouteProbation.legacy(false, List.of())
         );
      }
   }

   /**
    * Read-only per-group view built by snapshots(); the compact constructor copies its lists and
    * map.
    */
   public static record GroupSnapshot(
      String groupId,
      long searches,
      long cacheHits,
      boolean searchReused,
      int visitedNodes,
      int boundarySeedCount,
      int rankedCandidateCount,
      int testedCandidateCount,
      int candidateCount,
      int clusterCount,
      long searchNanos,
      boolean nodeBudgetExhausted,
      boolean candidateBudgetExhausted,
      boolean pathStateBudgetExhausted,
      String searchOutcome,
      String searchReason,
      MultipathRouteSearch.RejectionCounts rejections,
      List<String> participatingSpaces,
      boolean poseSensitive,
      int topologyCacheHits,
      int topologyCacheMisses,
      List<MultipathRouteSearch.Candidate> candidates,
      List<MultipathRouteSearch.Candidate> selectedRoutes,
      String selectionReason,
      Map<String, Double> smoothedScores,
      MultipathEngine.EndpointSnapshot source,
      MultipathEngine.EndpointSnapshot listener,
      boolean sourceOutside,
      boolean listenerOutside,
      long poseVersion,
      long topologyVersion,
      long selectionAgeMillis,
      long lastTouchedNanos
   ) {
      public GroupSnapshot {
         candidates = List.copyOf(candidates);
         selectedRoutes = List.copyOf(selectedRoutes);
         smoothedScores = Map.copyOf(smoothedScores);
         participatingSpaces = List.copyOf(participatingSpaces);
      }
   }

   /**
    * Flat description of the physical inventory work in one evaluation. The compact constructor
    * clamps counts and areas at zero and replaces null strings and lists with defaults.
    */
   public static record PhysicalInventoryDiagnostics(
         int entryCount,
         boolean inventoryRequested,
         boolean inventoryHit,
         boolean localCollarMatched,
         boolean localCollarChanged,
         boolean targetedValidationSucceeded,
         boolean targetedValidationIncomplete,
         int targetedNodesExpanded,
         boolean broadDiscoverySkipped,
         String broadDiscoveryReason,
         String finalRouteAuthority,
         List<String> structuralParticipatingSpaces,
         @Nullable MultipathRouteSearch.PhysicalInventoryFirstFailure firstFailure,
         String inventoryStatus,
         @Nullable Double signedListenerDistance,
         String listenerSide,
         String sideAuthority,
         String invalidationReason,
         boolean genericEnclosureFallbackUsed,
         @Nullable String lineageId,
         @Nullable String previousStructuralId,
         @Nullable String currentStructuralId,
         String validationDisposition,
         String revisionAction,
         @Nullable Double previousArea,
         @Nullable Double currentArea,
         boolean successorProbeAttempted,
         String successorProbeOutcome,
         int successorCandidateCount,
         double successorOverlapArea,
         boolean successorProbeComplete,
         boolean successorProbeBudgetExhausted,
         boolean closureConfirmed,
         String closureEvidenceKind,
         String endpointAuthority,
         List<String> listenerTargetRegionIds,
         List<String> exteriorTargetRegionIds,
         boolean endpointBudgetExhausted,
         boolean endpointAmbiguous,
         String sourceRegionMembership,
         int legacyExteriorCandidatesSeen,
         int legacyExteriorCandidatesSuppressed,
         String legacyExteriorSuppressionReason,
         List<String> legacyExteriorClaimedLineageIds,
         int legacyExteriorClosedLineageSuppressions
   ) {
      public PhysicalInventoryDiagnostics {
         entryCount = Math.max(0, entryCount);
         targetedNodesExpanded = Math.max(0, targetedNodesExpanded);
         broadDiscoveryReason = broadDiscoveryReason == null ? "unknown" : broadDiscoveryReason;
         finalRouteAuthority = finalRouteAuthority == null ? "unknown" : finalRouteAuthority;
         structuralParticipatingSpaces = List.copyOf(structuralParticipatingSpaces == null ? List.of() : structuralParticipatingSpaces);
         inventoryStatus = inventoryStatus == null ? "invalid" : inventoryStatus;
         listenerSide = listenerSide == null ? "unknown" : listenerSide;
         sideAuthority = sideAuthority == null ? "unknown" : sideAuthority;
         invalidationReason = invalidationReason == null ? "none" : invalidationReason;
         validationDisposition = validationDisposition == null ? "not_applicable" : validationDisposition;
         revisionAction = revisionAction == null ? "none" : revisionAction;
         successorProbeOutcome = successorProbeOutcome == null ? "not_attempted" : successorProbeOutcome;
         successorCandidateCount = Math.max(0, successorCandidateCount);
         successorOverlapArea = Math.max(0.0, successorOverlapArea);
         closureEvidenceKind = closureEvidenceKind == null ? "none" : closureEvidenceKind;
         endpointAuthority = endpointAuthority == null ? "unknown" : endpointAuthority;
         listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null ? List.of() : listenerTargetRegionIds);
         exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null ? List.of() : exteriorTargetRegionIds);
         sourceRegionMembership = sourceRegionMembership == null ? "unknown" : sourceRegionMembership;
         legacyExteriorCandidatesSeen = Math.max(0, legacyExteriorCandidatesSeen);
         legacyExteriorCandidatesSuppressed = Math.max(0, legacyExteriorCandidatesSuppressed);
         legacyExteriorSuppressionReason = legacyExteriorSuppressionReason == null
                 ? "legacy_allowed_no_physical_claim"
                 : legacyExteriorSuppressionReason;
         legacyExteriorClaimedLineageIds = List.copyOf(legacyExteriorClaimedLineageIds == null ? List.of() : legacyExteriorClaimedLineageIds);
         legacyExteriorClosedLineageSuppressions = Math.max(0, legacyExteriorClosedLineageSuppressions);
      }

      // Defaults used when no qualification was passed in.
      static MultipathEngine.PhysicalInventoryDiagnostics empty() {
         return new MultipathEngine.PhysicalInventoryDiagnostics(
                 0,
                 false,
                 false,
                 false,
                 false,
                 false,
                 false,
                 0,
                 false,
                 "inventory_empty",
                 "none",
                 List.of(),
                 null,
                 "invalid",
                 null,
                 "unknown",
                 "unknown",
                 "none",
                 false,
                 null,
                 null,
                 null,
                 "not_applicable",
                 "none",
                 null,
                 null,
                 false,
                 "not_attempted",
                 0,
                 0.0,
                 false,
                 false,
                 false,
                 "none",
                 "unknown",
                 List.of(),
                 List.of(),
                 false,
                 false,
                 "unknown",
                 0,
                 0,
                 "legacy_allowed_no_physical_claim",
                 List.of(),
                 0
         );
      }

      // Derives the diagnostics from the qualification status and from the validation that says
      // most about the inventory.
      static MultipathEngine.PhysicalInventoryDiagnostics from(
              MultipathRouteSearch.KnownPhysicalQualification known,
              MultipathRouteSearch.SearchResult search,
              MultipathEngine.PhysicalValidationResolution resolution,
              MultipathRouteSearch.LegacySuppressionResult legacySuppression
      ) {
         if (known == null) {
            return empty();
         } else {
            boolean authoritative = known.status() == MultipathRouteSearch.KnownPhysicalStatus.AUTHORITATIVE;
            boolean provisional = known.status() == MultipathRouteSearch.KnownPhysicalStatus.PROVISIONAL;
            boolean dormant = known.status() == MultipathRouteSearch.KnownPhysicalStatus.STRUCTURALLY_VALID_DORMANT;
            boolean unfunded = known.status() == MultipathRouteSearch.KnownPhysicalStatus.STRUCTURALLY_VALID_UNFUNDED;
            boolean successorRequired = known.status() == MultipathRouteSearch.KnownPhysicalStatus.REVALIDATION_REQUIRED
                    || !known.revalidationRequiredLineageIds().isEmpty();
            // Prefer validations that actually probed a successor, then the most significant disposition.
            MultipathEngine.LineageValidation primary = resolution == null ? null : resolution.validations().stream()
                    .sorted(
                            Comparator.comparingInt(
                                            (MultipathEngine.LineageValidation value) -> !"not_required".equals(value.successorProbeOutcome())
                                                    && !"not_attempted".equals(value.successorProbeOutcome())
                                                    ? 0
                                                    : 1
                                    )
                                    .thenComparingInt(
                                            value -> switch (value.disposition()) {
                                               // Closure ranks first, then resize, incomplete and
                                               // endpoint exit; other dispositions come last, and
                                               // ties are broken by lineage id.
                                               case CONFIRMED_RESIZE -> 1;
                                               case REVALIDATION_INCOMPLETE -> 2;
                                               case CONFIRMED_CLOSURE -> 0;
                                               case ENDPOINT_EXIT_CONFIRMED -> 3;
                                               default -> 4;
                                            }
                                    )
                                    .thenComparing(MultipathEngine.LineageValidation::lineageId)
                    )
                    .findFirst()
                    .orElse(null);
            // Lowercase disposition name of the chosen validation, or not_applicable when there
            // was none.
            String disposition = primary == null ? "not_applicable" : primary.disposition().name().toLowerCase(Locale.ROOT);
            boolean closure = primary != null && primary.disposition() == PhysicalApertureInventory.ValidationDisposition.CONFIRMED_CLOSURE;
            boolean resize = primary != null && primary.disposition() == PhysicalApertureInventory.ValidationDisposition.CONFIRMED_RESIZE;
            int inventoryEntries = known.inventoryEntries();
            boolean inventoryRequested = known.status() != MultipathRouteSearch.KnownPhysicalStatus.NONE;
            // Hit and targeted-success flags hold for an authoritative status or a confirmed
            // resize.
            boolean inventoryHit = authoritative || resize;
            boolean localCollarMatched = authoritative || dormant || unfunded;
            boolean targetedValidationSucceeded = authoritative || resize;
            boolean targetedValidationIncomplete = provisional || resolution != null && resolution.requiresProvisionalFunding();
            int targetedNodes = known.targetedNodes();
            // Reported as skipped for authoritative, dormant, unfunded and provisional statuses;
            // for every other status the discovery reason gets a "broad_discovery_required:"
            // prefix.
            boolean broadDiscoverySkipped = authoritative || dormant || unfunded || provisional;
            return new MultipathEngine.PhysicalInventoryDiagnostics(
                    inventoryEntries,
                    inventoryRequested,
                    inventoryHit,
                    localCollarMatched,
                    successorRequired,
                    targetedValidationSucceeded,
                    targetedValidationIncomplete,
                    targetedNodes,
                    broadDiscoverySkipped,
                    authoritative || dormant || unfunded || provisional
                            ? known.reason()
                            : "broad_discovery_required:" + known.reason(),
                    resize
                            ? "physical_inventory_revised"
                            : (closure ? "physical_inventory_confirmed_closed"
                                  : (authoritative ? "physical_inventory" : (unfunded ? "physical_inventory_route_unavailable" : (provisional ? "physical_revalidation_provisional" : (dormant ? "physical_inventory_dormant" : "broad_discovery"))))),
                    search == null ? List.of() : search.participatingSpaces(),
                    known.firstInventoryFailure(),
                    resize
                            ? "active"
                            : (closure ? "closed" : (!authoritative && !unfunded ? (dormant ? "dormant" : (provisional ? "provisional" : "invalid")) : "active")),
                    Double.isFinite(known.signedListenerDistance()) ? known.signedListenerDistance() : null,
                    known.listenerSide().name().toLowerCase(Locale.ROOT),
                    known.sideAuthority(),
                    known.invalidationReason(),
                    known.genericEnclosureFallbackUsed(),
                    primary == null ? null : primary.lineageId(),
                    primary == null ? null : primary.previousStructuralId(),
                    primary == null ? null : primary.currentStructuralId(),
                    disposition,
                    resize ? "atomic_revision_replaced" : (closure ? "active_lineage_retired" : (primary == null ? "none" : "unique_connected_successor".equals(primary.successorProbeOutcome()) ? "topology_local_successor_retained" : "retained")),
                    primary == null ? null : primary.previousArea(),
                    primary == null ? null : primary.currentArea(),
                    successorRequired,
                    primary == null ? "not_attempted" : primary.successorProbeOutcome(),
                    primary == null ? 0 : primary.successorCandidateCount(),
                    primary == null ? 0.0 : primary.successorOverlapArea(),
                    primary != null && primary.probeComplete(),
                    primary != null && primary.probeBudgetExhausted(),
                    closure,
                    closure && primary != null ? primary.reason() : "none",
                    known.sideAuthority(),
                    known.endpointEvidence().listenerTargetRegionIds(),
                    known.endpointEvidence().exteriorTargetRegionIds(),
                    known.endpointEvidence().budgetExhausted(),
                    known.endpointEvidence().ambiguous(),
                    known.status() == MultipathRouteSearch.KnownPhysicalStatus.HARD_INVALID
                            ? "unauthorized"
                            : (unfunded ? "current_route_unavailable" : "current_attachment_authorized"),
                    legacySuppression == null ? 0 : legacySuppression.candidatesSeen(),
                    legacySuppression == null ? 0 : legacySuppression.candidatesSuppressed(),
                    legacySuppression == null ? "legacy_allowed_no_physical_claim" : legacySuppression.reason(),
                    legacySuppression == null ? List.of() : legacySuppression.claimedLineageIds().stream().sorted().toList(),
                    legacySuppression == null ? 0 : legacySuppression.closedLineageSuppressions()
            );
         }
      }
   }

   /**
    * Totals since the last clear; hard lifecycle losses count both lost domains and destroyed
    * sources.
    */
   public static record PhysicalLineageCounters(
         long validInventoryReuses,
         long confirmedResizes,
         long incompleteRevalidations,
         long confirmedClosures,
         long confirmedEndpointExits,
         long hardLifecycleLosses,
         long legacyActiveSuppressions,
         long legacyClosedSuppressions
   ) {
   }

   /**
    * Output of allocate: the allocator result, one render entry per funded route and the inputs
    * used. Routes are copied and a null monitor mode becomes COMBINED.
    */
   public static record RenderPlan(
      MultipathEnergyAllocator.Allocation energy,
      List<MultipathEngine.RenderRoute> routes,
      double commonBaseline,
      double downstreamCommonScalar,
      double structuralDirectInput,
      double directOwnedInput,
      double directRenderGain,
      double portalOwnedFraction,
      double transferredDirectFraction,
      PropellerExposureRecovery.MonitorMode monitorMode
   ) {
      public RenderPlan {
         routes = List.copyOf(routes);
         monitorMode = monitorMode == null ? PropellerExposureRecovery.MonitorMode.COMBINED : monitorMode;
      }

      /**
       * Overload with the COMBINED monitor mode.
       */
      public RenderPlan(
         MultipathEnergyAllocator.Allocation energy, List<MultipathEngine.RenderRoute> routes, double commonBaseline, double downstreamCommonScalar, double structuralDirectInput, double directOwnedInput, double directRenderGain, double portalOwnedFraction, double transferredDirectFraction
      ) {
         this(
                 energy,
                 routes,
                 commonBaseline,
                 downstreamCommonScalar,
                 structuralDirectInput,
                 directOwnedInput,
                 directRenderGain,
                 portalOwnedFraction,
                 transferredDirectFraction,
                 PropellerExposureRecovery.MonitorMode.COMBINED
         );
      }

      /**
       * Plan with unit baseline and scalar that uses the allocator's direct amplitude for every
       * direct field and transfers nothing.
       */
      public RenderPlan(MultipathEnergyAllocator.Allocation energy, List<MultipathEngine.RenderRoute> routes) {
         this(
                 energy,
                 routes,
                 1.0,
                 1.0,
                 energy.directAmplitude(),
                 energy.directAmplitude(),
                 energy.directAmplitude(),
                 0.0,
                 0.0,
                 PropellerExposureRecovery.MonitorMode.COMBINED
         );
      }
   }

   /**
    * One rendered route: its gain, energy and dry amplitude. The short constructors use the
    * candidate's cutoff and a unit low-frequency gain, and set retainedFunding when energy exceeds
    * 1e-12.
    */
   public static record RenderRoute(
      MultipathRouteSearch.Candidate candidate,
      double gain,
      double energy,
      double dryTransportAmplitude,
      double routeCutoff,
      double lowFrequencyGain,
      boolean physicalPortalRole,
      boolean retainedFunding
   ) {
      public RenderRoute(MultipathRouteSearch.Candidate candidate, double gain, double energy) {
         this(candidate, gain, energy, gain, candidate.cutoff(), 1.0, false, energy > 1.0E-12);
      }

      public RenderRoute(MultipathRouteSearch.Candidate candidate, double gain, double energy, double dryTransportAmplitude) {
         this(candidate, gain, energy, dryTransportAmplitude, candidate.cutoff(), 1.0, false, energy > 1.0E-12);
      }
   }

   /**
    * Input to evaluate. A null validity context becomes unavailable(), whose source is not
    * authorized, so classifyEmptyResult never lets such a request hold routes.
    */
   public static record Request(
      MultipathEligibilityPolicy.Decision eligibility,
      MultipathRouteSearch.Request searchRequest,
      long scenePoseVersion,
      long sceneTopologyVersion,
      Vec3 sourcePosition,
      Vec3 listenerPosition,
      long gameTime,
      long nowNanos,
      int switchMillis,
      MultipathEngine.RouteValidityContext validityContext
   ) {
      public Request {
         validityContext = validityContext == null ? MultipathEngine.RouteValidityContext.unavailable() : validityContext;
      }

      /**
       * Overload without a validity context; the unavailable context is used.
       */
      public Request(
         MultipathEligibilityPolicy.Decision eligibility,
         MultipathRouteSearch.Request searchRequest,
         long scenePoseVersion,
         long sceneTopologyVersion,
         Vec3 sourcePosition,
         Vec3 listenerPosition,
         long gameTime,
         long nowNanos,
         int switchMillis
      ) {
         this(
                 eligibility,
                 searchRequest,
                 scenePoseVersion,
                 sceneTopologyVersion,
                 sourcePosition,
                 listenerPosition,
                 gameTime,
                 nowNanos,
                 switchMillis,
                 MultipathEngine.RouteValidityContext.unavailable()
         );
      }
   }

   /**
    * Probation status reported with an evaluation; confirmFundedRoute accepts only VALID
    * availability. The compact constructor fills null enums with HARD_EMPTY, INACTIVE and NONE,
    * clamps counts and ages at zero and copies the id lists.
    */
   public static record RouteProbation(
      boolean supported,
      MultipathEngine.RouteAvailability availability,
      MultipathEngine.ProbationOutcome outcome,
      MultipathEngine.ProbationReason reason,
      int completedMissCount,
      long ageNanos,
      long maximumAgeNanos,
      boolean heldPreviousRoutes,
      List<String> previousSelectedRouteIds,
      List<String> heldPhysicalLineageIds
   ) {
      public RouteProbation {
         availability = availability == null ? MultipathEngine.RouteAvailability.HARD_EMPTY : availability;
         outcome = outcome == null ? MultipathEngine.ProbationOutcome.INACTIVE : outcome;
         reason = reason == null ? MultipathEngine.ProbationReason.NONE : reason;
         completedMissCount = Math.max(0, completedMissCount);
         ageNanos = Math.max(0L, ageNanos);
         maximumAgeNanos = Math.max(0L, maximumAgeNanos);
         previousSelectedRouteIds = List.copyOf(previousSelectedRouteIds == null ? List.of() : previousSelectedRouteIds);
         heldPhysicalLineageIds = List.copyOf(heldPhysicalLineageIds == null ? List.of() : heldPhysicalLineageIds);
      }

      /**
       * Overload with no held physical lineage ids.
       */
      public RouteProbation(
         boolean supported,
         MultipathEngine.RouteAvailability availability,
         MultipathEngine.ProbationOutcome outcome,
         MultipathEngine.ProbationReason reason,
         int completedMissCount,
         long ageNanos,
         long maximumAgeNanos,
         boolean heldPreviousRoutes,
         List<String> previousSelectedRouteIds
      ) {
         this(
                 supported,
                 availability,
                 outcome,
                 reason,
                 completedMissCount,
                 ageNanos,
                 maximumAgeNanos,
                 heldPreviousRoutes,
                 previousSelectedRouteIds,
                 List.of()
         );
      }

      /**
       * Routes found this evaluation: VALID availability, nothing held, outcome as given.
       */
      static MultipathEngine.RouteProbation valid(MultipathEngine.ProbationOutcome outcome) {
         return new MultipathEngine.RouteProbation(
                 true, MultipathEngine.RouteAvailability.VALID, outcome, MultipathEngine.ProbationReason.NONE, 0, 0L, PROBATION_MAX_NANOS, false, List.of(), List.of()
         );
      }

      /**
       * Previous routes held: PROVISIONAL_EMPTY availability, age measured from probation start,
       * ids and lineages taken from the held routes.
       */
      static MultipathEngine.RouteProbation holding(MultipathEngine.ProbationState state, long nowNanos) {
         return new MultipathEngine.RouteProbation(
                 true,
                 MultipathEngine.RouteAvailability.PROVISIONAL_EMPTY,
                 MultipathEngine.ProbationOutcome.HOLDING,
                 state.reason(),
                 state.completedMisses(),
                 nowNanos - state.startedNanos(),
                 PROBATION_MAX_NANOS,
                 true,
                 ids(state.heldRoutes()),
                 physicalLineageIds(state.heldRoutes())
         );
      }

      /**
       * Hard loss: reports the prior probation's misses, age and held ids when one existed, else
       * zeros and empty lists.
       */
      static MultipathEngine.RouteProbation hard(
         MultipathEngine.ProbationOutcome outcome, MultipathEngine.ProbationReason reason, MultipathEngine.ProbationState prior, long nowNanos
      ) {
         return new MultipathEngine.RouteProbation(
                 true,
                 MultipathEngine.RouteAvailability.HARD_EMPTY,
                 outcome,
                 reason,
                 prior == null ? 0 : prior.completedMisses(),
                 prior == null ? 0L : nowNanos - prior.startedNanos(),
                 PROBATION_MAX_NANOS,
                 false,
                 prior == null ? List.of() : ids(prior.heldRoutes()),
                 prior == null ? List.of() : physicalLineageIds(prior.heldRoutes())
         );
      }

      /**
       * Probation release: VALID only when the current search still has routes, otherwise
       * HARD_EMPTY.
       */
      static MultipathEngine.RouteProbation released(
         MultipathEngine.ProbationOutcome outcome,
         MultipathEngine.ProbationReason reason,
         MultipathEngine.ProbationState prior,
         long nowNanos,
         boolean currentRoutesRemain
      ) {
         return new MultipathEngine.RouteProbation(
                 true,
                 currentRoutesRemain ? MultipathEngine.RouteAvailability.VALID : MultipathEngine.RouteAvailability.HARD_EMPTY,
                 outcome,
                 reason,
                 prior == null ? 0 : prior.completedMisses(),
                 prior == null ? 0L : nowNanos - prior.startedNanos(),
                 PROBATION_MAX_NANOS,
                 false,
                 prior == null ? List.of() : ids(prior.heldRoutes()),
                 prior == null ? List.of() : physicalLineageIds(prior.heldRoutes())
         );
      }

      /**
       * Used where no probation handling applies: VALID when evaluated with routes, otherwise
       * HARD_EMPTY.
       */
      static MultipathEngine.RouteProbation legacy(boolean evaluated, List<MultipathRouteSearch.Candidate> selected) {
         return new MultipathEngine.RouteProbation(
                 true,
                 evaluated && !selected.isEmpty() ? MultipathEngine.RouteAvailability.VALID : MultipathEngine.RouteAvailability.HARD_EMPTY,
                 MultipathEngine.ProbationOutcome.INACTIVE,
                 MultipathEngine.ProbationReason.NONE,
                 0,
                 0L,
                 PROBATION_MAX_NANOS,
                 false,
                 List.of(),
                 List.of()
         );
      }
   }

   /**
    * VALID routes can be funded; PROVISIONAL_EMPTY holds earlier routes; HARD_EMPTY has none.
    */
   public static enum RouteAvailability {
      VALID,
      PROVISIONAL_EMPTY,
      HARD_EMPTY;
   }

   /**
    * Caller-supplied facts that decide whether held routes stay valid. Null continuity becomes an
    * unavailable status tagged with this context's lifecycle epoch, a null domain becomes unknown,
    * and null or blank space ids become "unknown".
    */
   public static record RouteValidityContext(
      PropellerOutsideExposure.RouteContinuityStatus listenerContinuity,
      boolean listenerEnclosureAuthoritative,
      boolean listenerEnclosureAuthorized,
      String listenerEnclosureReason,
      boolean sourceAuthorized,
      boolean sourceDomainMatchesScene,
      AcousticDomainKey sceneDomain,
      String sourceAcousticSpaceId,
      String listenerAcousticSpaceId,
      long lifecycleEpoch,
      boolean directClear
   ) {
      public RouteValidityContext {
         listenerContinuity = listenerContinuity == null
            ? PropellerOutsideExposure.RouteContinuityStatus.unavailable("missing_listener_continuity", lifecycleEpoch)
            : listenerContinuity;
         listenerEnclosureReason = listenerEnclosureReason == null ? "unknown" : listenerEnclosureReason;
         sceneDomain = sceneDomain == null ? AcousticDomainKey.unknown() : sceneDomain;
         sourceAcousticSpaceId = normalizedSpace(sourceAcousticSpaceId);
         listenerAcousticSpaceId = normalizedSpace(listenerAcousticSpaceId);
      }

      /**
       * Context with nothing authorized and a missing-continuity reason.
       */
      public static MultipathEngine.RouteValidityContext unavailable() {
         return new MultipathEngine.RouteValidityContext(
                 null, false, false, "missing_listener_continuity", false, false, AcousticDomainKey.unknown(), "unknown", "unknown", 0L, false
         );
      }

      private static String normalizedSpace(String value) {
         return value == null || value.isBlank() ? "unknown" : value;
      }
   }

   /**
    * Provisional decisions may hold earlier routes; hard ones drop them.
    */
   private static record ProbationDecision(boolean provisional, MultipathEngine.ProbationReason reason) {
      static MultipathEngine.ProbationDecision provisional(MultipathEngine.ProbationReason reason) {
         return new MultipathEngine.ProbationDecision(true, reason);
      }

      static MultipathEngine.ProbationDecision hard(MultipathEngine.ProbationReason reason) {
         return new MultipathEngine.ProbationDecision(false, reason);
      }
   }

   /**
    * Active probation for a group: start time, deadline, completed misses, reason and a copy of
    * the held routes.
    */
   private static record ProbationState(
         long startedNanos,
         long deadlineNanos,
         int completedMisses,
         MultipathEngine.ProbationReason reason,
         List<MultipathRouteSearch.Candidate> heldRoutes
   ) {
      private ProbationState {
         heldRoutes = List.copyOf(heldRoutes);
      }
   }

   /**
    * Domain, spaces, lifecycle epoch and pose recorded when a selection becomes pending funding,
    * and carried into lastFunded when it is confirmed.
    */
   private static record RouteValidityAuthority(
      AcousticDomainKey sceneDomain,
      String sourceAcousticSpaceId,
      String listenerAcousticSpaceId,
      long lifecycleEpoch,
      long scenePoseVersion,
      long relativePoseSignature
   ) {
      static MultipathEngine.RouteValidityAuthority from(MultipathEngine.Request request, long relativePoseSignature) {
         MultipathEngine.RouteValidityContext context = request.validityContext();
         return new MultipathEngine.RouteValidityAuthority(
                 context.sceneDomain(),
                 context.sourceAcousticSpaceId(),
                 context.listenerAcousticSpaceId(),
                 context.lifecycleEpoch(),
                 request.scenePoseVersion(),
                 relativePoseSignature
         );
      }

      /**
       * Holds when the scene domain and lifecycle epoch equal those of the request's context.
       */
      boolean matches(MultipathEngine.Request request, boolean relativePoseInvalidated) {
         MultipathEngine.RouteValidityContext context = request.validityContext();
         return this.sceneDomain.equals(context.sceneDomain())
               && this.lifecycleEpoch == context.lifecycleEpoch();
      }
   }

   /**
    * Reduces a continuity status to its phase and whether earlier authorization was carried over.
    */
   private record PropellerContinuity(PropellerOutsideExposure.RouteContinuityPhase phase, boolean previousAuthorizationCarried) {
      static MultipathEngine.PropellerContinuity from(PropellerOutsideExposure.RouteContinuityStatus value) {
         return new MultipathEngine.PropellerContinuity(value.phase(), value.previousAuthorizationCarried());
      }

      boolean geometryRevalidated() {
         return this.phase == PropellerOutsideExposure.RouteContinuityPhase.GEOMETRY_REVALIDATED;
      }

      boolean stableOrGeometryRevalidated() {
         return this.phase == PropellerOutsideExposure.RouteContinuityPhase.STABLE || this.geometryRevalidated();
      }
   }

   /**
    * Test result of one hysteresis step: selected ids, reason and smoothed scores, all copied.
    */
   record SelectionProbe(List<String> selectedRouteIds, String reason, Map<String, Double> smoothedScores) {
      SelectionProbe {
         selectedRouteIds = List.copyOf(selectedRouteIds);
         smoothedScores = Map.copyOf(smoothedScores);
      }
   }

   /**
    * Routes plus the reason string reported with an evaluation; the list is copied.
    */
   private static record Selection(List<MultipathRouteSearch.Candidate> selected, String reason) {
      private Selection {
         selected = List.copyOf(selected);
      }
   }

   /**
    * Structural work summary: primitive hits and builds are block plus face counts, and anchor
    * resolutions and endpoint solves are fixed at one per evaluation.
    */
   public static record StructuralWorkDiagnostics(
         long structuralPrimitiveHits,
         long structuralPrimitiveBuilds,
         long blockTopologyHits,
         long blockTopologyBuilds,
         long localFaceHits,
         long localFaceBuilds,
         long avoidedTopologyLookups,
         long anchorResolutions,
         long endpointSolves,
         long qualificationCalls,
         long structuralBuildNanos,
         long endpointSolveNanos,
         boolean structuralPrimitiveReuse,
         boolean crossGroupStructuralReuse
   ) {
      static MultipathEngine.StructuralWorkDiagnostics from(
         MultipathStructuralTopologyCache.Stats stats, long endpointSolveNanos, long qualificationCalls
      ) {
         return new MultipathEngine.StructuralWorkDiagnostics(
                 stats.blockHits() + stats.faceHits(),
                 stats.blockBuilds() + stats.faceBuilds(),
                 stats.blockHits(),
                 stats.blockBuilds(),
                 stats.faceHits(),
                 stats.faceBuilds(),
                 stats.avoidedTopologyLookups(),
                 1L,
                 1L,
                 Math.max(0L, qualificationCalls),
                 stats.structuralBuildNanos(),
                 Math.max(0L, endpointSolveNanos),
                 stats.reused(),
                 stats.crossGroupReuse()
         );
      }

      /**
       * All-zero statistics with no reuse.
       */
      static MultipathEngine.StructuralWorkDiagnostics empty() {
         return new MultipathEngine.StructuralWorkDiagnostics(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, false, false);
      }
   }

   private static final class DynamicEvidenceKey {
      /**
       * Hash over blockers sorted by stable id, so list order does not matter. Weights are scaled
       * by 10000 and rounded first, so values rounding alike hash alike: 0.123441 and 0.123449
       * both become 1234.
       */
      static int blockerHash(List<MultipathRouteSearch.DirectBlocker> blockers) {
         int hash = 1;

         for (MultipathRouteSearch.DirectBlocker blocker : blockers.stream()
                 .sorted(Comparator.comparing(MultipathRouteSearch.DirectBlocker::stableId))
                 .toList()) {
            hash = 31 * hash + blocker.stableId().hashCode();
            hash = 31 * hash + Long.hashCode(Math.round(blocker.retainedWeight() * 10000.0));
            hash = 31 * hash + Long.hashCode(Math.round(blocker.weightedLoss() * 10000.0));
         }

         return hash;
      }
   }

   /**
    * Routes chosen by one evaluation with the search, authority, game time and clock under which
    * they were chosen; first stored as pending funding, then as lastFunded once confirmed.
    */
   private static record FundedSelection(
      List<MultipathRouteSearch.Candidate> selectedRoutes,
      MultipathRouteSearch.SearchResult search,
      MultipathEngine.RouteValidityAuthority authority,
      long gameTime,
      long nowNanos
   ) {
      private FundedSelection {
         selectedRoutes = List.copyOf(selectedRoutes);
      }
   }

   private static final class GroupState {
      /**
       * Ids of the exposed selection in order; empty means the next hysteresis step takes the
       * desired set at once.
       */
      private List<String> selectedIds = List.of();
      /**
       * Challenger ids; together with challengerSinceNanos they are reset whenever the selection
       * changes or matches the desired set.
       */
      private List<String> challengerIds = List.of();
      /**
       * Smoothed score per available route id.
       */
      private final Map<String, MultipathEngine.SmoothedScore> smoothedScores = new LinkedHashMap<>();
      /**
       * Smoothed evidence keyed by routeSetKey, holding at most the selected and the desired set.
       */
      private final Map<String, MultipathEngine.SmoothedRouteSet> smoothedRouteSets = new LinkedHashMap<>();
      private long challengerSinceNanos;
      /**
       * Time of the last evaluation; pruneIfNeeded evicts by it and snapshots orders by it.
       */
      private long lastTouchedNanos;
      private long searches;
      private long cacheHits;
      /**
       * Last search result, used for topology and blocker change checks and as the pose reference
       * when nothing is funded.
       */
      private MultipathRouteSearch.SearchResult lastSearch;
      private MultipathEngine.Selection lastSelection;
      /**
       * Routes confirmed by confirmFundedRoute; only these can be held under probation.
       */
      private MultipathEngine.FundedSelection lastFunded;
      /**
       * Latest non-empty selection awaiting confirmation.
       */
      private MultipathEngine.FundedSelection pendingFunding;
      /**
       * Active probation, or null when none.
       */
      private MultipathEngine.ProbationState probation;
      private boolean lastCacheHit;
      private MultipathEngine.EndpointSnapshot source;
      private MultipathEngine.EndpointSnapshot listener;
      private boolean sourceOutside;
      private boolean listenerOutside;
      private long poseVersion;
      private long topologyVersion;
      private long selectionSinceNanos;
      /**
       * Blocker hash from the last evaluation, compared to detect changed blocker evidence.
       */
      private int lastBlockerHash;
      /**
       * Anchor hint passed to the next anchor resolution.
       */
      private ListenerGeometryAnchorResolver.Hint listenerAnchorHint;
      /**
       * Relative pose signature recorded for the last search.
       */
      private long relativePoseSignature;
      /**
       * Matched against Evaluation.evaluatedNanos in confirmFundedRoute.
       */
      private long lastEvaluationNanos;
      /**
       * Sequence for lifecycle suffixes on reopened lineages; it only increases.
       */
      private long physicalLineageLifecycleSequence;
      /**
       * Canonical lineages kept from earlier evaluations, current ones first.
       */
      private List<MultipathEngine.CanonicalApertureLineage> apertureLineages = List.of();
      /**
       * Physical aperture inventory for this group, merged and validated on each non-finite
       * evaluation.
       */
      private final PhysicalApertureInventory physicalInventory = new PhysicalApertureInventory();
   }

   /**
    * Result of validating one inventory lineage, used for counters, inventory dispositions and
    * diagnostics. The compact constructor defaults a null reason and probe outcome and clamps the
    * count and overlap at zero.
    */
   private record LineageValidation(
         String lineageId,
         String previousStructuralId,
         @Nullable String currentStructuralId,
         double previousArea,
         @Nullable Double currentArea,
         PhysicalApertureInventory.ValidationDisposition disposition,
         String reason,
         int successorCandidateCount,
         boolean probeComplete,
         boolean probeBudgetExhausted,
         double successorOverlapArea,
         String successorProbeOutcome
   ) {
      private LineageValidation {
         reason = reason == null ? "unknown" : reason;
         successorCandidateCount = Math.max(0, successorCandidateCount);
         successorOverlapArea = Math.max(0.0, successorOverlapArea);
         successorProbeOutcome = successorProbeOutcome == null ? "not_attempted" : successorProbeOutcome;
      }

      /**
       * Unchanged: previous and current ids and areas are the same, one candidate, probe outcome
       * not_required.
       */
      static MultipathEngine.LineageValidation unchanged(PhysicalApertureInventory.Entry entry) {
         String structural = entry.physical().physicalStructuralApertureId();
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 structural,
                 structural,
                 entry.physical().physicalArea(),
                 entry.physical().physicalArea(),
                 PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED,
                 "retained_exact_revision_valid",
                 1,
                 true,
                 false,
                 entry.physical().physicalArea(),
                 "not_required"
         );
      }

      /**
       * Endpoint exit: ids and areas unchanged, zero overlap, probe outcome not_required.
       */
      static MultipathEngine.LineageValidation endpointExit(PhysicalApertureInventory.Entry entry) {
         String structural = entry.physical().physicalStructuralApertureId();
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 structural,
                 structural,
                 entry.physical().physicalArea(),
                 entry.physical().physicalArea(),
                 PhysicalApertureInventory.ValidationDisposition.ENDPOINT_EXIT_CONFIRMED,
                 "listener_endpoint_exterior_region",
                 1,
                 true,
                 false,
                 0.0,
                 "not_required"
         );
      }

      /**
       * Successor found: previous and current ids and areas, with probe details.
       */
      static MultipathEngine.LineageValidation successor(
         PhysicalApertureInventory.Entry previous,
         MultipathRouteSearch.PhysicalApertureDescriptor current,
         PhysicalApertureInventory.ValidationDisposition disposition,
         PhysicalApertureInventory.SuccessorProbe probe
      ) {
         return new MultipathEngine.LineageValidation(
                 previous.lineageId(),
                 previous.physical().physicalStructuralApertureId(),
                 current.physicalStructuralApertureId(),
                 previous.physical().physicalArea(),
                 current.physicalArea(),
                 disposition,
                 probe.evidenceKind(),
                 probe.successorCandidateCount(),
                 probe.complete(),
                 probe.budgetExhausted(),
                 probe.successorOverlapArea(),
                 probe.outcome().name().toLowerCase(Locale.ROOT)
         );
      }

      /**
       * Incomplete after a probe: current id and area are unknown (null).
       */
      static MultipathEngine.LineageValidation incomplete(
         PhysicalApertureInventory.Entry entry, PhysicalApertureInventory.SuccessorProbe probe
      ) {
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 entry.physical().physicalStructuralApertureId(),
                 null,
                 entry.physical().physicalArea(),
                 null,
                 PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE,
                 probe.evidenceKind(),
                 probe.successorCandidateCount(),
                 probe.complete(),
                 probe.budgetExhausted(),
                 probe.successorOverlapArea(),
                 probe.outcome().name().toLowerCase(Locale.ROOT)
         );
      }

      /**
       * Incomplete without a local probe: budget exhaustion is reported as the opposite of
       * complete.
       */
      static MultipathEngine.LineageValidation incomplete(
              PhysicalApertureInventory.Entry entry, String reason, int count, boolean complete
      ) {
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 entry.physical().physicalStructuralApertureId(),
                 null,
                 entry.physical().physicalArea(),
                 null,
                 PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE,
                 reason,
                 count,
                 complete,
                 !complete,
                 0.0,
                 "incomplete_not_local_probe"
         );
      }

      /**
       * Confirmed closure: current area 0 and no current id.
       */
      static MultipathEngine.LineageValidation closure(
         PhysicalApertureInventory.Entry entry, PhysicalApertureInventory.SuccessorProbe probe
      ) {
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 entry.physical().physicalStructuralApertureId(),
                 null,
                 entry.physical().physicalArea(),
                 0.0,
                 PhysicalApertureInventory.ValidationDisposition.CONFIRMED_CLOSURE,
                 probe.evidenceKind(),
                 probe.successorCandidateCount(),
                 probe.complete(),
                 probe.budgetExhausted(),
                 probe.successorOverlapArea(),
                 probe.outcome().name().toLowerCase(Locale.ROOT)
         );
      }

      /**
       * Hard loss without a probe: outcome not_applicable, zero candidates.
       */
      static MultipathEngine.LineageValidation hard(
         PhysicalApertureInventory.Entry entry, PhysicalApertureInventory.ValidationDisposition disposition, String reason
      ) {
         String structural = entry.physical().physicalStructuralApertureId();
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 structural,
                 null,
                 entry.physical().physicalArea(),
                 null,
                 disposition,
                 reason,
                 0,
                 true,
                 false,
                 0.0,
                 "not_applicable"
         );
      }

      /**
       * Hard loss with the probe's counts and outcome.
       */
      static MultipathEngine.LineageValidation hard(
         PhysicalApertureInventory.Entry entry,
         PhysicalApertureInventory.ValidationDisposition disposition,
         String reason,
         PhysicalApertureInventory.SuccessorProbe probe
      ) {
         String structural = entry.physical().physicalStructuralApertureId();
         return new MultipathEngine.LineageValidation(
                 entry.lineageId(),
                 structural,
                 null,
                 entry.physical().physicalArea(),
                 null,
                 disposition,
                 reason,
                 probe.successorCandidateCount(),
                 probe.complete(),
                 probe.budgetExhausted(),
                 probe.successorOverlapArea(),
                 probe.outcome().name().toLowerCase(Locale.ROOT)
         );
      }
   }

   /**
    * One compatible pairing between a current structural aperture id and an index into the
    * previous lineage list, with its overlap area.
    */
   private static record LineageMatch(String structuralApertureId, int previousIndex, double overlapArea) {
   }

   /**
    * Outcome of resolvePhysicalValidation; the compact constructor copies each collection and
    * turns null into empty.
    */
   private static record PhysicalValidationResolution(
         List<MultipathEngine.LineageValidation> validations,
         Set<String> provisionalRouteIds,
         Set<String> retiredLineageIds
   ) {
      private PhysicalValidationResolution {
         validations = List.copyOf(validations == null ? List.of() : validations);
         provisionalRouteIds = Set.copyOf(provisionalRouteIds == null ? Set.of() : provisionalRouteIds);
         retiredLineageIds = Set.copyOf(retiredLineageIds == null ? Set.of() : retiredLineageIds);
      }

      /**
       * Number of validations that confirmed a resize.
       */
      int confirmedResizeCount() {
         return (int)this.validations
                 .stream()
                 .filter(value -> value.disposition() == PhysicalApertureInventory.ValidationDisposition.CONFIRMED_RESIZE)
                 .count();
      }

      /**
       * Number of validations that confirmed a closure.
       */
      int confirmedClosureCount() {
         return (int)this.validations
                 .stream()
                 .filter(value -> value.disposition() == PhysicalApertureInventory.ValidationDisposition.CONFIRMED_CLOSURE)
                 .count();
      }

      /**
       * Number of validations left incomplete.
       */
      int incompleteCount() {
         return (int)this.validations
                 .stream()
                 .filter(value -> value.disposition() == PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE)
                 .count();
      }

      /**
       * True whenever any route id is still provisionally eligible.
       */
      boolean requiresProvisionalFunding() {
         return !this.provisionalRouteIds.isEmpty();
      }
   }

   /**
    * Target values for a route set: recovered union, independent score and summed fallback score.
    */
   private record RouteSetTarget(double recovered, double independent, double fallbackScore) {
   }

   /**
    * Smoothed route-set evidence and its last update time; zero() stands in for a set with no
    * stored entry.
    */
   private record SmoothedRouteSet(double recovered, double independent, double fallbackScore, long updatedNanos) {
      static MultipathEngine.SmoothedRouteSet zero() {
         return new MultipathEngine.SmoothedRouteSet(0.0, 0.0, 0.0, 0L);
      }
   }

   /**
    * Smoothed route score and its last update time.
    */
   private record SmoothedScore(double value, long updatedNanos) {
   }
}
