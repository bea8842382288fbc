package com.velreza.diagnostics;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * INFO-logs every nametag rewrite that changes the text (via any route).
 * Deduplicated per distinct (route, before, after) so the same rewrite is
 * logged only once.
 */
public final class NameTagRewriteLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("VelreZa/NameTags");
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private NameTagRewriteLog() {}

    /** Logs before/after when the rewrite actually changed the text. */
    public static void changed(String route, Component original, Component rewritten) {
        if (original == null || rewritten == null) return;
        changed(route, original.getString(), rewritten.getString());
    }

    /** Logs before/after when the rewrite actually changed the text. */
    public static void changed(String route, String before, String after) {
        if (before == null || after == null || before.equals(after)) return;
        String key = route + "\u0000" + before + "\u0000" + after;
        if (LOGGED.add(key)) LOGGER.info("Custom-name rewrite via {}: '{}' -> '{}'", route, before, after);
    }
}
