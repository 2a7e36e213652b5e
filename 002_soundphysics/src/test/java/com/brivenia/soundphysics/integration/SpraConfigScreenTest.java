/*
 * Presses through the mod's config screens as a player would, then checks the config, the files on
 * disk and the clipboard. Each test loads the mod into a fresh temporary game folder, shows a
 * plain parent screen, and opens the config screen from the mod container's config-screen factory.
 * Helpers find buttons by their message text, which here is the raw translation key, and find
 * controls by id in the player list. choose opens a control's choice page and presses the matching
 * choice. Most steps assert which screen should now be shown, so a wrong navigation fails at that
 * step.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SpraPlayerControls;
import com.brivenia.soundphysics.config.SpraPresetCatalog;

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
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Presses through the config screens as a player would, starting from the mod's config-screen entry. */
class SpraConfigScreenTest {
    @TempDir
    Path game;
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * The screen the config screen is opened over; closing or cancelling should return to it.
     */
    private final Screen parent = new Screen(Component.literal("mods")) {};
    private SpraConfigScreen root;
    private ModContainer container;

    @BeforeEach
    void open() {
        System.setProperty("fml.gameDir", game.toString());
        // Reading Blocks.STONE initialises the Blocks class before the mod is loaded.
        Blocks.STONE.getClass();
        container = ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        minecraft.setScreen(parent);
        openScreen();
    }

    /** Opens the config screen as the mod list does. */
    private void openScreen() {
        // The factory is looked up as an extension of the loaded container, and orElseThrow fails
        // if none is registered.
        minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, parent));
        root = assertInstanceOf(SpraConfigScreen.class, minecraft.screen);
    }

    @Test
    void rootAppliesRevertsAndCancels() {
        choose("overall", "epic");
        assertSame(root, minecraft.screen);
        // Choosing a preset only changes the draft, so apply becomes active while the root stays
        // shown.
        assertTrue(widget("spra.config.apply").active);
        press("spra.config.revert_draft");
        assertFalse(widget("spra.config.apply").active);

        choose("overall", "epic");
        press("spra.config.apply");
        // 64 rays is what the epic preset sets once applied.
        assertEquals(64, SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());
        assertFalse(widget("spra.config.apply").active);

        // Escape with unsaved changes asks first; Cancel discards them.
        choose("enabled", "off");
        root.onClose();
        assertInstanceOf(ConfirmScreen.class, minecraft.screen);
        // Keep editing dismisses the prompt and returns to the same root screen.
        press("spra.player.keep_editing");
        assertSame(root, minecraft.screen);
        // Cancel on the root closes to the parent without applying, so enabled stays true.
        press("gui.cancel");
        assertSame(parent, minecraft.screen);
        assertTrue(SoundPhysicsMod.CONFIG.enabled.get());
    }

    @Test
    void handEditsSurviveApplyAndSave() throws Exception {
        Path folder = game.resolve("config/sound_physics_aeronautics");
        Path main = folder.resolve("soundphysics.properties");
        Path occlusion = folder.resolve("occlusion.properties");
        // Closing and reopening makes the screen load the hand-edited values; the later assertions
        // check that apply and save write those values back, not the old ones.
        Files.writeString(main, Files.readString(main).replace("block_absorption=1.0", "block_absorption=2.0"));
        Files.writeString(occlusion, Files.readString(occlusion).replace("GLASS=0.1", "GLASS=0.7"));
        root.onClose();
        openScreen();
        assertEquals(2.0, SoundPhysicsMod.CONFIG.blockAbsorption.get());
        choose("overall", "epic");
        press("spra.config.apply");
        assertTrue(Files.readString(main).contains("block_absorption=2.0"));

        press("spra.player.advanced");
        ((Button) control("materials")).onPress();
        press("spra.config.auxiliary.occlusion");
        press("spra.config.add_definition");
        // The first edit box takes the block name and the second its value.
        List<AbstractWidget> fields = widgets(minecraft.screen).stream().filter(w -> w instanceof EditBox).toList();
        ((EditBox) fields.get(0)).setValue("WOOD");
        ((EditBox) fields.get(1)).setValue("0.5");
        press("spra.config.accept_entry");
        press("spra.config.save_file");
        String saved = Files.readString(occlusion);
        // The hand-set GLASS value must survive next to the new WOOD line.
        assertTrue(saved.contains("GLASS=0.7") && saved.contains("WOOD=0.5"), saved);
    }

    @Test
    void pagesSearchAndTechnicalInput() {
        press("spra.player.advanced");
        assertEquals("spra.player.page.advanced", minecraft.screen.getTitle().getString());
        ((Button) control("search")).onPress();
        // The search page's first widget is taken as its query box.
        EditBox query = (EditBox) widgets(minecraft.screen).getFirst();
        query.setValue("reverb_amount");
        // Pressing the result opens the page that holds the control, here the reverb page.
        press("spra.player.reverb_amount");
        SpraConfigScreen page = assertInstanceOf(SpraConfigScreen.class, minecraft.screen);
        assertEquals("spra.player.page.reverb", page.getTitle().getString());
        AbstractWidget slider = control("reverb_amount");
        // A click at x 10 000 lands past the slider's right end; the draft then holds 2.0 for
        // reverb_gain.
        slider.onClick(10_000, 0);
        assertEquals("2.0", page.session.values().get("reverb_gain"));
        page.onClose();
        minecraft.screen.onClose();

        ((Button) control("technical_tuning")).onPress();
        EditBox maxOcclusion = (EditBox) control("technical_max_occlusion");
        maxOcclusion.setValue("lots");
        // An unparsable value is announced through the narration message, which ends with the
        // invalid-number key.
        assertTrue(minecraft.screen.getNarrationMessage().getString().endsWith("spra.player.invalid_number"));
        maxOcclusion.setValue("3.5");
        // The technical page edits the root's session, so the valid value shows in root.session.
        assertEquals("3.5", root.session.values().get("max_occlusion"));
        press("spra.player.restore_tuning");
        // Restoring asks for confirmation; once confirmed, the draft holds the default as a
        // string.
        press("spra.config.confirm_draft");
        assertEquals(String.valueOf(SoundPhysicsMod.CONFIG.maxOcclusion.getDefault()), root.session.values().get("max_occlusion"));
    }

    @Test
    void materialAndRateEditorsSaveTheirFiles() throws Exception {
        press("spra.player.advanced");
        Screen advanced = minecraft.screen;
        // Each row lists the advanced control to press, the sub-page button if there is one, the
        // key, the value and the file it must reach; sound rates have no sub-page.
        String[][] edits = {
            {"materials", "spra.config.auxiliary.reflectivity", "minecraft:stone", "0.7", "reflectivity.properties"},
            {"sound_rates", null, "minecraft:block.stone.break", "5", "sound_rates.properties"}};
        for (String[] edit : edits) {
            minecraft.setScreen(advanced);
            ((Button) control(edit[0])).onPress();
            // The screen that saving must return to: the sub-page, or the advanced screen when
            // there is no sub-page.
            Screen back = edit[1] == null ? advanced : minecraft.screen;
            if (edit[1] != null) press(edit[1]);
            Screen editor = assertInstanceOf(SpraAuxiliaryScreen.class, minecraft.screen);
            press(edit[0].equals("sound_rates") ? "spra.config.add_sound" : "spra.config.add_definition");
            List<AbstractWidget> fields = widgets(minecraft.screen).stream().filter(w -> w instanceof EditBox).toList();
            ((EditBox) fields.get(0)).setValue(edit[2]);
            ((EditBox) fields.get(1)).setValue(edit[3]);
            press("spra.config.accept_entry");
            // Accepting an entry keeps the editor open; only save_file leaves it.
            assertSame(editor, minecraft.screen);
            press("spra.config.save_file");
            assertSame(back, minecraft.screen);
            String saved = Files.readString(game.resolve("config/sound_physics_aeronautics").resolve(edit[4]));
            // The check looks for "=value" anywhere in the saved file.
            assertTrue(saved.contains("=" + edit[3]), saved);
        }
    }

    @Test
    void troubleshootingCopiesTheDiagnosticReport() {
        // A tier chosen on the screen is that preset, distant machinery and Doppler switches included.
        choose("overall", "potato");
        press("spra.player.troubleshooting");
        press("spra.config.page.diagnostics");
        // The report goes to the clipboard through the keyboard handler and starts with its title
        // and the loaded version 1.0.0.
        press("spra.player.copy_report");
        String report = minecraft.keyboardHandler.getClipboard();
        assertTrue(report.startsWith("Sound Physics diagnostic report\nVersion: 1.0.0"));
        assertTrue(report.contains("Preset status: potato\n") && report.contains("Player distant: off\n"), report);
    }

    @Test
    void profileExportsToTheProfilesFolderAndImportsBack() {
        choose("overall", "epic");
        press("spra.player.profiles");
        // The first export press opens the name page; the second, after the name is typed, writes
        // the file.
        press("spra.config.profile.export");
        ((EditBox) widgets(minecraft.screen).stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow()).setValue("night");
        press("spra.config.profile.export");
        assertTrue(Files.isRegularFile(game.resolve("config/sound_physics_aeronautics/profiles/night.properties")));
        minecraft.screen.onClose();

        // Revert puts reverb back to medium, so an epic reading after the import can only come
        // from the profile.
        press("spra.config.revert_draft");
        assertEquals("medium", SpraPlayerControls.displayed(root.session.values(), "reverb"));
        // The tier is moved to low before importing, so the epic status afterwards comes from the
        // profile.
        choose("overall", "low");
        press("spra.player.profiles");
        press("spra.config.profile.import");
        press("night.properties");
        // import_draft brings the profile into the draft; closing the profile screen then returns
        // to the root.
        press("spra.config.profile.import_draft");
        minecraft.screen.onClose();
        assertEquals("epic", SpraPlayerControls.displayed(root.session.values(), "reverb"));
        // The profile's tier is in force again.
        assertEquals(SpraPresetCatalog.Status.EPIC, SpraPresetCatalog.status(SoundPhysicsMod.CONFIG, root.session.values()));
    }

    /** Opens the control's choice page and picks the choice. */
    private void choose(String control, String choice) {
        ((Button) control(control)).onPress();
        assertInstanceOf(SpraChoiceScreen.class, minecraft.screen);
        // The current choice carries a check-mark prefix, which is stripped so the selected choice
        // matches too.
        widgets(minecraft.screen).stream().filter(w -> w.getMessage().getString().replace("✓ ", "").equals("spra.player.value." + choice))
            .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

    private AbstractWidget control(String id) {
        for (GuiEventListener child : minecraft.screen.children()) {
            if (child instanceof SpraPlayerList list) {
                // A control's first widget is the button or slider the test acts on.
                for (SpraPlayerList.Row row : list.children()) if (row.control.id().equals(id)) return row.widgets.getFirst();
            }
        }
        throw new AssertionError("No control " + id);
    }

    private AbstractWidget widget(String message) {
        return widgets(minecraft.screen).stream().filter(w -> w instanceof Button && w.getMessage().getString().equals(message)).findFirst()
            .orElseThrow(() -> new AssertionError("No widget " + message + " on " + minecraft.screen.getTitle().getString()));
    }

    private void press(String message) {
        AbstractWidget widget = widget(message);
        // An inactive button fails the test here instead of being pressed.
        assertTrue(widget.active, message);
        ((Button) widget).onPress();
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            // Rows of selection lists are flattened into their widgets; every other child is taken
            // as a widget directly.
            if (child instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                    row.children().forEach(widget -> widgets.add((AbstractWidget) widget));
                }
            } else {
                widgets.add((AbstractWidget) child);
            }
        }
        return widgets;
    }
}
