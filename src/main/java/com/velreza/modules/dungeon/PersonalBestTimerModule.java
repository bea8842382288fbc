/*
 * Keeps the fastest completion time per dungeon floor in a string setting and shows the current
 * floor's best on a HUD card. tick remembers the live floor, then consumes each new completion
 * snapshot from the context service once, using its start and end times as a cursor. record
 * compares the elapsed time with the stored best. On improvement it rewrites the setting, calls
 * the config service's capture and can print a local chat line. onEnable primes the cursor so that
 * a completion already present when the module is switched on is not recorded.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.context.DungeonCompletionEventSnapshot;
import com.velreza.skyblock.context.DungeonFloor;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.context.SkyBlockContextService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Persists per-floor best run times and optionally shows a client-only chat message on a new PB. */
public final class PersonalBestTimerModule extends ArowosModule implements ArowosHudElement {
    private final BooleanSetting showHud = setting(new BooleanSetting("show_hud", "Show PB HUD", true));
    private final BooleanSetting notifyNewPb = setting(new BooleanSetting("notify_new_pb", "Client-chat message on new PB", true));
    private final StringSetting pbMessage = setting(new StringSetting(
            "pb_message", "New PB message", "[VelreZa] New {floor} PB: {time}{improvement}"));
    /**
     * Holds floor-name and millisecond pairs joined by ";", such as "F7=400000;M7=391284", with
     * keys sorted by store.
     */
    private final StringSetting bests = setting(new StringSetting("bests", "Stored PB data", ""));

    private long runId;
    /**
     * Last floor seen in the live context, used when a completion snapshot reports UNKNOWN.
     */
    private DungeonFloor floor = DungeonFloor.UNKNOWN;
    /**
     * Start and end times of the last consumed completion; a snapshot with both equal is skipped
     * as already handled.
     */
    private long lastCompletionStart;
    private long lastCompletionAt;

    public PersonalBestTimerModule() {
        super(new ModuleMetadata("personal_best", "Personal Best",
                "Save local best completed dungeon times by floor. The HUD can be disabled while keeping a client only chat message when a new PB is set.",
                ModuleCategory.DUNGEON, false, List.of("pb", "personal best", "timer", "record", "chat")));
    }

    /**
     * Adopts any existing completion as already consumed, so enabling mid-session does not record
     * an old run.
     */
    @Override public void onEnable() { primeCompletionCursor(); }
    @Override
    public void tick(Minecraft client) {
        SkyBlockContextService service = VelreZaClient.services().context();
        SkyBlockContext context = service.get();
        if (context.dungeon()) {
            if (context.runStartedAtMillis() > 0L) runId = context.runStartedAtMillis();
            if (context.floor() != DungeonFloor.UNKNOWN) floor = context.floor();
        }

        DungeonCompletionEventSnapshot completion = service.completionEvent();
        // Returning before the cursor moves means a completion seen while there is no player is
        // handled on a later tick.
        if (!completion.available() || alreadyConsumed(completion) || client == null || client.player == null) return;
        // The cursor advances before the length and floor checks, so rejected completions are not
        // retried either.
        lastCompletionStart = completion.startedAtMillis();
        lastCompletionAt = completion.completedAtMillis();
        long elapsed = completion.completedAtMillis() - completion.startedAtMillis();
        DungeonFloor completedFloor = completion.floor() != DungeonFloor.UNKNOWN ? completion.floor() : floor;
        // Runs under 5 seconds, or with no known floor, are never recorded.
        if (elapsed >= 5_000L && completedFloor != DungeonFloor.UNKNOWN) record(client, completedFloor, elapsed);
    }

    private boolean alreadyConsumed(DungeonCompletionEventSnapshot event) {
        return event.startedAtMillis() == lastCompletionStart && event.completedAtMillis() == lastCompletionAt;
    }

    private void record(Minecraft client, DungeonFloor completedFloor, long elapsed) {
        Map<String, Long> map = parse();
        // A floor with no entry counts as Long.MAX_VALUE, so any first time is a PB; a tie is not.
        long old = map.getOrDefault(completedFloor.name(), Long.MAX_VALUE);
        if (elapsed >= old) return;
        map.put(completedFloor.name(), elapsed);
        store(map);
        if (notifyNewPb.get()) {
            // Improvement is the difference from the old best, so 400000 ms against 391284 ms
            // formats 8716 ms; it stays empty on a first record.
            String improvement = old == Long.MAX_VALUE
                    ? "" : " (-" + DungeonTimerModule.format(old - elapsed) + ")";
            String text = pbMessage.get().replace("{floor}", completedFloor.name())
                    .replace("{time}", DungeonTimerModule.format(elapsed))
                    .replace("{old}", old == Long.MAX_VALUE ? "--:--.---" : DungeonTimerModule.format(old))
                    .replace("{improvement}", improvement);
            ClientChatSender.showLocal(client, text);
        }
    }

    private Map<String, Long> parse() {
        Map<String, Long> map = new HashMap<>();
        // An empty setting yields one entry without "=", so the map is empty; malformed entries
        // and non-numeric values are skipped.
        for (String entry : bests.get().split(";")) {
            // The limit of 2 splits only at the first "=", and the rest goes to Long.parseLong.
            String[] parts = entry.split("=", 2);
            if (parts.length == 2) {
                try { map.put(parts[0], Long.parseLong(parts[1])); } catch (NumberFormatException ignored) { }
            }
        }
        return map;
    }

    private void store(Map<String, Long> map) {
        StringJoiner joiner = new StringJoiner(";");
        map.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> joiner.add(entry.getKey() + "=" + entry.getValue()));
        bests.set(joiner.toString());
        VelreZaClient.services().config().capture(this);
    }

    private void primeCompletionCursor() {
        DungeonCompletionEventSnapshot completion = VelreZaClient.services().context().completionEvent();
        if (completion.available()) {
            lastCompletionStart = completion.startedAtMillis();
            lastCompletionAt = completion.completedAtMillis();
        }
    }

    @Override public boolean visible() { return enabled() && showHud.get() && VelreZaClient.services().context().get().dungeon(); }
    @Override public boolean editorEnabled() { return showHud.get(); }
    @Override public String previewText() { return "M7 PB 06:31.284"; }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        DungeonFloor shownFloor = editor ? DungeonFloor.M7 : context.floor();
        // The editor shows a fixed M7 best of 391284 ms; live rendering re-parses the setting on
        // every frame.
        Long pb = editor ? Long.valueOf(391284L) : (shownFloor == DungeonFloor.UNKNOWN ? null : parse().get(shownFloor.name()));
        String value = (shownFloor == DungeonFloor.UNKNOWN ? "Dungeon" : shownFloor.name()) + "  "
                + (pb == null ? "--:--.---" : DungeonTimerModule.format(pb));
        HudCardRenderer.single(graphics, "PERSONAL BEST", value, UiRender.ACCENT);
    }
}
