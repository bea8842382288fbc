/*
 * Checks that when two HUD element previews overlap in the HUD editor, a wheel step and a drag at
 * a shared point change only the later, top element. Both modules are enabled and reset to their
 * default placements. The editor is opened through the chat command, then input is fed at a point
 * in the overlap and each element's placement is compared. tearDown disables both modules, resets
 * their placements and closes the screen, so no test inherits the moved or rescaled element.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velreza.gui.HudEditorScreen;
import com.velreza.hud.HudManager;
import com.velreza.modules.general.PerformanceHudModule;
import com.velreza.modules.general.SlayerHealthHudModule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

/** Where two HUD previews overlap, wheel and drag act on the one drawn on top (the later one). */
class HudEditorOverlapTest {
    @AfterEach
    void tearDown() {
        HudManager hud = VelreZaClient.services().hud();
        // Each module is disabled first, then its placement is reset, so the scale and x changed
        // below are undone.
        hud.reset(TestHost.<PerformanceHudModule>module("performance_hud", false));
        hud.reset(TestHost.<SlayerHealthHudModule>module("slayer_health_hud", false));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void wheelAndDragActOnTheTopElement() {
        Minecraft client = TestHost.start();
        HudManager hud = VelreZaClient.services().hud();
        PerformanceHudModule bottom = TestHost.module("performance_hud", true);
        SlayerHealthHudModule top = TestHost.module("slayer_health_hud", true);
        hud.reset(bottom);
        hud.reset(top);
        // Defaults: bottom at (20, 30), top at (20, 54), both 38 px tall, so y 54..68 is shared.
        client.typeChat("/velreza hud");
        client.tick();
        assertEquals(HudEditorScreen.class, client.screen.getClass());
        // Point (40, 60) falls in the shared band y 54..68, so one wheel step up must scale only
        // the top element, 1.0 to 1.08. The check allows 1e-4 for float rounding.
        client.scroll(40, 60, 1);
        assertEquals(1.08F, hud.placement(top).scale(), 1e-4F);
        assertEquals(1.0F, hud.placement(bottom).scale());
        client.click(40, 60, 0);
        // Moving 100 px on each axis, from (40, 60) to (140, 160), takes the top element from x 20
        // to 120, while the bottom one stays at 20.
        client.drag(140, 160, 0, 100, 100);
        client.release(140, 160, 0);
        assertEquals(120, hud.placement(top).x());
        assertEquals(20, hud.placement(bottom).x());
    }
}
