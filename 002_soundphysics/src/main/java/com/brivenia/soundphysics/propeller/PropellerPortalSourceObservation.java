/*
 * Keeps, per propeller emission group, the latest portal-field authorization so that repeated
 * demand can reuse one observation. Callers post demand through request. It stores host-local
 * coordinates of the emitter and its origins in the group's slot. It returns the stored
 * authorization only when identity and age still match, and otherwise an unavailable placeholder;
 * either way it attaches a diagnostic snapshot. On the client thread, step serves one due slot per
 * call in rotation: it maps the local points back to world space through the owning scene, runs
 * the exterior field observation and stores the result together with the request it answers.
 * currentForReflection reads the same slots to gate path search.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Shared source-host portal-field observations for a propeller emission group. */
public final class PropellerPortalSourceObservation {
  /**
   * Soft cap on tracked groups: once the map grows past it, request evicts the slots with the
   * oldest request tick.
   */
  private static final int MAX_GROUPS = 16;
  /**
   * An observation stays usable while the current tick is 0 to 2 ticks past the tick that produced
   * it.
   */
  public static final int MAX_AGE_TICKS = 2;
  /**
   * One slot per group name, written by request and step and read by currentForReflection.
   */
  private static final Map<String, Slot> GROUPS = new ConcurrentHashMap<>();
  /**
   * Rotating index into the due list in step, so that groups take turns; floorMod keeps it a valid
   * index after the int wraps negative.
   */
  private static int cursor;

  private PropellerPortalSourceObservation() {}

  /**
   * Returns whether a matching, authorized observation was produced recently enough to feed path
   * search.
   */
  public static boolean currentForReflection(String group, long tick) {
    // Only the hard identity check applies here, so a topology or pose drift alone does not block
    // reuse, and the tick must not run backwards. Example: for an observation produced at tick
    // 100, tick 102 passes, while tick 103 or tick 99 fails.
    final Slot slot = GROUPS.get(group);
    final Request request = slot == null ? null : slot.request;
    final Observation observation = slot == null ? null : slot.observation;
    return request != null
        && observation != null
        && request.currentGeneration()
        && observation.value().authorized()
        && observation.request().identityDifference(request).equals("none")
        && tick >= observation.tick()
        && tick - observation.tick() <= MAX_AGE_TICKS;
  }

  public static PropellerOpenFieldAuthorization.OpenFieldAuthorization request(
      String group,
      AcousticScene scene,
      AcousticSceneContext context,
      List<Vec3> origins,
      String hostSpace,
      long tick) {
    // This gating mirrors step: with quality off, only root debug keeps it running, and multipath
    // must be on in every case.
    final EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
    if ((!quality.enabled() && !DiagnosticRuntimeOverrides.isRootDebug()) || !quality.multipath()) {
      return unavailable(group, scene.acousticDomainKey(), "quality_disabled", 0);
    }
    // Positions are stored host-local so the demand survives host motion; step maps them back to
    // world space when it runs.
    final var localCenter = scene.toLocalPosition(hostSpace, context.sourcePosition());
    final List<Vec3> localOrigins =
        origins
            .stream()
            .map(point -> scene.toLocalPosition(hostSpace, point))
            .filter(Objects::nonNull)
            .toList();
    // If the center or any origin fails to map, no request is stored; the diagnostic still reports
    // the previous observation, with age -1 when there is none.
    if (localCenter == null || localOrigins.size() != origins.size()) {
      final Slot previous = GROUPS.get(group);
      final Observation produced = previous == null ? null : previous.observation;
      return unavailable(
              group, scene.acousticDomainKey(), "source_host_unavailable", origins.size())
          .withObservation(
              new DiagnosticSnapshot(
                  tick,
                  produced == null ? -1 : produced.tick(),
                  produced == null ? -1 : tick - produced.tick(),
                  "source_host_unavailable",
                  null,
                  produced == null ? null : produced.request().snapshot(),
                  produced == null ? "not_observed" : produced.ownerScene(),
                  produced == null ? "not_produced" : produced.value().reason(),
                  System.nanoTime()));
    }
    // Each call builds a new Request object, which needsObservation treats as new demand for a
    // soft-difference refresh. The generation is read now so that a later source restart shows up
    // as a mismatch.
    final Request request =
        new Request(
            group,
            scene.acousticDomainKey(),
            context,
            List.copyOf(origins),
            hostSpace,
            localCenter,
            localOrigins,
            scene.acousticTopologyVersion(),
            scene.portalRelativePoseSignature(context.sourcePosition(), 48.0),
            tick,
            AudioSourceLifecycle.generationFor(context.sourceId()));
    // The slot's request is replaced before eviction, so eviction compares this group's fresh
    // tick.
    final Slot slot = GROUPS.computeIfAbsent(group, ignored -> new Slot());
    slot.request = request;
    final Observation observation = slot.observation;
    // Only slots that carry a request take part: they are sorted by request tick, ascending, and
    // the surplus is removed. Example: 18 groups give a limit of 2, which drops the two oldest.
    if (GROUPS.size() > MAX_GROUPS) {
      GROUPS
          .entrySet()
          .stream()
          .filter(entry -> entry.getValue().request != null)
          .sorted(Comparator.comparingLong(entry -> entry.getValue().request.tick()))
          .limit(GROUPS.size() - MAX_GROUPS)
          .map(Map.Entry::getKey)
          .toList()
          .forEach(GROUPS::remove);
    }
    // firstDifference also reports soft topology or pose changes; these stay in the diagnostic but
    // do not withhold the value.
    String difference =
        observation == null ? "not_produced" : observation.request().firstDifference(request);
    // Age is -1 without an observation, but then hardDifference is already not_produced, so the
    // age test below never sees -1.
    final long age = observation == null ? -1 : tick - observation.tick();
    // Identity loss, a stopped source or an out-of-range age overrides the soft
    // topology/pose difference and withholds the observed value.
    String hardDifference =
        observation == null
            ? "not_produced"
            : observation.request().identityDifference(request);
    // A stopped source overrides any identity result, because its generation no longer matches the
    // lifecycle.
    if (!request.currentGeneration()) {
      hardDifference = "source_stopped";
    }
    // Age is only checked once identity matches: 0 to 2 passes, a negative age means the tick went
    // backwards, and anything above 2 is stale.
    if (hardDifference.equals("none") && (age < 0 || age > MAX_AGE_TICKS)) {
      hardDifference = age < 0 ? "tick_rollback" : "observation_age";
    }
    if (!hardDifference.equals("none")) {
      difference = hardDifference;
    }
    final var diagnostic =
        new DiagnosticSnapshot(
            tick,
            observation == null ? -1 : observation.tick(),
            age,
            difference,
            request.snapshot(),
            observation == null ? null : observation.request().snapshot(),
            observation == null ? "not_observed" : observation.ownerScene(),
            observation == null ? "not_produced" : observation.value().reason(),
            System.nanoTime());
    // The observation is non-null on the "none" branch, because a null observation leaves
    // hardDifference as not_produced.
    final var publishable =
        hardDifference.equals("none")
            ? observation.value()
            : unavailable(
                group, scene.acousticDomainKey(), "source_publication_pending", origins.size());
    return publishable.withObservation(diagnostic);
  }

  /**
   * Returns true when a slot was taken, even if its source then proved stopped; returns false when
   * disabled, off the client thread, without a level, or with nothing due.
   */
  public static boolean step(Minecraft client) {
    final EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
    if ((!quality.enabled() && !DiagnosticRuntimeOverrides.isRootDebug())
        || !quality.multipath()
        || client.level == null
        || !client.isSameThread()) {
      return false;
    }
    final long tick = client.level.getGameTime();
    // A slot is due only for the current level (compared by reference), with a live source, when
    // it needs a refresh and was not already served this tick.
    final List<Slot> due =
        GROUPS
            .values()
            .stream()
            .filter(
                candidate ->
                    // Requests older than 20 ticks stay due only while they carry a source
                    // generation.
                    candidate.request != null
                        && candidate.request.domain().rootIdentity() == client.level
                        && candidate.request.currentGeneration()
                        && (tick - candidate.request.tick() <= 20
                            || candidate.request.generation() > 0)
                        && needsObservation(candidate, tick)
                        && candidate.lastOwnerTick != tick)
            .toList();
    if (due.isEmpty()) {
      return false;
    }
    // Takes one due slot per call, and the cursor advances each time so that groups with constant
    // demand rotate.
    final Slot slot = due.get(Math.floorMod(cursor++, due.size()));
    var request = slot.request;
    // Keeps the exact request object read from the slot; it is later stored as servedDemand, so
    // needsObservation can tell when request has posted newer demand.
    final var servedDemand = request;
    var selection = AcousticScenes.selectPortalSourceScene(client, request.context());
    var scene = selection.available() ? selection.scene() : null;
    String ownerFailure = selection.unavailableReason();
    // A moving host can move the emitter into another scene while the request is queued.
    // Re-map the local emitter/origins and re-select before the scan.
    if (scene != null) {
      final var center = scene.toWorldPosition(request.hostSpace(), request.localCenter());
      final var capturedScene = scene;
      final String host = request.hostSpace();
      final var origins =
          request
              .localOrigins()
              .stream()
              .map(point -> capturedScene.toWorldPosition(host, point))
              .filter(Objects::nonNull)
              .toList();
      // If any point fails to map back, the scene is dropped, and the failure is stored as an
      // unauthorized observation below.
      if (center == null || origins.size() != request.localOrigins().size()) {
        scene = null;
        ownerFailure = "source_host_projection";
      } else {
        // Both position arguments of the context are set to the projected center.
        final var projected =
            new AcousticSceneContext(
                request.context().sourceId(),
                center,
                center,
                request.context().category(),
                request.context().sound(),
                request.context().reflectionBounces());
        // The scene is selected again only when the projected context differs from the queued one
        // by equals.
        if (!projected.equals(request.context())) {
          selection = AcousticScenes.selectPortalSourceScene(client, projected);
          scene = selection.available() ? selection.scene() : null;
          ownerFailure = selection.unavailableReason();
        }
        // The rebuilt request keeps the captured member generations and the local coordinates, but
        // takes the world origins and the current tick.
        request =
            new Request(
                request.group(),
                request.domain(),
                projected,
                origins,
                request.hostSpace(),
                request.localCenter(),
                request.localOrigins(),
                request.topology(),
                request.pose(),
                tick,
                request.generation(),
                request.members());
      }
    }
    // This is marked before the generation check, so a stopped or failed slot is not picked twice
    // in one tick.
    slot.lastOwnerTick = tick;
    if (!request.currentGeneration()) {
      return true;
    }
    // An unavailable scene still stores an unauthorized observation, which needsObservation treats
    // as due again, so the slot retries on each later tick until a scene is found.
    if (scene == null) {
      slot.observation =
          new Observation(
              request,
              tick,
              new PropellerOpenFieldAuthorization.OpenFieldAuthorization(
                  request.group(),
                  false,
                  request.domain(),
                  -1,
                  0,
                  0,
                  request.origins().size(),
                  0,
                  0,
                  0,
                  1,
                  false,
                  "source_owner_provider_unavailable:" + ownerFailure,
                  0,
                  0),
              selection.scene() == null ? "none" : selection.scene().sceneInfo().type());
    } else {
      // The generation is checked again after observing, so a source that stopped meanwhile leaves
      // the previous observation in place.
      final var value =
          PropellerOpenFieldAuthorization.observeExteriorField(
              request.group(), scene, request.context().sourcePosition(), request.origins(), tick);
      if (!request.currentGeneration()) {
        return true;
      }
      // The stored request takes its domain, topology and pose from the scene that produced the
      // value, so later demand is compared against what was actually observed.
      final var authority =
          new Request(
              request.group(),
              scene.acousticDomainKey(),
              request.context(),
              request.origins(),
              request.hostSpace(),
              request.localCenter(),
              request.localOrigins(),
              scene.acousticTopologyVersion(),
              scene.portalRelativePoseSignature(request.context().sourcePosition(), 48.0),
              tick,
              request.generation(),
              request.members());
      slot.observation =
          new Observation(authority, tick, value, scene.sceneInfo().type());
    }
    // This is set only after an observation is stored, so a stopped source's demand stays
    // unserved.
    slot.servedDemand = servedDemand;
    return true;
  }

  /**
   * Age 2 already counts as due here while reuse still accepts it, which leaves one tick to
   * refresh. Example: produced at tick 100, the slot is due at tick 102 but still reusable, and
   * reuse stops at tick 103.
   */
  private static boolean needsObservation(Slot slot, long tick) {
    final Observation produced = slot.observation;
    final Request requested = slot.request;
    // Refresh when missing, unauthorized, aging out or identity-mismatched; a soft
    // topology/pose difference triggers one refresh per new demand.
    return produced == null
        || !produced.value().authorized()
        || tick < produced.tick()
        || tick - produced.tick() >= MAX_AGE_TICKS
        || !produced.request().identityDifference(requested).equals("none")
        || (requested != slot.servedDemand
            && !produced.request().firstDifference(requested).equals("none"));
  }

  /**
   * Drops every group and restarts the rotation.
   */
  public static void clear() {
    GROUPS.clear();
    cursor = 0;
  }

  public static void removeGroup(String group) {
    GROUPS.remove(group);
  }

  /**
   * Test hook that stores an observation from the given scene at once, bypassing scene selection
   * and step. It throws when request was never called for the group, and unlike step it does not
   * filter origins that fail to map.
   */
  public static void publishForTests(
      String group, AcousticScene ownerScene, long tick) {
    final Slot slot = GROUPS.get(group);
    if (slot == null) {
      throw new IllegalStateException("No source observation request");
    }
    final Request request = slot.request;
    final var center = ownerScene.toWorldPosition(request.hostSpace(), request.localCenter());
    final var origins =
        request
            .localOrigins()
            .stream()
            .map(point -> ownerScene.toWorldPosition(request.hostSpace(), point))
            .toList();
    final var context =
        new AcousticSceneContext(
            request.context().sourceId(),
            center,
            center,
            request.context().category(),
            request.context().sound(),
            request.context().reflectionBounces());
    final Request authority =
        new Request(
            group,
            ownerScene.acousticDomainKey(),
            context,
            origins,
            request.hostSpace(),
            request.localCenter(),
            request.localOrigins(),
            ownerScene.acousticTopologyVersion(),
            ownerScene.portalRelativePoseSignature(center, 48.0),
            tick,
            request.generation());
    slot.observation =
        new Observation(
            authority,
            tick,
            PropellerOpenFieldAuthorization.observeExteriorField(
                group, ownerScene, center, origins, tick),
            ownerScene.sceneInfo().type());
  }

  /**
   * Non-authorized placeholder that carries only the group, domain, reason and origin count.
   */
  private static PropellerOpenFieldAuthorization.OpenFieldAuthorization unavailable(
      String group, AcousticDomainKey domain, String reason, int origins) {
    return new PropellerOpenFieldAuthorization.OpenFieldAuthorization(
        group, false, domain, -1, 0, 0, origins, 0, 0, 0, 1, false, reason, 0, 0);
  }

  /**
   * Key for demand or production of one group. Identity covers group, domain, source generation,
   * host and local points; soft state covers topology and pose.
   */
  private record Request(
      String group,
      AcousticDomainKey domain,
      AcousticSceneContext context,
      List<Vec3> origins,
      String hostSpace,
      Vec3 localCenter,
      List<Vec3> localOrigins,
      long topology,
      long pose,
      long tick,
      long generation,
      Map<Integer, Long> members) {
    /**
     * Captures member generations at construction, fixing which grouped sources this request
     * speaks for.
     */
    Request(
        String group,
        AcousticDomainKey domain,
        AcousticSceneContext context,
        List<Vec3> origins,
        String hostSpace,
        Vec3 localCenter,
        List<Vec3> localOrigins,
        long topology,
        long pose,
        long tick,
        long generation) {
      this(
          group,
          domain,
          context,
          origins,
          hostSpace,
          localCenter,
          localOrigins,
          topology,
          pose,
          tick,
          generation,
          captureMembers(group, context.sourceId(), generation));
    }

    /**
     * Checks identity first, then topology, then pose, and returns the first field that differs,
     * or none.
     */
    String firstDifference(Request other) {
      final String identity = identityDifference(other);
      if (!identity.equals("none")) {
        return identity;
      }
      if (topology != other.topology) {
        return "topology";
      }
      return pose != other.pose ? "relevant_pose" : "none";
    }

    String identityDifference(Request other) {
      if (!group.equals(other.group)) {
        return "group";
      }
      if (!domain.equals(other.domain)) {
        return "domain";
      }
      // A different source or generation is still accepted when this request's member map holds
      // the other source at exactly the other's generation. Example: an observation produced for
      // source 5 with members {5=3, 7=2} matches a request from source 7 at generation 2, but not
      // one at generation 4 or generation 0.
      if ((context.sourceId() != other.context.sourceId() || generation != other.generation)
          && (other.generation <= 0
              || !Objects.equals(
                  members.get(other.context.sourceId()), other.generation))) {
        return "source_generation";
      }
      if (!hostSpace.equals(other.hostSpace)) {
        return "host";
      }
      // Centers closer than 1e-4 blocks count as equal.
      if (localCenter.distanceToSqr(other.localCenter) >= 1.0e-8) {
        return "local_center";
      }
      // Origins compare by quantized signature only, so order matters and small moves within one
      // rounding step go unnoticed.
      return originSignature(localOrigins) != originSignature(other.localOrigins)
          ? "local_origins"
          : "none";
    }

    /**
     * Generation 0 means the source is not tracked by the lifecycle, and it always counts as
     * current.
     */
    boolean currentGeneration() {
      return generation == 0
          || AudioSourceLifecycle.isCurrentGeneration(context.sourceId(), generation);
    }

    AuthoritySnapshot snapshot() {
      return new AuthoritySnapshot(
          context.sourceId(),
          generation,
          domain.diagnosticName(),
          hostSpace,
          topology,
          pose,
          localCenter,
          originSignature(localOrigins),
          members);
    }
  }

  /**
   * Members are recorded only when the source's loop identity is groupable and its group id
   * matches this group name, and members without a positive generation are left out. The source's
   * own entry is put last, so it overrides a member entry with the same id.
   */
  private static Map<Integer, Long> captureMembers(
      String group, int sourceId, long generation) {
    final var identity = PropellerLoopIdentity.snapshotFor(sourceId);
    final Map<Integer, Long> members = new HashMap<>();
    if (identity.groupable()
        && group.equals("aeronautics:" + identity.groupIdText())) {
      // Snapshot the exact member generations, not mere liveness.
      for (int member : identity.memberSourceIds()) {
        final long current = AudioSourceLifecycle.generationFor(member);
        if (current > 0) {
          members.put(member, current);
        }
      }
    }
    members.put(sourceId, generation);
    return Map.copyOf(members);
  }

  /**
   * Rounds each coordinate to the nearest 1/8 block and folds the values in order with a
   * multiplier of 31; an empty list gives 1. Example: x 0.06 gives round(0.48) = 0, while x 0.07
   * gives round(0.56) = 1.
   */
  private static long originSignature(List<Vec3> origins) {
    long hash = 1;
    for (final var point : origins) {
      hash = 31 * hash + Math.round(point.x * 8.0);
      hash = 31 * hash + Math.round(point.y * 8.0);
      hash = 31 * hash + Math.round(point.z * 8.0);
    }
    return hash;
  }

  public record AuthoritySnapshot(
      int sourceId,
      long generation,
      String domain,
      String host,
      long topology,
      long pose,
      Vec3 localCenter,
      long origins,
      Map<Integer, Long> members) {}

  /** Receipt of the requested and produced authority epochs and their first mismatch. */
  public record DiagnosticSnapshot(
      long requestedTick,
      long producedTick,
      long ageTicks,
      String firstMismatch,
      AuthoritySnapshot requested,
      AuthoritySnapshot produced,
      String ownerScene,
      String ownerReason,
      long capturedNanos) {

    /**
     * True when the age is within 0 to 2 and the mismatch is none or only soft; for snapshots
     * built by request, this is exactly when the observed value was published.
     */
    public boolean acceptedEpoch() {
      return ageTicks >= 0
          && ageTicks <= MAX_AGE_TICKS
          && (firstMismatch.equals("none")
              || firstMismatch.equals("topology")
              || firstMismatch.equals("relevant_pose"));
    }

    /**
     * Marks a published value whose topology or pose still differs from the demand.
     */
    public boolean refreshPending() {
      return acceptedEpoch() && !firstMismatch.equals("none");
    }
  }

  private record Observation(
      Request request,
      long tick,
      PropellerOpenFieldAuthorization.OpenFieldAuthorization value,
      String ownerScene) {}

  /**
   * Request and observation fields are volatile, so a write on one thread is seen by others;
   * lastOwnerTick is read and written only in step.
   */
  private static final class Slot {
    volatile Request request;
    volatile Request servedDemand;
    volatile Observation observation;
    long lastOwnerTick = Long.MIN_VALUE;
  }
}
