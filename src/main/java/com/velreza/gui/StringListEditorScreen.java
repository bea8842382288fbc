/*
 * Modal editor for a StringListSetting: a text box with ADD appends entries, the list shows eight
 * rows per page with a remove control on each, and an optional capture button adds whatever the
 * setting captures. Each successful add or remove runs the caller's changed callback, and adding
 * jumps to the last page so the new entry is visible. After each action a status message replaces
 * the footer for two seconds. Drawing and click handling compute the same panel-relative
 * rectangles, so layout edits must go into both.
 */
package com.velreza.gui;

import com.velreza.config.StringListSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class StringListEditorScreen extends Screen {
    /**
     * Panel width and height in pixels, and rows per page.
     */
    private static final int W = 330, H = 272, PAGE_SIZE = 8;
    private final Screen parent;
    private final StringListSetting setting;
    /**
     * Run only when add or remove reports success.
     */
    private final Runnable changed;
    private EditBox input;
    private int page;
    private String status = "";
    /**
     * Epoch milliseconds until which status replaces the footer.
     */
    private long statusUntil;

    public StringListEditorScreen(Screen parent, StringListSetting setting, Runnable changed) {
        super(Component.literal(setting.label()));
        this.parent = parent; this.setting = setting; this.changed = changed;
    }

    @Override protected void init() {
        int x = panelX(), y = panelY();
        input = new EditBox(font, x + 13, y + 40, 238, 16, Component.literal("Add entry"));
        input.setHint(Component.literal("Type an exact mob/item name..."));
        // The page is clamped so it is in range for the current list length when the screen is set
        // up.
        input.setMaxLength(160); input.setBordered(false); addRenderableWidget(input); clampPage();
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = panelX(), y = panelY();
        UiRender.modalPanel(g, x, y, W, H, true); UiRender.header(g, x, y, W, 25);
        g.text(font, UiRender.fit(font, setting.label(), 270), x + 11, y + 8, UiRender.TEXT, true);
        g.text(font, "×", x + W - 20, y + 8, inside(mouseX, mouseY, x + W - 27, y + 4, 20, 17) ? UiRender.ACCENT : UiRender.MUTED, true);

        UiRender.softBox(g, x + 10, y + 37, 244, 22, input != null && input.isFocused());
        boolean addHover = inside(mouseX, mouseY, x + W - 70, y + 37, 60, 22); UiRender.softBox(g, x + W - 70, y + 37, 60, 22, addHover);
        g.centeredText(font, "ADD", x + W - 40, y + 44, addHover ? UiRender.ACCENT : UiRender.TEXT);

        // Rows start at page * 8: page 1 with 11 entries shows indexes 8 to 10, numbered 9. to 11.
        List<String> entries = setting.get(); int start = page * PAGE_SIZE, end = Math.min(entries.size(), start + PAGE_SIZE), rowY = y + 66;
        if (entries.isEmpty()) g.centeredText(font, "No entries - nothing will match", x + W / 2, rowY + 12, UiRender.DIM);
        else for (int i = start; i < end; i++) {
            // Rows are 18 px tall with a 1 px gap, hence the 19 px step below.
            boolean hover = inside(mouseX, mouseY, x + 10, rowY, 310, 18);
            UiRender.row(g, x + 10, rowY, 310, 18, false, hover);
            String number = (i + 1) + ".";
            g.text(font, number, x + 16, rowY + 5, UiRender.DIM, false);
            g.text(font, UiRender.fit(font, entries.get(i), 258), x + 36, rowY + 5, UiRender.TEXT, false);
            g.text(font, "×", x + W - 27, rowY + 5, inside(mouseX, mouseY, x + W - 38, rowY, 28, 18) ? 0xFFFF7474 : UiRender.MUTED, true);
            rowY += 19;
        }

        int controlsY = y + H - 50;
        if (setting.hasCaptureAction()) {
            boolean captureHover = inside(mouseX, mouseY, x + 10, controlsY, 126, 19); UiRender.softBox(g, x + 10, controlsY, 126, 19, captureHover);
            g.centeredText(font, UiRender.fit(font, setting.captureLabel(), 116), x + 73, controlsY + 6, captureHover ? UiRender.ACCENT : UiRender.TEXT);
        }
        // Ceiling division with a floor of one page: 0 entries gives 1 page, 17 give 3.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        boolean prevHover = inside(mouseX, mouseY, x + W - 128, controlsY, 34, 19), nextHover = inside(mouseX, mouseY, x + W - 44, controlsY, 34, 19);
        UiRender.softBox(g, x + W - 128, controlsY, 34, 19, prevHover); UiRender.softBox(g, x + W - 44, controlsY, 34, 19, nextHover);
        g.centeredText(font, "<", x + W - 111, controlsY + 6, prevHover ? UiRender.ACCENT : UiRender.MUTED);
        g.centeredText(font, ">", x + W - 27, controlsY + 6, nextHover ? UiRender.ACCENT : UiRender.MUTED);
        g.centeredText(font, (page + 1) + "/" + pages, x + W - 69, controlsY + 6, UiRender.MUTED);
        // The status shows only while unexpired and non-blank; otherwise the footer shows the
        // entry count.
        String footer = System.currentTimeMillis() < statusUntil && !status.isBlank() ? status : entries.size() + " configured  •  exact normalized matching";
        g.centeredText(font, UiRender.fit(font, footer, W - 24), x + W / 2, y + H - 19, System.currentTimeMillis() < statusUntil ? UiRender.ACCENT : UiRender.DIM);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only left clicks hit the custom controls; any other click, and a left click missing
        // them, falls through to super so the text box can take focus.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        double mx = event.x(), my = event.y(); int x = panelX(), y = panelY();
        if (inside(mx, my, x + W - 27, y + 4, 20, 17)) { onClose(); return true; }
        if (inside(mx, my, x + W - 70, y + 37, 60, 22)) { addInput(); return true; }

        List<String> entries = setting.get(); int start = page * PAGE_SIZE, end = Math.min(entries.size(), start + PAGE_SIZE), rowY = y + 66;
        for (int i = start; i < end; i++) {
            if (inside(mx, my, x + W - 38, rowY, 28, 18)) {
                // clampPage pulls the page back if it emptied: removing the ninth of 9 entries on
                // page 1 leaves one page, so page becomes 0.
                String removed = entries.get(i); if (setting.remove(removed)) changed.run(); clampPage(); setStatus("Removed " + removed); return true;
            }
            rowY += 19;
        }
        int controlsY = y + H - 50;
        if (setting.hasCaptureAction() && inside(mx, my, x + 10, controlsY, 126, 19)) {
            // A blank capture is reported and not added; add returning false means the entry is
            // already present.
            String captured = setting.capture();
            if (captured.isBlank()) setStatus("Nothing valid to capture");
            else if (setting.add(captured)) { changed.run(); page = Math.max(0, (setting.get().size() - 1) / PAGE_SIZE); setStatus("Added " + captured); }
            else setStatus("Already listed: " + captured);
            return true;
        }
        if (inside(mx, my, x + W - 128, controlsY, 34, 19)) { page = Math.max(0, page - 1); return true; }
        // Next stops at the last page instead of wrapping.
        if (inside(mx, my, x + W - 44, controlsY, 34, 19)) { int pages = Math.max(1, (setting.get().size() + PAGE_SIZE - 1) / PAGE_SIZE); page = Math.min(pages - 1, page + 1); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) { onClose(); return true; }
        return super.keyPressed(event);
    }

    private void addInput() {
        // The raw text is passed to add, which decides validity; when a blank value is refused no
        // status is shown.
        if (input == null) return; String value = input.getValue();
        if (setting.add(value)) {
            changed.run(); input.setValue(""); page = Math.max(0, (setting.get().size() - 1) / PAGE_SIZE); setStatus("Added " + value.trim());
        } else if (!value.isBlank()) setStatus("Already listed");
    }
    private void clampPage() { int pages = Math.max(1, (setting.get().size() + PAGE_SIZE - 1) / PAGE_SIZE); page = Math.max(0, Math.min(page, pages - 1)); }
    private void setStatus(String value) { status = value; statusUntil = System.currentTimeMillis() + 2000L; }
    /**
     * Centered, but never closer than 4 px to the top or left edge on small screens.
     */
    private int panelX() { return Math.max(4, width / 2 - W / 2); } private int panelY() { return Math.max(4, height / 2 - H / 2); }
    /**
     * Half-open bounds, so adjacent controls sharing an edge never both match.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
}
