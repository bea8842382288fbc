/*
 * Raises a duplicate-clear warning when the dungeon intelligence service reports party players in
 * your room, but only once the same set of names has lasted for the confirmation delay. Each tick
 * compares the observed names with the pending set through a key that ignores order. A changed set
 * restarts the timer and hides the HUD card. An unchanged set that has waited long enough becomes
 * the list that visible and render use, and a notification is pushed once per distinct confirmed
 * set. Leaving the dungeon, the boss phase starting, or an empty report clears all state.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.notification.Notification;
import com.velreza.skyblock.context.SkyBlockContext;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DuplicateClearWarningModule extends ArowosModule implements ArowosHudElement {
    private final DoubleSetting confirmationDelay = setting(new DoubleSetting("confirmation_delay", "Confirmation delay (seconds)", 0.8D, 0.0D, 3.0D, 0.05D));
    private final BooleanSetting notify = setting(new BooleanSetting("notify", "Show one warning notification", true));
    private List<String> duplicates = List.of();
    /**
     * Names awaiting confirmation; pendingSince is when this set was first seen, and confirmedKey
     * is the key of the last set that triggered a notification.
     */
    private List<String> pending = List.of();
    private long pendingSince;
    private String confirmedKey = "";

    public DuplicateClearWarningModule() {
        super(new ModuleMetadata("duplicate_clear_warning", "Duplicate Clear Warning", "Warn only when a loaded party player remains in your same normal uncleared room. Remote map icon ordering is never used for identity. A confirmation delay suppresses doorway crossings.", ModuleCategory.DUNGEON, false, List.of("duplicate clear", "double clear", "room", "teammate", "warning")));
    }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (!enabled() || !context.dungeon() || context.bossStartedAtMillis() > 0L) {
            reset();
            return;
        }
        List<String> observed = VelreZaClient.services().dungeonIntelligence().duplicateClearers(client);
        if (observed.isEmpty()) { reset(); return; }
        // Sorting case-insensitively before joining with a NUL separator makes the key ignore list
        // order, so [Bob, alice] and [alice, Bob] give the same key and do not restart the delay.
        String key = String.join("\0", observed.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList());
        String pendingKey = String.join("\0", pending.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList());
        long now = System.currentTimeMillis();
        if (!key.equals(pendingKey)) { pending = List.copyOf(observed); pendingSince = now; duplicates = List.of(); return; }
        // With the default 0.8 seconds the threshold is 800 ms, so a set first seen at 0 ms keeps
        // returning here until a tick at or after 800 ms.
        if (now - pendingSince < Math.round(confirmationDelay.get() * 1000.0D)) return;
        duplicates = List.copyOf(observed);
        // Comparing with the last confirmed key limits notifications to one per set; reset clears
        // the key, so the same set seen again after a reset notifies again.
        if (!key.equals(confirmedKey)) {
            confirmedKey = key;
            if (notify.get()) VelreZaClient.services().notifications().push(Notification.of("DUPLICATE CLEAR", String.join(", ", duplicates) + " is in your room", 2_200L, 4));
        }
    }

    private void reset() { duplicates = List.of(); pending = List.of(); pendingSince = 0L; confirmedKey = ""; }

    @Override
    public boolean visible() { return enabled() && !duplicates.isEmpty() && VelreZaClient.services().context().get().dungeon(); }

    @Override
    public String previewText() { return "DUPLICATE CLEAR: Player2"; }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor) {
        String value = editor ? "Player2" : String.join(", ", duplicates);
        HudCardRenderer.single(graphics, "DUPLICATE CLEAR", value);
    }
}
