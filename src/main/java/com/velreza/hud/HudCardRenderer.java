/*
 * Draws HUD cards at the current origin (a compact value, a label with a value, a titled list of
 * lines, and a fading alert), sizing each from its text widths. A thread-local flag, set by
 * withBackground around a render call, decides whether cardBase paints the card and whether text
 * sits at padded or near-zero offsets. The flag starts true and is restored after the wrapped call
 * even if it throws, so nested calls each see their own setting.
 */
package com.velreza.hud;

import com.velreza.gui.UiRender;

import io.wispforest.owo.ui.core.OwoUIGraphics;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared card styling for HUD elements. */
public final class HudCardRenderer {
    /**
     * Per-thread, so a setting affects only the render running on the calling thread.
     */
    private static final ThreadLocal<Boolean> BACKGROUND = ThreadLocal.withInitial(() -> true);

    private HudCardRenderer() {}

    public static void withBackground(boolean enabled, Runnable render) {
        boolean previous = BACKGROUND.get();
        BACKGROUND.set(enabled);
        try {
            render.run();
        } finally {
            // Restores the prior value rather than true, so nested withBackground calls unwind
            // correctly.
            BACKGROUND.set(previous);
        }
    }

    public static boolean backgroundEnabled() {
        return BACKGROUND.get();
    }

    public static void compact(GuiGraphicsExtractor graphics, String value) {
        Font font = Minecraft.getInstance().font;
        // At least 86 wide, otherwise text width plus 18; a 100-pixel value gives 118.
        int width = Math.max(86, font.width(value) + 18);
        cardBase(graphics, width, 22);
        graphics.text(font, value, backgroundEnabled() ? 10 : 0, backgroundEnabled() ? 7 : 1, UiRender.TEXT, true);
    }

    public static void single(GuiGraphicsExtractor graphics, String label, String value) {
        single(graphics, label, value, UiRender.TEXT);
    }

    public static void single(GuiGraphicsExtractor graphics, String label, String value, int valueColor) {
        Font font = Minecraft.getInstance().font;
        // The wider of label and value plus 22, at least 104.
        int width = Math.max(104, Math.max(font.width(label), font.width(value)) + 22);
        cardBase(graphics, width, 34);
        int x = backgroundEnabled() ? 10 : 0;
        int labelY = backgroundEnabled() ? 6 : 1;
        int valueY = backgroundEnabled() ? 19 : 13;
        graphics.text(font, label, x, labelY, UiRender.ACCENT, true);
        graphics.text(font, value, x, valueY, valueColor, true);
        if (backgroundEnabled()) {
            OwoUIGraphics g = UiRender.owo(graphics);
            // Right-edge bar is drawn only when the background is on.
            g.fill(width - 5, 7, width - 3, 27, UiRender.ACCENT_DARK);
        }
    }

    public static void lines(GuiGraphicsExtractor graphics, String title, List<String> lines) {
        Font font = Minecraft.getInstance().font;
        int width = Math.max(132, font.width(title) + 24);
        for (String line : lines) width = Math.max(width, font.width(line) + 24);
        // Reserves one line even when the list is empty: 22 plus 12 per line, so three lines give
        // 58.
        int height = 22 + Math.max(1, lines.size()) * 12;
        cardBase(graphics, width, height);
        int x = backgroundEnabled() ? 10 : 0;
        int y = backgroundEnabled() ? 6 : 1;
        graphics.text(font, title, x, y, UiRender.ACCENT, true);
        y += 13;
        for (String line : lines) {
            graphics.text(font, line, x, y, UiRender.TEXT, true);
            y += 12;
        }
    }

    public static void alert(GuiGraphicsExtractor graphics, String title, String message, int width, int alpha) {
        OwoUIGraphics g = UiRender.owo(graphics);
        // Alpha is clamped to 0..255 and shifted into the top byte of every color, so fill, edge
        // and text fade together.
        int a = Math.max(0, Math.min(255, alpha));
        int body = (a << 24) | 0x10161d;
        int edge = (a << 24) | 0x11dde0;
        g.fill(0, 0, width, 48, body);
        g.drawRectOutline(0, 0, width, 48, (a << 24) | 0x40505e);
        g.fill(0, 0, 3, 48, edge);
        Font font = Minecraft.getInstance().font;
        // Title and message are truncated to the width minus 24 and centred.
        graphics.centeredText(font, UiRender.fit(font, title, width - 24), width / 2, 11, (a << 24) | 0x11dde0);
        graphics.centeredText(font, UiRender.fit(font, message, width - 24), width / 2, 28, (a << 24) | 0xf4f7fa);
    }

    private static void cardBase(GuiGraphicsExtractor graphics, int width, int height) {
        // Without a background nothing is painted; callers then move text close to the origin.
        if (!backgroundEnabled()) return;
        OwoUIGraphics g = UiRender.owo(graphics);
        g.fill(0, 0, width, height, 0xF0171D24);
        g.drawRectOutline(0, 0, width, height, 0x873B4855);
        g.fill(0, 0, width, 2, UiRender.ACCENT);
    }
}
