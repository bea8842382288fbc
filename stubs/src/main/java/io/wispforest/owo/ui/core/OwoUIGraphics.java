// Stand-in for owo-ui's OwoUIGraphics: just what the mod calls, drawing into a shared GuiGraphicsExtractor.
package io.wispforest.owo.ui.core;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** GUI graphics with owo-ui's helpers; draws into the same records, pose and size as its target. */
public class OwoUIGraphics extends GuiGraphicsExtractor {
    protected OwoUIGraphics(GuiGraphicsExtractor target) {
        super(target);
    }

    /** The graphics itself when it already is one, else a view drawing into it. */
    public static OwoUIGraphics of(GuiGraphicsExtractor graphics) {
        return graphics instanceof OwoUIGraphics owo ? owo : new OwoUIGraphics(graphics);
    }

    /** A 1px outline just inside the w by h rectangle at x, y: four fills. */
    public void drawRectOutline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }
}
