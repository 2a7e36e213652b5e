// Stand-in for Forge's mod loader (FML): loads one @Mod class the way the game starts a mod. It checks
// that META-INF/mods.toml lists the mod id, constructs the mod with its own mod bus, registers the
// @Mod.EventBusSubscriber classes of the mod's classes for this side, posts the registry events, the
// capability registration, loads the registered configs from gameDir/config and posts the setup events.
package net.minecraftforge.fml;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
	public static Object load(Class<?> modClass, Dist dist, Path gameDir) throws Exception {
		Mod mod = modClass.getAnnotation(Mod.class);
		if (mod == null)
			throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
		String modId = mod.value();
		if (!listedInModsToml(modClass.getClassLoader(), modId))
			throw new IllegalStateException("No META-INF/mods.toml lists the mod id " + modId);
		IEventBus modBus = new EventBus();
		ModLoadingContext context = new ModLoadingContext(modId);
		new FMLJavaModLoadingContext(modBus);
		Object instance = modClass.getDeclaredConstructor().newInstance();
		for (Class<?> subscriber : classesBeside(modClass)) {
			Mod.EventBusSubscriber s = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
			if (s != null && (s.modid().isEmpty() || s.modid().equals(modId)) && Arrays.asList(s.value()).contains(dist))
				(s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
		}
		// Only these two registries get a RegisterEvent here; Forge posts one for every registry.
		modBus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS));
		modBus.post(new RegisterEvent(ForgeRegistries.MENU_TYPES));
		modBus.post(new RegisterCapabilitiesEvent());
		// Every config, server type included, loads here from gameDir/config with no
		// ModConfigEvent posted; Forge loads server configs per world from that world's
		// serverconfig folder.
		for (ModConfig config : context.configs)
			config.getSpec().load(Files.createDirectories(gameDir.resolve("config")).resolve(config.getFileName()));
		modBus.post(new FMLCommonSetupEvent());
		// A dedicated server gets no setup event of its own here, unlike Forge, which posts
		// FMLDedicatedServerSetupEvent.
		if (dist == Dist.CLIENT) {
			modBus.post(new RegisterKeyMappingsEvent());
			modBus.post(new FMLClientSetupEvent());
		}
		return instance;
	}

	private static boolean listedInModsToml(ClassLoader loader, String modId) throws Exception {
		Enumeration<URL> files = loader.getResources("META-INF/mods.toml");
		while (files.hasMoreElements()) {
			try (InputStream in = files.nextElement().openStream()) {
				List<Config> mods = new TomlParser().parse(in).get("mods");
				if (mods != null && mods.stream().anyMatch(m -> modId.equals(m.get("modId"))))
					return true;
			}
		}
		return false;
	}

	/** Every class in the mod's own folder or jar (the loader scans the whole mod file). */
	private static List<Class<?>> classesBeside(Class<?> modClass) throws Exception {
		Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> files = new ArrayList<>();
		if (Files.isDirectory(root)) {
			try (Stream<Path> walk = Files.walk(root)) {
				walk.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(files::add);
			}
		} else {
			try (JarFile jar = new JarFile(root.toFile())) {
				jar.stream().map(JarEntry::getName).forEach(files::add);
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String file : files.stream().sorted().toList()) {
			if (file.endsWith(".class") && !file.endsWith("module-info.class"))
				classes.add(Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
		}
		return classes;
	}
}
