/*
 * Picks a point the listener can actually see to stand in for a sound's mouth, trying in turn the
 * physical mouth anchor, up to four nearby patches of the mouth surface, and then the targeted
 * path's waypoints, refined by bisection and a collision-edge probe. Every sight check goes
 * through listenerVisibility, which reports null samplers, non-finite points, null samples and
 * thrown exceptions as sampler failures. One test counter is shared across all stages and bounds
 * the work at twelve checks. Each dead end goes through unresolvedListenerImage with a reason
 * string. SampleRecovery is a separate record that clamps per-sample transmission and ownership
 * values.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
  @FunctionalInterface
  public interface PathSampler {
    PathSample sample(Vec3 start, Vec3 end);

    /**
     * Ignores the source block and delegates, so an implementation only has to supply the
     * two-point method.
     */
    default PathSample sample(
        final Vec3 start, final Vec3 end, @Nullable final AcousticBlockRef source) {
      return this.sample(start, end);
    }
  }

  /**
   * Only FOUND is acted on below; DISCONNECTED and INCOMPLETE both leave pathFound false.
   */
  private enum TargetedPathState {
    FOUND,
    DISCONNECTED,
    INCOMPLETE
  }

  /**
   * The stages run in a fixed order, and the first clear result wins: direct mouth, then mouth
   * patches, then path waypoints. A later stage runs only when every earlier one found nothing
   * visible.
   */
  private static ListenerAudibleImage resolveListenerAudibleImage(
      final Request request,
      final Vec3 physicalMouthAnchor,
      @Nullable final TargetedPath targetedPath,
      @Nullable final ApertureMouthConstraint physicalSurface) {
    final long started = System.nanoTime();
    final Vec3 listener = request == null ? null : request.listenerPosition();
    final List<ListenerAudibleImage.PathWaypoint> waypoints = targetedPath == null
      ? List.of()
      : targetedPath.presentationWaypoints();
    // Without a targeted path the required waypoint count is reported as zero.
    final int required = targetedPath == null
      ? 0
      : targetedPath.requiredPresentationWaypoints();
    final boolean pathFound = targetedPath != null
      && targetedPath.state() == TargetedPathState.FOUND;
    // A path counts as available only if it was FOUND and its presentation waypoint list is
    // complete.
    final boolean pathAvailable = pathFound
      && targetedPath.presentationWaypointsComplete();
    final long pathSignature = targetedPath == null ? 0L : targetedPath.pathSignature();
    if (!finite(listener)
      || !finite(physicalMouthAnchor)
      || request.pathSampler() == null) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints,
        required,
        0,
        pathSignature,
        "listener_image_inputs_unavailable",
        started);
    }
    // Starts at one because the mouth probe just below is the first counted check.
    int tests = 1;
    final VisibilityAttempt mouthAttempt = listenerVisibility(request.pathSampler(),
      listener,
      physicalMouthAnchor);
    // A failed sampler on the very first probe ends the search, since later probes use the same
    // sampler.
    if (mouthAttempt.samplerFailure()) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints,
        required,
        tests,
        pathSignature,
        "mouth_visibility_sampler_failure",
        started);
    }
    // When the mouth itself is visible, the image point and the anchor are the same point. Index
    // -1 and a null key mean that no path waypoint or patch was used.
    if (mouthAttempt.clear()) {
      final ListenerAudibleImage.VisibleSegment segment = ListenerAudibleImage.VisibleSegment
        .between(listener, physicalMouthAnchor);
      if (!segment.available()) {
        return unresolvedListenerImage(physicalMouthAnchor,
          listener,
          pathAvailable,
          waypoints,
          required,
          tests,
          pathSignature,
          "mouth_visible_segment_unavailable",
          started);
      }
      return new ListenerAudibleImage(true,
        ListenerAudibleImage.Mode.MOUTH_VISIBLE,
        physicalMouthAnchor,
        physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints.size(),
        required,
        -1,
        null,
        true,
        true,
        tests,
        pathSignature,
        "physical_mouth_directly_visible",
        segment,
        waypoints,
        Math.max(0L, System.nanoTime() - started));
    }
    // A patch centre is origin + U/2 + V/2. For example, origin (0,0,0), U (1,0,0) and V (0,1,0)
    // give (0.5,0.5,0). Only the four centres nearest the listener are tried.
    if (physicalSurface != null && physicalSurface.available()) {
      // Test the patch centres closest to the listener first.
      final List<ApertureMouthConstraint.WorldPatch> visiblePatches = physicalSurface
        .patches()
        .stream()
        .sorted(Comparator.comparingDouble(patch -> patch.worldOrigin()
        .add(patch.worldU().scale(0.5D))
        .add(patch.worldV().scale(0.5D))
        .distanceToSqr(listener)))
        .limit(4L)
        .toList();
      for (final ApertureMouthConstraint.WorldPatch patch : visiblePatches) {
        final Vec3 center = patch.worldOrigin()
          .add(patch.worldU().scale(0.5D))
          .add(patch.worldV().scale(0.5D));
        // Skips a centre within 1e-5 of the anchor, because that point was already tested as the
        // mouth.
        if (center.distanceToSqr(physicalMouthAnchor) < 1.0E-10D) {
          continue;
        }
        tests++;
        final VisibilityAttempt attempt = listenerVisibility(request.pathSampler(),
          listener,
          center);
        // A sampler failure here only stops the patch stage; control still falls through to the
        // path checks.
        if (attempt.samplerFailure()) {
          break;
        }
        if (!attempt.clear()) {
          continue;
        }
        return new ListenerAudibleImage(true,
          ListenerAudibleImage.Mode.MOUTH_VISIBLE_PORTION,
          physicalMouthAnchor,
          center,
          listener,
          pathAvailable,
          waypoints.size(),
          required,
          -1,
          patch.stableKey(),
          false,
          true,
          tests,
          pathSignature,
          "visible_physical_mouth_patch",
          ListenerAudibleImage.VisibleSegment.between(listener, center),
          waypoints,
          Math.max(0L, System.nanoTime() - started));
      }
    }
    // The mouth is hidden and no patch was visible, so a FOUND path is needed to go further.
    if (!pathFound) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        false,
        waypoints,
        required,
        tests,
        pathSignature,
        "mouth_occluded_targeted_path_unavailable",
        started);
    }
    // The path was found, but its presentation waypoints are incomplete, so they cannot be walked
    // reliably.
    if (!pathAvailable) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        false,
        waypoints,
        required,
        tests,
        pathSignature,
        "listener_path_waypoint_cap_exceeded",
        started);
    }
    // Walks from the end of the waypoint list backwards and takes the first waypoint that is
    // clear. The loop stops once twelve checks have been counted.
    for (int index = waypoints.size() - 1; index >= 0 && tests < 12; --index) {
      final ListenerAudibleImage.PathWaypoint waypoint = waypoints.get(index);
      // Listener anchors and points within 1e-5 of the listener are skipped, because a segment to
      // them would be degenerate.
      if (waypoint.kind() == ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR
        || !finite(waypoint.worldPosition())
        || waypoint.worldPosition().distanceToSqr(listener)
        <= 1.0000000000000002E-10D) {
        continue;
      }
      tests++;
      final VisibilityAttempt waypointAttempt = listenerVisibility(request.pathSampler(),
        listener,
        waypoint.worldPosition());
      // Unlike the patch stage, a failure here returns at once and keeps the path marked complete.
      if (waypointAttempt.samplerFailure()) {
        return unresolvedListenerImage(physicalMouthAnchor,
          listener,
          true,
          waypoints,
          required,
          tests,
          pathSignature,
          "listener_path_visibility_sampler_failure",
          started);
      }
      if (waypointAttempt.clear()) {
        // Refinement needs a mouth surface, a following waypoint to treat as the blocked end, and
        // budget to spare.
        if (physicalSurface != null
          && index + 1 < waypoints.size()
          && tests < 12) {
          Vec3 clearPoint = waypoint.worldPosition();
          Vec3 blockedPoint = waypoints.get(index + 1).worldPosition();
          // Bisect towards the point where the path leaves the listener's sight.
          while (tests < 9
            && clearPoint.distanceToSqr(blockedPoint) > 0.0025D) {
            final Vec3 probe = clearPoint.lerp(blockedPoint, 0.5D);
            ++tests;
            final VisibilityAttempt probeAttempt = listenerVisibility(request.pathSampler(),
              listener,
              probe);
            if (probeAttempt.samplerFailure()) {
              break;
            }
            if (probeAttempt.clear()) {
              clearPoint = probe;
            } else {
              blockedPoint = probe;
            }
          }
          // Checking for nine or fewer leaves room for the up to three checks that
          // listenerOccludingEdge counts, so the total stays within twelve.
          if (tests <= 9) {
            final CollisionEdgeImage edge = listenerOccludingEdge(request,
              listener,
              clearPoint,
              blockedPoint);
            // Checks spent by the edge probe count toward the same budget, even when it finds no
            // edge.
            tests += edge.tests();
            if (edge.point() != null) {
              return new ListenerAudibleImage(true,
                ListenerAudibleImage.Mode.LISTENER_EDGE_VISIBLE,
                physicalMouthAnchor,
                edge.point(),
                listener,
                true,
                waypoints.size(),
                required,
                -1,
                edge.key(),
                false,
                true,
                tests,
                pathSignature,
                "current_collision_edge_connected_to_listener_path",
                ListenerAudibleImage.VisibleSegment.between(listener,
                  edge.point()),
                waypoints,
                Math.max(0L, System.nanoTime() - started));
            }
          }
          // If bisection moved the clear point off the waypoint, a synthetic TURN waypoint
          // replaces the original at the same index. Its key is the original key plus
          // ":visible_edge".
          if (clearPoint.distanceToSqr(waypoint.worldPosition()) > 1.0E-10D) {
            final Vec3 local = request.scene().toLocalPosition(waypoint.acousticSpaceId(),
              clearPoint);
            // If the clear point cannot be mapped into the waypoint's acoustic space, this falls
            // back to the unrefined waypoint below.
            if (local != null) {
              final ListenerAudibleImage.PathWaypoint visibleWaypoint = new ListenerAudibleImage.PathWaypoint(waypoint.stableKey()
                + ":visible_edge",
                waypoint.acousticSpaceId(),
                clearPoint,
                local,
                ListenerAudibleImage.PathWaypoint.Kind.TURN);
              // Works on a copied list, so the substitution does not touch the targeted path's own
              // waypoint list.
              final ArrayList<ListenerAudibleImage.PathWaypoint> presentationPath = new ArrayList<>(waypoints);
              presentationPath.set(index, visibleWaypoint);
              return new ListenerAudibleImage(true,
                ListenerAudibleImage.Mode.PATH_VISIBLE_WAYPOINT,
                physicalMouthAnchor,
                clearPoint,
                listener,
                true,
                presentationPath.size(),
                required,
                index,
                visibleWaypoint.stableKey(),
                false,
                true,
                tests,
                pathSignature,
                "visible_listener_path_point",
                ListenerAudibleImage.VisibleSegment.between(listener,
                  clearPoint),
                presentationPath,
                Math.max(0L, System.nanoTime() - started));
            }
          }
        }
        // If this segment is unavailable, the loop moves on to earlier waypoints instead of
        // failing.
        final ListenerAudibleImage.VisibleSegment segment = ListenerAudibleImage.VisibleSegment
          .between(listener, waypoint.worldPosition());
        if (segment.available()) {
          return new ListenerAudibleImage(true,
            ListenerAudibleImage.Mode.PATH_VISIBLE_WAYPOINT,
            physicalMouthAnchor,
            waypoint.worldPosition(),
            listener,
            true,
            waypoints.size(),
            required,
            index,
            waypoint.stableKey(),
            false,
            true,
            tests,
            pathSignature,
            "furthest_listener_visible_path_waypoint",
            segment,
            waypoints,
            Math.max(0L, System.nanoTime() - started));
        }
      }
    }
    // The reason tells whether the search ran out of budget or ran out of waypoints.
    final String reason = tests >= 12
      ? "listener_image_visibility_budget_exhausted"
      : "no_listener_visible_path_waypoint";
    return unresolvedListenerImage(physicalMouthAnchor,
      listener,
      true,
      waypoints,
      required,
      tests,
      pathSignature,
      reason,
      started);
  }

  /**
   * Replaces a non-finite mouth or listener with Vec3.ZERO, so an unresolved image never holds
   * non-finite points. The waypoint index is -1 and the key is null.
   */
  private static ListenerAudibleImage unresolvedListenerImage(
      final Vec3 physicalMouthAnchor,
      @Nullable final Vec3 listener,
      final boolean waypointComplete,
      final List<ListenerAudibleImage.PathWaypoint> waypoints,
      final int requiredWaypointCount,
      final int visibilityTests,
      final long pathSignature,
      final String reason,
      final long started) {
    final Vec3 mouth = finite(physicalMouthAnchor) ? physicalMouthAnchor : Vec3.ZERO;
    return new ListenerAudibleImage(false,
      ListenerAudibleImage.Mode.UNRESOLVED,
      mouth,
      mouth,
      finite(listener) ? listener : Vec3.ZERO,
      waypointComplete,
      waypoints.size(),
      requiredWaypointCount,
      -1,
      null,
      false,
      false,
      visibilityTests,
      pathSignature,
      reason,
      ListenerAudibleImage.VisibleSegment.unavailable(),
      waypoints,
      Math.max(0L, System.nanoTime() - started));
  }

  /**
   * A null point means no usable edge was found. The tests value is what the probe spent, and the
   * caller adds it to its own counter.
   */
  private record CollisionEdgeImage(Vec3 point, String key, int tests) {
  }

  /**
   * Casts from the listener toward the blocked point and finds the collision box that was hit. It
   * then steps just past that box's edge on the side facing the clear point. The resulting point
   * is accepted only if the listener can see it and it connects to the clear point without a hit.
   */
  private static CollisionEdgeImage listenerOccludingEdge(
      final Request request,
      final Vec3 listener,
      final Vec3 clearPoint,
      final Vec3 blockedPoint) {
    int tests = 0;
    try {
      ++tests;
      final AcousticRayHit collision = request.scene().rayCast(listener, blockedPoint, null);
      // A missed ray, a ray that is not authoritative, or one without a block gives no edge, so
      // the method cannot pick a box.
      if (!collision.authoritative()
        || collision.localHit().getType() == HitResult.Type.MISS
        || collision.blockRef() == null) {
        return new CollisionEdgeImage(null, null, tests);
      }
      final AcousticBlockRef block = collision.blockRef();
      final Vec3 localHit = request.scene().toLocalPosition(block, collision.worldLocation());
      final Vec3 localClear = request.scene().toLocalPosition(block, clearPoint);
      // Local direction from the hit point toward the clear point; it decides which edge of the
      // box to step past.
      final Vec3 tangent = localClear.subtract(localHit);
      // Moves the shape's boxes to the block position and keeps those containing the hit, with a
      // 1e-5 tolerance. Of these, the box whose centre is nearest the hit is chosen.
      final AABB shapeBox = block
      .blockState()
      .getCollisionShape(block.space(), block.pos())
      .toAabbs()
      .stream()
      .map(aabb -> aabb.move(block.pos()))
      .filter(aabb -> aabb.inflate(1.0E-5D).contains(localHit))
      .min(Comparator
        .comparingDouble(aabb -> aabb.getCenter().distanceToSqr(localHit)))
      .orElse(null);
      if (shapeBox == null) {
        return new CollisionEdgeImage(null, null, tests);
      }
      final Direction face = collision.localHit().getDirection();
      // Of the two axes lying in the hit face, picks the one along which the tangent is largest.
      // For example, an UP face with tangent (0.3, 0.1, -0.8) gives Z with sign -1, so minZ is the
      // bound.
      final Direction.Axis edgeAxis = Arrays
        .stream(Direction.Axis.values())
        .filter(axis -> axis != face.getAxis())
      .max(Comparator.comparingDouble(axis -> Math.abs(axis.choose(tangent.x,
          tangent.y,
          tangent.z))))
      .orElseThrow();
      final double edgeSign = edgeAxis.choose(tangent.x, tangent.y, tangent.z) >= 0.0D
        ? 1.0D
        : -1.0D;
      final double bounded = edgeSign > 0.0D
        ? edgeAxis.choose(shapeBox.maxX, shapeBox.maxY, shapeBox.maxZ)
        : edgeAxis.choose(shapeBox.minX, shapeBox.minY, shapeBox.minZ);
      final double margin = 0.02D;
      // Steps 0.02 beyond the box edge, so minZ 5.0 becomes 4.98. The face normal is then added at
      // 0.02 to lift the point off the surface.
      final double edge = bounded + edgeSign * margin;
      final Vec3 localEdge = new Vec3(edgeAxis == Direction.Axis.X ? edge : localHit.x,
        edgeAxis == Direction.Axis.Y ? edge : localHit.y,
        edgeAxis == Direction.Axis.Z ? edge : localHit.z)
      .add(new Vec3(face.step()).scale(margin));
      final Vec3 worldEdge = request.scene().toWorldPosition(block, localEdge);
      ++tests;
      // A sampler failure counts as blocked here, just as an ordinary occlusion does.
      if (!listenerVisibility(request.pathSampler(), listener, worldEdge).clear()) {
        return new CollisionEdgeImage(null, null, tests);
      }
      ++tests;
      final AcousticRayHit connectorCollision = request.scene().rayCast(worldEdge,
        clearPoint,
        null);
      // The connector from the edge to the clear point must be an authoritative miss over an
      // authoritative segment. Without that, the edge might not join the visible part of the path.
      if (!connectorCollision.authoritative()
        || connectorCollision.localHit().getType() != HitResult.Type.MISS
        || !request.scene().isSegmentAuthoritative(worldEdge, clearPoint)) {
        return new CollisionEdgeImage(null, null, tests);
      }
      // The key is built from the space id, packed block position, face, axis and sign, so the
      // same edge yields the same key on repeated calls.
      return new CollisionEdgeImage(worldEdge,
        block.space().acousticId()
        + ":collision_edge:"
        + block.pos().asLong()
        + ":"
        + face
        + ":"
        + edgeAxis
        + ":"
        + edgeSign,
        tests);
    } catch (final RuntimeException ignored) {
      // Any runtime failure gives no edge, but the checks already spent are still reported.
      return new CollisionEdgeImage(null, null, tests);
    }
  }

  /**
   * Reports clear only when a sample exists, the sampler did not fail and the segment is
   * geometrically clear. Every other outcome is reported as a sampler failure.
   */
  private static VisibilityAttempt listenerVisibility(
      final PathSampler sampler, final Vec3 listener, final Vec3 point) {
    if (sampler == null || !finite(listener) || !finite(point)) {
      return new VisibilityAttempt(false, true);
    }
    try {
      final PathSample sample = sampler.sample(listener, point);
      return sample == null
        ? new VisibilityAttempt(false, true)
        : new VisibilityAttempt(!sample.samplerFailure() && sample.geometricallyClear(),
            sample.samplerFailure());
    } catch (final RuntimeException ignored) {
      return new VisibilityAttempt(false, true);
    }
  }

  /**
   * Wraps the given waypoints in a FOUND path whose other fields are empty or zero. Because the
   * surface is null, the patch stage and edge refinement are both skipped.
   */
  static ListenerAudibleImage resolveListenerAudibleImageForTests(
      final Request request,
      final Vec3 physicalMouthAnchor,
      final List<ListenerAudibleImage.PathWaypoint> requiredWaypoints) {
    final WaypointSelection selection = boundedListenerWaypoints(requiredWaypoints);
    final TargetedPath path = new TargetedPath(TargetedPathState.FOUND,
      0.0D,
      0,
      List.of(),
      List.of(),
      Double.POSITIVE_INFINITY,
      0,
      selection.waypoints(),
      selection.requiredCount(),
      selection.complete(),
      selection.pathSignature());
    return resolveListenerAudibleImage(request, physicalMouthAnchor, path, null);
  }

  static int maxListenerImageWaypointsForTests() {
    return 16;
  }

  /**
   * Matches the twelve-check budget that resolveListenerAudibleImage uses as a literal.
   */
  static int maxListenerImageVisibilityTestsForTests() {
    return 12;
  }

  private record VisibilityAttempt(boolean clear, boolean samplerFailure) {
  }

  private record WaypointSelection(
      List<ListenerAudibleImage.PathWaypoint> waypoints,
      int requiredCount,
      boolean complete,
      long pathSignature) {
  }

  public record SampleRecovery(
      int sampleIndex,
      double sampleWeight,
      double directTransmission,
      double routeTransmission,
      double recoverableOwnership,
      double assignedOwnership,
      Vec3 attachmentTarget,
      boolean portalCrossing,
      MultipathPortalDiagnostics.AttachmentKind attachmentKind,
      @Nullable String blockerId,
      int blockerFeatureId,
      @Nullable Vec3 edgePosition,
      double firstLegLength,
      double secondLegLength,
      double sourceBendAngleRadians,
      double bendResponse,
      int materialCrossings,
      List<String> materials) {
    /**
     * The weight is floored at zero before the ownerships are clamped to [0, weight]. For example,
     * a weight of -2 becomes 0, which forces an ownership of 0.5 down to 0.
     */
    public SampleRecovery {
      sampleWeight = Math.max(0.0D, sampleWeight);
      directTransmission = Mth.clamp(directTransmission, 0.0D, 1.0D);
      routeTransmission = Mth.clamp(routeTransmission, 0.0D, 1.0D);
      recoverableOwnership = Mth.clamp(recoverableOwnership, 0.0D, sampleWeight);
      assignedOwnership = Mth.clamp(assignedOwnership, 0.0D, sampleWeight);
      attachmentKind = attachmentKind == null
        ? MultipathPortalDiagnostics.AttachmentKind.STRAIGHT
        : attachmentKind;
      bendResponse = Mth.clamp(bendResponse, 0.0D, 1.0D);
      // Stores an unmodifiable copy, and null becomes an empty list.
      materials = materials == null ? List.of() : List.copyOf(materials);
    }

    /**
     * Short form that fills in defaults: a STRAIGHT attachment, no blocker, feature id -1, no
     * edge, zero lengths and angle, full bend response and no materials.
     */
    public SampleRecovery(
        final int sampleIndex,
        final double sampleWeight,
        final double directTransmission,
        final double routeTransmission,
        final double recoverableOwnership,
        final double assignedOwnership,
        final Vec3 attachmentTarget,
        final boolean portalCrossing) {
      this(sampleIndex,
        sampleWeight,
        directTransmission,
        routeTransmission,
        recoverableOwnership,
        assignedOwnership,
        attachmentTarget,
        portalCrossing,
        MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
        null,
        -1,
        null,
        attachmentTarget == null ? 0.0D : 0.0D,
        0.0D,
        0.0D,
        1.0D,
        0,
        List.of());
    }

    /**
     * Passes through the canonical constructor, so the new ownership is clamped to [0,
     * sampleWeight] like any other.
     */
    SampleRecovery withAssignedOwnership(final double assignedOwnership) {
      return new SampleRecovery(this.sampleIndex,
        this.sampleWeight,
        this.directTransmission,
        this.routeTransmission,
        this.recoverableOwnership,
        assignedOwnership,
        this.attachmentTarget,
        this.portalCrossing,
        this.attachmentKind,
        this.blockerId,
        this.blockerFeatureId,
        this.edgePosition,
        this.firstLegLength,
        this.secondLegLength,
        this.sourceBendAngleRadians,
        this.bendResponse,
        this.materialCrossings,
        this.materials);
    }
  }

}
