/*
 * A looping positional sound for one group, driven entirely by the controller. update copies
 * position, gain and pitch into the instance fields and rebuilds the long-range emitter metadata,
 * while tick does nothing. The key combines the host with the state id, so each state has its own
 * emitter identity. Doppler motion and metadata are read back through the spra$ accessors.
 * getStream wraps the decoded audio in WindrushMonoStream so the source plays as one channel,
 * which OpenAL needs in order to position it.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDirectSoundPolicy;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class WindrushSound extends AbstractTickableSoundInstance implements ManagedLongRangeSound {
	static final ResourceLocation EVENT = ManagedDirectSoundPolicy.WINDRUSH_EVENT;

	private final LongRangeEmitterKey key;
	/**
	 * volatile: each update publishes a new object, and any reading thread sees the latest one.
	 */
	private volatile ManagedLongRangeEmitterMetadata metadata;
	private volatile ManagedDopplerMotion motion;

	WindrushSound(String host, long group, Vec3 position, WindrushResponse response, ManagedDopplerMotion motion) {
		super(SoundEvent.createVariableRangeEvent(EVENT), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
		this.key = LongRangeEmitterKey.of("sail_windrush", host + ":" + group);
		this.looping = true;
		this.delay = 0;
		this.attenuation = Attenuation.LINEAR;
		update(position, response, motion);
	}

	void update(Vec3 position, WindrushResponse response, ManagedDopplerMotion motion) {
		x = position.x;
		y = position.y;
		z = position.z;
		volume = (float) response.gain;
		pitch = (float) response.pitch;
		this.motion = motion;
		metadata = new ManagedLongRangeEmitterMetadata(
			key,
			LongRangeEmitterFamily.SAIL_WINDRUSH,
			new LongRangeEmitterGeometry.Point(position),
			LongRangeEmitterProfile.point("sail_windrush_dry_v1", response.range, 0.0),
			null);
	}

	/**
	 * Exposes the protected stop so the controller can end the loop.
	 */
	void finish() {
		stop();
	}

	@Override
	public void tick() {
	}

	@Override
	public boolean canStartSilent() {
		return true;
	}

	@Override
	public boolean canPlaySound() {
		return !isStopped();
	}

	@Override
	public ManagedDopplerMotion spra$managedDopplerMotion() {
		return motion;
	}

	@Override
	public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
		return metadata;
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean loop) {
		// If WindrushMonoStream rejects the format, the returned future completes exceptionally.
		return buffers.getStream(sound.getPath(), loop).thenApply(WindrushMonoStream::new);
	}
}
