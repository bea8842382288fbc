/*
 * Watches dungeon chat for Bonzo Mask, Spirit Mask and Phoenix save messages and turns each one
 * into an immunity deadline and a recharge deadline on that save's own TimerState. onGameMessage
 * matches the lowercased text and hands off to pop, which stamps the deadlines and then either
 * sets up a short centered title or pushes a notification, and can also queue a party message.
 * tick zeroes passed deadlines, and wipes everything when the client has no player or level or is
 * outside a dungeon. render and renderPopTitle compare the same absolute wall-clock deadlines
 * against the current time to build the HUD lines and the title.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.notification.Notification;
import com.velreza.notification.NotificationManager;
import com.velreza.skyblock.context.ClientChatSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/** Tracks Bonzo, Spirit, and Phoenix as separate saves with their own immunity and recharge durations. */
public final class MaskTimerModule extends ArowosModule implements ArowosHudElement {
    private static final long SPIRIT_RECHARGE_MS = 30_000L;
    private static final long PHOENIX_RECHARGE_MS = 60_000L;
    private static final long MASK_IMMUNITY_MS = 3_000L;
    /**
     * Two matching messages for the same save within this window count as one pop, so a message
     * repeated 500 ms later is ignored.
     */
    private static final long DUPLICATE_MESSAGE_WINDOW_MS = 1_250L;
    /**
     * How long the save's name stays as the title before renderPopTitle switches to the
     * invincibility countdown.
     */
    private static final long POP_TITLE_MS = 800L;

    private final BooleanSetting titlePopups = setting(new BooleanSetting("title_popups", "Use title instead of notification", true));
    private final BooleanSetting showRecharge = setting(new BooleanSetting("show_recharge", "Show recharge time", true));
    private final BooleanSetting showImmunity = setting(new BooleanSetting("show_immunity", "Show invincibility time", true));
    private final BooleanSetting partyChat = setting(new BooleanSetting("party_chat", "Send pop to party chat", false));
    private final StringSetting chatMessage = setting(new StringSetting("chat_message", "Party chat message", "[VelreZa] {mask} popped!"));
    /**
     * Read in seconds and converted to milliseconds at pop time, so 360.0 becomes a 360000 ms
     * recharge.
     */
    private final DoubleSetting bonzoRechargeSeconds = setting(new DoubleSetting(
            "bonzo_recharge_seconds", "Bonzo recharge seconds", 360.0, 180.0, 360.0, 3.6));
    private final DoubleSetting phoenixImmunitySeconds = setting(new DoubleSetting(
            "phoenix_immunity_seconds", "Phoenix immunity seconds", 4.0, 2.0, 4.0, 0.1));

    private final TimerState bonzo = new TimerState("Bonzo", "Bonzo Mask");
    private final TimerState spirit = new TimerState("Spirit", "Spirit Mask");
    private final TimerState phoenix = new TimerState("Phoenix", "Phoenix Pet");
    /**
     * Save whose title renderPopTitle draws; null means no title, and a later pop replaces an
     * earlier one.
     */
    private TimerState titleState;
    private long popTitleUntil;

    public MaskTimerModule() {
        super(new ModuleMetadata(
                "mask_timer",
                "Mask Timer",
                "Track Bonzo Mask, Spirit Mask, and Phoenix Pet death saves. Choose a centered title or compact notification for the pop, with optional immunity and recharge HUD timers.",
                ModuleCategory.DUNGEON,
                false,
                List.of("bonzo", "spirit", "phoenix", "rekindle", "mask", "timer", "cooldown", "recharge", "immunity", "invincibility", "pop")
        ));
    }

    public void onGameMessage(String text, boolean overlay, NotificationManager notifications) {
        // Disabled module, blank text or being outside a dungeon all ignore the message.
        if (!enabled() || text == null || text.isBlank() || !VelreZaClient.services().context().get().dungeon()) {
            return;
        }
        // Lowercasing with Locale.ROOT and turning the curly apostrophe into a straight one lets
        // "Bonzo’s Mask" match "bonzo's mask".
        String key = text.toLowerCase(Locale.ROOT).replace('’', '\'');
        long now = System.currentTimeMillis();
        // Branches are tried in order, so one message pops at most one save.
        if (key.contains("bonzo's mask") && key.contains("saved your life")) {
            pop(bonzo, now, Math.round(bonzoRechargeSeconds.get() * 1000.0), MASK_IMMUNITY_MS, notifications);
        } else if ((key.contains("spirit mask") && key.contains("saved your life"))
                || (key.contains("second wind") && (key.contains("activated") || key.contains("saved your life")))) {
            pop(spirit, now, SPIRIT_RECHARGE_MS, MASK_IMMUNITY_MS, notifications);
        } else if ((key.startsWith("your phoenix") && (key.contains("saved your life") || key.contains("saved you from certain death")))
                || (key.contains("rekindle") && (key.contains("activated") || key.contains("saved you")))) {
            // Phoenix immunity comes from the setting, so 4.0 gives 4000 ms, while both masks use
            // the fixed 3000 ms.
            long immunityMs = Math.round(phoenixImmunitySeconds.get() * 1000.0);
            pop(phoenix, now, PHOENIX_RECHARGE_MS, immunityMs, notifications);
        }
    }

    private void pop(TimerState state, long now, long rechargeMs, long immunityMs, NotificationManager notifications) {
        // lastPopMessageAt starts at 0, so the first message always passes; a repeat inside 1250
        // ms returns before any state changes.
        if (now - state.lastPopMessageAt < DUPLICATE_MESSAGE_WINDOW_MS) {
            return;
        }
        state.lastPopMessageAt = now;
        // A negative immunity is clamped, so the deadline is never earlier than now.
        state.immunityEndsAt = now + Math.max(0L, immunityMs);
        // Recharge never ends before immunity: for Spirit, max(3000, 30000) puts rechargeEndsAt at
        // now + 30000.
        state.rechargeEndsAt = now + Math.max(immunityMs, rechargeMs);
        if (titlePopups.get()) {
            titleState = state;
            popTitleUntil = now + POP_TITLE_MS;
        } else {
            notifications.push(Notification.of("MASK POP", state.label + " popped!", 2500L, 8));
        }
        if (partyChat.get()) {
            // The {mask} placeholder takes the longer chat label, giving for example "[VelreZa]
            // Phoenix Pet popped!" with the default message.
            ClientChatSender.queueParty(chatMessage.get().replace("{mask}", state.chatLabel));
        }
    }

    @Override
    public void onDisable() {
        // Clearing on disable means re-enabling starts with no stale timers or suppressed
        // duplicates.
        clearTimers();
    }

    @Override
    public void tick(Minecraft client) {
        // Missing player, missing level or leaving the dungeon drops every timer and the title.
        if (client == null || client.player == null || client.level == null
                || !VelreZaClient.services().context().get().dungeon()) {
            clearTimers();
            return;
        }
        long now = System.currentTimeMillis();
        // expire zeroes deadlines that have passed; the display checks also compare against now,
        // so this keeps the stored state tidy.
        bonzo.expire(now);
        spirit.expire(now);
        phoenix.expire(now);
    }

    @Override
    public boolean visible() {
        if (!enabled() || !VelreZaClient.services().context().get().dungeon()) return false;
        long now = System.currentTimeMillis();
        // The card is visible only while some save has a deadline that one of the enabled display
        // options would show.
        return hasVisibleTimer(bonzo, now) || hasVisibleTimer(spirit, now) || hasVisibleTimer(phoenix, now);
    }

    private boolean hasVisibleTimer(TimerState state, long now) {
        return (showImmunity.get() && state.immunityEndsAt > now)
                || (showRecharge.get() && state.rechargeEndsAt > now);
    }

    public void renderPopTitle(GuiGraphicsExtractor graphics) {
        if (!enabled() || !titlePopups.get() || titleState == null
                || !VelreZaClient.services().context().get().dungeon()) {
            return;
        }
        long now = System.currentTimeMillis();
        String text;
        int color;
        // The title has two phases: for Phoenix with 4000 ms immunity, "Phoenix" shows for the
        // first 800 ms, then "Invincibility 3.2s" counts down, and once immunity ends titleState
        // is cleared so later frames return early.
        if (now <= popTitleUntil) {
            text = titleState.label;
            color = 0xFFFFFFFF;
        } else if (titleState.immunityEndsAt > now) {
            text = "Invincibility " + formatTenths(titleState.immunityEndsAt - now);
            color = 0xFFFFFFFF;
        } else {
            titleState = null;
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Moves the origin to the horizontal center at 36% of screen height and enlarges it, so
        // the text is drawn at 0,0.
        pose.translate(graphics.guiWidth() / 2.0F, graphics.guiHeight() * 0.36F);
        pose.scale(2.55F, 2.55F);
        // The finally block pops the matrix even if drawing throws, keeping the shared pose stack
        // balanced.
        try {
            graphics.centeredText(client.font, text, 0, 0, color);
        } finally {
            pose.popMatrix();
        }
    }

    @Override
    public boolean editorEnabled() {
        // The HUD editor offers this element only while at least one timer display is switched on.
        return showRecharge.get() || showImmunity.get();
    }

    @Override
    public String previewText() {
        return "Phoenix  Immunity 3.4s  Recharge 00:56";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editorPreview) {
        // The editor preview draws fixed sample lines instead of the live timers.
        if (editorPreview) {
            HudCardRenderer.lines(graphics, "MASK TIMER", List.of(
                    "Bonzo    Immunity 2.4s  •  Recharge 02:57",
                    "Spirit   Recharge 00:18",
                    "Phoenix  Immunity 3.4s  •  Recharge 00:56"
            ));
            return;
        }
        long now = System.currentTimeMillis();
        List<String> lines = new ArrayList<>(3);
        addLine(lines, bonzo, now);
        addLine(lines, spirit, now);
        addLine(lines, phoenix, now);
        // No card is drawn when no save has a shown timer.
        if (!lines.isEmpty()) HudCardRenderer.lines(graphics, "MASK TIMER", lines);
    }

    private void addLine(List<String> lines, TimerState state, long now) {
        if (!hasVisibleTimer(state, now)) return;
        StringBuilder value = new StringBuilder(state.label);
        if (showImmunity.get() && state.immunityEndsAt > now) {
            value.append("  Immunity ").append(formatTenths(state.immunityEndsAt - now));
        }
        if (showRecharge.get() && state.rechargeEndsAt > now) {
            // A separator is added only when an immunity part was appended, which shows up as the
            // builder being longer than the bare label.
            if (value.length() > state.label.length()) value.append("  •");
            value.append("  Recharge ").append(formatCountdown(state.rechargeEndsAt - now));
        }
        lines.add(value.toString());
    }

    private void clearTimers() {
        bonzo.clear();
        spirit.clear();
        phoenix.clear();
        titleState = null;
        popTitleUntil = 0L;
    }

    /**
     * Shows tenths of a second with a negative input clamped to zero, so 3400 ms becomes "3.4s".
     */
    private static String formatTenths(long millis) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0L, millis) / 1000.0);
    }

    private static String formatCountdown(long millis) {
        // Rounds up to whole seconds, so 17001 ms becomes 18 and "00:18", and 177000 ms becomes
        // 177 and "02:57".
        long total = Math.max(0L, (millis + 999L) / 1000L);
        if (total < 60L) return String.format(Locale.ROOT, "00:%02d", total);
        return String.format(Locale.ROOT, "%02d:%02d", total / 60L, total % 60L);
    }

    /**
     * Holds one save's state; a deadline of 0 means none, and lastPopMessageAt feeds the duplicate
     * check in pop.
     */
    private static final class TimerState {
        final String label;
        final String chatLabel;
        long immunityEndsAt;
        long rechargeEndsAt;
        long lastPopMessageAt;

        TimerState(String label, String chatLabel) {
            this.label = label;
            this.chatLabel = chatLabel;
        }

        void expire(long now) {
            if (immunityEndsAt <= now) immunityEndsAt = 0L;
            if (rechargeEndsAt <= now) rechargeEndsAt = 0L;
        }

        void clear() {
            immunityEndsAt = 0L;
            // Resetting lastPopMessageAt here keeps the first message after a reset from being
            // treated as a duplicate.
            rechargeEndsAt = 0L;
            lastPopMessageAt = 0L;
        }
    }
}
