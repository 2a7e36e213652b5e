/*
 * Simulates a player who opens the mod's config screen from the mod list and then presses through
 * it. The run sets quality to High and applies it, opens the advanced page, copies the diagnostic
 * report, exports a profile and cancels. The helpers find buttons by their visible text and
 * flatten list rows into widgets, so each step acts on whatever screen is current. show prints the
 * current screen's class and title after each step.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The player opens the mod's config screen from the mod list and presses through it. */
final class ConfigScreenExample {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    private ConfigScreenExample() {
    }

    static void run(Path gameDir) throws Exception {
        // An anonymous screen stands as the mod list so the config screen has a parent; show
        // prints it as Screen.
        Screen mods = new Screen(Component.literal("Mods")) {};
        MINECRAFT.setScreen(mods);
        ModContainer mod = ModList.get().getModContainerById(SoundPhysicsMod.MODID).orElseThrow();
        // Fails if the mod is not loaded or registers no config screen factory.
        MINECRAFT.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, mods));
        show("Opened the config screen from the mod list");

        // The second row of the root page is the overall quality.
        ((Button) rows().get(1).getFirst()).onPress();
        show("Pressed Overall quality");
        press("spra.player.value.high");
        // A confirmation appears only in some cases, so it is answered only if it is on screen.
        if (MINECRAFT.screen instanceof ConfirmScreen) {
            show("Chose High; the hand-edited quality must be confirmed");
            press("gui.yes");
        }
        press("spra.config.apply");
        show("Chose High and pressed Apply: environment_evaluation_ray_count="
                + SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());

        press("spra.player.advanced");
        show("Pressed Advanced (" + rows().size() + " rows)");
        // Closing returns to the page it was opened from.
        MINECRAFT.screen.onClose();

        press("spra.player.troubleshooting");
        press("spra.config.page.diagnostics");
        press("spra.player.copy_report");
        String report = MINECRAFT.keyboardHandler.getClipboard();
        show("Copied the diagnostic report (" + report.lines().count() + " lines): "
                + String.join(" | ", report.lines().limit(5).toList()));
        // Two nested pages were opened, so two closes return to the root.
        MINECRAFT.screen.onClose();
        MINECRAFT.screen.onClose();

        press("spra.player.profiles");
        // The first press brings up the name field; the second, after the name is set, writes the
        // file checked below.
        press("spra.config.profile.export");
        ((EditBox) widgets().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow()).setValue("example");
        press("spra.config.profile.export");
        Path profile = gameDir.resolve("config/sound_physics_aeronautics/profiles/example.properties");
        show("Exported a profile: " + gameDir.relativize(profile) + " (" + Files.readAllLines(profile).size() + " lines)");
        MINECRAFT.screen.onClose();

        // Cancel leaves the config screen for its parent.
        press("gui.cancel");
        show("Pressed Cancel");
    }

    private static void show(String what) {
        Screen screen = MINECRAFT.screen;
        // An anonymous class has an empty simple name, so it is printed as Screen.
        System.out.println(what + " -> " + (screen.getClass().isAnonymousClass() ? "Screen" : screen.getClass().getSimpleName())
                + " \"" + screen.getTitle().getString() + "\"");
    }

    private static void press(String message) {
        // Matches only active buttons whose text equals the message exactly; here that text is the
        // raw translation key, and a missing button throws.
        widgets().stream().filter(w -> w instanceof Button && w.active && w.getMessage().getString().equals(message))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new IllegalStateException("No button " + message)).onPress();
    }

    private static List<List<AbstractWidget>> rows() {
        List<List<AbstractWidget>> rows = new ArrayList<>();
        // Each entry of a selection list becomes a row of its children; any other child is a
        // one-widget row, and the cast fails on a child that is not an AbstractWidget.
        for (GuiEventListener child : MINECRAFT.screen.children()) {
            if (child instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                    rows.add(row.children().stream().map(AbstractWidget.class::cast).toList());
                }
            } else {
                rows.add(List.of((AbstractWidget) child));
            }
        }
        return rows;
    }

    private static List<AbstractWidget> widgets() {
        // All widgets on the current screen, row by row in order.
        return rows().stream().flatMap(List::stream).toList();
    }
}
