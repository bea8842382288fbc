package com.velreza.modules.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.velreza.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Downtime high score kept across starts (job 11) and the inventory image atlas (job 22). */
class MiscStoresTest {
    @Test
    void job11_beatenHighScoreIsReportedAndReadBackAfterRestart() throws Exception {
        TestHost.start();
        Path file = TestHost.CONFIG_DIR.resolve("velreza/downtime-score.json");
        DowntimeScoreStore store = new DowntimeScoreStore();
        // Seven above whatever is already stored, so the test holds no matter what an earlier run
        // left in the file.
        int best = store.highScore() + 7;
        assertTrue(store.record(best), "a game above the high score is a new high score");
        assertEquals(best, store.highScore());
        long deadline = System.currentTimeMillis() + 10_000;
        // Whitespace is stripped so the JSON layout does not matter. This polls for up to 10 s
        // because the file may be written after record returns.
        while (!Files.exists(file) || !Files.readString(file).replaceAll("\\s", "").contains("\"highScore\":" + best)) {
            assertTrue(System.currentTimeMillis() < deadline, "high score not saved");
            Thread.sleep(20);
        }

        // A new store has only the saved file to read from.
        DowntimeScoreStore restarted = new DowntimeScoreStore();
        assertEquals(best, restarted.highScore());
        assertFalse(restarted.record(best - 3), "a game below is not");
        assertFalse(restarted.record(best), "nor a tie");
        assertEquals(best, new DowntimeScoreStore().highScore());

        // Truncated JSON must read as a high score of 0 rather than throw.
        Files.writeString(file, "{\"highScore\": ");
        assertEquals(0, new DowntimeScoreStore().highScore(), "a broken file means no high score");
    }

    @Test
    void inventoryImage_largePngIsScaledIntoSquareAtlas_unreadableFileGivesNull(@TempDir Path dir) throws Exception {
        TestHost.start();
        BufferedImage wide = new BufferedImage(3000, 1200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D paint = wide.createGraphics();
        paint.setColor(new java.awt.Color(0xFF2040));
        paint.fillRect(0, 0, 3000, 1200);
        paint.dispose();
        Path png = dir.resolve("wide.png");
        ImageIO.write(wide, "png", png.toFile());

        // 3000x1200 fitted into 1024: the width becomes 1024 and the height 1200 × 1024 / 3000 =
        // 409.6, rounded to 410, placed at the top left.
        InventoryImageNormalizer.NormalizedImage image = InventoryImageNormalizer.load(png, 1024);
        assertEquals(3000, image.sourceWidth());
        assertEquals(1200, image.sourceHeight());
        assertEquals(1024, image.textureSide());
        assertEquals(1024, image.atlas().getWidth());
        assertEquals(1024, image.atlas().getHeight());
        assertEquals(0, image.contentX());
        assertEquals(0, image.contentY());
        assertEquals(1024, image.contentWidth());
        assertEquals(410, image.contentHeight());
        // TYPE_INT_RGB has no alpha channel, so the color reads back as opaque 0xFFFF2040.
        assertEquals(0xFFFF2040, image.atlas().getRGB(500, 200), "the picture fills the content rectangle");
        // Row 800 lies below the 410-row content, and its alpha byte is 0.
        assertEquals(0, image.atlas().getRGB(500, 800) >>> 24, "the rest of the atlas is transparent");

        Path text = dir.resolve("notes.png");
        Files.writeString(text, "not an image");
        assertNull(InventoryImageNormalizer.load(text, 1024));
    }
}
