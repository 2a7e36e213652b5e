/*
 * Lists, filters and pages the entries of one auxiliary configuration file, gathering edits in a
 * pending session until saved. The Kind chosen at construction decides which of three sessions
 * exists. Every other member branches on which field is non-null, checking the block-sound session
 * first, then propeller overrides, then sound rates. init builds the fixed search, cancel and save
 * widgets, and results rebuilds the scrolling list whenever the query, a filter or the page
 * changes. SpraAuxiliaryEntryScreen calls value, hasDefault, edit and reset back on this screen
 * for a single entry.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.PropellerOcclusionOverrideConfig;
import com.brivenia.soundphysics.config.PropellerOverrideEditSession;
import com.brivenia.soundphysics.config.SoundRateEditSession;
import com.brivenia.soundphysics.config.blocksound.BlockDefinition;
import com.brivenia.soundphysics.config.blocksound.BlockSoundEditSession;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class SpraAuxiliaryScreen extends Screen {
    enum Kind {
        REFLECTIVITY,
        OCCLUSION,
        PROPELLER,
        SOUND_RATES;

        /**
         * The key is the lowercased constant name appended, e.g. PROPELLER gives
         * "spra.config.auxiliary.propeller".
         */
        String titleKey() {
            return "spra.config.auxiliary." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Entry rows shown per page, not counting the scope text, filter controls and paging buttons.
     */
    static final int PAGE_SIZE = 24;

    private final Screen parent;
    final Kind kind;
    private final BlockSoundEditSession material;
    private final PropellerOverrideEditSession overrides;
    private final SoundRateEditSession rates;
    private String query = "";
    private String namespace = "";
    private boolean modifiedOnly;
    private BlockSoundEditSession.Type type = BlockSoundEditSession.Type.ALL;
    private SoundRateEditSession.Filter filter = SoundRateEditSession.Filter.ALL;
    /**
     * Zero-based page index. Any filter or query change resets it to 0, and results clamps it to
     * the last existing page.
     */
    private int page;
    /**
     * Counts the entry rows built by the last results call and is exposed through constructedRows.
     */
    private int constructedRows;
    private SpraWidgetList list;
    private Button save;

    /**
     * Exactly one of material, overrides and rates is non-null for a given kind. The constructor
     * declares IOException, which propagates to whoever opens this screen.
     */
    SpraAuxiliaryScreen(Screen parent, Kind kind) throws IOException {
        super(Component.translatable(kind.titleKey()));
        this.parent = parent;
        this.kind = kind;
        material = kind == Kind.REFLECTIVITY ? new BlockSoundEditSession(SoundPhysicsMod.REFLECTIVITY_CONFIG)
                : kind == Kind.OCCLUSION ? new BlockSoundEditSession(SoundPhysicsMod.OCCLUSION_CONFIG) : null;
        overrides = kind == Kind.PROPELLER
                ? new PropellerOverrideEditSession(SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG) : null;
        rates = kind == Kind.SOUND_RATES
                ? new SoundRateEditSession(SoundPhysicsMod.SOUND_RATE_CONFIG) : null;
    }

    @Override
    protected void init() {
        EditBox search = addRenderableWidget(new EditBox(font, 20, 32, width - 40, 20,
                Component.translatable("spra.config.search")));
        search.setMaxLength(160);
        search.setValue(query);
        // Sound rates need an extra row for the namespace filter, so their list starts 24 pixels
        // lower. The list height leaves 52 pixels at the bottom for the status line and buttons.
        int listTop = rates == null ? 60 : 84;
        list = addRenderableWidget(new SpraWidgetList(minecraft, width, height - listTop - 52, listTop));
        // Typing in a filter field restarts from the first page, since the old page may not exist
        // in the new results.
        search.setResponder(value -> {
            query = value;
            page = 0;
            results();
        });
        if (rates != null) {
            EditBox namespaceFilter = addRenderableWidget(new EditBox(font, 20, 56, width - 40, 20,
                    Component.translatable("spra.config.namespace")));
            namespaceFilter.setMaxLength(80);
            namespaceFilter.setHint(Component.translatable("spra.config.namespace"));
            namespaceFilter.setValue(namespace);
            namespaceFilter.setResponder(value -> {
                namespace = value.toLowerCase(Locale.ROOT);
                page = 0;
                results();
            });
        }
        int half = Math.min(150, (width - 28) / 2);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 - half - 2, height - 28, half, 20).build());
        save = addRenderableWidget(Button.builder(Component.translatable("spra.config.save_file"), button -> {
            // apply returns whether anything was written. The toast only appears for a real
            // change, but the screen closes either way. On failure the screen stays open with its
            // edits, and the error goes to reportFailure.
            try {
                boolean changed = material != null ? material.apply()
                        : overrides != null ? overrides.apply() : rates.apply();
                if (changed) {
                    minecraft.getToasts().addToast(new SystemToast(
                            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                            Component.translatable("spra.config.auxiliary_saved"),
                            Component.translatable("spra.config.auxiliary_saved_detail")));
                }
                minecraft.setScreen(parent);
            } catch (IOException | IllegalArgumentException | IllegalStateException failure) {
                SpraConfigScreen.reportFailure(failure);
            }
        }).bounds(width / 2 + 2, height - 28, half, 20).build());
        // The list is filled only after save exists, so this first results call can set its active
        // state.
        results();
        setInitialFocus(search);
    }

    /**
     * Rebuilds the whole list from scratch: scope text, kind-specific filter controls, the add
     * button, a result count, the current page of entries and the paging buttons. Every change of
     * query, filter or page calls it.
     */
    private void results() {
        list.clearRows();
        constructedRows = 0;
        list.text(Component.translatable("spra.config.auxiliary_scope"), font);
        list.text(Component.translatable(rates != null ? "spra.config.rates_meaning"
                : overrides != null ? "spra.config.overrides_meaning" : "spra.config.material_precedence"), font);
        // Save stays disabled until the session has unsaved changes.
        if (save != null) {
            save.active = dirty();
        }
        if (rates != null) {
            list.add(CycleButton.builder((SoundRateEditSession.Filter value) -> Component.translatable(
                    "spra.config.rate_filter." + value.name().toLowerCase(Locale.ROOT)))
                    .withValues(SoundRateEditSession.Filter.values()).withInitialValue(filter)
                    .create(0, 0, list.getRowWidth(), 20, Component.translatable("spra.config.state_filter"),
                            (button, value) -> {
                                filter = value;
                                page = 0;
                                refreshFilter();
                            }));
            // Resetting all rates is routed through SpraConfirmationScreen, which receives
            // resetAll as its action and this screen as parent.
            list.add(Button.builder(Component.translatable("spra.config.reset_rates"), button -> minecraft.setScreen(
                    new SpraConfirmationScreen(this, "spra.config.reset_rates", "spra.config.reset_rates_scope",
                            rates::resetAll))).build());
        } else {
            list.add(CycleButton.builder((BlockSoundEditSession.Type value) -> Component.translatable(
                    "spra.config.definition_type." + value.name().toLowerCase(Locale.ROOT)))
                    .withValues(BlockSoundEditSession.Type.values()).withInitialValue(type)
                    .create(0, 0, list.getRowWidth(), 20, Component.translatable("spra.config.type_filter"),
                            (button, value) -> {
                                type = value;
                                page = 0;
                                refreshFilter();
                            }));
            list.add(CycleButton.onOffBuilder(modifiedOnly)
                    .create(0, 0, list.getRowWidth(), 20, Component.translatable("spra.config.modified_only"),
                            (button, value) -> {
                                modifiedOnly = value;
                                page = 0;
                                refreshFilter();
                            }));
        }
        list.add(Button.builder(Component.translatable(rates == null ? "spra.config.add_definition"
                : "spra.config.add_sound"), button -> minecraft.setScreen(new SpraAuxiliaryEntryScreen(this, null)))
                .build());
        List<String> keys;
        if (material != null) {
            keys = material.search(query, type, modifiedOnly).stream()
                    .map(BlockDefinition::getConfigString).toList();
        } else if (rates != null) {
            keys = rates.search(query, namespace, filter).stream().map(ResourceLocation::toString).toList();
        } else {
            // Propeller overrides have no session search, so matching happens here. The query is
            // checked, ignoring case, against the key plus its type name: "#minecraft:logs
            // block_tag" matches the query "tag". Results are then narrowed by type and modified
            // state and sorted.
            keys = overrides.values().keySet().stream()
                    .filter(key -> (key + " " + type(key)).toLowerCase(Locale.ROOT)
                            .contains(query.toLowerCase(Locale.ROOT)))
                    .filter(key -> type == BlockSoundEditSession.Type.ALL || type(key) == type)
                    .filter(key -> !modifiedOnly || overrides.modified(key)).sorted().toList();
        }
        // Ceiling division with a floor of one page: 50 keys give (50 + 23) / 24 = 3 pages. No
        // keys still give one page, so the clamp below never goes negative.
        int pageCount = Math.max(1, (keys.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.min(page, pageCount - 1);
        list.text(Component.translatable("spra.config.results", keys.size(), page + 1, pageCount), font);
        // Slices out one page; on the last of 3 pages for 50 keys this is subList(48, 50).
        for (String key : keys.subList(page * PAGE_SIZE, Math.min(keys.size(), (page + 1) * PAGE_SIZE))) {
            Component label = Component.literal(key).append(" = ").append(value(key));
            if (rates == null) {
                label = label.copy().append("; ").append(Component.translatable(
                        "spra.config.definition_type." + type(key).name().toLowerCase(Locale.ROOT)));
            }
            if (modified(key)) {
                label = label.copy().append("; ").append(Component.translatable("spra.config.modified"));
            }
            // Rate keys came from ResourceLocation.toString, so parsing them back yields the same
            // location. The unknown-sound tag marks rates the session does not report as
            // available.
            if (rates != null && !rates.available(ResourceLocation.parse(key))) {
                label = label.copy().append("; ").append(Component.translatable("spra.config.unknown_sound"));
            }
            // Each row opens the entry editor for its own key.
            list.add(Button.builder(label, button -> minecraft.setScreen(new SpraAuxiliaryEntryScreen(this, key)))
                    .build());
            constructedRows++;
        }
        if (page > 0) {
            list.add(Button.builder(Component.translatable("spra.config.previous_page"), button -> {
                page--;
                results();
            }).build());
        }
        if (page + 1 < pageCount) {
            list.add(Button.builder(Component.translatable("spra.config.next_page"), button -> {
                page++;
                results();
            }).build());
        }
    }

    /**
     * results recreates the cycle buttons, so the focused row index is saved first and focus is
     * put back on the same row. This keeps keyboard navigation on the control that was just
     * changed.
     */
    private void refreshFilter() {
        int focused = list.focusedIndex();
        results();
        setFocused(list);
        list.focusRow(focused);
    }

    int constructedRows() {
        return constructedRows;
    }

    /**
     * Finds, by linear scan, the block definition whose config string equals the list key; a key
     * with no match throws NoSuchElementException.
     */
    private BlockDefinition definition(String key) {
        return material.values().keySet().stream().filter(d -> d.getConfigString().equals(key))
                .findFirst().orElseThrow();
    }

    /**
     * Block-sound kinds ask the session for the type of the real definition. Propeller keys are
     * classified by prefix: "#" for block tags, "sound_type:" for sound types, anything else a
     * block id.
     */
    private BlockSoundEditSession.Type type(String key) {
        if (material != null) {
            return BlockSoundEditSession.type(definition(key));
        }
        return key.startsWith("#") ? BlockSoundEditSession.Type.BLOCK_TAG
                : key.startsWith("sound_type:") ? BlockSoundEditSession.Type.SOUND_TYPE
                : BlockSoundEditSession.Type.BLOCK_ID;
    }

    boolean dirty() {
        return material != null ? material.dirty() : overrides != null ? overrides.dirty() : rates.dirty();
    }

    private boolean modified(String key) {
        return material != null ? material.modified(definition(key))
                : overrides != null ? overrides.modified(key)
                : rates.modified(ResourceLocation.parse(key));
    }

    String value(String key) {
        return material != null ? material.values().get(definition(key)).toString()
                : overrides != null ? overrides.values().get(key).configString()
                : rates.values().get(ResourceLocation.parse(key)).toString();
    }

    /**
     * Sound rates always count as having a default, so the entry editor offers reset rather than
     * remove for them.
     */
    boolean hasDefault(String key) {
        return material != null ? material.defaults().containsKey(definition(key))
                : overrides != null ? overrides.defaults().containsKey(key) : true;
    }

    /**
     * Passes the raw text to the session's setExact. An IllegalArgumentException from it is caught
     * by the entry screen and shown as an invalid entry.
     */
    void edit(String key, String value) {
        if (material != null) {
            material.setExact(key, value);
        } else if (overrides != null) {
            overrides.setExact(key, value);
        } else {
            rates.setExact(key, value);
        }
    }

    /**
     * Routes to the session of this kind; rate keys are parsed back to a ResourceLocation first.
     */
    void reset(String key) {
        if (material != null) {
            material.resetOrRemove(definition(key));
        } else if (overrides != null) {
            overrides.resetOrRemove(key);
        } else {
            rates.reset(ResourceLocation.parse(key));
        }
    }

    @Override
    public void onClose() {
        // Closing without saving cancels the session, discarding pending edits before returning to
        // the parent.
        if (material != null) {
            material.cancel();
        } else if (overrides != null) {
            overrides.cancel();
        } else {
            rates.cancel();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(Component.translatable(dirty()
                ? "spra.config.unsaved" : "spra.config.auxiliary_scope"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(title.getString(), width - 16), width / 2, 12, 0xffffff);
        // The status line above the buttons reflects the session's dirty state on every frame.
        graphics.drawCenteredString(font, Component.translatable(dirty() ? "spra.config.unsaved"
                : "spra.player.saved"), width / 2, height - 42, 0xcdd9e5);
    }
}
