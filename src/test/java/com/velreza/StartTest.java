/*
 * Starts the mod through the test host and checks its wiring in one pass. Module ids must be
 * unique, and counts per category must match. The /aa command must open the config screen listing
 * known module names. The title hook must read a server title while connected and leave it
 * untouched once disconnected. ReadRecorder is the probe for that last check: it flags any read of
 * its text.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.gui.ArowosConfigScreen;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Job 1: the host loads the mod with its mixins applied; modules, commands and hooks are wired. */
class StartTest {
    @Test
    void job01_hostStartsTheModWithModulesCommandsAndMixins() {
        Minecraft client = TestHost.start();
        List<ArowosModule> modules = VelreZaClient.services().modules().all();
        assertEquals(modules.size(), modules.stream().map(ArowosModule::id).distinct().count(), "module ids are unique");
        Map<ModuleCategory, Long> perCategory = modules.stream().collect(Collectors.groupingBy(ArowosModule::category, Collectors.counting()));
        // The counts must match exactly: 10 general, 20 dungeon and 4 misc, 34 modules in all.
        // Adding or removing a module means changing this map.
        assertEquals(Map.of(ModuleCategory.GENERAL, 10L, ModuleCategory.DUNGEON, 20L, ModuleCategory.MISC, 4L), perCategory);

        // The client commands are registered, and the config screen lists every module.
        client.typeChat("/aa");
        client.tick();
        assertInstanceOf(ArowosConfigScreen.class, client.screen);
        // Each name must be a whole text entry of this one rendered frame, not part of a longer
        // string.
        List<String> shown = client.renderFrame().gui().texts().stream().map(Text::text).toList();
        for (String name : List.of("Mob Highlight", "Performance HUD", "Death Announcements", "Downtime", "GUI Settings")) {
            assertTrue(shown.contains(name), name + " not listed");
        }

        // Injected mixin: a title the server sets passes through the mod's name service, unchanged.
        ReadRecorder title = new ReadRecorder("Tester is in the Hub");
        client.gui.setTitle(title);
        assertTrue(title.read, "the title reached the mod's name service");
        // The hook may read the title, but the GUI must keep this same instance, not a copy or a
        // rebuilt component.
        assertSame(title, client.gui.title());
        client.disconnect();
        // After disconnect the client is on no server, so setTitle must not read this title at
        // all.
        ReadRecorder offline = new ReadRecorder("Tester is in the Hub");
        client.gui.setTitle(offline);
        assertFalse(offline.read, "off a server no text is looked at");
    }

    /** A title component that records whether anything read its text. */
    private static final class ReadRecorder implements Component {
        /**
         * Every method delegates to this plain literal. Only getString and toFlatList set the read
         * flag.
         */
        private final MutableComponent text;
        /**
         * Starts false and is set by either text-reading method. It is never cleared, so it
         * records whether any read happened.
         */
        private boolean read;

        ReadRecorder(String text) { this.text = Component.literal(text); }

        @Override public Style getStyle() { return text.getStyle(); }
        @Override public List<Component> getSiblings() { return text.getSiblings(); }
        @Override public String getString() { read = true; return text.getString(); }
        @Override public MutableComponent copy() { return text.copy(); }
        @Override public List<Component> toFlatList(Style parent) { read = true; return text.toFlatList(parent); }
    }
}
