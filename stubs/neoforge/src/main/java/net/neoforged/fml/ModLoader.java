// Stand-in for the loader's mod construction: makes a mod's container (id from its @Mod annotation), adds it to
// the ModList and calls the mod class's constructor, handing in what it asks for among IEventBus (the mod's
// bus), ModContainer and Dist.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;

public final class ModLoader {
    private ModLoader() {
    }

    public static ModContainer load(Class<?> modClass, String version) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        ModContainer container = new ModContainer(mod.value(), version);
        ModList.get().add(container);
        // Takes the first public constructor in reflection order; the game's loader rejects a mod
        // with more than one.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Class<?>[] parameters = constructor.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) arguments[i] = container.getEventBus();
            else if (parameters[i] == ModContainer.class) arguments[i] = container;
            else if (parameters[i] == Dist.class) arguments[i] = FMLLoader.getDist();
            else throw new IllegalArgumentException("Unsupported mod constructor parameter " + parameters[i]);
        }
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("Mod construction failed: " + mod.value(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod construction failed: " + mod.value(), e);
        }
        return container;
    }
}
