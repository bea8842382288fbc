package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velreza.mixin.MapItemSavedDataAccessor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Job 1: the host's loader applies every mixin velreza.mixins.json lists to its game class, so the
 * hooks the jobs rely on exist; an accessor cast reads what the server sent.
 */
class MixinsAppliedTest {
    @Test
    void job01_everyListedMixinIsAppliedAndAccessorsCast() throws Exception {
        TestHost.start();
        MapItemSavedData map = new MapItemSavedData();
        MapDecoration self = new MapDecoration(MapDecorationTypes.PLAYER, (byte) 4, (byte) -6, (byte) 8);
        map.addDecoration("+p", self);
        assertEquals(Map.of("+p", self), ((MapItemSavedDataAccessor) map).getDecorations());

        JsonElement config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("velreza.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (JsonElement entry : config.getAsJsonObject().getAsJsonArray("client")) {
            String mixin = "com.velreza.mixin." + entry.getAsString();
            Class<?> target = Class.forName(targetOf(mixin));
            boolean applied = Arrays.asList(target.getInterfaces()).stream().anyMatch(i -> i.getName().equals(mixin));
            for (Method method : target.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                applied |= merged != null && merged.mixin().equals(mixin);
            }
            assertTrue(applied, mixin + " is not applied to " + target.getName());
        }
    }

    /** The class named by the mixin's @Mixin, read from its bytes (mixin classes are never loaded). */
    private static String targetOf(String mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = MixinsAppliedTest.class.getClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            // values alternate name, value: "value", then the list of target types.
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                return ((Type) ((List<?>) annotation.values.get(1)).getFirst()).getClassName();
            }
        }
        throw new AssertionError(mixin + " has no @Mixin");
    }
}
