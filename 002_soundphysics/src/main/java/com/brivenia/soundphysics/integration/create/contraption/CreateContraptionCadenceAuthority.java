/*
 * Extends a base cadence authority with contraption data when the sound source or the listener
 * lies inside a contraption space. combine looks up ownership for both endpoints in the snapshot
 * and folds each endpoint's space identity, geometry revision, host membership, occupancy and
 * directional evidence into the base topology version. It also builds a relative pose signature
 * from the poses of the spaces and hosts involved, plus "root". exactRelativePoseSignature hashes
 * where each pose sends four probe points, as seen from the frame of the first sorted id.
 * Long.MIN_VALUE marks a signature that could not be formed, and combine passes that marker on.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

final class CreateContraptionCadenceAuthority {
	private CreateContraptionCadenceAuthority() {}

	static AcousticCadenceAuthority combine(AcousticCadenceAuthority base,
			@Nullable CreateContraptionAcousticSnapshot snapshot,
			@Nullable AcousticSceneContext context) {
		// Callers get the base object itself, not a copy, whenever there is nothing usable to
		// combine with.
		if (base == null || !base.available() || snapshot == null || context == null) return base;
		var source = snapshot.ownershipAt(context.sourcePosition());
		var listener = snapshot.ownershipAt(context.listenerPosition());
		if (source == null && listener == null) return base;

		// Source is mixed before listener, so swapping which endpoint is owned changes the
		// topology hash.
		long topology = CreateAcousticHash.mix(base.topologyVersion(), "create_endpoint_authority_v1");
		topology = mixEndpoint(topology, "source", source);
		topology = mixEndpoint(topology, "listener", listener);
		// The TreeSet removes duplicate ids, such as both endpoints sharing one host, and "root"
		// is always present as a frame.
		var poseIds = new TreeSet<String>();
		poseIds.add("root");
		addPoseIds(poseIds, source);
		addPoseIds(poseIds, listener);
		long createPose = exactRelativePoseSignature(snapshot, new ArrayList<>(poseIds));
		// A failed signature on either side makes the combined signature Long.MIN_VALUE instead of
		// hashing the marker.
		long relativePose = base.relativePoseSignature() == Long.MIN_VALUE || createPose == Long.MIN_VALUE
				? Long.MIN_VALUE : CreateAcousticHash.mix(base.relativePoseSignature(), createPose);
		return new AcousticCadenceAuthority(true, base.domainIdentity(), topology, relativePose, base.reason() + "+create");
	}

	/**
	 * Null and blank ids are dropped, duplicates are removed and the rest are sorted, so the hash
	 * does not depend on input order. The first sorted id is the reference frame. For ids ["root",
	 * "s"], each pose maps the probes to world space and then into root's local space, so only
	 * relative placement enters the hash. An unknown id or a non-finite coordinate gives
	 * Long.MIN_VALUE.
	 */
	static long exactRelativePoseSignature(CreateContraptionAcousticSnapshot snapshot, List<String> ids) {
		if (snapshot == null || ids == null) return Long.MIN_VALUE;
		var sorted = ids.stream().filter(id -> id != null && !id.isBlank()).distinct().sorted().toList();
		// One frame has no relative pose, so 0 is returned here, which differs from the
		// Long.MIN_VALUE failure marker.
		if (sorted.size() <= 1) return 0L;
		var reference = poseFor(snapshot, sorted.getFirst());
		if (reference == null) return Long.MIN_VALUE;
		long hash = 0xcbf29ce484222325L;
		for (var id : sorted) {
			var pose = poseFor(snapshot, id);
			if (pose == null) return Long.MIN_VALUE;
			hash = CreateAcousticHash.mix(hash, id);
			// The origin and the three unit axis points record how the pose moves both position
			// and orientation.
			for (var local : List.of(Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1))) {
				var inReference = reference.toLocalPosition(pose.toWorldPosition(local));
				if (!CreateContraptionPose.finite(inReference)) return Long.MIN_VALUE;
				hash = CreateAcousticHash.mix(hash, inReference);
			}
		}
		return hash;
	}

	/**
	 * The role tag is mixed first. An absent candidate mixes 0 and a present one mixes 1 before
	 * its fields, so absence hashes differently from any present candidate.
	 */
	private static long mixEndpoint(long hash, String role, CreateContraptionAcousticSpace.OwnershipCandidate candidate) {
		hash = CreateAcousticHash.mix(hash, role);
		if (candidate == null) return CreateAcousticHash.mix(hash, 0L);
		var space = candidate.space();
		hash = CreateAcousticHash.mix(hash, 1L);
		hash = CreateAcousticHash.mix(hash, space.acousticId());
		hash = CreateAcousticHash.mix(hash, space.geometry().revision());
		hash = CreateAcousticHash.mix(hash, space.host().membershipSignature());
		hash = CreateAcousticHash.mix(hash, candidate.occupied() ? 1L : 0L);
		return CreateAcousticHash.mix(hash, candidate.directionalEvidence());
	}

	private static void addPoseIds(TreeSet<String> ids, CreateContraptionAcousticSpace.OwnershipCandidate candidate) {
		if (candidate == null) return;
		ids.add(candidate.space().host().acousticId());
		ids.add(candidate.space().acousticId());
	}

	/**
	 * Lookup order is "root" (identity), then a space with this acoustic id, then a linear scan
	 * for the first space whose host has this id. The method returns null if nothing matches.
	 */
	@Nullable
	private static CreateContraptionPose poseFor(CreateContraptionAcousticSnapshot snapshot, String id) {
		if ("root".equals(id)) return CreateContraptionPose.identity();
		var space = snapshot.byAcousticId().get(id);
		if (space != null) return space.pose();
		for (var candidate : snapshot.spaces()) {
			if (candidate.host().acousticId().equals(id)) return candidate.host().poseToRoot();
		}
		return null;
	}
}
