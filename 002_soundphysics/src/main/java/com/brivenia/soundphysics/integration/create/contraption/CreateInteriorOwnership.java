/*
 * Records how a contraption-local cell was classified for interior air and how many of the six
 * probe directions hit the collision shell.
 */
package com.brivenia.soundphysics.integration.create.contraption;

record CreateInteriorOwnership(Kind kind, int directionalEvidence) {
    CreateInteriorOwnership {
        // Evidence is clamped to the six axis directions, so 9 becomes 6 and -1 becomes 0.
        directionalEvidence = Math.max(0, Math.min(6, directionalEvidence));
    }

    static CreateInteriorOwnership authorized(int directionalEvidence) {
        return new CreateInteriorOwnership(Kind.AUTHORIZED_AIR, directionalEvidence);
    }

    static CreateInteriorOwnership open(int directionalEvidence) {
        return new CreateInteriorOwnership(Kind.OPEN_AIR, directionalEvidence);
    }

    /**
     * Outside and shape-failure results carry zero evidence because no probing took place.
     */
    static CreateInteriorOwnership outside() {
        return new CreateInteriorOwnership(Kind.OUTSIDE, 0);
    }

    static CreateInteriorOwnership shapeFailure() {
        return new CreateInteriorOwnership(Kind.SHAPE_FAILURE, 0);
    }

    static CreateInteriorOwnership budgetExhausted(int directionalEvidence) {
        return new CreateInteriorOwnership(Kind.BUDGET_EXHAUSTED, directionalEvidence);
    }

    boolean authorizedAir() {
        return kind == Kind.AUTHORIZED_AIR;
    }

    enum Kind {
        AUTHORIZED_AIR,
        OPEN_AIR,
        OUTSIDE,
        SHAPE_FAILURE,
        BUDGET_EXHAUSTED
    }
}
