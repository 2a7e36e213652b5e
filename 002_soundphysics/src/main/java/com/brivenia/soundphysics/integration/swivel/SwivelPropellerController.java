/*
 * Drives the sound for one spinning swivel rotor from a per-tick call. tick checks the world and
 * the swivel's assembly against a captured identity, qualifies a rotor layout through World with
 * limited retries, revalidates it periodically, leases the descendant swivels of that layout, and
 * keeps one small/large SwivelPropellerSound pair queued. The sounds poll live and metadata each
 * tick, so they stop themselves when tick stops arriving or the identity changes. close undoes
 * what tick builds: it stops the pair, releases the leases and resets qualification, and every
 * failed check goes through it.
 */
package com.brivenia.soundphysics.integration.swivel;

import com.brivenia.soundphysics.propeller.PhysicalPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One spinning swivel with a qualified rotor: validates its topology, claims the swivels below
 * it, and owns exactly one physical small/large emitter pair.
 */
public final class SwivelPropellerController {
    /**
     * Starting needs 16 RPM, but a qualified rotor keeps sounding down to 12, so a speed hovering
     * near one threshold doesn't toggle the pair on and off.
     */
    public static final float START_RPM = 16.0F;
    public static final float STOP_RPM = 12.0F;
    static final int VALIDATION_INTERVAL = 20;
    /**
     * A lease lasts four validation intervals, so claims renewed on each successful validation do
     * not lapse while the rotor stays valid.
     */
    static final int CLAIM_TTL = 80;
    static final int RETRY_INTERVAL = 20;
    static final int MAX_ATTEMPTS = 3;
    static final int IDLE_EXPIRY = 100;

    private final SwivelPropellerAccess root;
    private final World world;
    private final long ownerToken;
    private UUID attached;
    private BlockPos plate;
    private Vec3 axis;
    private boolean assembled;
    private Layout layout;

    /**
     * Seam for the level: create supplies the client implementation, while the package constructor
     * accepts any World.
     */
    interface World {
        long time();
        boolean current();
        Vec3 axis();
        @Nullable Layout qualify();
        boolean validate(Layout layout);
        void queue(SwivelPropellerSound sound);
        void stop(SwivelPropellerSound sound);
        boolean active(SwivelPropellerSound sound);
    }

    record Layout(SwivelRotorTopology.Snapshot topology, SwivelRotorGeometry.Disk disk) {}
    enum State { UNRESOLVED, QUALIFIED, REJECTED }

    private State state = State.UNRESOLVED;
    private int attempts;
    private long retryAt;
    private long validateAt;
    private long pairCheckAt;
    /**
     * Long.MIN_VALUE means not idle; tick replaces it with the current time before it is ever
     * subtracted.
     */
    private long idleSince = Long.MIN_VALUE;
    private long lastTick;
    private float angularSpeed;
    private SwivelPropellerSound small;
    private SwivelPropellerSound large;
    private volatile PhysicalPropellerEmitterSound.Metadata metadata;

    public static SwivelPropellerController create(SwivelPropellerAccess root, ClientLevel level) {
        return new SwivelPropellerController(root, new SwivelRotorWorld(root, level));
    }

    SwivelPropellerController(SwivelPropellerAccess root, World world) {
        this.root = root;
        this.world = world;
        this.ownerToken = PropellerLoopIdentity.physicalOwnerToken(root.spra$asBlockEntity());
        captureIdentity();
    }

    private void captureIdentity() {
        attached = root.spra$attachedSubLevelId();
        plate = root.spra$attachedPlatePos();
        assembled = root.spra$isAssembled();
        axis = world.axis();
    }

    /**
     * Everything captured must still match and the swivel must still report assembled; a changed
     * axis, plate or sub-level counts as a new assembly.
     */
    private boolean identityValid() {
        return attached != null && plate != null && world.current()
                && assembled && root.spra$isAssembled()
                && Objects.equals(attached, root.spra$attachedSubLevelId())
                && Objects.equals(plate, root.spra$attachedPlatePos())
                && axis.equals(world.axis());
    }

    /**
     * Returns false when the controller has closed with nothing to keep (non-finite rpm, stale
     * world, foreign lease, lost assembly or idle expiry), and true while it is still tracking,
     * even when silent.
     */
    public boolean tick(float rpm) {
        long now = world.time();
        lastTick = now;
        // A foreign lease means another controller holds this swivel as a descendant, so this one
        // yields.
        if (!Float.isFinite(rpm) || !world.current()
                || root.spra$hasForeignPropellerDescendantClaim(this, now)) {
            close();
            return false;
        }
        // An assembly change rebuilds everything from scratch.
        if (!identityValid()) {
            close();
            captureIdentity();
            if (!assembled || attached == null || plate == null) return false;
        }
        float absolute = Math.abs(rpm);
        if (absolute < STOP_RPM) {
            stopPair();
            // Idle time counts from the first slow tick: slow from tick 500 closes at tick 600.
            if (idleSince == Long.MIN_VALUE) idleSince = now;
            if (now - idleSince >= IDLE_EXPIRY) {
                close();
                return false;
            }
        } else {
            idleSince = Long.MIN_VALUE;
        }
        if (layout != null && now >= validateAt) {
            if (!world.validate(layout)) {
                close();
                // close zeroes retryAt, so the retry delay is set after it; qualification then
                // restarts with zero attempts.
                retryAt = now + RETRY_INTERVAL;
                return true;
            }
            renewClaims(now);
            validateAt = now + VALIDATION_INTERVAL;
        }
        if (absolute < STOP_RPM || (layout == null && absolute < START_RPM)) return true;
        // REJECTED persists until close resets it, for example after an assembly change or idle
        // expiry.
        if (state == State.REJECTED || now < retryAt) return true;
        if (layout == null) {
            attempts++;
            layout = world.qualify();
            if (layout == null) {
                // The third failed qualify rejects; the first two failures each retry after 20
                // ticks.
                state = attempts >= MAX_ATTEMPTS ? State.REJECTED : State.UNRESOLVED;
                retryAt = now + RETRY_INTERVAL;
                return true;
            }
            state = State.QUALIFIED;
            renewClaims(now);
            validateAt = now + VALIDATION_INTERVAL;
        }
        angularSpeed = smooth(angularSpeed, rpm, layout.disk.sails());
        // A fresh immutable snapshot, read by the sounds through the volatile field.
        metadata = new PhysicalPropellerEmitterSound.Metadata(
                layout.disk.axis(), layout.disk.radius(), layout.disk.sails(),
                angularSpeed, ownerToken);
        // world.active is queried only once per VALIDATION_INTERVAL; a stopped or inactive half
        // drops both, and the block below queues a fresh pair in the same tick.
        if (small != null && (small.isStopped() || large.isStopped()
                || now >= pairCheckAt && (!world.active(small) || !world.active(large)))) {
            stopPair();
        }
        if (now >= pairCheckAt) pairCheckAt = now + VALIDATION_INTERVAL;
        if (small == null) {
            small = new SwivelPropellerSound(this, false, layout.disk.soundPosition());
            large = new SwivelPropellerSound(this, true, layout.disk.soundPosition());
            world.queue(small);
            world.queue(large);
            SwivelWindrushExclusions.claim(this, layout.topology());
            pairCheckAt = now + VALIDATION_INTERVAL;
        }
        return true;
    }

    /**
     * Lerps toward rpm × 0.3, RPM in degrees per tick (360° over 1200 ticks), with factor
     * 0.4/√sails: 4 sails gives 0.2, so from 0 at 60 RPM the target is 18 and the result 3.6.
     */
    static float smooth(float previous, float rpm, int sails) {
        return Mth.lerp(Mth.clamp(0.4F / (float) Math.sqrt(sails), 0.0F, 1.0F),
                previous, rpm * 0.3F);
    }

    private void renewClaims(long now) {
        for (SwivelRotorTopology.Edge edge : layout.topology.edges()) {
            edge.swivel().spra$claimAsPropellerDescendant(this, now + CLAIM_TTL);
        }
    }

    /**
     * The fields are cleared before finish and stop run, so a sound that calls live during
     * teardown no longer matches small or large.
     */
    private void stopPair() {
        SwivelWindrushExclusions.release(this);
        SwivelPropellerSound oldSmall = small;
        SwivelPropellerSound oldLarge = large;
        small = null;
        large = null;
        if (oldSmall != null) {
            oldSmall.finish();
            oldLarge.finish();
            world.stop(oldSmall);
            world.stop(oldLarge);
        }
    }

    /**
     * Can be called repeatedly: stopPair and the release loop skip what is already gone, and the
     * rest only resets fields.
     */
    public void close() {
        stopPair();
        metadata = null;
        if (layout != null) {
            for (SwivelRotorTopology.Edge edge : layout.topology.edges()) {
                edge.swivel().spra$releasePropellerDescendantClaim(this);
            }
        }
        layout = null;
        state = State.UNRESOLVED;
        attempts = 0;
        angularSpeed = 0.0F;
        retryAt = 0L;
        idleSince = Long.MIN_VALUE;
    }

    /**
     * A sound is live only for the current pair and only if tick ran within the last two ticks;
     * now >= lastTick rejects a clock that went backwards.
     */
    boolean live(SwivelPropellerSound sound) {
        long now = world.time();
        return (sound == small || sound == large) && layout != null && identityValid()
                && now >= lastTick && now - lastTick <= 2L
                && !root.spra$hasForeignPropellerDescendantClaim(this, now);
    }

    @Nullable
    PhysicalPropellerEmitterSound.Metadata metadata() { return metadata; }
}
