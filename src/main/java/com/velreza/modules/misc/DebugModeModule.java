/*
 * Draws a debug HUD card listing SkyBlock context values and dungeon-map diagnostics, one
 * label-value group per line. The card is shown whenever the module is enabled. In the HUD editor
 * it prints fixed sample lines instead of live values. Outside the editor, every render pulls a
 * fresh context snapshot and a fresh diagnostics record from the client services, so the card
 * always reflects the latest parsed state.
 */
package com.velreza.modules.misc;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DebugModeModule extends ArowosModule implements ArowosHudElement {
    public DebugModeModule() {
        super(new ModuleMetadata(
            "debug_mode",
            "Debug Mode",
            "Show centralized sidebar/TAB dungeon telemetry, score inputs, mayor state and parser diagnostics.",
            ModuleCategory.MISC,
            false,
            List.of("debug", "context", "scoreboard", "tab", "parser", "paul")
        ));
    }

    @Override
    public boolean visible() {
        // Visibility follows the module's enabled flag alone, with no check on whether the player
        // is in SkyBlock or a dungeon.
        return enabled();
    }

    @Override
    public String previewText() {
        // Fixed preview string; it never reads live context, so it is shown the same way in or out
        // of a game.
        return "Hypixel true  •  SkyBlock true  •  M7";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor) {
        // In the editor the card is filled with hard-coded sample rows that have the same shape
        // and row count as the live card, so placement can be judged without any dungeon data.
        if (editor) {
            HudCardRenderer.lines(graphics, "AROWOS DEBUG", List.of(
                "Hypixel true   SkyBlock true",
                "Dungeon true   Floor M7   Phase BOSS",
                "Score 301 EXACT   Clear 100%   Deaths 0",
                "Secrets 100%   Crypts 5   Personal 8",
                "Rooms 28   Puzzle penalties 0",
                "Mayor Paul   EZPZ true",
                "Blood 123456   Boss 234567",
                "Elapsed 391s   Start recovered",
                "Sidebar 15   TAB 80",
                "Map room 0   Mapped 28   Clear 24/28",
                "Frontiers 2   Occupied 3   Target door:1:2",
                "Path 1   Mode FRONTIER_DOOR"
            ));
            // Returning here keeps editor rendering from touching the context and dungeon services
            // at all.
            return;
        }
        // A new context snapshot is fetched on every render call rather than cached on the module.
        SkyBlockContext context = VelreZaClient.services().context().get();
        // Diagnostics are computed from the current Minecraft instance each frame, so their cost
        // is paid once per rendered frame.
        DungeonIntelligenceService.Diagnostics diagnostics =
            VelreZaClient.services().dungeonIntelligence().diagnostics(Minecraft.getInstance());
        // Blank strings are swapped for placeholders ("?" for secrets, "UNKNOWN" for mayor, "NONE"
        // for mode) so no field renders empty. The clear figure is cleared over mapped rooms, e.g.
        // "24/28".
        HudCardRenderer.lines(graphics, "AROWOS DEBUG", List.of(
            "Hypixel " + context.hypixel() + "   SkyBlock " + context.skyBlock(),
            "Dungeon " + context.dungeon() + "   Floor " + context.floor() + "   Phase " + context.phase(),
            "Score " + context.score() + " " + context.scoreSource() + "   Clear " + context.clearedPercent() + "%   Deaths " + context.deaths(),
            "Secrets " + (context.secrets().isBlank() ? "?" : context.secrets()) + "   Crypts " + context.crypts() + "   Personal " + context.personalSecrets(),
            "Rooms " + context.completedRooms() + "   Puzzle penalties " + context.failedPuzzles(),
            "Mayor " + (context.mayor().isBlank() ? "UNKNOWN" : context.mayor()) + "   EZPZ " + context.paulEzpz(),
            "Blood " + context.bloodOpenedAtMillis() + "   Boss " + context.bossStartedAtMillis(),
            "Elapsed " + context.elapsedSeconds() + "s   Start " + context.runStartedAtMillis(),
            "Sidebar " + context.sidebarLines().size() + "   TAB " + context.tabLines().size(),
            "Map room " + diagnostics.currentMapRoom() + "   Mapped " + diagnostics.mappedRooms() + "   Clear " + diagnostics.clearedRooms() + "/" + diagnostics.mappedRooms(),
            "Frontiers " + diagnostics.frontierCandidates() + "   Occupied " + diagnostics.occupiedRooms() + "   Target " + diagnostics.selectedTarget(),
            "Path " + diagnostics.pathLength() + "   Mode " + (diagnostics.fallbackReason().isBlank() ? "NONE" : diagnostics.fallbackReason())
        ));
    }
}
