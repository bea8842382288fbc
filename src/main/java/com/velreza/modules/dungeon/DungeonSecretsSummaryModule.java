/*
 * Posts this client's secret count to party chat once per completed dungeon, reading the dungeon
 * intelligence service's completed-run snapshot. Each snapshot carries a completion sequence, and
 * sentSequence holds the last one posted, so only a higher sequence starts work. A new sequence is
 * first marked pending. It is sent only after FINAL_SETTLE_MS have passed while the player and
 * connection exist, and after a re-read snapshot still shows the same sequence. Enabling marks any
 * snapshot already available as sent, so a run finished before enabling is not announced.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.context.ClientChatSender;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class DungeonSecretsSummaryModule extends ArowosModule {
    /**
     * Settle wait measured from when a sequence became pending: a tick 1000 ms later returns, a
     * tick 1500 ms or more later goes on to send.
     */
    private static final long FINAL_SETTLE_MS = 1500L;
    public final StringSetting message =
            setting(new StringSetting("message", "Message", "[VelreZa] {player} has obtained {secrets} secrets!"));

    /**
     * 0 means nothing is pending; pendingSince is the wall clock time in millis when
     * pendingSequence was set.
     */
    private long pendingSequence;
    private long pendingSince;
    private long sentSequence;

    public DungeonSecretsSummaryModule() {
        super(new ModuleMetadata(
                "dungeon_secret_summary",
                "Secret Run Summary",
                "After a completed dungeon, send this client's observed secret count to party chat. The final value comes from the frozen end of run snapshot instead of racing the post boss scoreboard transition.",
                ModuleCategory.DUNGEON,
                false,
                List.of("secret", "summary", "run", "chat", "obtained")
        ));
    }

    @Override
    public void onEnable() {
        var snapshot = VelreZaClient.services().dungeonIntelligence().completedRun();
        sentSequence = snapshot.available() ? snapshot.completionSequence() : 0L;
        pendingSequence = 0L;
        pendingSince = 0L;
    }

    @Override
    public void onDisable() {
        pendingSequence = 0L;
        pendingSince = 0L;
    }

    @Override
    public void tick(Minecraft client) {
        var snapshot = VelreZaClient.services().dungeonIntelligence().completedRun();
        if (!snapshot.available() || snapshot.completionSequence() <= sentSequence) {
            return;
        }
        long now = System.currentTimeMillis();
        // A newer completion arriving while another is pending replaces it and restarts the settle
        // wait.
        if (pendingSequence != snapshot.completionSequence()) {
            pendingSequence = snapshot.completionSequence();
            pendingSince = now;
            return;
        }
        if (now - pendingSince < FINAL_SETTLE_MS) return;
        if (client == null || client.player == null || client.getConnection() == null) return;
        // Re-read in the same tick so the counts used for the message come from the same sequence
        // that waited out the settle time.
        snapshot = VelreZaClient.services().dungeonIntelligence().completedRun();
        if (!snapshot.available() || snapshot.completionSequence() != pendingSequence) return;

        // Highest secret count among members flagged as self, or 0 when none is; the next line
        // takes the larger of this and personalSecrets, so personal 12 and tracked 14 give 14.
        int trackedSelf = snapshot.members().stream()
                .filter(member -> member.self())
                .mapToInt(member -> member.secrets())
                .max()
                .orElse(0);
        int finalSecrets = Math.max(snapshot.personalSecrets(), trackedSelf);
        // Name of the first self member; otherwise the local player's name, which the earlier null
        // checks guarantee is available here.
        String player = snapshot.members().stream()
                .filter(member -> member.self())
                .map(member -> member.name())
                .findFirst()
                .orElse(client != null && client.player != null ? client.player.getName().getString() : "Player");

        String text = message.get()
                .replace("{player}", player)
                .replace("{secrets}", Integer.toString(Math.max(0, finalSecrets)))
                .replace("{floor}", snapshot.floor().name());

        ClientChatSender.queueParty(text);
        // Recording the sent sequence and clearing the pending pair stops later ticks from sending
        // this run again.
        sentSequence = snapshot.completionSequence();
        pendingSequence = 0L;
        pendingSince = 0L;
    }
}
