/*
 * Builds, once when the class loads, a two-way lookup between the names of SoundType's public
 * static fields of type SoundType and their values. It uses reflection to find them. BY_NAME is
 * unmodifiable. NAMES keeps the first name found for each value, so when two constants share one
 * instance, getName returns whichever name the reflection order listed first. Both lookups return
 * null for an unknown key.
 */
package com.brivenia.soundphysics.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.SoundType;

/** The game's named sound types (the public constants of SoundType), by constant name. */
public final class SoundTypes {

    private static final Map<String, SoundType> BY_NAME;
    private static final Map<SoundType, String> NAMES = new LinkedHashMap<>();

    static {
        Map<String, SoundType> byName = new LinkedHashMap<>();
        for (Field field : SoundType.class.getFields()) {
            int modifiers = field.getModifiers();
            // Instance fields and fields of other types are skipped.
            if (Modifier.isStatic(modifiers) && field.getType() == SoundType.class) {
                try {
                    SoundType type = (SoundType) field.get(null);
                    byName.put(field.getName(), type);
                    NAMES.putIfAbsent(type, field.getName());
                } catch (IllegalAccessException ignored) {
                    // Public fields only; nothing to skip in practice.
                }
            }
        }
        BY_NAME = Collections.unmodifiableMap(byName);
    }

    private SoundTypes() {
    }

    @Nullable
    public static SoundType getSoundType(String name) {
        return BY_NAME.get(name);
    }

    @Nullable
    public static String getName(SoundType type) {
        return NAMES.get(type);
    }
}
