/*
 * Keeps one active notification and a queue of waiting ones, all behind the instance lock. push
 * decides which one shows, tick expires it by wall-clock age, and render draws it as a centered
 * card that fades in, fades out and slides up.
 */
package com.velreza.notification;

import com.velreza.hud.HudCardRenderer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public final class NotificationManager {
    private final Deque<Notification> queue=new ArrayDeque<>();
    private Notification active;
    /**
     * A strictly higher priority preempts the active one, which goes back to the queue front with
     * its original createdAt; equal or lower priority waits at the back.
     */
    public synchronized void push(Notification n){if(n==null)return;if(active==null)active=n;else if(n.priority()>active.priority()){queue.addFirst(active);active=n;}else queue.addLast(n);}
    /**
     * The next queued notification becomes active when the current one expires, and active becomes
     * null once the queue is empty.
     */
    public synchronized void tick(){if(active!=null&&System.currentTimeMillis()-active.createdAt()>active.durationMillis())active=queue.pollFirst();}
    /**
     * The fade ramps up over 180 ms and down over the final 220 ms: at age 90 with 110 left both
     * terms give 0.5. Card width fits the wider text plus 42, clamped to 224–330.
     */
    public synchronized void render(GuiGraphicsExtractor g){Notification n=active;if(n==null)return;Minecraft mc=Minecraft.getInstance();long age=System.currentTimeMillis()-n.createdAt(),left=n.durationMillis()-age;float fade=Math.min(1f,Math.min(age/180f,left/220f));if(fade<=0f)return;int w=Math.max(224,Math.min(330,Math.max(mc.font.width(n.title()),mc.font.width(n.message()))+42)),x=(g.guiWidth()-w)/2,y=26-(int)((1-fade)*12);int alpha=Math.max(0,Math.min(255,(int)(fade*238)));Matrix3x2fStack p=g.pose();p.pushMatrix();p.translate(x,y);try{HudCardRenderer.alert(g,n.title(),n.message(),w,alpha);}finally{p.popMatrix();}}
}
