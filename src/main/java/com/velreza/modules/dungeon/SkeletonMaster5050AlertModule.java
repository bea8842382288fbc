/*
 * Pushes a notification when an acquired item is recognised by the item parser as the 50/50
 * Skeleton Master chestplate while the player is in a dungeon. An optional setting limits alerts
 * to floor M7. The fingerprint and time of the last alert are kept so that the same item reported
 * again shortly afterwards does not alert twice.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.notification.Notification;
import com.velreza.notification.NotificationManager;
import com.velreza.skyblock.context.DungeonFloor;
import com.velreza.skyblock.items.AcquiredItem;
import com.velreza.skyblock.parsing.SkyBlockItemParser;

import java.util.List;

public final class SkeletonMaster5050AlertModule extends ArowosModule {
    /**
     * Window, in milliseconds, during which a repeat of the last alerted fingerprint is ignored.
     */
    private static final long DUPLICATE_ALERT_SUPPRESSION_MILLIS = 30_000L;
    private final BooleanSetting onlyM7=setting(new BooleanSetting("only_m7","Only M7",false));
    private final DoubleSetting duration=setting(new DoubleSetting("duration","Alert duration (seconds)",4,1,10,0.5));
    private final SkyBlockItemParser parser=new SkyBlockItemParser();
    private String lastAlertFingerprint="";
    private long lastAlertAtMillis;
    public SkeletonMaster5050AlertModule(){super(new ModuleMetadata("skeleton_master_5050","50/50 Skeleton Master Chestplate Alert","Alerts only when a newly acquired client visible item matches the 50/50 chestplate signature.",ModuleCategory.DUNGEON,false,List.of("50/50","skeleton master","chestplate","m7","drop")));}

    public void acquired(AcquiredItem item,NotificationManager notifications){
        if(!enabled() || !VelreZaClient.services().context().get().dungeon())return;
        if(!parser.isSkeletonMasterChestplate50(item.stack()))return;
        if(onlyM7.get() && VelreZaClient.services().context().get().floor()!=DungeonFloor.M7)return;
        // Both conditions must hold: with the last alert at 0 ms, the same fingerprint at 10000 ms
        // is dropped, but at 31000 ms it alerts again; a different fingerprint alerts at any time.
        boolean duplicate=item.fingerprint().equals(lastAlertFingerprint) && item.atMillis()-lastAlertAtMillis<DUPLICATE_ALERT_SUPPRESSION_MILLIS;
        if(duplicate)return;
        lastAlertFingerprint=item.fingerprint();
        lastAlertAtMillis=item.atMillis();
        // The duration setting is in seconds, so 4 becomes 4000 ms.
        notifications.push(Notification.of("50/50 SKELETON MASTER!","CHESTPLATE DROP",(long)(duration.get()*1000),100));
    }
}
