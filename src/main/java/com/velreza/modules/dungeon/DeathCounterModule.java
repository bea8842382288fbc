/*
 * Posts a party chat message for each new dungeon death reported by the context service. The
 * module compares the service's death event sequence number with the last one it handled; when a
 * new run starts, the module is enabled or the player re-enters a dungeon, that cursor is first
 * set to the current sequence without announcing, so only later deaths are sent. The message
 * template fills {player}, {deaths}, {party_deaths} and {floor}.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.context.DungeonDeathEventSnapshot;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.context.SkyBlockContextService;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class DeathCounterModule extends ArowosModule {
    public final StringSetting announcementMessage = setting(new StringSetting(
            "death_message",
            "Death message",
            "[VelreZa] {player} has died {deaths} times!"
    ));
    /**
     * runStartedAtMillis of the run being tracked; any different value counts as a new run and
     * re-primes.
     */
    private long runId;
    private long lastSequence;
    /**
     * False until the cursor is aligned with the current run; it is cleared on every tick spent
     * outside a dungeon.
     */
    private boolean primed;

    public DeathCounterModule() {
        super(new ModuleMetadata(
                "death_counter",
                "Death Announcements",
                "Send each dungeon death to party chat. This module no longer has a HUD element. Its module toggle controls the announcement directly.",
                ModuleCategory.DUNGEON,
                false,
                List.of("death", "died", "announcement", "party", "chat")
        ));
    }

    @Override public void onEnable() { primeFromCurrentState(); }
    @Override public void onDisable() { resetAnnouncementCursor(); }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContextService service = VelreZaClient.services().context();
        SkyBlockContext context = service.get();
        if (!context.dungeon()) {
            primed = false;
            return;
        }
        long currentRun = context.runStartedAtMillis();
        DungeonDeathEventSnapshot event = service.deathEvent();
        // Priming returns without announcing, so a death already recorded at that moment is
        // treated as seen.
        if (currentRun != runId || !primed) {
            runId = currentRun;
            lastSequence = event.sequence();
            primed = true;
            return;
        }
        // Only strictly newer sequences with a player name count; a blank name returns early
        // without advancing lastSequence.
        if (event.sequence() <= lastSequence || event.playerName().isBlank()) {
            return;
        }
        lastSequence = event.sequence();
        String player = event.playerName();
        // A death reported as "You" in any letter case is replaced with the local player's name
        // when a player exists.
        if ("You".equalsIgnoreCase(player) && client.player != null) {
            player = client.player.getName().getString();
        }
        String text = announcementMessage.get()
                .replace("{player}", player)
                .replace("{deaths}", Integer.toString(event.playerDeaths()))
                .replace("{party_deaths}", Integer.toString(event.partyDeaths()))
                .replace("{floor}", context.floor().name());
        ClientChatSender.queueParty(text);
    }

    private void primeFromCurrentState() {
        SkyBlockContextService service = VelreZaClient.services().context();
        SkyBlockContext context = service.get();
        // Outside a dungeon primed stays false, so the first dungeon tick primes again before
        // anything is announced.
        runId = context.dungeon() ? context.runStartedAtMillis() : 0L;
        lastSequence = service.deathEvent().sequence();
        primed = context.dungeon();
    }

    private void resetAnnouncementCursor() {
        runId = 0L;
        lastSequence = 0L;
        primed = false;
    }
}
