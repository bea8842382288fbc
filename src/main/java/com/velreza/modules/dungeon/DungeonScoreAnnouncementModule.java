/*
 * Sends one party chat message per dungeon run once the context's score reaches a configured
 * threshold. Each tick reads the shared SkyBlock context, and a new non-zero run start time
 * re-arms the announcement. The announced flag then holds it to a single message until the next
 * run or until the module is disabled. The threshold text is parsed and clamped on every tick, and
 * the message template's placeholders are filled from the current score, threshold and floor.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.context.SkyBlockContext;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class DungeonScoreAnnouncementModule extends ArowosModule {
    public final StringSetting threshold =
            setting(new StringSetting("threshold", "Score threshold (270 / 300 / custom)", "300"));

    public final StringSetting message =
            setting(new StringSetting("message", "Message", "[VelreZa] {threshold} Score!"));

    /**
     * Run start time, in millis, of the run last seen; 0 means no run has been seen since the
     * module was last disabled.
     */
    private long runId;
    private boolean announced;

    public DungeonScoreAnnouncementModule() {
        super(new ModuleMetadata(
                "dungeon_score_announcement",
                "Score Announcement",
                "Send one configurable party chat message when the dungeon reaches 270, 300, or a custom score.",
                ModuleCategory.DUNGEON,
                false,
                List.of("270", "300", "score", "announcement", "chat", "s+", "s")
        ));
    }

    @Override
    public void onDisable() {
        runId = 0L;
        announced = false;
    }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();

        if (!context.dungeon()) {
            return;
        }

        long currentRun = context.runStartedAtMillis();
        // A zero start time is ignored, so a context that has lost its run start does not re-arm a
        // message that was already sent.
        if (currentRun != 0L && currentRun != runId) {
            runId = currentRun;
            announced = false;
        }

        int target = threshold();
        int score = context.score();
        if (announced || score < target || score < 0) {
            return;
        }

        // Placeholders are replaced in order with plain text replacement; a template without a
        // placeholder simply leaves that value out.
        String text = message.get()
                .replace("{score}", Integer.toString(score))
                .replace("{threshold}", Integer.toString(target))
                .replace("{floor}", context.floor().name());

        ClientChatSender.queueParty(text);
        announced = true;
    }

    private int threshold() {
        try {
            // Clamped to 1..400, so " 350 " gives 350, "500" gives 400 and "0" gives 1; text that
            // fails to parse throws a runtime exception and falls back to 300.
            return Math.max(1, Math.min(400, Integer.parseInt(threshold.get().trim())));
        } catch (RuntimeException ignored) {
            return 300;
        }
    }
}
