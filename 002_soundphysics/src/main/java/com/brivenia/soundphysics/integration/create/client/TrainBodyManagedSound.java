/*
 * Plays one looping Create train sound, either the body loop or the wheel loop, as a client sound
 * instance whose position, volume, pitch and long-range emitter metadata are pushed in from
 * outside rather than computed in tick. A caller feeds each frame's state through update, then may
 * call applyBudgetScale and applyPropagationGain; all three end in refreshVolume, which multiplies
 * base volume, budget scale and propagation gain into the volume the sound engine reads. The
 * long-range system reads motion and metadata back through the spra$ accessors, and finish stops
 * the loop.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.longrange.TrainBodyAcousticDescriptor;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.ManagedSourcePlayback;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.propagation.presentation.SignalPresentationSpan;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class TrainBodyManagedSound extends AbstractTickableSoundInstance
		implements ManagedLongRangeSound, ManagedSourcePlayback.Carrier {
	/**
	 * Per-instance playback record; applyPropagationGain reads its snapshot to find the native
	 * source currently allocated to this sound, if any.
	 */
	private final ManagedSourcePlayback sourcePlayback = new ManagedSourcePlayback();

	@Override
	public ManagedSourcePlayback spra$sourcePlayback() {
		return this.sourcePlayback;
	}

	static final ResourceLocation BODY_LOOP_MARKER_ID = ResourceLocation
			.fromNamespaceAndPath("sound_physics_remastered",
					"create_train_body_loop_long_range");
	static final ResourceLocation WHEEL_LOOP_MARKER_ID = ResourceLocation
			.fromNamespaceAndPath("sound_physics_remastered",
					"create_train_wheel_loop_long_range");
	private static final SoundEvent BODY_LOOP_MARKER =
			SoundEvent.createVariableRangeEvent(BODY_LOOP_MARKER_ID);
	private static final SoundEvent WHEEL_LOOP_MARKER =
			SoundEvent.createVariableRangeEvent(WHEEL_LOOP_MARKER_ID);

	/**
	 * Fixed at construction; it picks the marker sound event, and every descriptor later passed to
	 * update must carry this same role.
	 */
	private final TrainBodyNativeExteriorMix.ComponentRole role;
	private ManagedDopplerMotion motion = new ManagedDopplerMotion(Vec3.ZERO, 0L, false);
	private ManagedLongRangeEmitterMetadata metadata;
	/**
	 * Unscaled volume from the last update, kept in [0, 1]; budgetScale and propagationGain
	 * multiply it in refreshVolume.
	 */
	private float baseVolume = 0.0001F;
	private double budgetScale = 1.0D;
	private double propagationGain = 1.0D;
	private TrainBodyAcousticDescriptor acousticDescriptor;

	/**
	 * Any role other than BODY_LOOP gets the wheel marker. Until the first update, volume sits at
	 * the floor 0.0001 and metadata is a placeholder with key "pending", a point at the start
	 * position, a 1024 processing distance, no descriptor and zero amplitude.
	 */
	TrainBodyManagedSound(final Vec3 initialPosition,
			final TrainBodyNativeExteriorMix.ComponentRole role) {
		super(role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
				? BODY_LOOP_MARKER
				: WHEEL_LOOP_MARKER, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
		this.role = role;
		this.attenuation = SoundInstance.Attenuation.LINEAR;
		this.looping = true;
		this.delay = 0;
		this.volume = 0.0001F;
		this.pitch = 0.75F;
		this.setPosition(initialPosition);
		this.metadata = new ManagedLongRangeEmitterMetadata(
				LongRangeEmitterKey.of("create_train_body", "pending"),
				LongRangeEmitterFamily.TRAIN_BODY,
				new LongRangeEmitterGeometry.Point(initialPosition),
				LongRangeEmitterProfile.trainBody(1024.0D), null, null, 0.0D);
	}

	void update(final Vec3 position, final float newVolume, final float newPitch,
			final ManagedDopplerMotion newMotion,
			final double newProcessingDistance,
			final TrainBodyAcousticDescriptor newAcousticDescriptor,
			final AcousticPropagationDescriptor propagationDescriptor) {
		this.setPosition(position);
		this.baseVolume = Float.isFinite(newVolume)
				? Math.max(0.0F, Math.min(1.0F, newVolume)) : 0.0F;
		this.pitch =
				Float.isFinite(newPitch) ? Math.max(0.5F, Math.min(3.0F, newPitch)) : 1.0F;
		this.motion = newMotion;
		this.acousticDescriptor = newAcousticDescriptor;
		// Clamped to [1, 1024]; for example 2000 becomes 1024 and 0.2 becomes 1.
		final double processingDistance =
				Math.max(1.0D, Math.min(1024.0D, newProcessingDistance));
		// A valid descriptor turns the emitter into its capsule shape; otherwise it stays a point
		// at the new position.
		final LongRangeEmitterGeometry geometry =
				newAcousticDescriptor != null && newAcousticDescriptor.valid()
						? new LongRangeEmitterGeometry.Capsule(newAcousticDescriptor.capsule())
						: new LongRangeEmitterGeometry.Point(position);
		final String key = newAcousticDescriptor == null ? "unknown"
				: newAcousticDescriptor.segmentKey();
		// By the time this throws, position, base volume, pitch, motion and the stored descriptor
		// have already been replaced, while metadata and the played volume keep their earlier
		// values.
		if (newAcousticDescriptor != null
				&& newAcousticDescriptor.componentRole() != this.role) {
			throw new IllegalArgumentException(
					"Train body component descriptor does not match marker role");
		}
		final TrainExposureRecovery.Family recoveryFamily =
				TrainExposureRecovery.Family.BODY;
		// Amplitude follows the current budget scale, so a descriptor amplitude of 0.6 with budget
		// 0.5 publishes 0.3; with no descriptor it is 0.
		final double amplitude = newAcousticDescriptor == null ? 0.0D
				: newAcousticDescriptor.logicalPresentationAmplitude() * this.budgetScale;
		// An invalid descriptor is published as null, but the key still uses its segment key.
		this.metadata = new ManagedLongRangeEmitterMetadata(
				LongRangeEmitterKey.of("create_train_body", key),
				LongRangeEmitterFamily.TRAIN_BODY, geometry,
				LongRangeEmitterProfile.trainBody(processingDistance),
				newAcousticDescriptor != null && newAcousticDescriptor.valid()
						? newAcousticDescriptor : null,
				recoveryFamily, amplitude, propagationDescriptor);
		this.refreshVolume();
	}

	/**
	 * Non-finite scales count as 0 and others are clamped to [0, 1]. Metadata is rebuilt only once
	 * a descriptor has been stored, swapping in the rescaled amplitude and keeping the other
	 * fields.
	 */
	void applyBudgetScale(final double scale) {
		final double safeScale = Double.isFinite(scale)
				? Math.max(0.0D, Math.min(1.0D, scale)) : 0.0D;
		this.budgetScale = safeScale;
		this.refreshVolume();
		if (this.acousticDescriptor != null) {
			this.metadata = new ManagedLongRangeEmitterMetadata(this.metadata.key(),
					this.metadata.family(), this.metadata.geometry(),
					this.metadata.profile(), this.acousticDescriptor,
					this.metadata.recoveryFamily(),
					this.acousticDescriptor.logicalPresentationAmplitude()
							* this.budgetScale,
					this.metadata.propagationDescriptor());
		}
	}

	void applyPropagationGain(final double gain) {
		// With a native source allocated, the expected native base volume is reported before the
		// gain changes; it leaves out propagation gain, so base 0.8 and budget 0.5 with constant
		// volume and category gain both 1 report 0.4.
		final ManagedProxyTakeover.SourceIdentity allocation =
				this.sourcePlayback.snapshot().source();
		if (allocation != null) {
			final double raw = Math.min(1.0D, this.baseVolume * this.budgetScale)
					* StaticSignalResources.constantVolume(this.getSound())
					* SignalPresentationSpan.categoryGain(this.getSource());
			SignalNativeControl.expectNativeBase(allocation.sourceId(),
					allocation.generation(), (float) Math.max(0.0D,
							Math.min(1.0D, raw)));
		}
		// Unlike the budget scale, a non-finite gain falls back to 1, meaning no attenuation.
		this.propagationGain = Double.isFinite(gain)
				? Math.max(0.0D, Math.min(1.0D, gain)) : 1.0D;
		this.refreshVolume();
	}

	double propagationGain() {
		return this.propagationGain;
	}

	void finish() {
		this.stop();
	}

	/**
	 * Does nothing each tick; all state changes arrive through update and the apply methods.
	 */
	@Override
	public void tick() {
	}

	@Override
	public ManagedDopplerMotion spra$managedDopplerMotion() {
		return this.motion;
	}

	@Override
	public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
		return this.metadata;
	}

	private void setPosition(final Vec3 position) {
		this.x = position.x;
		this.y = position.y;
		this.z = position.z;
	}

	/**
	 * Gain at or below 0 silences the sound outright; any other result is floored at 0.0001, so
	 * base 0.5, budget 0.5 and gain 0.0001 give 0.000025, raised to 0.0001, and a zero budget with
	 * positive gain also plays at 0.0001.
	 */
	private void refreshVolume() {
		final double composed = Math.min(1.0D,
				this.baseVolume * this.budgetScale * this.propagationGain);
		this.volume = this.propagationGain <= 0.0D ? 0.0F
				: Math.max(0.0001F, (float) composed);
	}
}
