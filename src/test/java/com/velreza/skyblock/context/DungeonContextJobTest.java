package com.velreza.skyblock.context;

import static com.velreza.DungeonInput.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.velreza.DungeonInput;
import com.velreza.TestHost;
import com.velreza.VelreZaClient;
import com.velreza.skyblock.parsing.DungeonContextParser;
import com.velreza.skyblock.parsing.DungeonScoreCalculator;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

/** Job 28: the dungeon context read from the sidebar, the tab list, chat and the mayor. */
class DungeonContextJobTest {
    /**
     * An election body naming Paul with the EZPZ perk. The tests change the status or the success
     * flag to check that a mayor is rejected.
     */
    private static final String PAUL_EZPZ = """
            {"success":true,"lastUpdated":1752480000000,"mayor":{"key":"ezpz","name":"Paul",
             "perks":[{"name":"Marauder","description":"Dungeon reward chests are 20% cheaper."},
                      {"name":"EZPZ","description":"Gain 10 bonus score on dungeon runs."}]}}""";

    @Test
    void job28_contextReadsFloorStatsAndPhaseFromSidebarTabAndChat() {
        Minecraft client = TestHost.start();
        DungeonInput.sidebar(client, "F7", 312, 45);
        // 12 rooms, secrets 41.5%, 3 crypts, 1 death. The puzzle rows marked with a cross and with
        // a star both count as failed, giving 2.
        DungeonInput.tab(client, 12, "41.5%", 3, 1, "Three Weirdos: [\u2714]", "Ice Path: [\u2716]", "Quiz: [\u2726]");
        client.tick();
        SkyBlockContext context = VelreZaClient.services().context().get();
        assertTrue(context.dungeon() && context.skyBlock());
        assertEquals(DungeonFloor.F7, context.floor());
        assertEquals(DungeonPhase.CLEAR, context.phase());
        assertEquals(312L, context.elapsedSeconds());
        assertEquals(45, context.clearedPercent());
        assertEquals("41.5%", context.secrets());
        assertEquals(3, context.crypts());
        assertEquals(1, context.deaths());
        assertEquals(2, context.failedPuzzles());
        assertEquals(12, context.completedRooms());
        // The Cleared line carries no score here, so the score can only be estimated.
        assertEquals(DungeonScoreSource.ESTIMATED, context.scoreSource());
        assertTrue(context.score() > 0, "estimated score " + context.score());

        // The Watcher's line starts BLOOD, Maxor's starts BOSS and the floor header marks
        // COMPLETE.
        chat(client, "[BOSS] The Watcher: Things feel a little more roomy now, eh?");
        client.tick();
        assertEquals(DungeonPhase.BLOOD, VelreZaClient.services().context().get().phase());
        chat(client, "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!");
        client.tick();
        assertEquals(DungeonPhase.BOSS, VelreZaClient.services().context().get().phase());
        chat(client, "                         The Catacombs - Floor VII");
        client.tick();
        assertEquals(DungeonPhase.COMPLETE, VelreZaClient.services().context().get().phase());
    }

    @Test
    void tabEntriesComeBackInTabOrderWithTeamDecoratedNames() {
        Minecraft client = TestHost.start();
        ClientPacketListener connection = client.getConnection();
        connection.addPlayerInfo(teamed("Steve", "b_party", "[MVP+] ", " \u2672"));
        connection.addPlayerInfo(shown("Secrets Found: 41.5%", 5));
        connection.addPlayerInfo(teamed("bob", "a_party", "[VIP] ", ""));
        PlayerInfo unlisted = shown("Not shown", 9);
        // Unlisted entries are left out of tabLines.
        unlisted.setListed(false);
        connection.addPlayerInfo(unlisted);
        connection.addPlayerInfo(teamed("Alex", "a_party", "[VIP] ", ""));
        connection.addPlayerInfo(shown("Party (3)", 10));
        client.tick();
        // Order 10, then 5, then order 0 by team name ("" for the local player) and profile name.
        assertEquals(List.of("Party (3)", "Secrets Found: 41.5%", "Tester", "[VIP] Alex", "[VIP] bob", "[MVP+] Steve \u2672"),
                VelreZaClient.services().context().get().tabLines());
    }

    @Test
    void servedPaulEzpzRaisesEstimatedScoreByTheBonus() throws Exception {
        Minecraft client = TestHost.start();
        DungeonInput.perfectRun(client, "F7");
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = election(new AtomicInteger(200), new AtomicReference<>(PAUL_EZPZ), new AtomicInteger(), release);
        // The old value is restored in finally so other tests see the property unchanged.
        String shared = System.getProperty(MayorService.API_BASE_PROPERTY);
        System.setProperty(MayorService.API_BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            SkyBlockContextService service = new SkyBlockContextService();
            service.tick(client); // starts the fetch, which the server holds back for now
            // While the fetch is held, the perfect F7 run scores 307 with no mayor. After EZPZ it
            // scores 307 + 10 = 317.
            assertEquals(307, service.get().score());
            assertEquals("", service.get().mayor());
            release.countDown();
            long end = System.currentTimeMillis() + 5_000;
            while (!service.get().paulEzpz() && System.currentTimeMillis() < end) {
                DungeonInput.sleep(20);
                service.tick(client);
            }
            assertEquals("Paul", service.get().mayor());
            assertEquals(317, service.get().score());
            // The mayor bonus keeps the score estimated, not exact.
            assertEquals(DungeonScoreSource.ESTIMATED, service.get().scoreSource());
        } finally {
            release.countDown();
            System.setProperty(MayorService.API_BASE_PROPERTY, shared);
            server.stop(0);
        }
    }

    @Test
    void failedElectionFetchLeavesTheMayorUnknown() throws Exception {
        TestHost.start();
        AtomicInteger status = new AtomicInteger(200);
        AtomicReference<String> body = new AtomicReference<>(PAUL_EZPZ);
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = election(status, body, hits, new CountDownLatch(0));
        String shared = System.getProperty(MayorService.API_BASE_PROPERTY);
        System.setProperty(MayorService.API_BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // tick(false) means off Hypixel, so no request may reach the server.
            new MayorService().tick(false);
            // Gives any stray request time to arrive before hits is checked.
            DungeonInput.sleep(100);
            assertEquals(0, hits.get(), "no fetch off Hypixel");
            // A server error, then a document that says it failed, each to a fresh service: both
            // bodies name Paul, and neither is taken.
            for (int code : new int[] {500, 200}) {
                status.set(code);
                // A 500 with a valid body, then a 200 whose body reports success false.
                body.set(code == 500 ? PAUL_EZPZ : PAUL_EZPZ.replace("\"success\":true", "\"success\":false"));
                // A fresh service each time, so an earlier answer cannot carry over.
                MayorService mayor = new MayorService();
                int before = hits.get();
                tickUntil(mayor, () -> hits.get() > before);
                // Gives the response time to be handled before the mayor is read.
                DungeonInput.sleep(200);
                assertEquals(MayorService.Snapshot.UNKNOWN, mayor.get());
            }
        } finally {
            System.setProperty(MayorService.API_BASE_PROPERTY, shared);
            server.stop(0);
        }
    }

    @Test
    void scoreFormulaRules() {
        // F7, 1 death, 1 failed puzzle, 20 of 25 rooms with blood cleared (one more expected),
        // 50% of 100% secrets, 6 crypts (5 count), mimic, 15:00 against a 14:00 limit:
        // skill 20+55, explore 50+20, speed 97, bonus 5+2.
        assertEquals(249, DungeonScoreCalculator.calculate(DungeonFloor.F7, 1, 1, 20, 25, 80, 50.0, 6,
                true, false, false, 900L, false, true, false));
        // Setting the flag after the run time adds 10, from 249 to 259.
        assertEquals(259, DungeonScoreCalculator.calculate(DungeonFloor.F7, 1, 1, 20, 25, 80, 50.0, 6,
                true, false, false, 900L, true, true, false));
        // Penalties never take skill below 20.
        assertEquals(194, DungeonScoreCalculator.calculate(DungeonFloor.F7, 50, 1, 20, 25, 80, 50.0, 6,
                true, false, false, 900L, false, true, false));
        // Unknown floor or no completed room: no estimate.
        assertEquals(-1, DungeonScoreCalculator.calculate(DungeonFloor.UNKNOWN, 0, 0, 20, 25, 80, 50.0, 0,
                false, false, false, 60L, false, false, false));
        assertEquals(-1, DungeonScoreCalculator.calculate(DungeonFloor.F7, 0, 0, 0, 25, 0, 0.0, 0,
                false, false, false, 60L, false, false, false));
        // Without a room count the cleared percentage is the room ratio: 80% cleared, 50% secrets,
        // 3 crypts, 10:00 on F7 gives skill 20+64, explore 48+20, speed 100, bonus 3.
        assertEquals(255, DungeonScoreCalculator.calculate(DungeonFloor.F7, 0, 0, 80, 50.0, 3, false, 600L, false));
    }

    @Test
    void parserRules() {
        DungeonContextParser parser = new DungeonContextParser();
        List<String> tab = List.of("Dungeon: Catacombs", "Secrets Found: 41.5%", "Crypts: 3", "Deaths: (1)");
        // The Dungeon Hub rules out a run even with run stats still in the tab list.
        SkyBlockContext hub = parser.parse(true, List.of("SKYBLOCK", "\u23e3 Dungeon Hub", "Purse: 1,204,332"), tab);
        assertFalse(hub.dungeon());
        assertTrue(hub.skyBlock());
        assertEquals(DungeonFloor.UNKNOWN, hub.floor());
        assertEquals(-1, hub.score());
        // Off Hypixel nothing is SkyBlock.
        SkyBlockContext elsewhere = parser.parse(false, List.of("\u23e3 The Catacombs (M7)", "Time Elapsed: 12:05"), tab);
        assertFalse(elsewhere.dungeon() || elsewhere.skyBlock());
        // A score shown in the Cleared line is exact; the clock form of the run time is read too.
        SkyBlockContext exact = parser.parse(true, List.of("\u23e3 The Catacombs (M7)", "Time Elapsed: 12:05", "Cleared: 83% (271)"), tab);
        assertEquals(DungeonFloor.M7, exact.floor());
        // 12:05 is 12 × 60 + 5 = 725 seconds.
        assertEquals(725L, exact.elapsedSeconds());
        assertEquals(83, exact.clearedPercent());
        // The number in brackets after the percentage is taken as the exact score.
        assertEquals(271, exact.score());
        assertEquals(DungeonScoreSource.EXACT, exact.scoreSource());
        // Fewer puzzle rows than announced: the failure count is unknown, not too low.
        SkyBlockContext cut = parser.parse(true, List.of("\u23e3 The Catacombs (F5)", "Cleared: 20%"),
                List.of("Puzzles: (3)", "Ice Path: [\u2716]", "Quiz: [\u2714]"));
        assertEquals(-1, cut.failedPuzzles());
        assertEquals(-1, cut.score());
        assertEquals(DungeonScoreSource.UNKNOWN, cut.scoreSource());
    }

    private static PlayerInfo shown(String text, int order) {
        PlayerInfo info = new PlayerInfo(new GameProfile(UUID.randomUUID(), "!" + order));
        info.setTabListDisplayName(Component.literal(text));
        info.setTabListOrder(order);
        return info;
    }

    private static PlayerInfo teamed(String name, String teamName, String prefix, String suffix) {
        PlayerTeam team = new PlayerTeam(teamName);
        team.setPlayerPrefix(Component.literal(prefix));
        team.setPlayerSuffix(Component.literal(suffix));
        PlayerInfo info = new PlayerInfo(new GameProfile(UUID.randomUUID(), name));
        // The team supplies the prefix and suffix drawn around the name, and its name sets the
        // order among order-0 entries.
        info.setTeam(team);
        return info;
    }

    private static void tickUntil(MayorService mayor, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean()) {
            // Fails after 5 s instead of looping forever.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // tick(true) means on Hypixel, the only case that fetches.
            mayor.tick(true);
            DungeonInput.sleep(10);
        }
    }

    /** Serves the election resource on 127.0.0.1, each answer held until the latch opens. */
    private static HttpServer election(AtomicInteger status, AtomicReference<String> body, AtomicInteger hits,
            CountDownLatch release) throws Exception {
        // Port 0 takes any free port, which the tests read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/resources/skyblock/election", exchange -> {
            // Counted before the hold, so hits rises as soon as a request arrives.
            hits.incrementAndGet();
            try {
                // Waits at most 10 s for the latch. A latch of count 0 lets the answer go at once.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the answer is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status.get(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
