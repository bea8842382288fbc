/*
 * Lets the user place and size HUD elements. Each frame draws every listed element as a preview at
 * its stored placement, outlined, and notes the topmost one under the cursor. Left-press on an
 * element starts a drag that writes clamped placements to the hud service, right-click resets it,
 * and the wheel rescales it. Bottom buttons reset all, toggle listing every HUD, and close. Hit
 * tests reuse the preview sizes used for drawing, so clicks match what is shown.
 */
package com.velreza.gui;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class HudEditorScreen extends Screen {
    private final Screen parent;
    /**
     * Set on left-press over an element, cleared on release or when the list toggles.
     */
    private ArowosHudElement dragging;
    private ArowosHudElement hovered;
    /**
     * When false, only elements whose editorEnabled is true and that are either not modules or
     * enabled modules are listed.
     */
    private boolean showAllHuds;
    /**
     * Cursor position relative to the element's top-left at press time, so the element keeps its
     * grab point instead of jumping to the cursor.
     */
    private double offsetX, offsetY;

    public HudEditorScreen(Screen parent) { super(Component.literal("VelreZa HUD Editor")); this.parent = parent; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        UiRender.softBox(graphics, width / 2 - 142, 6, 284, 28, false);
        graphics.centeredText(font, "HUD EDITOR", width / 2, 11, UiRender.TEXT);
        graphics.centeredText(font, showAllHuds ? "All HUDs • Drag • Wheel resize • RMB reset"
                : "Enabled HUDs • Drag • Wheel resize • RMB reset", width / 2, 22, UiRender.MUTED);
        // Reset every frame; the loop overwrites it, so the last listed element under the cursor
        // wins, matching elementAt.
        hovered = null;
        for (ArowosHudElement element : editorElements()) {
            HudPlacement placement = VelreZaClient.services().hud().placement(element);
            int previewWidth = previewWidth(element); int previewHeight = previewHeight(element);
            boolean over = inside(mouseX, mouseY, placement, previewWidth, previewHeight);
            if (over) hovered = element;
            int outline = over || dragging == element ? UiRender.ACCENT : 0x6F596673;
            // Outline uses the scaled size, at least 1 px: a 110 px preview at scale 1.5 is 165
            // px, outlined 171 px wide from 3 px left.
            int scaledW = Math.max(1, (int) (previewWidth * placement.scale())), scaledH = Math.max(1, (int) (previewHeight * placement.scale()));
            UiRender.owo(graphics).drawRectOutline(placement.x() - 3, placement.y() - 3, scaledW + 6, scaledH + 6, outline);
            Matrix3x2fStack pose = graphics.pose();
            // The element renders at 0,0 with scale 1 inside this transform, so its own code never
            // sees the editor placement.
            pose.pushMatrix(); pose.translate(placement.x(), placement.y()); pose.scale(placement.scale(), placement.scale());
            // finally pops the matrix even if an element's render throws, keeping the pose stack
            // balanced.
            try {
                // Elements that are not modules always show a background.
                boolean showBackground = !(element instanceof ArowosModule module) || module.hudBackgroundEnabled();
                HudCardRenderer.withBackground(showBackground, () -> element.render(graphics, new HudPlacement(0, 0, 1F), true));
            } finally { pose.popMatrix(); }
        }
        drawButtons(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int resetX = 7, y = height - 22;
        boolean resetHover = inside(mouseX, mouseY, resetX, y, 72, 17);
        UiRender.softBox(graphics, resetX, y, 72, 17, resetHover); graphics.centeredText(font, "RESET ALL", resetX + 36, y + 5, resetHover ? UiRender.ACCENT : UiRender.TEXT);
        int allW = 104, allX = width / 2 - allW / 2; boolean allHover = inside(mouseX, mouseY, allX, y, allW, 17); UiRender.softBox(graphics, allX, y, allW, 17, allHover || showAllHuds);
        graphics.centeredText(font, showAllHuds ? "ONLY ENABLED" : "SHOW ALL HUDS", allX + allW / 2, y + 5, allHover || showAllHuds ? UiRender.ACCENT : UiRender.TEXT);
        int doneX = width - 65; boolean doneHover = inside(mouseX, mouseY, doneX, y, 58, 17); UiRender.softBox(graphics, doneX, y, 58, 17, doneHover); graphics.centeredText(font, "DONE", doneX + 29, y + 5, doneHover ? UiRender.ACCENT : UiRender.TEXT);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons are checked before elements, so a preview lying under a button cannot be
        // grabbed; these rectangles must match drawButtons.
        if (event.button() == 0 && inside(event.x(), event.y(), 7, height - 22, 72, 17)) { VelreZaClient.services().hud().resetAll(); return true; }
        if (event.button() == 0 && inside(event.x(), event.y(), width / 2 - 52, height - 22, 104, 17)) { showAllHuds = !showAllHuds; dragging = null; hovered = null; return true; }
        if (event.button() == 0 && inside(event.x(), event.y(), width - 65, height - 22, 58, 17)) { onClose(); return true; }
        ArowosHudElement hit = elementAt(event.x(), event.y());
        // Left-press stores the grab offset; e.g. press at (120,50) on an element at (100,40)
        // gives offset (20,10).
        if (hit != null && event.button() == 0) { HudPlacement placement = VelreZaClient.services().hud().placement(hit); dragging = hit; offsetX = event.x() - placement.x(); offsetY = event.y() - placement.y(); return true; }
        if (hit != null && event.button() == 1) { VelreZaClient.services().hud().reset(hit); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // New top-left is cursor minus offset, scale kept: with offset (20,10), cursor (200,90)
        // moves the element to (180,80) before clamping.
        if (dragging != null) { HudPlacement old = VelreZaClient.services().hud().placement(dragging); HudPlacement moved = new HudPlacement((int) (event.x() - offsetX), (int) (event.y() - offsetY), old.scale()).clamp(width, height); VelreZaClient.services().hud().placement(dragging.id(), moved); return true; }
        return super.mouseDragged(event, deltaX, deltaY);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) { if (dragging != null) { dragging = null; return true; } return super.mouseReleased(event); }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        ArowosHudElement hit = elementAt(mouseX, mouseY);
        // signum makes every notch change scale by exactly 0.08 whatever the wheel amount: 1.0 up
        // becomes 1.08, and 2.22 up stops at 2.25; the result is re-clamped against the screen.
        if (hit != null) { HudPlacement placement = VelreZaClient.services().hud().placement(hit); float scale = Math.max(0.55f, Math.min(2.25f, placement.scale() + (float) Math.signum(verticalAmount) * 0.08f)); VelreZaClient.services().hud().placement(hit.id(), new HudPlacement(placement.x(), placement.y(), scale).clamp(width, height)); return true; }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private ArowosHudElement elementAt(double mouseX, double mouseY) {
        // Returns the last match in list order, like hovered in rendering: the one drawn on top.
        ArowosHudElement found = null;
        for (ArowosHudElement element : editorElements()) { HudPlacement placement = VelreZaClient.services().hud().placement(element); if (inside(mouseX, mouseY, placement, previewWidth(element), previewHeight(element))) found = element; }
        return found;
    }
    private List<ArowosHudElement> editorElements() { return VelreZaClient.services().hud().elements().stream().filter(element -> showAllHuds || (element.editorEnabled() && (!(element instanceof ArowosModule module) || module.enabled()))).toList(); }
    /**
     * Text width plus 24 px padding, held between 110 and 245; 60 px of text gives 84, raised to
     * 110.
     */
    private int previewWidth(ArowosHudElement element) { return Math.max(110, Math.min(245, font.width(element.previewText()) + 24)); }
    /**
     * Fixed preview heights for three known ids; every other element is 38 px tall.
     */
    private int previewHeight(ArowosHudElement element) { return element.id().equals("dungeon_splits") ? 160 : element.id().equals("mask_timer") ? 59 : element.id().equals("debug_mode") ? 70 : 38; }
    /**
     * Inclusive bounds on the scaled size, unlike the half-open button test below.
     */
    private boolean inside(double mouseX, double mouseY, HudPlacement placement, int w, int h) { return mouseX >= placement.x() && mouseX <= placement.x() + w * placement.scale() && mouseY >= placement.y() && mouseY <= placement.y() + h * placement.scale(); }
    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; }
    /**
     * Config is saved before returning to the parent screen.
     */
    @Override public void onClose() { VelreZaClient.services().config().save(); Minecraft.getInstance().setScreen(parent); }
}
