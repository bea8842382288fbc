/*
 * Builds the client's module configuration screen: one draggable, scrollable panel per module
 * category, a search box with HUD EDIT and RESET UI buttons along the bottom, and a modal settings
 * panel for one module at a time. Each frame, extractRenderState redraws the panels from the live
 * filtered module lists. The click, drag, release, scroll and key handlers recompute the same row
 * geometry to map input back to modules and settings. Shared fields track which panel, slider or
 * settings panel is being dragged and which string or keybind setting is being edited; beginning
 * one edit ends the other. Setting changes are captured into the config as they happen, panel
 * positions are stored on release, and closing plays a fade before the config is saved and the
 * parent screen is restored.
 */
package com.velreza.gui;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.ConfigManager;
import com.velreza.config.DoubleSetting;
import com.velreza.config.KeybindSetting;
import com.velreza.config.Setting;
import com.velreza.config.StringListSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.PrimaryActionModule;
import com.velreza.modules.misc.GuiSettingsModule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Both drawing and hit testing take their row and control positions from the layout constants
 * below, so the clickable areas move with what is drawn.
 */
public final class ArowosConfigScreen extends Screen {
    private static final int PANEL_W = 140;
    private static final int HEADER_H = 19;
    private static final int ROW_H = 17;
    private static final int ROW_GAP = 1;
    /**
     * The settings panel has a fixed size, so its list area is fixed too, which is why
     * settingsVisibleRows returns a constant.
     */
    private static final int SETTINGS_W = 246;
    private static final int SETTINGS_H = 220;
    /**
     * The slider track starts this far from the settings panel's left edge. Setting labels are
     * fitted to SLIDER_X_OFFSET - 21 pixels so that they end before the track.
     */
    private static final int SLIDER_X_OFFSET = 126;
    private static final int SLIDER_TRACK_W = 72;

    /**
     * finishClose returns to this screen.
     */
    private final Screen parent;
    /**
     * Iterated in ModuleCategory declaration order, which is also the order used to lay out, draw
     * and hit-test the panels.
     */
    private final Map<ModuleCategory, Panel> panels = new EnumMap<>(ModuleCategory.class);
    private EditBox search;
    private int searchX;
    private int searchY;
    private int searchW;
    /**
     * stringEditor is visible and active only while editingString is set. Beginning a string edit
     * clears editingKeybind, and beginning a keybind edit finishes any string edit, so at most one
     * of the two is set.
     */
    private EditBox stringEditor;
    private StringSetting editingString;
    private KeybindSetting editingKeybind;
    /**
     * The module whose settings panel is open, or null. While it is set, the search box is hidden
     * and module tooltips are not drawn.
     */
    private ArowosModule settingsModule;
    /**
     * The category panel being dragged by its header. The offsets keep the grab point under the
     * cursor.
     */
    private Panel dragging;
    private double dragOffsetX;
    private double dragOffsetY;
    private boolean draggingSettingsPanel;
    private double settingsDragOffsetX;
    private double settingsDragOffsetY;
    private int settingsPanelX;
    private int settingsPanelY;
    /**
     * The slider under drag, with its track's screen x and width captured at press time. A width
     * of 0 makes updateDraggedSlider do nothing.
     */
    private DoubleSetting draggingSlider;
    private int draggingSliderX;
    private int draggingSliderWidth;
    /**
     * Index of the first setting row shown in the settings panel.
     */
    private int settingsScroll;
    /**
     * openedAt drives the opening animation. closingAt stays -1 until onClose starts the closing
     * animation; after that, clicks are swallowed and tick completes the close.
     */
    private long openedAt;
    private long closingAt = -1L;
    /**
     * Names the description that is currently scrolling: a "tooltip:" or "settings:" prefix plus
     * the module id, together with the time its hover began. It is empty when no description is
     * scrolling.
     */
    private String hoveredDescriptionKey = "";
    private long descriptionHoverStartedAt;

    public ArowosConfigScreen(Screen parent) {
        super(Component.literal("VelreZa"));
        this.parent = parent;
    }

    /**
     * Runs on every open and resize. It rebuilds the category panels and widgets but leaves
     * settingsModule, editingString and the settings scroll alone, so an open settings panel comes
     * back after a re-init.
     */
    @Override
    protected void init() {
        openedAt = System.currentTimeMillis();
        panels.clear();
        // Centers the row of panels. With four categories, total = 4*140 + 3*12 = 596, so a
        // 900-wide screen gives startX 152. On a narrow screen startX stays at 5, and the x clamp
        // below keeps each panel on screen.
        int gap = 12;
        int total = ModuleCategory.values().length * PANEL_W + (ModuleCategory.values().length - 1) * gap;
        int startX = Math.max(5, (width - total) / 2);
        int index = 0;
        for (ModuleCategory category : ModuleCategory.values()) {
            int defaultX = startX + index * (PANEL_W + gap);
            // Looks up the placement by the lowercased category name, passing the computed slot as
            // the default. The result is clamped into the current screen, so a placement saved on
            // a larger window stays reachable.
            ConfigManager.PanelPlacement saved = VelreZaClient.services().config().panel(category.name().toLowerCase(Locale.ROOT), defaultX, 28);
            panels.put(category, new Panel(category, clamp(saved.x(), 2, Math.max(2, width - PANEL_W - 2)), clamp(saved.y(), 18, Math.max(18, height - 48))));
            index++;
        }

        // The search box width scales with the screen between 96 and 126 pixels; for example,
        // width 960 gives 120. The box sits centered 20 pixels above the bottom, and the EditBox
        // is inset 5 pixels inside the frame drawBottomControls draws.
        searchW = Math.min(126, Math.max(96, width / 8));
        searchX = width / 2 - searchW / 2;
        searchY = height - 20;
        search = new EditBox(font, searchX + 5, searchY + 3, searchW - 10, 12, Component.literal("Search"));
        search.setHint(Component.literal("Search..."));
        search.setMaxLength(80);
        search.setBordered(false);
        addRenderableWidget(search);
        // A settings panel kept across a re-init (back from a list editor) keeps the search hidden.
        search.visible = search.active = settingsModule == null;

        // The default settings panel position is the screen center, kept 5 px from the sides, at
        // least 20 px from the top and 24 px above the bottom. The saved placement is then clamped
        // with a 3 px margin.
        int defaultSettingsX = Math.max(5, Math.min(width - SETTINGS_W - 5, width / 2 - SETTINGS_W / 2));
        int defaultSettingsY = Math.max(20, Math.min(height - SETTINGS_H - 24, height / 2 - SETTINGS_H / 2));
        ConfigManager.PanelPlacement settingsPlacement = VelreZaClient.services().config().panel("settings_panel", defaultSettingsX, defaultSettingsY);
        settingsPanelX = clamp(settingsPlacement.x(), 3, Math.max(3, width - SETTINGS_W - 3));
        settingsPanelY = clamp(settingsPlacement.y(), 3, Math.max(3, height - SETTINGS_H - 3));

        // The string editor is created hidden and inactive, at the settings panel's bottom strip;
        // a string edit that survives the re-init is begun again in it. syncStringEditorPosition
        // moves it whenever the panel moves.
        int sx = settingsX();
        int sy = settingsY();
        stringEditor = new EditBox(font, sx + 12, sy + SETTINGS_H - 25, SETTINGS_W - 24, 14, Component.literal("Setting value"));
        stringEditor.setMaxLength(1024);
        stringEditor.setBordered(false);
        stringEditor.visible = false;
        stringEditor.active = false;
        stringEditor.setResponder(this::onStringEdited);
        addRenderableWidget(stringEditor);
        if (editingString != null) beginStringEdit(editingString);
    }

    /**
     * Completes a pending close once the closing animation time has passed. When
     * closeDurationMillis is zero, onClose closes at once and this check has nothing to do.
     */
    @Override
    public void tick() {
        super.tick();
        if (closingAt >= 0L && System.currentTimeMillis() - closingAt >= closeDurationMillis()) {
            finishClose();
        }
    }

    /**
     * Drawing order: every category panel, then the bottom controls, then the settings panel on
     * top, then the module tooltip. The superclass call draws the search box and string editor
     * last. When several panels report a hovered row, the last one wins.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        float anim = animationProgress();
        Hovered hovered = null;
        String query = search == null ? "" : search.getValue();
        for (Panel panel : panels.values()) {
            Hovered candidate = drawPanel(graphics, panel, mouseX, mouseY, query, anim);
            if (candidate != null) hovered = candidate;
        }
        drawBottomControls(graphics, mouseX, mouseY);
        if (settingsModule != null) drawSettingsPanel(graphics, mouseX, mouseY);
        // A tooltip only shows while no settings panel is open. Otherwise the tooltip's
        // description-scroll state is cleared, so the next hover waits out its delay again.
        if (hovered != null && settingsModule == null) drawTooltip(graphics, hovered.module(), mouseX, mouseY);
        else if (hoveredDescriptionKey.startsWith("tooltip:")) resetDescriptionHover();
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draws one category panel and returns the hovered row, if any. The panel slides up 10 pixels
     * as anim goes from 0 to 1, and its height follows the rows that fit; 5 visible rows give h =
     * 19 + 5 + 5*18 + 2 = 116.
     */
    private Hovered drawPanel(GuiGraphicsExtractor g, Panel panel, int mouseX, int mouseY, String query, float anim) {
        List<ArowosModule> visible = filtered(panel.category, query);
        int drawY = panel.y + (int) ((1.0F - anim) * 10.0F);
        int visibleRows = panelVisibleRows(drawY, visible.size());
        int maxScroll = Math.max(0, visible.size() - visibleRows);
        // Scroll is re-clamped every frame because the search filter or a resize can shrink the
        // list below the stored offset.
        panel.scroll = clamp(panel.scroll, 0, maxScroll);
        int h = HEADER_H + 5 + visibleRows * (ROW_H + ROW_GAP) + 2;
        UiRender.panel(g, panel.x, drawY, PANEL_W, h, true);
        UiRender.header(g, panel.x, drawY, PANEL_W, HEADER_H);
        g.centeredText(font, panel.category.name(), panel.x + PANEL_W / 2, drawY + 6, alpha(UiRender.TEXT, anim));

        int y = drawY + HEADER_H + 4;
        Hovered result = null;
        int end = Math.min(visible.size(), panel.scroll + visibleRows);
        for (int i = panel.scroll; i < end; i++) {
            ArowosModule module = visible.get(i);
            boolean hover = inside(mouseX, mouseY, panel.x + 3, y, PANEL_W - 6, ROW_H);
            boolean action = module instanceof PrimaryActionModule;
            String actionLabel = action ? ((PrimaryActionModule) module).actionLabel() : "";
            boolean showActionLabel = !actionLabel.isBlank();
            UiRender.row(g, panel.x + 3, y, PANEL_W - 6, ROW_H, !action && module.enabled(), hover);
            // Width kept free to the right of the name. An action module with a label reserves
            // room for the label (at least 36 px); other rows reserve 21 px for the enabled dot.
            int reserved = action && showActionLabel ? Math.max(36, font.width(actionLabel) + 18) : 21;
            String fitted = UiRender.fit(font, module.name(), PANEL_W - reserved);
            g.text(font, fitted, panel.x + 8, y + 5, (!action && module.enabled()) ? -1 : UiRender.TEXT, false);
            if (action && showActionLabel) {
                g.text(font, actionLabel, panel.x + PANEL_W - 8 - font.width(actionLabel), y + 5, UiRender.ACCENT, true);
            } else if (!action && module.enabled()) {
                g.text(font, "•", panel.x + PANEL_W - 13, y + 5, UiRender.ACCENT, true);
            }
            if (hover) result = new Hovered(module);
            y += ROW_H + ROW_GAP;
        }

        // The thumb's size is proportional to the visible fraction, and its position to scroll /
        // maxScroll. For example, 4 of 10 rows visible gives trackH = 4*18 - 2 = 70, thumbH 28 and
        // travel 42; scroll 3 of max 6 puts the thumb 21 px down.
        if (maxScroll > 0) {
            int trackTop = drawY + HEADER_H + 4;
            int trackH = Math.max(12, visibleRows * (ROW_H + ROW_GAP) - 2);
            int thumbH = Math.max(10, (int) Math.round(trackH * ((double) visibleRows / visible.size())));
            int travel = Math.max(0, trackH - thumbH);
            int thumbY = trackTop + (maxScroll == 0 ? 0 : (int) Math.round(travel * ((double) panel.scroll / maxScroll)));
            g.fill(panel.x + PANEL_W - 4, trackTop, panel.x + PANEL_W - 2, trackTop + trackH, 0x55473B55);
            g.fill(panel.x + PANEL_W - 4, thumbY, panel.x + PANEL_W - 2, thumbY + thumbH, UiRender.ACCENT);
        }
        return result;
    }

    /**
     * The button rectangles drawn here must match the hit tests in mouseClicked: HUD EDIT at width
     * - 80 and RESET UI at x 6, both 20 px above the bottom.
     */
    private void drawBottomControls(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        UiRender.softBox(g, searchX, searchY, searchW, 18, search != null && search.isFocused());
        int hudX = width - 80;
        int hudY = height - 20;
        boolean hudHover = inside(mouseX, mouseY, hudX, hudY, 74, 18);
        UiRender.softBox(g, hudX, hudY, 74, 18, hudHover);
        g.centeredText(font, "HUD EDIT", hudX + 37, hudY + 6, hudHover ? UiRender.ACCENT : UiRender.TEXT);

        int resetX = 6;
        int resetY = height - 20;
        boolean resetHover = inside(mouseX, mouseY, resetX, resetY, 64, 18);
        UiRender.softBox(g, resetX, resetY, 64, 18, resetHover);
        g.centeredText(font, "RESET UI", resetX + 32, resetY + 6, resetHover ? UiRender.ACCENT : UiRender.MUTED);
    }

    /**
     * Lays out the panel from the top down: a 23 px header with title and close cross, two
     * description lines from y+29, the module's Enabled toggle at y+54, then setting rows every 22
     * px from y+76. handleSettingsClick walks the same offsets, so the two must change together.
     */
    private void drawSettingsPanel(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = settingsX();
        int y = settingsY();
        UiRender.modalPanel(g, x, y, SETTINGS_W, SETTINGS_H, true);
        UiRender.header(g, x, y, SETTINGS_W, 23);
        g.text(font, UiRender.fit(font, settingsModule.name(), SETTINGS_W - 48), x + 10, y + 8, UiRender.TEXT, true);
        boolean closeHover = inside(mouseX, mouseY, x + SETTINGS_W - 23, y + 4, 17, 16);
        g.text(font, "×", x + SETTINGS_W - 18, y + 7, closeHover ? UiRender.ACCENT : UiRender.MUTED, true);

        int descY = y + 29;
        boolean descHover = inside(mouseX, mouseY, x + 8, y + 26, SETTINGS_W - 16, 25);
        for (String line : scrollingDescription("settings:" + settingsModule.id(), settingsModule.description(), SETTINGS_W - 20, 2, descHover)) {
            g.text(font, line, x + 10, descY, UiRender.MUTED, false);
            descY += 10;
        }

        int rowY = y + 54;
        drawToggleRow(g, x + 8, rowY, SETTINGS_W - 16, "Enabled", settingsModule.enabled(), mouseX, mouseY);
        rowY += 22;
        // Only settingsVisibleRows rows are drawn, starting at settingsScroll. Each setting type
        // chooses its right-hand control, and any other type shows just its label.
        List<Setting<?>> settings = settingsModule.settings();
        int visibleRows = settingsVisibleRows();
        int maxScroll = Math.max(0, settings.size() - visibleRows);
        settingsScroll = clamp(settingsScroll, 0, maxScroll);
        int end = Math.min(settings.size(), settingsScroll + visibleRows);
        for (int i = settingsScroll; i < end; i++) {
            Setting<?> setting = settings.get(i);
            boolean hover = inside(mouseX, mouseY, x + 8, rowY, SETTINGS_W - 16, 20);
            UiRender.row(g, x + 8, rowY, SETTINGS_W - 16, 20, false, hover);
            String label = UiRender.fit(font, setting.label(), SLIDER_X_OFFSET - 21);
            g.text(font, label, x + 14, rowY + 6, UiRender.TEXT, false);
            if (setting instanceof BooleanSetting booleanSetting) {
                drawMiniToggle(g, x + SETTINGS_W - 49, rowY + 5, booleanSetting.get());
            } else if (setting instanceof DoubleSetting doubleSetting) {
                drawSlider(g, doubleSetting, x + SLIDER_X_OFFSET, rowY + 6, SLIDER_TRACK_W, rowY);
            } else if (setting instanceof StringSetting stringSetting) {
                drawStringSetting(g, stringSetting, x, rowY);
            } else if (setting instanceof KeybindSetting keybindSetting) {
                drawKeybindSetting(g, keybindSetting, x, rowY);
            } else if (setting instanceof StringListSetting listSetting) {
                String value = listSetting.get().size() + " entries  >";
                g.text(font, value, x + SETTINGS_W - 13 - font.width(value), rowY + 6, UiRender.MUTED, false);
            }
            rowY += 22;
        }

        // For example, 10 settings scrolled to 2 show "3-6 / 10".
        if (maxScroll > 0) {
            String range = (settingsScroll + 1) + "-" + end + " / " + settings.size() + "  •  wheel scroll";
            g.text(font, range, x + 10, y + SETTINGS_H - 39, UiRender.DIM, false);
        }

        // While a string is being edited, the bottom strip frames the EditBox, which the
        // superclass draws afterwards. Otherwise the strip shows key hints.
        if (editingString != null) {
            int editY = y + SETTINGS_H - 27;
            g.text(font, UiRender.fit(font, "Edit " + editingString.label(), SETTINGS_W - 24), x + 12, editY - 9, UiRender.MUTED, false);
            UiRender.softBox(g, x + 9, editY, SETTINGS_W - 18, 18, true);
        } else {
            g.centeredText(font, "LMB change  •  ESC close", x + SETTINGS_W / 2, y + SETTINGS_H - 16, UiRender.DIM);
        }
    }

    /**
     * Shows a prompt while this setting waits for a key press, otherwise its display name. The
     * text is fitted to 92 px and right-aligned 13 px from the panel edge.
     */
    private void drawKeybindSetting(GuiGraphicsExtractor g, KeybindSetting setting, int panelX, int rowY) {
        String value = setting == editingKeybind ? "press key..." : setting.displayName();
        int color = setting == editingKeybind ? UiRender.ACCENT : UiRender.MUTED;
        value = UiRender.fit(font, value, 92);
        g.text(font, value, panelX + SETTINGS_W - 13 - font.width(value), rowY + 6, color, false);
    }

    /**
     * A setting whose key contains "color" gets a swatch from UiRender.parseHex, called with -1 as
     * the fallback, and its raw value placed to the left of the swatch. Other settings are
     * right-aligned.
     */
    private void drawStringSetting(GuiGraphicsExtractor g, StringSetting setting, int panelX, int rowY) {
        String value = setting == editingString ? "editing..." : UiRender.fit(font, setting.get(), 92);
        int color = setting == editingString ? UiRender.ACCENT : UiRender.MUTED;
        if (setting.key().contains("color")) {
            int swatch = UiRender.parseHex(setting.get(), -1);
            g.fill(panelX + SETTINGS_W - 31, rowY + 5, panelX + SETTINGS_W - 17, rowY + 15, swatch);
            g.text(font, UiRender.fit(font, setting.get(), 55), panelX + SETTINGS_W - 92, rowY + 6, color, false);
        } else {
            g.text(font, value, panelX + SETTINGS_W - 13 - font.width(value), rowY + 6, color, false);
        }
    }

    private void drawToggleRow(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean value, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, 20);
        UiRender.row(g, x, y, w, 20, value, hover);
        g.text(font, label, x + 6, y + 6, UiRender.TEXT, false);
        drawMiniToggle(g, x + w - 39, y + 5, value);
    }

    /**
     * Draws a 29x10 track with a 7 px knob at x+20 when on and at x+2 when off.
     */
    private void drawMiniToggle(GuiGraphicsExtractor g, int x, int y, boolean value) {
        g.fill(x, y, x + 29, y + 10, value ? 0xE87956D8 : 0xDD3A3243);
        int knobX = value ? x + 20 : x + 2;
        g.fill(knobX, y + 2, knobX + 7, y + 8, value ? 0xFFFFFFFF : 0xFFC0C7CF);
    }

    /**
     * The fill is the value's position in [min, max] scaled to w and clamped. For example, min 0,
     * max 10, value 2.5 and w 72 give progress 0.25 and an 18 px fill. The 1e-5 floor keeps the
     * division finite when min equals max.
     */
    private void drawSlider(GuiGraphicsExtractor g, DoubleSetting setting, int x, int y, int w, int rowY) {
        double progress = (setting.get() - setting.min()) / Math.max(1.0e-5, setting.max() - setting.min());
        int fill = (int) Math.round(Math.max(0.0, Math.min(1.0, progress)) * w);
        g.fill(x, y + 5, x + w, y + 8, 0xFF3B3047);
        g.fill(x, y + 5, x + fill, y + 8, UiRender.ACCENT);
        int markerCenter = x + Math.max(0, Math.min(w, fill));
        g.fill(markerCenter - 2, y + 1, markerCenter + 3, y + 12, 0xFFFFFFFF);
        String value = formatSliderValue(setting);
        // The value text is right-aligned to the panel edge rather than to the track, so its
        // position comes from settingsX() and not from x.
        int valueRight = settingsX() + SETTINGS_W - 14;
        g.text(font, value, valueRight - font.width(value), rowY + 6, UiRender.MUTED, false);
    }

    /**
     * Whole-number steps print integral values with no decimals (step 1, value 3.0 gives "3").
     * Other values with a step of at least 0.1 print one decimal; smaller steps print two.
     */
    private String formatSliderValue(DoubleSetting setting) {
        double step = setting.step();
        if (step >= 1.0 && Math.rint(setting.get()) == setting.get()) return Long.toString(Math.round(setting.get()));
        if (step >= 0.1) return String.format(Locale.ROOT, "%.1f", setting.get());
        return String.format(Locale.ROOT, "%.2f", setting.get());
    }

    /**
     * The tooltip is 190 px wide, with up to two scrolling description lines plus a hint line in
     * the accent colour. Its height is 24 px plus 10 per line, and it is clamped to stay 3 px
     * inside the screen.
     */
    private void drawTooltip(GuiGraphicsExtractor g, ArowosModule module, int mouseX, int mouseY) {
        int w = 190;
        List<String> lines = new ArrayList<>(scrollingDescription("tooltip:" + module.id(), module.description(), w - 14, 2, true));
        if (module instanceof PrimaryActionModule action) {
            String label = action.actionLabel();
            lines.add(label.isBlank() ? "LMB Open  •  ESC exits" : "LMB " + label + "  •  ESC exits");
        } else {
            lines.add("LMB Toggle  •  RMB Config");
        }
        int h = 24 + lines.size() * 10;
        int x = clamp(mouseX + 9, 3, Math.max(3, width - w - 3));
        int y = clamp(mouseY + 8, 3, Math.max(3, height - h - 3));
        UiRender.panel(g, x, y, w, h, true);
        g.text(font, UiRender.fit(font, module.name(), w - 14), x + 7, y + 7, UiRender.TEXT, true);
        int lineY = y + 19;
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), x + 7, lineY, i == lines.size() - 1 ? UiRender.ACCENT : UiRender.MUTED, false);
            lineY += 10;
        }
    }

    /**
     * Clicks are swallowed while the screen is closing. With a settings panel open, a left press
     * on its header, outside the close cross, starts a panel drag and ends any string or keybind
     * edit. Other clicks go to handleSettingsClick, and a click outside the panel closes it and is
     * consumed, so that click never reaches the category panels.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (closingAt >= 0L) return true;
        double mx = event.x();
        double my = event.y();
        if (settingsModule != null) {
            int sx = settingsX();
            int sy = settingsY();
            if (event.button() == 0 && inside(mx, my, sx, sy, SETTINGS_W, 23) && !inside(mx, my, sx + SETTINGS_W - 23, sy + 4, 17, 16)) {
                draggingSettingsPanel = true;
                settingsDragOffsetX = mx - sx;
                settingsDragOffsetY = my - sy;
                if (editingString != null) finishStringEdit();
                editingKeybind = null;
                return true;
            }
            if (handleSettingsClick(event)) return true;
            if (!inside(mx, my, sx, sy, SETTINGS_W, SETTINGS_H)) {
                closeSettingsPanel();
                return true;
            }
        }

        // Left presses are checked in this order: category header drag, then HUD EDIT, then RESET
        // UI; a header overlapping a button takes the click.
        if (event.button() == 0) {
            for (Panel panel : panels.values()) {
                if (inside(mx, my, panel.x, panel.y, PANEL_W, HEADER_H)) {
                    dragging = panel;
                    dragOffsetX = mx - panel.x;
                    dragOffsetY = my - panel.y;
                    return true;
                }
            }
            if (inside(mx, my, width - 80, height - 20, 74, 18)) {
                Minecraft.getInstance().setScreen(new HudEditorScreen(this));
                return true;
            }
            if (inside(mx, my, 6, height - 20, 64, 18)) {
                resetLayout();
                return true;
            }
        }

        // On a module row, an action module runs its action on a left click and swallows every
        // other button. An ordinary module toggles on a left click and opens its settings on a
        // right click; other buttons fall through to the superclass.
        ArowosModule hit = moduleAt(mx, my);
        if (hit != null) {
            if (hit instanceof PrimaryActionModule action) {
                if (event.button() == 0) {
                    action.activate(Minecraft.getInstance());
                    return true;
                }
                return true;
            }
            if (event.button() == 0) {
                hit.setEnabled(!hit.enabled());
                return true;
            }
            if (event.button() == 1) {
                openSettingsPanel(hit);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Returns true when the click was used or lands inside the panel, which tells mouseClicked not
     * to close it. Non-left buttons change nothing but still claim clicks inside the panel.
     */
    private boolean handleSettingsClick(MouseButtonEvent event) {
        int x = settingsX();
        int y = settingsY();
        double mx = event.x();
        double my = event.y();
        if (event.button() != 0) return inside(mx, my, x, y, SETTINGS_W, SETTINGS_H);
        if (inside(mx, my, x + SETTINGS_W - 23, y + 4, 17, 16)) {
            closeSettingsPanel();
            return true;
        }
        int rowY = y + 54;
        if (inside(mx, my, x + 8, rowY, SETTINGS_W - 16, 20)) {
            settingsModule.setEnabled(!settingsModule.enabled());
            return true;
        }
        rowY += 22;
        List<Setting<?>> settings = settingsModule.settings();
        int visibleRows = settingsVisibleRows();
        int maxScroll = Math.max(0, settings.size() - visibleRows);
        // Clamped here as well, because the settings list may have changed since the last frame.
        settingsScroll = clamp(settingsScroll, 0, maxScroll);
        int end = Math.min(settings.size(), settingsScroll + visibleRows);
        for (int i = settingsScroll; i < end; i++) {
            Setting<?> setting = settings.get(i);
            if (inside(mx, my, x + 8, rowY, SETTINGS_W - 16, 20)) {
                if (setting instanceof BooleanSetting booleanSetting) {
                    booleanSetting.set(!booleanSetting.get());
                    persistSettings();
                } else if (setting instanceof DoubleSetting doubleSetting) {
                    // A slider drag starts only when the press lands on the track, with 4 px of
                    // slack on each side. A press elsewhere on the row is still consumed, without
                    // any change.
                    int sliderX = x + SLIDER_X_OFFSET;
                    if (mx >= sliderX - 4 && mx <= sliderX + SLIDER_TRACK_W + 4) {
                        draggingSlider = doubleSetting;
                        draggingSliderX = sliderX;
                        draggingSliderWidth = SLIDER_TRACK_W;
                        updateDraggedSlider(mx);
                    }
                } else if (setting instanceof StringSetting stringSetting) {
                    beginStringEdit(stringSetting);
                } else if (setting instanceof KeybindSetting keybindSetting) {
                    beginKeybindEdit(keybindSetting);
                } else if (setting instanceof StringListSetting listSetting) {
                    openListEditor(listSetting);
                }
                return true;
            }
            rowY += 22;
        }
        return inside(mx, my, x, y, SETTINGS_W, SETTINGS_H);
    }

    /**
     * Opens a child screen for the list, whose callback captures the owning module into the
     * config. The owner is held in a local, so the callback still targets that module even if
     * settingsModule changes later.
     */
    private void openListEditor(StringListSetting setting) {
        if (settingsModule == null) return;
        ArowosModule owner = settingsModule;
        Minecraft.getInstance().setScreen(new StringListEditorScreen(this, setting,
                () -> VelreZaClient.services().config().capture(owner)));
    }

    /**
     * Finishing any string edit first keeps a single edit active. keyPressed stores the next key
     * pressed.
     */
    private void beginKeybindEdit(KeybindSetting setting) {
        if (editingString != null) finishStringEdit();
        editingKeybind = setting;
    }

    /**
     * Loads the current value into the shared EditBox and focuses it as both a widget and the
     * screen's focused element, so typed keys reach it.
     */
    private void beginStringEdit(StringSetting setting) {
        editingKeybind = null;
        editingString = setting;
        stringEditor.setValue(setting.get());
        stringEditor.visible = true;
        stringEditor.active = true;
        stringEditor.setFocused(true);
        this.setFocused(stringEditor);
    }

    /**
     * Responder for every text change. Each change writes the setting and captures the module, so
     * there is no separate commit step; finishStringEdit only hides the editor.
     */
    private void onStringEdited(String value) {
        if (editingString == null || settingsModule == null) return;
        editingString.set(value);
        persistSettings();
    }

    private void finishStringEdit() {
        editingString = null;
        stringEditor.visible = false;
        stringEditor.active = false;
        stringEditor.setFocused(false);
    }

    /**
     * Maps the cursor to [0,1] along the track, scales that into [min, max], then snaps to the
     * nearest step counted from min. For example, min 0, max 2, step 0.5, a track at x 100 of
     * width 72 and the mouse at 130 give ratio 0.417, raw 0.833 and snapped value 1.0. The 1e-7
     * floor keeps the division finite for a zero step.
     */
    private void updateDraggedSlider(double mouseX) {
        if (draggingSlider == null || draggingSliderWidth <= 0) return;
        double ratio = Math.max(0.0, Math.min(1.0, (mouseX - draggingSliderX) / draggingSliderWidth));
        double raw = draggingSlider.min() + ratio * (draggingSlider.max() - draggingSlider.min());
        double step = Math.max(1.0e-7, draggingSlider.step());
        double snapped = draggingSlider.min() + Math.round((raw - draggingSlider.min()) / step) * step;
        draggingSlider.set(snapped);
        persistSettings();
    }

    /**
     * Keeps the EditBox at the offsets init uses; called when the settings panel is opened or
     * dragged.
     */
    private void syncStringEditorPosition() {
        if (stringEditor == null) return;
        stringEditor.setX(settingsX() + 12);
        stringEditor.setY(settingsY() + SETTINGS_H - 25);
    }

    /**
     * Resets the scroll and any open edits for the new module, and hides and unfocuses the search
     * box so typing does not land in it.
     */
    private void openSettingsPanel(ArowosModule module) {
        settingsModule = module;
        settingsScroll = 0;
        editingString = null;
        editingKeybind = null;
        stringEditor.visible = false;
        stringEditor.active = false;
        if (search != null) {
            search.setFocused(false);
            search.visible = false;
            search.active = false;
        }
        syncStringEditorPosition();
    }

    /**
     * Clears every settings edit and drag, hides the string editor and shows the search box again.
     * The description-scroll state is reset only when it belongs to the settings panel.
     */
    private void closeSettingsPanel() {
        editingString = null;
        editingKeybind = null;
        settingsModule = null;
        if (hoveredDescriptionKey.startsWith("settings:")) resetDescriptionHover();
        draggingSettingsPanel = false;
        draggingSlider = null;
        stringEditor.visible = false;
        stringEditor.active = false;
        stringEditor.setFocused(false);
        if (search != null) {
            search.visible = true;
            search.active = true;
        }
    }

    /**
     * Captures the open module's current settings into the config; does nothing when no settings
     * panel is open.
     */
    private void persistSettings() {
        if (settingsModule != null) VelreZaClient.services().config().capture(settingsModule);
    }

    /**
     * Drag targets are checked in this order: slider, then settings panel, then category panel; a
     * single press sets at most one of them. Positions keep the grab offset and are clamped to the
     * screen.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingSlider != null) {
            updateDraggedSlider(event.x());
            return true;
        }
        if (draggingSettingsPanel) {
            settingsPanelX = clamp((int) (event.x() - settingsDragOffsetX), 3, Math.max(3, width - SETTINGS_W - 3));
            settingsPanelY = clamp((int) (event.y() - settingsDragOffsetY), 3, Math.max(3, height - SETTINGS_H - 3));
            syncStringEditorPosition();
            return true;
        }
        if (dragging != null) {
            dragging.x = clamp((int) (event.x() - dragOffsetX), 2, Math.max(2, width - PANEL_W - 2));
            dragging.y = clamp((int) (event.y() - dragOffsetY), 18, Math.max(18, height - 42));
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * Ends whichever drag is active. The slider gets a final update at the release point, and
     * panel positions are written to the config only here, not on every drag step.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingSlider != null) {
            updateDraggedSlider(event.x());
            draggingSlider = null;
            draggingSliderWidth = 0;
            return true;
        }
        if (draggingSettingsPanel) {
            draggingSettingsPanel = false;
            VelreZaClient.services().config().setPanel("settings_panel", settingsPanelX, settingsPanelY);
            return true;
        }
        if (dragging != null) {
            savePanel(dragging);
            dragging = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Each wheel event moves two rows whatever its magnitude, because only its sign is used. The
     * settings panel takes the wheel first when it is hovered and can scroll; otherwise the first
     * category panel under the cursor takes it, and a panel that needs no scrolling still consumes
     * the event.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount == 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);

        if (settingsModule != null && inside(mouseX, mouseY, settingsX(), settingsY(), SETTINGS_W, SETTINGS_H)) {
            int maxScroll = Math.max(0, settingsModule.settings().size() - settingsVisibleRows());
            if (maxScroll > 0) {
                // A positive amount (wheel up) lowers the offset; for example, scroll 3 with +1
                // gives 1.
                settingsScroll = clamp(settingsScroll - (int) Math.signum(verticalAmount) * 2, 0, maxScroll);
                return true;
            }
        }

        String query = search == null ? "" : search.getValue();
        for (Panel panel : panels.values()) {
            List<ArowosModule> visible = filtered(panel.category, query);
            int rows = panelVisibleRows(panel.y, visible.size());
            int panelH = HEADER_H + 5 + rows * (ROW_H + ROW_GAP) + 2;
            if (!inside(mouseX, mouseY, panel.x, panel.y, PANEL_W, panelH)) continue;
            int maxScroll = Math.max(0, visible.size() - rows);
            if (maxScroll <= 0) return true;
            panel.scroll = clamp(panel.scroll - (int) Math.signum(verticalAmount) * 2, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * A pending keybind capture takes any key, and Escape cancels it. Otherwise Escape closes, in
     * this order, the string edit, the focused search box and the settings panel. Other keys, and
     * an Escape that closes none of these, go to the superclass's default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (editingKeybind != null) {
            if (event.isEscape()) {
                editingKeybind = null;
                return true;
            }
            // Stores the event's raw key code.
            editingKeybind.set(event.key());
            editingKeybind = null;
            persistSettings();
            return true;
        }
        if (editingString != null && event.isEscape()) {
            finishStringEdit();
            return true;
        }
        if (search != null && search.isFocused() && event.isEscape()) {
            search.setFocused(false);
            return true;
        }
        if (settingsModule != null && event.isEscape()) {
            closeSettingsPanel();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returns the description lines to show for the description named by key. A short or unhovered
     * description comes back without scrolling, wrapped with a limit of maxLines, and clears this
     * key's hover timer. A hovered long description waits 650 ms, then shifts by one line every
     * 900 ms.
     */
    private List<String> scrollingDescription(String key, String description, int maxWidth, int maxLines, boolean hovered) {
        List<String> all = UiRender.wrap(font, description, maxWidth, 256);
        if (all.size() <= maxLines) {
            if (key.equals(hoveredDescriptionKey)) resetDescriptionHover();
            return all;
        }
        if (!hovered) {
            if (key.equals(hoveredDescriptionKey)) resetDescriptionHover();
            return UiRender.wrap(font, description, maxWidth, maxLines);
        }

        long now = System.currentTimeMillis();
        final long initialDelayMs = 650L;
        final long scrollIntervalMs = 900L;
        // A new key restarts the timer, so moving between two descriptions never carries one's
        // scroll position over to the other.
        if (!key.equals(hoveredDescriptionKey)) {
            hoveredDescriptionKey = key;
            descriptionHoverStartedAt = now;
        }
        long age = Math.max(0L, now - descriptionHoverStartedAt);
        if (age < initialDelayMs) return UiRender.wrap(font, description, maxWidth, maxLines);

        // Scroll one line per interval, pausing two steps at the end before wrapping back to the top
        int maxOffset = all.size() - maxLines;
        if (maxOffset <= 0) return all;
        long step = (age - initialDelayMs) / scrollIntervalMs;
        // For example, five wrapped lines with maxLines 2 give maxOffset 3 and a cycle of 5 steps,
        // showing offsets 0, 1, 2, 3, 3 and then 0 again.
        int cycleLength = maxOffset + 2;
        int cycle = (int) (step % cycleLength);
        int offset = Math.min(cycle, maxOffset);
        // Copied so the caller gets its own list rather than a view of the wrapped lines.
        return List.copyOf(all.subList(offset, offset + maxLines));
    }

    private void resetDescriptionHover() {
        hoveredDescriptionKey = "";
        descriptionHoverStartedAt = 0L;
    }

    /**
     * Finds the row under a point, using the same filtering, visible-row count and scroll clamp as
     * drawPanel. Returns the first matching row, checking panels in map order, or null.
     */
    private ArowosModule moduleAt(double mx, double my) {
        String query = search == null ? "" : search.getValue();
        for (Panel panel : panels.values()) {
            List<ArowosModule> visible = filtered(panel.category, query);
            int rows = panelVisibleRows(panel.y, visible.size());
            int maxScroll = Math.max(0, visible.size() - rows);
            panel.scroll = clamp(panel.scroll, 0, maxScroll);
            int y = panel.y + HEADER_H + 4;
            int end = Math.min(visible.size(), panel.scroll + rows);
            for (int i = panel.scroll; i < end; i++) {
                ArowosModule module = visible.get(i);
                if (inside(mx, my, panel.x + 3, y, PANEL_W - 6, ROW_H)) return module;
                y += ROW_H + ROW_GAP;
            }
        }
        return null;
    }

    /**
     * A category's modules narrowed by each module's own matchesSearch test. The list is rebuilt
     * on every draw and input event, so it always reflects the current search text.
     */
    private List<ArowosModule> filtered(ModuleCategory category, String query) {
        return VelreZaClient.services().modules().category(category).stream().filter(module -> module.matchesSearch(query)).toList();
    }

    /**
     * Counts the rows that fit between the panel's first row and 25 px above the screen bottom: at
     * least one when there are modules, and never more than there are. For example, height 480 and
     * panelY 28 give available = 480 - 25 - 53 = 402, which is 22 rows.
     */
    private int panelVisibleRows(int panelY, int totalRows) {
        if (totalRows <= 0) return 0;
        int available = Math.max(ROW_H, height - 25 - (panelY + HEADER_H + 6));
        return Math.max(1, Math.min(totalRows, available / (ROW_H + ROW_GAP)));
    }

    /**
     * The window does not depend on the screen size: (177 - 76 + 2) / 22 = 4 rows. The value 76
     * matches the first setting row offset in drawSettingsPanel.
     */
    private int settingsVisibleRows() {
        int listTop = 76;
        int listBottom = 177;
        return Math.max(1, (listBottom - listTop + 2) / 22);
    }

    private int settingsX() {
        return settingsPanelX;
    }

    private int settingsY() {
        return settingsPanelY;
    }

    /**
     * Looks up the module with id gui_settings; returns null when there is none, which the
     * animation methods treat as animations off.
     */
    private GuiSettingsModule guiSettings() {
        return (GuiSettingsModule) VelreZaClient.services().modules().byId("gui_settings").orElse(null);
    }

    /**
     * Returns zero when the settings module is missing or disabled or its animations are off, so
     * onClose closes at once. Otherwise it is 140 ms divided by the speed setting, but at least 60
     * ms: speed 2 gives 70 ms and speed 4 gives 60.
     */
    private long closeDurationMillis() {
        GuiSettingsModule settings = guiSettings();
        if (settings == null || !settings.enabled() || !settings.animations.get()) return 0L;
        return Math.max(60L, Math.round(140.0 / settings.speed.get()));
    }

    /**
     * Opening eases out as 1 - (1-t)^3 over 170 ms / speed; for example, at speed 1, 85 ms in
     * gives 0.875. Once closing starts, the value falls as (1-t)^3 over the close duration.
     * Returns 1 when animations are off.
     */
    private float animationProgress() {
        GuiSettingsModule settings = guiSettings();
        if (settings == null || !settings.enabled() || !settings.animations.get()) return 1.0F;
        if (closingAt >= 0L) {
            double t = Math.min(1.0, (double) (System.currentTimeMillis() - closingAt) / Math.max(1L, closeDurationMillis()));
            return (float) Math.pow(1.0 - t, 3.0);
        }
        double duration = Math.max(1.0, 170.0 / settings.speed.get());
        double t = Math.min(1.0, (System.currentTimeMillis() - openedAt) / duration);
        return (float) (1.0 - Math.pow(1.0 - t, 3.0));
    }

    /**
     * Scales only the alpha byte of an ARGB colour, clamped to 0..255; alpha 0xFF with factor 0.5
     * becomes 127.
     */
    private int alpha(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        return Math.max(0, Math.min(255, (int) (a * factor))) << 24 | (argb & 0x00FFFFFF);
    }

    /**
     * Moves every existing panel back to its centered default slot at y 28 with scroll 0, then
     * saves each placement. The settings panel position is left unchanged.
     */
    private void resetLayout() {
        int gap = 12;
        int total = ModuleCategory.values().length * PANEL_W + (ModuleCategory.values().length - 1) * gap;
        int startX = Math.max(5, (width - total) / 2);
        int index = 0;
        for (ModuleCategory category : ModuleCategory.values()) {
            Panel panel = panels.get(category);
            if (panel == null) continue;
            panel.x = startX + index * (PANEL_W + gap);
            panel.y = 28;
            panel.scroll = 0;
            savePanel(panel);
            index++;
        }
    }

    /**
     * Uses the same key that init reads from: the lowercased category name.
     */
    private void savePanel(Panel panel) {
        VelreZaClient.services().config().setPanel(panel.category.name().toLowerCase(Locale.ROOT), panel.x, panel.y);
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * as outside.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * If max were below min, min would win; every caller passes an upper bound of at least min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Starts the closing animation once and ignores repeat calls while closing. The screen
     * actually changes in finishClose, which runs either at once or later from tick.
     */
    @Override
    public void onClose() {
        if (closingAt >= 0L) return;
        if (closeDurationMillis() <= 0L) finishClose();
        else closingAt = System.currentTimeMillis();
    }

    /**
     * Saves the whole config, then returns to the parent screen.
     */
    private void finishClose() {
        VelreZaClient.services().config().save();
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Mutable resting position and scroll for one category panel, in screen pixels, before
     * drawPanel adds the opening slide offset.
     */
    private static final class Panel {
        private final ModuleCategory category;
        private int x;
        private int y;
        private int scroll;

        private Panel(ModuleCategory category, int x, int y) {
            this.category = category;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Holds the module under the mouse, so drawPanel can return null when no row is hovered.
     */
    private record Hovered(ArowosModule module) {
    }
}
