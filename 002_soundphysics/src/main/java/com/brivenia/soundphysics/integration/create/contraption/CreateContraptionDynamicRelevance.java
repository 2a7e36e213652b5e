/*
 * Returns false without a snapshot, a context or any spaces. It returns true when either endpoint
 * is owned by a space, and otherwise only when some space falls inside the configured influence
 * envelope.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.acoustic.AcousticSceneContext;

final class CreateContraptionDynamicRelevance {
	private CreateContraptionDynamicRelevance() {}

	static boolean relevant(CreateContraptionAcousticSnapshot snapshot, AcousticSceneContext context) {
		if (snapshot == null || context == null || snapshot.spaces().isEmpty()) return false;
		if (snapshot.ownershipAt(context.sourcePosition()) != null
				|| snapshot.ownershipAt(context.listenerPosition()) != null) return true;
		return !snapshot.relevant(CreateContraptionInfluenceEnvelope.configured(context)).isEmpty();
	}
}
