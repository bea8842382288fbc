/*
 * Builds a one-line HUD card showing FPS, heap use and latency. tick runs on the game thread and
 * chooses the latency. Off Hypixel it uses the tab-list value. On Hypixel it uses the tab value
 * when it is at least 3 ms, and otherwise the last TCP connect probe result. Probes run on one
 * shared daemon thread that writes measuredPing and clears probeInFlight, both volatile, and later
 * ticks read them. A change of server address discards the old measurement and allows an immediate
 * probe.
 */
package com.velreza.modules.general;

import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Performance HUD.
 *
 * <p>Latency normally comes from the player's tab-list row ({@code PlayerInfo.getLatency()}). On
 * Hypixel, when that value is below 3 ms, the module instead runs a low-frequency TCP connect probe
 * to the current server address on a background thread, so the game thread never waits on the
 * network.</p>
 */
public final class PerformanceHudModule extends ArowosModule implements ArowosHudElement {
    /**
     * Counted from when a probe is scheduled, not from when it finishes.
     */
    private static final long PROBE_INTERVAL_MS = 10_000L;
    private static final int PROBE_TIMEOUT_MS = 1_500;
    /**
     * A single static worker thread; as a daemon it does not keep the JVM running at exit.
     */
    private static final ExecutorService PING_PROBE = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "VelreZa-PingProbe");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Value shown by render; written only by tick, with -1 meaning unknown.
     */
    private int ping = -1;
    private volatile int measuredPing = -1;
    /**
     * Set on the game thread before submitting and cleared by the worker, so at most one probe is
     * pending at a time.
     */
    private volatile boolean probeInFlight;
    /**
     * Wall-clock milliseconds; 0 lets the next eligible tick probe at once.
     */
    private long nextProbeAt;
    private String probeAddress = "";

    public PerformanceHudModule() {
        super(new ModuleMetadata("performance_hud", "Performance HUD", "Display FPS, Java heap use and network latency. On Hypixel, a nonblocking client RTT probe replaces the broken 1 ms tab value when necessary.", ModuleCategory.GENERAL, false, List.of("fps", "memory", "ping", "latency", "performance")));
    }

    @Override
    public void tick(Minecraft mc) {
        int tabPing = readTabLatency(mc);

        // Outside Hypixel, keep Minecraft's own tab-list latency and make no connection attempts.
        if (!isHypixel(mc)) {
            ping = tabPing;
            measuredPing = -1;
            // Clearing the address makes a later return to Hypixel count as an address change.
            probeAddress = "";
            return;
        }

        ServerData server = mc.getCurrentServer();
        // A missing server or ip gives "", which scheduleProbe refuses, so ping stays on the tab
        // value.
        String address = server == null || server.ip == null ? "" : server.ip.trim();
        if (!address.equalsIgnoreCase(probeAddress)) {
            probeAddress = address;
            measuredPing = -1;
            nextProbeAt = 0L;
        }

        // Tab values 0, 1 and 2, and -1 when there is no row, all fall through to probing; for
        // example, 45 is shown directly while 1 triggers a probe.
        if (tabPing >= 3) {
            ping = tabPing;
            return;
        }

        scheduleProbe(address);
        // Until a probe succeeds, the unreliable tab value (possibly -1, shown as "?") is
        // displayed.
        ping = measuredPing >= 0 ? measuredPing : tabPing;
    }

    @Override public boolean visible() { return enabled(); }
    @Override public String previewText() { return "144 FPS  •  38% MEM  •  22ms"; }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean preview) {
        HudCardRenderer.compact(graphics, preview ? previewText() : text(Minecraft.getInstance()));
    }

    private String text(Minecraft mc) {
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        // Example: 512 MiB used of a 2048 MiB limit gives 25; when the JVM reports no limit,
        // maxMemory is Long.MAX_VALUE and this rounds to 0.
        int memoryPercent = (int) (100.0 * used / Math.max(1L, max));
        return mc.getFps() + " FPS  •  " + memoryPercent + "% MEM  •  " + (ping < 0 ? "?" : ping) + "ms";
    }

    private int readTabLatency(Minecraft mc) {
        if (mc.player == null) { return -1; }
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) { return -1; }
        PlayerInfo info = connection.getPlayerInfo(mc.player.getUUID());
        // Negative latency clamps to 0 and a missing row gives -1, both below the probe threshold.
        return info == null ? -1 : Math.max(0, info.getLatency());
    }

    private void scheduleProbe(String rawAddress) {
        long now = System.currentTimeMillis();
        if (rawAddress == null || rawAddress.isBlank() || probeInFlight || now < nextProbeAt) {
            return;
        }
        // Advanced before parsing, so an address that fails to parse also waits the full interval
        // before another attempt.
        nextProbeAt = now + PROBE_INTERVAL_MS;
        HostPort target = HostPort.parse(rawAddress);
        if (target.host.isBlank()) {
            return;
        }

        probeInFlight = true;
        PING_PROBE.execute(() -> {
            try (Socket socket = new Socket()) {
                // The timed span includes constructing the InetSocketAddress, which resolves the
                // host name, and the connect; 22.6 ms rounds to 23, and anything under 0.5 ms is
                // raised to 1.
                long start = System.nanoTime();
                socket.connect(new InetSocketAddress(target.host, target.port), PROBE_TIMEOUT_MS);
                long elapsedNanos = System.nanoTime() - start;
                measuredPing = Math.max(1, (int) Math.round(elapsedNanos / 1_000_000.0));
            } catch (Exception ignored) {
                // Leave the last successful measurement or the tab fallback in place.
            } finally {
                // Runs on failure too, so a timeout or refused connection still frees the slot.
                probeInFlight = false;
            }
        });
    }

    private boolean isHypixel(Minecraft mc) {
        ServerData data = mc == null ? null : mc.getCurrentServer();
        if (data == null || data.ip == null) { return false; }
        String host = data.ip.toLowerCase(Locale.ROOT);
        return host.contains("hypixel.net") || host.contains("hypixel.io");
    }

    private record HostPort(String host, int port) {
        static HostPort parse(String raw) {
            String value = raw == null ? "" : raw.trim();
            // Bracketed form: "[::1]:25570" gives host "::1" and port 25570, while "[::1]" keeps
            // 25565.
            if (value.startsWith("[") && value.contains("]")) {
                int close = value.indexOf(']');
                String host = value.substring(1, close);
                int port = 25565;
                if (close + 2 < value.length() && value.charAt(close + 1) == ':') {
                    port = parsePort(value.substring(close + 2), 25565);
                }
                return new HostPort(host, port);
            }

            int colon = value.lastIndexOf(':');
            // Only a single colon after position 0 splits host and port: "localhost:25566" splits,
            // but an unbracketed IPv6 literal stays whole with port 25565.
            if (colon > 0 && value.indexOf(':') == colon) {
                return new HostPort(value.substring(0, colon), parsePort(value.substring(colon + 1), 25565));
            }
            return new HostPort(value, 25565);
        }

        private static int parsePort(String raw, int fallback) {
            try {
                int value = Integer.parseInt(raw.trim());
                // Out-of-range or non-numeric text falls back, so "70000" and "abc" both give
                // 25565.
                return value >= 1 && value <= 65535 ? value : fallback;
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }
    }
}
