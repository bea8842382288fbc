/*
 * Highlights dropped Wither and Blood Keys, found as armor stands with matching custom names, near
 * the player in a dungeon before the boss phase. tick keeps trackedKeys up to date: each tick it
 * drops stands that died, stopped matching or moved out of range and records the new center of the
 * rest, and every twentieth tick it scans the area for new key stands. collectGizmos reads that
 * list each frame and draws a fixed-size box, plus an optional tracer, at a center interpolated
 * between the last two tick positions, so movement looks smooth without querying entities per
 * frame.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.rendering.WorldGizmoProvider;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.parsing.HypixelTextParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WitherKeyHighlightModule extends ArowosModule implements WorldGizmoProvider {
    private static final double SCAN_RADIUS=48D;
    /**
     * Squared distance, so keys farther than 64 blocks from the player are neither added nor kept.
     */
    private static final double MAX_RENDER_DISTANCE_SQ=4096D;
    private static final double KEY_BOX_SIZE=0.9D;
    /**
     * Entity scans for new keys run once per this many ticks; tracked keys are still refreshed
     * every tick.
     */
    private static final int SCAN_INTERVAL_TICKS=20;

    public final StringSetting color=setting(new StringSetting("color","Wither Key color","#A855F7"));
    public final BooleanSetting tracer=setting(new BooleanSetting("tracer","Draw tracer line",true));
    public final BooleanSetting throughWalls=setting(new BooleanSetting("through_walls","Show through walls",true));
    public final DoubleSetting lineWidth=setting(new DoubleSetting("line_width","Line width",18D,2D,48D,0.5D));

    private final List<TrackedKey> trackedKeys=new ArrayList<>();
    private int scanTicks;

    public WitherKeyHighlightModule(){
        super(new ModuleMetadata("wither_key_highlight","Wither Key Highlight","Draw a compact frame smooth key box and tracer to dropped Wither Keys without scanning entities every rendered frame.",ModuleCategory.DUNGEON,false,List.of("wither key","blood key","door key","tracer","hitbox","key esp")));
    }

    @Override public void tick(Minecraft client){
        SkyBlockContext context=VelreZaClient.services().context().get();
        // Clearing on any of these conditions keeps no stale stands across dungeons or into the
        // boss phase, and resetting the counter makes the first scan wait a full interval.
        if(!enabled() || !context.dungeon() || context.bossStartedAtMillis()>0L || client==null || client.player==null || client.level==null){
            trackedKeys.clear();
            scanTicks=0;
            return;
        }

        // removeIf is used both to prune and to advance each surviving key's previous and current
        // centers, which collectGizmos interpolates between.
        trackedKeys.removeIf(target->{
            ArmorStand keyStand=target.stand;
            if(keyStand==null || !keyStand.isAlive() || !matchesKey(keyStand) || keyStand.distanceToSqr(client.player)>MAX_RENDER_DISTANCE_SQ) return true;
            target.previousCenter=target.currentCenter;
            target.currentCenter=keyCenter(keyStand);
            return false;
        });

        // The pre-increment means the scan runs on the twentieth call after the counter was reset.
        if(++scanTicks<SCAN_INTERVAL_TICKS) return;
        scanTicks=0;
        AABB search=client.player.getBoundingBox().inflate(SCAN_RADIUS);
        // The inflated box reaches 48 blocks along each axis, so its corners lie beyond 64 blocks;
        // the squared-distance filter trims those.
        for(ArmorStand stand:client.level.getEntitiesOfClass(ArmorStand.class,search,entity->entity.isAlive() && entity.distanceToSqr(client.player)<=MAX_RENDER_DISTANCE_SQ)){
            // tracked compares stand references, so a key already in the list is never added
            // twice.
            if(!matchesKey(stand) || tracked(stand)) continue;
            Vec3 center=keyCenter(stand);
            // Previous and current start equal so a newly found key does not slide in from another
            // position on its first frames.
            trackedKeys.add(new TrackedKey(stand,center,center));
        }
    }

    private boolean tracked(ArmorStand stand){
        for(TrackedKey target:trackedKeys){
            if(target.stand==stand) return true;
        }
        return false;
    }

    private boolean matchesKey(ArmorStand stand){
        if(stand==null || stand.getCustomName()==null) return false;
        String key=HypixelTextParser.key(stand.getCustomName().getString()).trim();
        // Matches the exact phrase or any name that ends with a space and the phrase, such as "x
        // wither key", but not a name where the phrase is joined to a preceding word.
        return key.equals("wither key") || key.endsWith(" wither key") || key.equals("blood key") || key.endsWith(" blood key");
    }

    /**
     * The highlight is centered half a block above the center of the stand's bounding box.
     */
    private static Vec3 keyCenter(ArmorStand stand){return stand.getBoundingBox().getCenter().add(0,0.5D,0);}

    @Override public void collectGizmos(Minecraft client,LevelExtractionContext context){
        if(!enabled() || client==null || client.player==null || context==null || !VelreZaClient.services().context().get().dungeon()) return;
        int rgb=UiRender.parseHex(color.get(),0xFFA855F7)&0x00FFFFFF;
        int argb=0xFF000000|rgb;
        float width=lineWidth.get().floatValue();
        // The tracer is twice the box line width but never under 24: width 18 gives 36, width 4
        // gives 24.
        float tracerWidth=Math.max(24F,width*2F);
        Vec3 camera=context.camera().position();
        // The partial tick is clamped so the interpolation below never extrapolates past either
        // tick position.
        float partial=Math.clamp(context.deltaTracker().getGameTimeDeltaPartialTick(false),0F,1F);

        for(TrackedKey target:trackedKeys){
            ArmorStand stand=target.stand;
            if(stand==null || !stand.isAlive() || stand.distanceToSqr(client.player)>MAX_RENDER_DISTANCE_SQ) continue;
            // partial 0 gives the previous tick's center and 1 the current one.
            Vec3 center=lerp(target.previousCenter,target.currentCenter,partial);
            double half=KEY_BOX_SIZE*0.5D;
            AABB keyBox=new AABB(center.x-half,center.y-half,center.z-half,center.x+half,center.y+half,center.z+half);
            GizmoProperties box=Gizmos.cuboid(keyBox,GizmoStyle.stroke(argb,width));
            if(throughWalls.get()) box.setAlwaysOnTop();
            if(tracer.get()){
                // The tracer starts 0.72 blocks below the camera rather than at the eye.
                Vec3 bodyAnchor=camera.add(0D,-0.72D,0D);
                Vec3 toKey=center.subtract(bodyAnchor);
                double distance=toKey.length();
                // A key at the anchor point has no direction; the box has already been queued, so
                // only the tracer is skipped.
                if(distance<=0.0001D) continue;
                // The start point moves toward the key by the smaller of 0.35 blocks and 8% of the
                // distance: at 10 blocks by 0.35, at 2 blocks by 0.16.
                double trim=Math.min(0.35D,distance*0.08D);
                Vec3 lineStart=bodyAnchor.add(toKey.scale(trim/distance));
                GizmoProperties line=Gizmos.line(lineStart,center,argb,tracerWidth);
                if(throughWalls.get()) line.setAlwaysOnTop();
            }
        }
    }

    private static Vec3 lerp(Vec3 a,Vec3 b,float delta){return new Vec3(a.x+(b.x-a.x)*delta,a.y+(b.y-a.y)*delta,a.z+(b.z-a.z)*delta);}

    /**
     * Per-key record pairing the stand with its centers from the two most recent ticks; tick
     * updates it and collectGizmos reads it.
     */
    private static final class TrackedKey {
        final ArmorStand stand;
        Vec3 previousCenter;
        Vec3 currentCenter;

        TrackedKey(ArmorStand stand,Vec3 previousCenter,Vec3 currentCenter){
            this.stand=stand;
            this.previousCenter=previousCenter;
            this.currentCenter=currentCenter;
        }
    }
}
