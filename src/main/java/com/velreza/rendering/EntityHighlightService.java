/*
 * Decides per living entity whether and how to highlight it by asking the registered tint
 * providers, and caches each answer per entity for 750 ms. capture runs per render state: it
 * attaches the request to the state, where highlightFor and the overlay layer read it, and records
 * entities that want a box or tracer. tick advances those entities' tick-boundary boxes and drops
 * stale ones. collectGizmos then interpolates between the two boxes with the partial tick and
 * submits cuboid and line gizmos. trackedTargets is guarded by locking on the map itself.
 */
package com.velreza.rendering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EntityHighlightService implements WorldGizmoProvider {
    /**
     * A tracked entity that capture has not seen for longer than this is removed on the next tick.
     */
    private static final long TARGET_STALE_MILLIS = 1000L;
    /**
     * Provider answers, including "no highlight", are reused for this long before the providers
     * are asked again.
     */
    private static final long REQUEST_CACHE_MILLIS = 750L;

    private final List<EntityTintProvider> tintProviders = new ArrayList<>();
    private final List<Predicate<LivingEntity>> nameHiders = new ArrayList<>();
    /**
     * Written by capture and read through highlightFor; keys are weak and the wrapper is
     * synchronized.
     */
    private final Map<LivingEntityRenderState, HighlightRequest> stateHighlights =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by entity identity; every access locks on this map.
     */
    private final Map<LivingEntity, TrackedTarget> trackedTargets = new IdentityHashMap<>();
    /** Weak keys so entries for entities that are no longer referenced can be collected. */
    private final Map<LivingEntity, CachedRequest> requestCache = new WeakHashMap<>();
    /**
     * Identity set of providers and predicates that have already logged a failure, so each source
     * reports at most once.
     */
    private final Set<Object> reportedFailures = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * A single flag shared by all gizmo entries, so only the first gizmo failure is printed.
     */
    private boolean reportedGizmoFailure;

    /**
     * Providers are consulted in registration order, and the first one returning a nonzero tint
     * decides the request.
     */
    public void registerTintProvider(EntityTintProvider provider) {
        this.tintProviders.add(provider);
    }

    public void registerNameHider(Predicate<LivingEntity> hider) {
        this.nameHiders.add(hider);
    }

    /**
     * Attaches the entity's highlight parameters to its render state, and records the entity
     * into the tracking map if it wants a box or a tracer. Armor stands and connected players
     * are never highlighted.
     */
    public void capture(LivingEntity entity, LivingEntityRenderState state) {
        // Both maps are cleared for excluded entities so no earlier request lingers on the state
        // or in tracking.
        if (entity instanceof ArmorStand || isConnectedPlayer(entity)) {
            this.stateHighlights.remove(state);
            synchronized (this.trackedTargets) {
                this.trackedTargets.remove(entity);
            }
            return;
        }

        HighlightRequest request = this.requestFor(entity);
        if (request == null) {
            this.stateHighlights.remove(state);
            synchronized (this.trackedTargets) {
                this.trackedTargets.remove(entity);
            }
            return;
        }

        this.stateHighlights.put(state, request);
        // A highlighted entity casts no shadow.
        state.shadowRadius = 0.0f;
        state.shadowPieces.clear();
        // Outline only when explicitly asked — see HighlightRequest#glowingOutline.
        if (request.glowingOutline()) {
            state.outlineColor = request.boxArgb();
        }
        boolean wantsHitbox;
        synchronized (this.trackedTargets) {
            // Entities that want neither a box nor a tracer are dropped from tracking, though the
            // model tint still applies.
            wantsHitbox = request.drawBox() || request.drawTracer();
            if (!wantsHitbox) {
                this.trackedTargets.remove(entity);
                return;
            }

            long now = System.currentTimeMillis();
            AABB box = entity.getBoundingBox().inflate(request.boxInflation());
            TrackedTarget tracked = this.trackedTargets.get(entity);
            if (tracked == null) {
                // A new target starts with both boxes equal, so its first interpolated box is
                // simply its current box.
                this.trackedTargets.put(entity, new TrackedTarget(entity, request, box, box, now));
            } else {
                // Existing targets only refresh their request and timestamp; the boxes move only
                // in tick.
                tracked.request = request;
                tracked.lastCapturedAt = now;
            }
        }
    }

    /**
     * Drops stale, dead or missing entries. Live entries get their bounding boxes advanced so
     * {@link #collectGizmos} has a fresh tick-boundary position to interpolate from.
     */
    public void tick(Minecraft client) {
        long now = System.currentTimeMillis();
        synchronized (this.trackedTargets) {
            // With no client or level, every tracked target is discarded.
            if (client == null || client.level == null) {
                this.trackedTargets.clear();
                return;
            }
            Iterator<TrackedTarget> iterator = this.trackedTargets.values().iterator();
            while (iterator.hasNext()) {
                TrackedTarget tracked = iterator.next();
                LivingEntity entity = tracked.entity;
                // A target captured at 10,000 ms is removed by a tick at 11,001 ms, because 1,001
                // exceeds the 1,000 ms limit.
                if (entity == null || !entity.isAlive() || now - tracked.lastCapturedAt > TARGET_STALE_MILLIS) {
                    iterator.remove();
                    continue;
                }
                // Shifting current into previous gives collectGizmos two consecutive tick
                // positions to blend between.
                tracked.previousBox = tracked.currentBox;
                tracked.currentBox = entity.getBoundingBox().inflate(tracked.request.boxInflation());
            }
        }
    }

    /**
     * Submits each tracked target's interpolated box and tracer through the public
     * {@link Gizmos} API. Only the first failure is logged; a failing entry does not stop
     * the remaining ones.
     */
    @Override
    public void collectGizmos(Minecraft client, LevelExtractionContext context) {
        if (context == null) {
            return;
        }
        // Partial-tick fraction clamped to 0–1 and used as the interpolation weight between the
        // two boxes.
        float alpha = Mth.clamp(context.deltaTracker().getGameTimeDeltaPartialTick(false), 0.0f, 1.0f);
        Vec3 camera = context.camera().position();

        synchronized (this.trackedTargets) {
            for (TrackedTarget tracked : this.trackedTargets.values()) {
                try {
                    HighlightRequest request = tracked.request;
                    AABB box = lerp(tracked.previousBox, tracked.currentBox, alpha);
                    if (box == null) {
                        continue;
                    }
                    if (request.drawBox()) {
                        Gizmos.cuboid(box, GizmoStyle.stroke(request.boxArgb(), request.lineWidth()));
                    }
                    if (request.drawTracer()) {
                        Vec3 targetCenter = box.getCenter();
                        // The tracer is anchored 0.72 blocks below the camera position.
                        Vec3 start = camera.add(0.0, -0.72, 0.0);
                        Vec3 delta = targetCenter.subtract(start);
                        double distance = delta.length();
                        // Very short distances are skipped, which also avoids dividing by zero
                        // when scaling delta.
                        if (distance > 0.0001) {
                            // Start the line a short way from the anchor point below the camera.
                            double anchorTrim = Math.min(0.35, distance * 0.08);
                            Vec3 anchored = start.add(delta.scale(anchorTrim / distance));
                            // Tracers should remain readable even when the target is behind terrain.
                            GizmoProperties properties = Gizmos.line(anchored, targetCenter, request.boxArgb(), request.tracerLineWidth());
                            properties.setAlwaysOnTop();
                        }
                    }
                } catch (RuntimeException exception) {
                    if (!this.reportedGizmoFailure) {
                        this.reportedGizmoFailure = true;
                        System.err.println("[VelreZa] Entity highlight gizmo submission failed");
                        exception.printStackTrace(System.err);
                    }
                }
            }
        }
    }

    private HighlightRequest requestFor(LivingEntity entity) {
        long now = System.currentTimeMillis();
        CachedRequest cached = this.requestCache.get(entity);
        // A request cached at 1,000 ms is reused until 1,749 ms and recomputed at 1,750 ms.
        if (cached != null && now - cached.atMillis < REQUEST_CACHE_MILLIS) {
            return cached.request;
        }

        HighlightRequest request = null;
        for (EntityTintProvider provider : this.tintProviders) {
            try {
                int tint = provider.tintFor(entity);
                // A zero tint means this provider has no opinion, and the next provider is asked.
                if (tint == 0) {
                    continue;
                }
                boolean solidFill = provider.solidFill();
                if (solidFill) {
                    // Solid fill forces the model tint to full alpha while keeping its RGB.
                    tint = 0xFF000000 | (tint & 0x00FFFFFF);
                }
                // The box and tracer always use the tint's RGB at full alpha, whatever alpha the
                // model tint has.
                int boxArgb = 0xFF000000 | (tint & 0x00FFFFFF);
                request = new HighlightRequest(
                        tint,
                        solidFill,
                        solidFill || provider.fullBrightOverlay(),
                        provider.drawHitbox(),
                        boxArgb,
                        provider.hitboxLineWidth(),
                        provider.hitboxInflation(),
                        provider.drawTracer(),
                        provider.tracerLineWidth(),
                        provider.glowingOutline()
                );
                break;
            } catch (Exception exception) {
                this.reportOnce(provider, "Tint provider failed", exception);
            }
        }

        // A null result is cached as well, so an entity no provider highlights is not re-queried
        // until the cache expires.
        this.requestCache.put(entity, new CachedRequest(request, now));
        return request;
    }

    public HighlightRequest highlightFor(LivingEntityRenderState state) {
        return this.stateHighlights.get(state);
    }

    /**
     * Returns 0 for states with no request, the same value providers use for "no tint".
     */
    public int tintFor(LivingEntityRenderState state) {
        HighlightRequest request = this.highlightFor(state);
        return request == null ? 0 : request.modelArgb();
    }

    public boolean isTinted(LivingEntityRenderState state) {
        return this.highlightFor(state) != null;
    }

    /**
     * Returns true as soon as any predicate accepts the entity; predicates that throw are logged
     * once and treated as not matching.
     */
    public boolean shouldHideName(LivingEntity entity) {
        for (Predicate<LivingEntity> check : this.nameHiders) {
            try {
                if (!check.test(entity)) {
                    continue;
                }
                return true;
            } catch (Exception exception) {
                this.reportOnce(check, "Name-hider predicate failed", exception);
            }
        }
        return false;
    }

    private void reportOnce(Object source, String message, Exception exception) {
        // Null sources and sources that were already reported are silently ignored.
        if (source == null || !this.reportedFailures.add(source)) {
            return;
        }
        System.err.println("[VelreZa] " + message + ": " + source.getClass().getName());
        exception.printStackTrace(System.err);
    }

    /**
     * True for the local player and for players listed by the connection. If the lookup
     * fails, the entity is treated as a connected player.
     */
    private static boolean isConnectedPlayer(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == player) {
            return true;
        }
        try {
            // A player counts as connected when the connection has player info for its UUID; with
            // no connection the result is false.
            return client.getConnection() != null && client.getConnection().getPlayerInfo(player.getUUID()) != null;
        } catch (RuntimeException exception) {
            return true;
        }
    }

    /**
     * When one box is null the other is returned unchanged, and when both are null the result is
     * null, which collectGizmos skips. With alpha 0.25, minX values 0 and 4 give 1.
     */
    static AABB lerp(AABB fromBox, AABB toBox, float alpha) {
        if (fromBox == null) {
            return toBox;
        }
        if (toBox == null) {
            return fromBox;
        }
        return new AABB(
                Mth.lerp(alpha, fromBox.minX, toBox.minX),
                Mth.lerp(alpha, fromBox.minY, toBox.minY),
                Mth.lerp(alpha, fromBox.minZ, toBox.minZ),
                Mth.lerp(alpha, fromBox.maxX, toBox.maxX),
                Mth.lerp(alpha, fromBox.maxY, toBox.maxY),
                Mth.lerp(alpha, fromBox.maxZ, toBox.maxZ)
        );
    }

    /**
     * Mutable per-entity tracking entry; its fields are changed only while the trackedTargets lock
     * is held.
     */
    private static final class TrackedTarget {
        final LivingEntity entity;
        HighlightRequest request;
        AABB previousBox;
        AABB currentBox;
        long lastCapturedAt;

        TrackedTarget(LivingEntity entity, HighlightRequest request, AABB previousBox, AABB currentBox, long lastCapturedAt) {
            this.entity = entity;
            this.request = request;
            this.previousBox = previousBox;
            this.currentBox = currentBox;
            this.lastCapturedAt = lastCapturedAt;
        }
    }

    /**
     * Provider result for an entity plus the time it was computed, which is used for the 750 ms
     * reuse check.
     */
    private record CachedRequest(HighlightRequest request, long atMillis) {}
}
