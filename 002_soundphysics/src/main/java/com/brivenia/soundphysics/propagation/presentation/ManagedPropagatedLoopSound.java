/*
 * Client sound instance that stands in for a managed emitter. Callers push position, authored
 * volume, pitch, proxy gain, Doppler motion and emitter metadata through update, and tick does
 * nothing, so the instance changes only when those calls happen. The played volume is
 * authoredVolume times proxyGain, recomputed in setProxyGain, so a controller can fade the proxy
 * without losing the authored level. When a static signal resource is installed, resolve, getPitch
 * and getVolume stop using the event's registered sounds and play the resource's selected sound at
 * the raw fields. Propeller and thruster observations are stored here and read back through the
 * interface accessors.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterView;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.propeller.ManagedPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;
import com.brivenia.soundphysics.propeller.PropellerRangeSnapshot;
import com.brivenia.soundphysics.thruster.ProjectedThrusterPresentation;

import java.util.Objects;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ManagedPropagatedLoopSound extends AbstractTickableSoundInstance
        implements ManagedSourcePlayback.Carrier,
        ManagedLongRangeSound,
        PropagatedProxySound,
        ManagedPropellerEmitterSound {
    /**
     * Per-instance playback state handed out through the Carrier interface; it is created once and
     * never replaced.
     */
    private final ManagedSourcePlayback sourcePlayback = new ManagedSourcePlayback();

    @Override
    public ManagedSourcePlayback spra$sourcePlayback() {
        return this.sourcePlayback;
    }

    /**
     * LOOP keeps the superclass looping flag set; FINITE clears it in the mode constructor and is
     * reported by finiteSignal.
     */
    public enum PlaybackMode {
        LOOP,
        FINITE
    }

    /**
     * Replaced on each update; null is rejected, so the Doppler accessor does not return null
     * after construction.
     */
    private ManagedDopplerMotion motion;
    private ManagedLongRangeEmitterMetadata metadata;
    /**
     * Last accepted authored volume, zero or more; it is multiplied by proxyGain to form the
     * played volume.
     */
    private float authoredVolume;
    private float authoredPitch = 1.0F;
    private float proxyGain;
    /**
     * Resource the backend is expected to find installed for this event; fixed at construction.
     */
    private final ResourceLocation expectedInstalledResource;
    private PropellerEmitterObservation propellerObservation;
    /**
     * Volatile, like the thruster fields below, so a thread reading through an accessor sees the
     * latest reference without locking; it may be null.
     */
    private volatile PropellerRangeSnapshot propellerRange;
    private PlaybackMode playbackMode = PlaybackMode.LOOP;
    private volatile ProjectedThrusterPresentation thrusterPresentation;
    private volatile ManagedLongRangeEmitterView thrusterView;

    public ManagedLongRangeEmitterView thrusterView() {
        return this.thrusterView;
    }

    public ProjectedThrusterPresentation thrusterPresentation() {
        return this.thrusterPresentation;
    }

    /**
     * The view is built from the motion current at this call; a later update replaces motion but
     * does not rebuild this view.
     */
    public void updateThrusterPresentation(ProjectedThrusterPresentation projection) {
        this.thrusterPresentation = java.util.Objects.requireNonNull(projection);
        this.thrusterView = new ManagedLongRangeEmitterView(projection.metadata(), this.motion, projection.snapshot(this));
    }

    public boolean finiteSignal() {
        return this.playbackMode == PlaybackMode.FINITE;
    }

    private StaticSignalResources.Resource signalResource;
    /**
     * Bound to this instance; finish retires it before stopping the sound.
     */
    private final SignalNativeControl signalControl = new SignalNativeControl(this);

    /**
     * Also sets the chosen sound at once, so the instance already points at the resource's
     * selection before resolve runs.
     */
    public void useSignalResource(StaticSignalResources.Resource resource) {
        this.signalResource = java.util.Objects.requireNonNull(resource);
        this.sound = resource.playbackSelected();
    }

    public StaticSignalResources.Resource signalResource() {
        return this.signalResource;
    }

    public SignalNativeControl signalControl() {
        return this.signalControl;
    }

    /**
     * With a resource installed, it reselects on every resolve and wraps the choice in a one-entry
     * set, so the registered event's own sounds are not used.
     */
    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        if (this.signalResource == null) {
            return super.resolve(soundManager);
        }
        this.sound = this.signalResource.playbackSelected();
        WeighedSoundEvents weighedSounds = new WeighedSoundEvents(this.getLocation(), null);
        weighedSounds.addSound(this.sound);
        return weighedSounds;
    }

    @Override
    public float getPitch() {
        // With a resource installed, the raw pitch field is returned instead of the superclass
        // value.
        return this.signalResource == null ? super.getPitch() : this.pitch;
    }

    @Override
    public float getVolume() {
        return this.signalResource == null ? super.getVolume() : this.volume;
    }

    /**
     * Derives the expected installed resource from the event id: the two propeller events map to
     * their loop paths, any other id maps to itself.
     */
    public ManagedPropagatedLoopSound(
            ResourceLocation soundEventId,
            SoundSource source,
            Attenuation attenuation,
            Vec3 initialPosition,
            ManagedDopplerMotion initialMotion,
            ManagedLongRangeEmitterMetadata initialMetadata
    ) {
        this(
                soundEventId,
                expectedInstalledResource(soundEventId),
                source,
                attenuation,
                initialPosition,
                initialMotion,
                initialMetadata
        );
    }

    public ManagedPropagatedLoopSound(
            ResourceLocation soundEventId,
            ResourceLocation expectedInstalledResource,
            SoundSource source,
            Attenuation attenuation,
            Vec3 initialPosition,
            ManagedDopplerMotion initialMotion,
            ManagedLongRangeEmitterMetadata initialMetadata
    ) {
        super(
                SoundEvent.createVariableRangeEvent(Objects.requireNonNull(soundEventId, "soundEventId")),
                Objects.requireNonNull(source, "source"),
                SoundInstance.createUnseededRandom()
        );
        this.expectedInstalledResource = Objects.requireNonNull(
                expectedInstalledResource,
                "expectedInstalledResource"
        );
        // Starts looping with no delay, silent at volume 0 and unit pitch; canStartSilent lets the
        // engine start it at that volume until setProxyGain raises it.
        this.attenuation = Objects.requireNonNull(attenuation, "attenuation");
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = 1.0F;
        this.motion = Objects.requireNonNull(initialMotion, "initialMotion");
        this.metadata = Objects.requireNonNull(initialMetadata, "initialMetadata");
        setPosition(initialPosition);
    }

    /**
     * Uses the expected resource as passed, without the propeller mapping of the six-argument
     * constructor.
     */
    public ManagedPropagatedLoopSound(
            ResourceLocation soundEventId,
            ResourceLocation expectedResource,
            SoundSource source,
            Attenuation attenuation,
            Vec3 position,
            ManagedDopplerMotion motion,
            ManagedLongRangeEmitterMetadata metadata,
            PlaybackMode mode) {
        this(soundEventId, expectedResource, source, attenuation, position, motion, metadata);
        this.playbackMode = Objects.requireNonNull(mode);
        // Looping follows the mode, so FINITE plays once even though the delegated constructor set
        // looping to true.
        this.looping = mode == PlaybackMode.LOOP;
    }

    /**
     * Invalid volume falls back to 0 and invalid pitch to 1 instead of throwing; a non-finite
     * position or a null motion or metadata throws.
     */
    public void update(
            Vec3 position,
            float newAuthoredVolume,
            float newPitch,
            float newProxyGain,
            ManagedDopplerMotion newMotion,
            ManagedLongRangeEmitterMetadata newMetadata
    ) {
        // Position is checked first, so a non-finite position throws before any other field
        // changes.
        setPosition(position);
        this.authoredVolume = finiteNonNegative(newAuthoredVolume) ? newAuthoredVolume : 0.0F;
        this.authoredPitch = finitePositive(newPitch) ? newPitch : 1.0F;
        this.pitch = this.authoredPitch;
        // Must come after the authoredVolume assignment, because setProxyGain recomputes volume
        // from it; for example, volume 0.8 with gain 0.5 gives 0.4. A null motion or metadata
        // below throws after volume and pitch have already changed.
        setProxyGain(newProxyGain);
        this.motion = Objects.requireNonNull(newMotion, "newMotion");
        this.metadata = Objects.requireNonNull(newMetadata, "newMetadata");
    }

    /**
     * Retires the signal control, then stops the sound.
     */
    public void finish() {
        this.signalControl.retire();
        stop();
    }

    /**
     * Empty: state changes arrive only through update, setProxyGain and the other setters.
     */
    @Override
    public void tick() {
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    /**
     * Stays playable until stopped, whatever the volume.
     */
    @Override
    public boolean canPlaySound() {
        return !isStopped();
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        return this.motion;
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return this.metadata;
    }

    public float authoredVolume() {
        return this.authoredVolume;
    }

    public float authoredPitch() {
        return this.authoredPitch;
    }

    public float proxyGain() {
        return this.proxyGain;
    }

    /**
     * Gains that are non-finite or outside [0, 1] become 0 and silence the proxy; for example,
     * authoredVolume 0.8 with gain 1.5 yields volume 0, not 1.2.
     */
    public void setProxyGain(float newProxyGain) {
        this.proxyGain = finiteUnit(newProxyGain) ? newProxyGain : 0.0F;
        this.volume = this.authoredVolume * this.proxyGain;
    }

    public ResourceLocation expectedInstalledResource() {
        return this.expectedInstalledResource;
    }

    public void updatePropellerObservation(PropellerEmitterObservation observation) {
        this.propellerObservation = Objects.requireNonNull(observation, "observation");
    }

    /**
     * Drops the range together with the observation.
     */
    public void clearPropellerObservation() {
        this.propellerObservation = null;
        this.propellerRange = null;
    }

    /**
     * Accepts null, unlike updatePropellerObservation.
     */
    public void updatePropellerRange(PropellerRangeSnapshot range) {
        this.propellerRange = range;
    }

    @Override
    public PropellerRangeSnapshot spra$managedPropellerRange() {
        return this.propellerRange;
    }

    @Override
    public PropellerEmitterObservation spra$managedPropellerObservation() {
        return this.propellerObservation;
    }

    /**
     * Returns the product of authoredVolume and proxyGain, not the authored volume alone.
     */
    public float presentationVolumeMultiplier() {
        return this.volume;
    }

    /**
     * Rejects NaN or infinite coordinates with IllegalArgumentException; the fields change only
     * after all three pass.
     */
    private void setPosition(Vec3 position) {
        Objects.requireNonNull(position, "position");
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            throw new IllegalArgumentException("Proxy position must be finite");
        }
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
    }

    private static boolean finiteNonNegative(float value) {
        return Float.isFinite(value) && value >= 0.0F;
    }

    private static boolean finitePositive(float value) {
        return Float.isFinite(value) && value > 0.0F;
    }

    /**
     * Inclusive at both ends, so gains of exactly 0 and 1 are kept.
     */
    private static boolean finiteUnit(float value) {
        return Float.isFinite(value) && value >= 0.0F && value <= 1.0F;
    }

    private static ResourceLocation expectedInstalledResource(ResourceLocation eventId) {
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(eventId)) {
            return ResourceLocation.fromNamespaceAndPath(
                    "aeronautics",
                    "block/propeller_bearing/large_loop"
            );
        }
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(eventId)) {
            return ResourceLocation.fromNamespaceAndPath(
                    "aeronautics",
                    "block/propeller_bearing/small_loop"
            );
        }
        return eventId;
    }
}
