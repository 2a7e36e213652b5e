// Stand-in for the Create mod's ContraptionHandler: the contraption entities loaded in each level, by entity id.
package com.simibubi.create.content.contraptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.data.WorldAttached;

public class ContraptionHandler {
    public static final WorldAttached<Map<Integer, WeakReference<AbstractContraptionEntity>>> loadedContraptions =
            new WorldAttached<>(level -> new HashMap<>());
}
