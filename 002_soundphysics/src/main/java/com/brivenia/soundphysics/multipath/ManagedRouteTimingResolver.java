/*
 * Decides whether a managed source gets a route timing plan by checking a chain of conditions in
 * order. The feature must be enabled with a descriptor asking for route excess delay, the render
 * plan must have routes, and a presentation snapshot must exist for the source and generation. Its
 * owner and logical emitter must match the metadata, and the built plan must account for every
 * expected route. The first failed check picks the status, and only READY carries a plan, as
 * Resolution enforces.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;

import javax.annotation.Nullable;

/** Resolves the route timing gate for one managed source. */
public final class ManagedRouteTimingResolver {
    /**
     * Statuses flagged true block the immediate route; NOT_REQUESTED, NO_ROUTES and READY do not.
     */
    public enum Status {
        NOT_REQUESTED(false),
        NO_ROUTES(false),
        READY(false),
        PRESENTATION_UNAVAILABLE(true),
        IDENTITY_MISMATCH(true),
        UNTRUSTWORTHY_ROUTE_LENGTH(true);

        private final boolean blocksImmediateRoute;

        Status(boolean blocksImmediateRoute) {
            this.blocksImmediateRoute = blocksImmediateRoute;
        }

        public boolean blocksImmediateRoute() {
            return blocksImmediateRoute;
        }
    }

    public record Resolution(Status status, @Nullable MultipathRouteTimingPlan timingPlan) {
        public Resolution(Status status, @Nullable MultipathRouteTimingPlan timingPlan) {
            // Parses as (status == READY) != (plan present), so it rejects a null status, READY
            // without a plan, and any other status that has one.
            if (status == null || status == Status.READY != (timingPlan != null)) {
                throw new IllegalArgumentException("Route timing resolution status and plan disagree");
            }
            this.status = status;
            this.timingPlan = timingPlan;
        }

        public boolean blocksImmediateRoute() {
            return status.blocksImmediateRoute();
        }
    }

    private ManagedRouteTimingResolver() {
    }

    public static Resolution resolve(
            int sourceId,
            long generation,
            @Nullable ManagedLongRangeEmitterMetadata metadata,
            MultipathEngine.RenderPlan renderPlan,
            double speedOfSound,
            boolean featureEnabled) {
        boolean requested = featureEnabled
                && metadata != null
                && metadata.propagationDescriptor() != null
                && metadata.propagationDescriptor().supports(PropagationCapability.ROUTE_EXCESS_DELAY);
        if (!requested) {
            return new Resolution(Status.NOT_REQUESTED, null);
        }

        // A null render plan is treated the same as one with no routes.
        if (renderPlan == null || renderPlan.routes().isEmpty()) {
            return new Resolution(Status.NO_ROUTES, null);
        }
        ManagedAcousticPresentationRegistry.Snapshot snapshot =
                ManagedAcousticPresentationRegistry.current(sourceId, generation);
        if (snapshot == null) {
            return new Resolution(Status.PRESENTATION_UNAVAILABLE, null);
        }
        boolean identityMatches = matchesPresentation(metadata, snapshot);
        if (!identityMatches) {
            return new Resolution(Status.IDENTITY_MISMATCH, null);
        }

        try {
            MultipathRouteTimingPlan plan = MultipathRouteTimingPlan.from(
                    snapshot.presentation(),
                    renderPlan,
                    speedOfSound);
            // The plan must drop no route and must hold exactly min(2, route count) routes: 5
            // render routes require 2 timed routes, and 1 render route requires 1.
            if (plan.rejectedRoutes() > 0
                    || plan.routes().size() != Math.min(2, renderPlan.routes().size())) {
                return new Resolution(Status.UNTRUSTWORTHY_ROUTE_LENGTH, null);
            }
            return new Resolution(Status.READY, plan);
        } catch (IllegalArgumentException malformedGeometry) {
            return new Resolution(Status.UNTRUSTWORTHY_ROUTE_LENGTH, null);
        }
    }

    /**
     * Any missing metadata, descriptor or snapshot gives false rather than an exception.
     */
    static boolean matchesPresentation(
            ManagedLongRangeEmitterMetadata metadata,
            ManagedAcousticPresentationRegistry.Snapshot snapshot) {
        return metadata != null
                && metadata.propagationDescriptor() != null
                && snapshot != null
                && metadata.propagationDescriptor().ownerKey().equals(snapshot.voiceKey().owner())
                && metadata.key().equals(snapshot.voiceKey().logicalEmitter());
    }
}
