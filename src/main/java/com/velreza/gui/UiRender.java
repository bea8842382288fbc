/*
 * Static drawing helpers for menu screens: filled panels, headers, list rows and input boxes, plus
 * text helpers that truncate with an ellipsis, word-wrap within a line budget and parse hex color
 * strings. Each drawing method first passes the incoming graphics through owo(), so callers can
 * hand in either a plain or an owo graphics object. panel and modalPanel draw nothing when either
 * side is under 4 pixels. wrap calls fit both to shorten words too wide for a line and to add an
 * ellipsis to its last line.
 */
package com.velreza.gui;

import io.wispforest.owo.ui.core.OwoUIGraphics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared low-level drawing primitives for UI screens. */
public final class UiRender {
    public static final int ACCENT = 0xFFB388FF;
    public static final int ACCENT_DARK = 0xFF7956D8;
    public static final int TEXT = 0xFFF7F4FC;
    public static final int MUTED = 0xFFBDB4CC;
    public static final int DIM = 0xFF837A91;
    public static final int ROW = 0xD91A1721;
    public static final int ROW_HOVER = 0xEC292135;
    public static final int ROW_ENABLED = 0xE93A2B55;
    public static final int HEADER = 0xE51D1825;
    public static final int SHADOW = 0x72000000;

    private UiRender() {}

    /**
     * An object that already is an OwoUIGraphics is used as is; anything else is wrapped through
     * OwoUIGraphics.of.
     */
    public static OwoUIGraphics owo(GuiGraphicsExtractor graphics) {
        return graphics instanceof OwoUIGraphics owo ? owo : OwoUIGraphics.of(graphics);
    }

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean accent) {
        // The accent strip is inset by 2 on each side and covers rows 1 to 3, so smaller sizes are
        // skipped entirely.
        if (width < 4 || height < 4) return;
        OwoUIGraphics g = owo(graphics);
        g.fill(x, y, x + width, y + height, 0xF2130F1A);
        if (accent) g.fill(x + 2, y + 1, x + width - 2, y + 3, ACCENT);
        g.drawRectOutline(x, y, width, height, 0x8A4A3B58);
    }

    public static void modalPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean accent) {
        if (width < 4 || height < 4) return;
        OwoUIGraphics g = owo(graphics);
        // Fills the interior, inset by one pixel, with an opaque color before drawing the normal
        // panel over it.
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF110D18);
        panel(graphics, x, y, width, height, accent);
    }

    public static void header(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        OwoUIGraphics g = owo(graphics);
        // The bottom edge is at least y+4, so the bar stays at least one pixel tall below its top
        // at y+3 even for tiny heights.
        g.fill(x + 2, y + 3, x + width - 2, y + Math.max(4, height - 1), 0xF0221B2B);
    }

    public static void row(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean hovered) {
        OwoUIGraphics g = owo(graphics);
        // Enabled wins over hovered for the fill color; hover still adds an outline, whose color
        // depends on enabled.
        int base = enabled ? ROW_ENABLED : hovered ? ROW_HOVER : ROW;
        g.fill(x, y, x + width, y + height, base);
        if (hovered) g.drawRectOutline(x, y, width, height, enabled ? 0xB3B388FF : 0x5E665A72);
        if (enabled) g.fill(x, y, x + 2, y + height, ACCENT);
    }

    public static void softBox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean focused) {
        OwoUIGraphics g = owo(graphics);
        g.fill(x, y, x + width, y + height, 0xE1191520);
        g.drawRectOutline(x, y, width, height, focused ? 0xCFB388FF : 0x704A3B58);
    }

    public static String fit(Font font, String value, int maxWidth) {
        // Null text or a non-positive width gives an empty string.
        if (value == null || maxWidth <= 0) return "";
        if (font.width(value) <= maxWidth) return value;
        String dots = "...";
        // Width left for characters after reserving the ellipsis; it is clamped at zero, so a very
        // narrow width returns just "...".
        int target = Math.max(0, maxWidth - font.width(dots));
        StringBuilder out = new StringBuilder();
        // Adds characters while the prefix plus the next character fits in target, measuring the
        // whole prefix each step.
        for (int i = 0; i < value.length() && font.width(out.toString() + value.charAt(i)) <= target; i++) out.append(value.charAt(i));
        return out + dots;
    }

    public static List<String> wrap(Font font, String value, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Null, blank, zero-width or zero-line input gives an empty list.
        if (value == null || value.isBlank() || maxWidth <= 0 || maxLines <= 0) return lines;
        String[] words = value.trim().split("\\s+");
        StringBuilder current = new StringBuilder();
        int usedWords = 0;
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (font.width(candidate) <= maxWidth) {
                current.setLength(0); current.append(candidate); usedWords++;
            } else {
                if (!current.isEmpty()) {
                    lines.add(current.toString());
                    if (lines.size() >= maxLines) break;
                    current.setLength(0);
                }
                // A word wider than the line gets its own truncated line and is not counted in
                // usedWords.
                if (font.width(word) > maxWidth) lines.add(fit(font, word, maxWidth)); else { current.append(word); usedWords++; }
                if (lines.size() >= maxLines) break;
            }
        }
        if (lines.size() < maxLines && !current.isEmpty()) lines.add(current.toString());
        // If the line budget is full and not every word was placed whole, the last line gets "..."
        // appended and is refitted to maxWidth.
        if (lines.size() == maxLines && usedWords < words.length) {
            int last = lines.size() - 1;
            lines.set(last, fit(font, lines.get(last) + "...", maxWidth));
        }
        return lines;
    }

    public static int parseHex(String value, int fallback) {
        if (value == null) return fallback;
        String text = value.trim();
        if (text.startsWith("#")) text = text.substring(1);
        try {
            // Six digits are read as RGB with full alpha added, e.g. "#00FF00" gives 0xFF00FF00;
            // eight digits are parsed as a long so values above Integer.MAX_VALUE still parse,
            // then narrowed to int. Other lengths and bad digits return fallback.
            if (text.length() == 6) return 0xFF000000 | Integer.parseUnsignedInt(text, 16);
            if (text.length() == 8) return (int) Long.parseLong(text, 16);
        } catch (NumberFormatException ignored) {}
        return fallback;
    }
}
