/*
 * Shows client-only system chat lines, and sends queued party chat messages one at a time as "pc"
 * commands, paced by repeated calls to tick. queueParty cleans a message and appends it to a
 * bounded shared queue. tick drops expired entries, waits until the current connection has been
 * stable for a while, keeps a minimum gap between sends and sends the head. markTransportTransient
 * and a new connection object both push the stable-after time forward, and clearPartyQueue resets
 * the queue and all timing state. The queue is guarded by synchronizing on itself, while the
 * timing fields are plain statics.
 */
package com.velreza.skyblock.context;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-local Minecraft chat plus a conservative party chat scheduler.
 */
public final class ClientChatSender {
    private static final long PARTY_SEND_INTERVAL_MS = 850L;
    private static final long PARTY_MESSAGE_MAX_AGE_MS = 30_000L;
    private static final long TRANSFER_STABILITY_MS = 1_200L;
    private static final int MAX_QUEUE = 24;

    private static final ArrayDeque<QueuedPartyMessage> PARTY_QUEUE = new ArrayDeque<>();
    private static long lastPartySendAt;
    private static long transportStableAfter;
    private static Object connectionIdentity;

    private ClientChatSender() {
    }

    public static void showLocal(Minecraft client, String message) {
        if (client == null) return;
        String clean = clean(message, 240);
        if (clean.isBlank()) return;
        showLocal(client, Component.literal(clean));
    }

    public static void showLocal(Minecraft client, Component message) {
        if (client == null || message == null || message.getString().isBlank()) return;
        client.gui.getChat().addClientSystemMessage(message);
    }

    public static void queueParty(String message) {
        String clean = clean(message, 220);
        if (clean.isBlank()) return;

        long now = System.currentTimeMillis();
        synchronized (PARTY_QUEUE) {
            purgeExpired(now);
            // At capacity the oldest message is dropped, so a burst of 30 messages keeps only the
            // last 24.
            if (PARTY_QUEUE.size() >= MAX_QUEUE) PARTY_QUEUE.removeFirst();
            PARTY_QUEUE.addLast(new QueuedPartyMessage(clean, now));
        }
    }

    public static void tick(Minecraft client) {
        long now = System.currentTimeMillis();
        synchronized (PARTY_QUEUE) {
            purgeExpired(now);
        }

        if (client == null || client.player == null || client.getConnection() == null) {
            markTransportTransient();
            return;
        }

        Object connection = client.getConnection();
        // A different connection object resets the send gap but holds sending for
        // TRANSFER_STABILITY_MS; a change seen at 10,000 ms allows no send before 11,200 ms.
        if (connectionIdentity != connection) {
            connectionIdentity = connection;
            lastPartySendAt = 0L;
            transportStableAfter = Math.max(transportStableAfter, now + TRANSFER_STABILITY_MS);
        }

        if (now < transportStableAfter) return;
        if (now - lastPartySendAt < PARTY_SEND_INTERVAL_MS) return;

        QueuedPartyMessage next;
        synchronized (PARTY_QUEUE) {
            next = PARTY_QUEUE.pollFirst();
        }
        if (next == null) return;
        if (now - next.enqueuedAtMillis() > PARTY_MESSAGE_MAX_AGE_MS) return;

        try {
            client.getConnection().sendCommand("pc " + next.message());
            lastPartySendAt = now;
        } catch (RuntimeException ignored) {
            synchronized (PARTY_QUEUE) {
                PARTY_QUEUE.addFirst(next);
            }
            lastPartySendAt = now;
        }
    }

    public static void markTransportTransient() {
        long holdUntil = System.currentTimeMillis() + TRANSFER_STABILITY_MS;
        // Only ever extends the hold and never shortens an existing later one.
        if (holdUntil > transportStableAfter) transportStableAfter = holdUntil;
    }

    public static void clearPartyQueue() {
        synchronized (PARTY_QUEUE) {
            PARTY_QUEUE.clear();
        }
        connectionIdentity = null;
        lastPartySendAt = 0L;
        transportStableAfter = 0L;
    }

    /**
     * Messages are appended in arrival order, so the oldest sit at the head and the loop stops at
     * the first one still fresh; callers hold the queue lock.
     */
    private static void purgeExpired(long now) {
        while (!PARTY_QUEUE.isEmpty()
                && now - PARTY_QUEUE.peekFirst().enqueuedAtMillis() > PARTY_MESSAGE_MAX_AGE_MS) {
            PARTY_QUEUE.removeFirst();
        }
    }

    /**
     * Line breaks become spaces so the text stays on one chat line, then it is trimmed and cut to
     * maxLength characters, for example 250 characters down to 240 for local messages.
     */
    private static String clean(String message, int maxLength) {
        if (message == null) return "";
        String clean = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() > maxLength) clean = clean.substring(0, maxLength);
        return clean;
    }

    private record QueuedPartyMessage(String message, long enqueuedAtMillis) {
    }
}
