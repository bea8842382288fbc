/*
 * Points the player toward a dungeon frontier reported by the dungeon intelligence service, shown
 * as a HUD card with a direction and a rounded distance. Each tick a candidate is fetched, and it
 * is shown only after the same room and kind have stayed the candidate for the confirmation delay,
 * so the hint does not flicker between targets. All state is cleared when the module is disabled,
 * the player leaves the dungeon, the boss phase has started, or no candidate lies within the
 * maximum distance. Rendering only reads the confirmed frontier that tick last stored.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UncoveredBranchIndicatorModule extends ArowosModule implements ArowosHudElement {
    private final DoubleSetting maxDistance=setting(new DoubleSetting("max_distance","Maximum hint distance",220,32,320,8));
    private final DoubleSetting confirmationDelay=setting(new DoubleSetting("confirmation_delay","Hint stability delay (seconds)",0.35,0,1.5,0.05));
    /**
     * Confirmed target drawn by render; pending is the candidate still waiting for the delay, seen
     * first at pendingSince in epoch milliseconds.
     */
    private DungeonIntelligenceService.Frontier frontier=DungeonIntelligenceService.Frontier.none();
    private DungeonIntelligenceService.Frontier pending=DungeonIntelligenceService.Frontier.none();
    private long pendingSince;

    public UncoveredBranchIndicatorModule(){super(new ModuleMetadata("uncovered_branch_indicator","Empty Branch / Uncovered Area","Point toward an unoccupied unexplored frontier first, then an incomplete room. It prefers proven map routes but falls back to direct direction hints when connector pixels are incomplete.",ModuleCategory.DUNGEON,false,List.of("empty branch","uncovered","uncleared","direction","frontier","map")));}

    @Override public void tick(Minecraft client){
        SkyBlockContext context=VelreZaClient.services().context().get();
        if(!enabled() || !context.dungeon() || context.bossStartedAtMillis()>0L){reset();return;}
        DungeonIntelligenceService.Frontier candidate=VelreZaClient.services().dungeonIntelligence().frontier(client);
        if(!candidate.available() || candidate.distance()>maxDistance.get()){reset();return;}
        long now=System.currentTimeMillis();
        // A new room or kind restarts the timer and returns early, so the previously confirmed
        // frontier keeps being shown meanwhile; even with a zero delay, acceptance comes no
        // earlier than the next tick.
        if(!sameTarget(candidate,pending)){pending=candidate;pendingSince=now;return;}
        // With the default 0.35 s the wait is 350 ms: first seen at 1000 ms, it is still waiting
        // at 1200 and accepted at 1350. Since pendingSince is not moved afterwards, later ticks
        // for the same target replace frontier at once, keeping its distance and direction
        // current.
        if(now-pendingSince<Math.round(confirmationDelay.get()*1000)) return;
        frontier=candidate;
    }

    /**
     * Targets are compared by room id and kind only, so a changing distance or direction does not
     * restart the delay; an unavailable frontier never matches, so after a reset the next
     * candidate always starts a fresh wait.
     */
    private boolean sameTarget(DungeonIntelligenceService.Frontier a,DungeonIntelligenceService.Frontier b){return a!=null&&b!=null&&a.available()&&b.available()&&a.roomId().equals(b.roomId())&&a.kind().equals(b.kind());}
    private void reset(){frontier=DungeonIntelligenceService.Frontier.none();pending=DungeonIntelligenceService.Frontier.none();pendingSince=0;}
    @Override public boolean visible(){return enabled() && frontier.available() && VelreZaClient.services().context().get().dungeon();}
    @Override public String previewText(){return "UNCOVERED → NE  64m";}

    @Override public void render(GuiGraphicsExtractor graphics,HudPlacement placement,boolean editor){
        if(editor){HudCardRenderer.single(graphics,"UNEXPLORED BRANCH","NE  64m");return;}
        String title=frontier.unexplored()?"UNEXPLORED BRANCH":"UNCLEARED AREA";
        // The distance is rounded to whole metres, e.g. 63.6 is shown as 64m.
        HudCardRenderer.single(graphics,title,frontier.direction()+"  "+Math.round(frontier.distance())+"m");
    }
}
