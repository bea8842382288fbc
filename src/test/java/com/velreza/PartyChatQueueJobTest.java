package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.skyblock.context.ClientChatSender;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

/**
 * Job 44: party messages go out as {@code /pc} commands, one at a time and spaced, and none carry
 * over to the next connection or outlive their expiry.
 */
class PartyChatQueueJobTest {
    @Test
    void job44_partyMessagesAreSentSpacedAndDroppedOnDisconnectOrExpiry() throws ReflectiveOperationException {
        TestHost.start();
        // Queued on a connection that the next start() drops, so it must never be sent.
        ClientChatSender.queueParty("left behind");
        Minecraft client = TestHost.start();
        List<String> sent = client.getConnection().sentCommands;
        // A message queued 31 s ago has expired (the limit is 30 s).
        enqueueAged("too old", 31_000L);
        // The newline is sent as a space: pc first line.
        ClientChatSender.queueParty("first\nline");
        ClientChatSender.queueParty("second");

        long[] firstSendTick = new long[1];
        assertTrue(DungeonInput.tickUntil(client, 4000, () -> {
            // Holds the time of the last poll that still found nothing sent.
            if (sent.isEmpty()) firstSendTick[0] = System.currentTimeMillis();
            return !sent.isEmpty();
        }));
        assertEquals(List.of("pc first line"), sent);
        assertTrue(DungeonInput.tickUntil(client, 3000, () -> sent.size() >= 2));
        assertTrue(System.currentTimeMillis() - firstSendTick[0] >= 850, "the second message waits out the 850 ms gap");
        // One more tick confirms that neither expired nor carried-over messages follow.
        client.tick();
        assertEquals(List.of("pc first line", "pc second"), sent);
    }

    /** Puts a message at the head of the queue as if it had been queued that long ago. */
    @SuppressWarnings("unchecked")
    private static void enqueueAged(String message, long ageMillis) throws ReflectiveOperationException {
        // Reads the private PARTY_QUEUE field by name, so a rename breaks this test, not the
        // sender.
        Field queueField = ClientChatSender.class.getDeclaredField("PARTY_QUEUE");
        queueField.setAccessible(true);
        // The nested QueuedPartyMessage must keep a (String, long) constructor.
        Class<?> entry = Class.forName(ClientChatSender.class.getName() + "$QueuedPartyMessage", true, ClientChatSender.class.getClassLoader());
        Constructor<?> constructor = entry.getDeclaredConstructor(String.class, long.class);
        constructor.setAccessible(true);
        ArrayDeque<Object> queue = (ArrayDeque<Object>) queueField.get(null);
        // Holds the queue's monitor while adding, since ArrayDeque is not thread-safe.
        synchronized (queue) {
            // The timestamp is backdated by ageMillis.
            queue.addFirst(constructor.newInstance(message, System.currentTimeMillis() - ageMillis));
        }
    }
}
