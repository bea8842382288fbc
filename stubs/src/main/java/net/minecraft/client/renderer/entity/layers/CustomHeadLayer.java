// Stand-in for Minecraft's CustomHeadLayer: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Draws the item worn on the head (a skull, a helmet block). */
public class CustomHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    /** The model submitted for a head item. */
    public static final Model<Object> HEAD_ITEM_MODEL = new Model<>() {};
    public CustomHeadLayer(RenderLayerParent<S, M> renderer) { super(renderer); }
    @Override public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (state.headItem.isEmpty()) return;
        // Any head item gives one fixed model and texture; Minecraft draws the worn item.
        collector.order(0).submitModel(HEAD_ITEM_MODEL, state, poseStack, RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/item/head.png")),
                light, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
    }
}
