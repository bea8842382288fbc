/*
 * Shows one HUD timer of elapsed dungeon run time and provides the mm:ss.mmm formatter that the
 * splits module also uses. Each tick copies the context's run start into started and clears
 * finished when the start changes. It stamps finished with the wall clock on the first tick whose
 * phase is COMPLETE. Leaving the dungeon resets both values to -1. elapsed() counts up to
 * finished, or up to the current time while the run is still going.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.DungeonPhase;
import com.velreza.skyblock.context.SkyBlockContext;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class DungeonTimerModule extends ArowosModule implements ArowosHudElement {
    /**
     * -1 means unset for both started and finished.
     */
    protected long started = -1L;
    protected long finished = -1L;
    private boolean wasDungeon;

    public DungeonTimerModule() { super(new ModuleMetadata("dungeon_timer", "Dungeon Run Timer", "Track elapsed dungeon time using the shared client visible dungeon context.", ModuleCategory.DUNGEON, false, List.of("timer", "run", "time", "split"))); }

    @Override public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (!context.dungeon()) { started = -1L; finished = -1L; wasDungeon = false; return; }
        long contextStart = context.runStartedAtMillis();
        if (contextStart > 0L && contextStart != started) { started = contextStart; finished = -1L; }
        // Set only once per run, because finished must still be unset; the value is the time this
        // tick saw completion, not an event time from the context.
        if (context.phase() == DungeonPhase.COMPLETE && started > 0L && finished < 0L) finished = System.currentTimeMillis();
        wasDungeon = true;
    }

    @Override public boolean visible() { return enabled() && started > 0L && VelreZaClient.services().context().get().dungeon(); }
    @Override public String previewText() { return "RUN  06:31.284"; }
    /**
     * Returns 0 before any start, and clamps to 0 if the clock reads earlier than the start.
     */
    public long elapsed() { if (started < 0L) return 0L; long end = finished > 0L ? finished : System.currentTimeMillis(); return Math.max(0L, end - started); }
    @Override public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean preview) { HudCardRenderer.single(graphics, "DUNGEON RUN", preview ? "06:31.284" : format(elapsed())); }
    /**
     * Example: 391284 ms gives minutes 6, seconds 391 % 60 = 31 and millis 284, so "06:31.284";
     * minutes are not wrapped into hours, so 75 minutes shows as "75:".
     */
    public static String format(long ms) { long minutes = ms / 60_000L; long seconds = (ms / 1000L) % 60L; long millis = ms % 1000L; return String.format("%02d:%02d.%03d", minutes, seconds, millis); }
}
