/*
 * Writes text files in the background on one minimum-priority daemon thread, keeping at most one
 * pending content supplier per absolute path. submit replaces that supplier and schedules a drain
 * only when none is already scheduled. The drain calls the supplier on the IO thread, writes to a
 * sibling temp file and moves it over the target, repeating until no newer supplier has arrived.
 * The shared map and per-entry monitor let a submit that races with a finishing drain start a
 * fresh entry instead of being lost.
 */
package com.velreza.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Serialises all file writes of the mod on a single low-priority daemon
 * thread; writes go to a temporary file that is then moved over the target.
 */
public final class AsyncFileWriter {

    private static final ExecutorService IO =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "VelreZa-IO");
            // As a daemon, this thread does not keep the JVM running at exit.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

    private static final ConcurrentHashMap<Path, Pending> PENDING =
        new ConcurrentHashMap<>();

    private AsyncFileWriter() {}

    /** Coalesces rapid saves and never allows an older snapshot to overwrite a newer one. */
    public static void submit(Path file, Supplier<String> contentProvider) {
        if (file == null || contentProvider == null) return;
        // Normalizing the absolute path makes different spellings of one file share a single
        // entry.
        Path key = file.toAbsolutePath().normalize();
        while (true) {
            Pending pending = PENDING.computeIfAbsent(key, ignored -> new Pending());
            synchronized (pending) {
                if (PENDING.get(key) != pending) continue; // the previous task has completed.
                // Overwriting discards any supplier not yet run, so several quick saves cost one
                // write with the newest supplier, which is called only when that write starts.
                pending.latest = contentProvider;
                if (!pending.scheduled) {
                    pending.scheduled = true;
                    IO.execute(() -> drain(key, pending));
                }
                return;
            }
        }
    }

    private static void drain(Path file, Pending pending) {
        while (true) {
            Supplier<String> nextContent;
            synchronized (pending) {
                nextContent = pending.latest;
                pending.latest = null;
                // Clearing scheduled and removing the entry happen under the lock submit takes, so
                // a racing submit either sees this entry still scheduled or finds it removed and
                // creates another.
                if (nextContent == null) {
                    pending.scheduled = false;
                    PENDING.remove(file, pending); // only remove when no new submit re-added it.
                    return;
                }
            }
            try {
                // The supplier runs and the file is written outside the lock, so submit never
                // waits on disk I/O.
                writeAtomically(file, nextContent.get());
            } catch (Exception e) {
                // A failure is logged and the loop moves on to any newer content rather than
                // retrying this one.
                System.err.println("[VelreZa] Background save failed: "
                    + file.getFileName());
            }
        }
    }

    private static void writeAtomically(Path file, String content) throws Exception {
        if (content == null) return;
        Files.createDirectories(file.getParent());
        // E.g. config.json is staged as config.json.tmp in the same directory, so the move stays
        // on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            Files.move(tmp, file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException fallback) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static final class Pending {
        Supplier<String> latest;
        boolean scheduled;
    }
}
