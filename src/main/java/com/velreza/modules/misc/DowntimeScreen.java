/*
 * Runs a Flappy-Bird-style game whose physics advance from render calls, measured in real elapsed
 * nanoseconds rather than ticks. Each frame moves the bird and pipes, awards points for passed
 * pipes, and recycles pipes so four always exist. It then checks the ceiling, the floor and pipe
 * collisions. The game goes from waiting to running to over. A flap starts or restarts a run, and
 * death reports the score to the shared store once.
 */
package com.velreza.modules.misc;

import com.velreza.gui.UiRender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class DowntimeScreen extends Screen {
    private static final int BIRD_SIZE = 14;
    private static final int PIPE_W = 38;
    private static final int PIPE_SPACING = 132;
    /**
     * Speeds are in pixels per second (gravity in pixels per second squared); y grows downward, so
     * the negative flap velocity lifts the bird.
     */
    private static final double GRAVITY = 168.0;
    private static final double FLAP_VELOCITY = -118.0;
    private static final double PIPE_SPEED = 56.0;
    /**
     * Caps one step at 50 ms so a long stall cannot move the bird or pipes far enough to skip a
     * collision.
     */
    private static final double MAX_FRAME_SECONDS = 0.05;

    private final DowntimeScoreStore scores;
    private final Random random = new Random();
    private final List<Pipe> pipes = new ArrayList<>();
    private double birdY;
    private double velocity;
    private int score;
    private boolean started;
    private boolean gameOver;
    private boolean newHighScore;
    private long lastFrameNanos;

    public DowntimeScreen(DowntimeScoreStore scores) {
        super(Component.literal("Downtime"));
        this.scores = scores;
    }

    @Override
    protected void init() {
        // Resetting here lays the bird and pipes out for the current width and height.
        resetGame();
    }

    private void resetGame() {
        pipes.clear();
        // Starts the bird at 46% of the height, at least 50 px down, e.g. a height of 240 gives
        // 110.4.
        birdY = Math.max(50, height * 0.46);
        velocity = 0.0;
        score = 0;
        started = false;
        gameOver = false;
        newHighScore = false;
        lastFrameNanos = System.nanoTime();
        // The first pipe starts 60 px past the right edge; with width 400 the pipes sit at 460,
        // 592, 724 and 856.
        int firstX = width + 60;
        for (int i = 0; i < 4; i++) pipes.add(newPipe(firstX + i * PIPE_SPACING));
    }

    @Override
    public void tick() {
        super.tick();
    }

    private void advanceFrame() {
        long now = System.nanoTime();
        // While waiting or after death the clock is kept current, so the first running frame does
        // not get the idle time as its delta.
        if (!started || gameOver) {
            lastFrameNanos = now;
            return;
        }
        double dt = (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        // A zero or negative interval (same nanoTime reading) skips the step.
        if (dt <= 0.0) return;
        dt = Math.min(dt, MAX_FRAME_SECONDS);

        // Velocity is updated before position; at dt 0.016 right after a flap, velocity goes from
        // -118 to about -115.3 and the bird rises about 1.84 px.
        velocity += GRAVITY * dt;
        birdY += velocity * dt;
        for (Pipe pipe : pipes) pipe.x -= PIPE_SPEED * dt;
        for (Pipe pipe : pipes) {
            // A pipe scores once, when its right edge passes the bird's left edge; the counted
            // flag stops it scoring again.
            if (!pipe.counted && pipe.x + PIPE_W < birdX()) {
                pipe.counted = true;
                score++;
            }
        }
        // Pipes are dropped once fully 8 px past the left edge.
        Iterator<Pipe> iterator = pipes.iterator();
        while (iterator.hasNext()) if (iterator.next().x + PIPE_W < -8) iterator.remove();
        while (pipes.size() < 4) {
            // Replacements are appended one spacing after the last pipe, keeping the 132 px
            // rhythm; an empty list restarts just off the right edge.
            double x = pipes.isEmpty() ? width + 40 : pipes.get(pipes.size() - 1).x + PIPE_SPACING;
            pipes.add(newPipe(x));
        }
        // The play area runs from y 34 down to 24 px above the bottom; leaving it or hitting a
        // pipe ends the run.
        if (birdY < 34 || birdY + BIRD_SIZE > height - 24 || collides()) die();
    }

    private Pipe newPipe(double x) {
        int marginTop = 52;
        int marginBottom = 42;
        // For height 240: usable is 146 and the gap becomes 82, so the gap centre is chosen
        // between 109 and 141. If the range is empty, the centre falls back to mid-screen.
        int usable = Math.max(130, height - marginTop - marginBottom);
        int gap = Math.max(82, Math.min(112, usable / 3));
        int minCenter = marginTop + gap / 2 + 16;
        int maxCenter = height - marginBottom - gap / 2 - 16;
        int center = maxCenter <= minCenter ? height / 2 : minCenter + random.nextInt(maxCenter - minCenter + 1);
        return new Pipe(x, center - gap / 2, center + gap / 2);
    }

    private boolean collides() {
        double bx1 = birdX();
        double by1 = birdY;
        double bx2 = bx1 + BIRD_SIZE;
        double by2 = by1 + BIRD_SIZE;
        for (Pipe pipe : pipes) {
            double px1 = pipe.x;
            double px2 = pipe.x + PIPE_W;
            // Boxes that do not overlap horizontally cannot collide; touching edges do not count.
            if (bx2 <= px1 || bx1 >= px2) continue;
            // Overlapping horizontally: hit unless the bird is fully inside the gap.
            if (by1 < pipe.gapTop || by2 > pipe.gapBottom) return true;
        }
        return false;
    }

    private void die() {
        // Guard so the score is recorded only once per run.
        if (gameOver) return;
        gameOver = true;
        // The store's boolean result picks which game-over title is shown.
        newHighScore = scores.record(score);
    }

    /**
     * The bird stays at a quarter of the width, but never left of x 58.
     */
    private int birdX() { return Math.max(58, width / 4); }

    private void flap() {
        // Flapping after death restarts and starts the new run in one key press.
        if (gameOver) {
            resetGame();
            started = true;
        } else {
            started = true;
        }
        // Velocity is set, not added, so each flap gives the same lift however fast the bird is
        // falling.
        velocity = FLAP_VELOCITY;
        lastFrameNanos = System.nanoTime();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) { onClose(); return true; }
        // W, the up key and the selection key all count as a flap.
        if (event.key() == GLFW.GLFW_KEY_W || event.isUp() || event.isSelection()) {
            flap();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Physics advance before drawing, so each frame shows the state for that moment.
        advanceFrame();
        g.fill(0, 0, width, height, 0xD9161D24);
        drawGrid(g);
        for (Pipe pipe : pipes) drawPipe(g, pipe);
        drawBird(g);
        g.centeredText(font, "DOWNTIME", width / 2, 12, UiRender.ACCENT);
        g.centeredText(font, "Score " + score + "   •   High Score " + scores.highScore(), width / 2, 25, 0xFFFFFFFF);
        g.centeredText(font, "W to flap   •   ESC to exit", width / 2, height - 16, UiRender.MUTED);
        if (!started && !gameOver) {
            drawCenterCard(g, "PRESS W", "Avoid the blocks");
        } else if (gameOver) {
            drawCenterCard(g, newHighScore ? "NEW HIGH SCORE: " + score : "GAME OVER: " + score, "Press W to restart");
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawGrid(GuiGraphicsExtractor g) {
        for (int x = 0; x < width; x += 24) g.fill(x, 0, x + 1, height, 0x173E4B57);
        for (int y = 0; y < height; y += 24) g.fill(0, y, width, y + 1, 0x173E4B57);
    }

    private void drawPipe(GuiGraphicsExtractor g, Pipe pipe) {
        int x = (int) Math.round(pipe.x);
        // Gap edges are clamped to the screen so the column heights never go negative.
        int top = Math.max(0, pipe.gapTop);
        int bottom = Math.min(height, pipe.gapBottom);
        drawBlockColumn(g, x, 0, PIPE_W, top);
        drawBlockColumn(g, x, bottom, PIPE_W, Math.max(0, height - bottom));
    }

    private void drawBlockColumn(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Empty columns are skipped, as when the gap reaches the bottom edge.
        if (h <= 0) return;
        g.fill(x, y, x + w, y + h, 0xFF167E83);
        g.fill(x + 3, y, x + 7, y + h, 0xFF22A5A7);
        g.fill(x + w - 5, y, x + w, y + h, 0xFF0C5057);
        // Draws a seam line every 16 px, clipped to the column's end.
        for (int yy = y; yy < y + h; yy += 16) {
            g.fill(x, yy, x + w, Math.min(yy + 1, y + h), 0x66313B45);
        }
    }

    private void drawBird(GuiGraphicsExtractor g) {
        int x = birdX();
        int y = (int) Math.round(birdY);
        g.fill(x - 1, y - 1, x + BIRD_SIZE + 1, y + BIRD_SIZE + 1, 0xFF071014);
        g.fill(x, y, x + BIRD_SIZE, y + BIRD_SIZE, 0xFFF5C542);
        g.fill(x + 8, y + 3, x + 12, y + 7, 0xFFFFFFFF);
        g.fill(x + 10, y + 4, x + 12, y + 6, 0xFF111111);
        g.fill(x + BIRD_SIZE, y + 7, x + BIRD_SIZE + 5, y + 10, 0xFFFF8A3D);
    }

    private void drawCenterCard(GuiGraphicsExtractor g, String title, String subtitle) {
        // The card is at most 250 px wide and keeps 12 px clear on each side of narrower screens.
        int w = Math.min(250, width - 24);
        int x = width / 2 - w / 2;
        int y = height / 2 - 28;
        UiRender.modalPanel(g, x, y, w, 56, true);
        g.centeredText(font, title, width / 2, y + 16, 0xFFFFFFFF);
        g.centeredText(font, subtitle, width / 2, y + 33, UiRender.MUTED);
    }

    /**
     * Not a pause screen, so the game keeps running behind it.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { Minecraft.getInstance().setScreen(null); }

    private static final class Pipe {
        double x;
        final int gapTop;
        final int gapBottom;
        /**
         * Set once the pipe has been scored.
         */
        boolean counted;

        Pipe(double x, int gapTop, int gapBottom) {
            this.x = x;
            this.gapTop = gapTop;
            this.gapBottom = gapBottom;
        }
    }
}
