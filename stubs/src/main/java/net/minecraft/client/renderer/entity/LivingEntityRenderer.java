// Stand-in for Minecraft's LivingEntityRenderer: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Draws a living entity: its model, then its layers in order, then its name tag. */
public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    private final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();
    public LivingEntityRenderer(M model) { this.model = model; }
    @Override public M getModel() { return model; }
    public boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }
    @SuppressWarnings("unchecked")
    @Override public S createRenderState() { return (S) new LivingEntityRenderState(); }
    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.headItem = entity instanceof Player player ? player.getInventory().getItem(39) : net.minecraft.world.item.ItemStack.EMPTY;
    }
    /** Players always show their name; others as any entity. */
    @Override protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        // Players show their name whenever visible here; Minecraft also applies team rules and
        // hides the camera entity's own name.
        return entity instanceof Player ? !entity.isInvisible() : super.shouldShowName(entity, distanceToCameraSq);
    }
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector) {
        // Light and texture are fixed here; Minecraft takes both from the renderer and the
        // entity's state.
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/entity/base.png")),
                15728880, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor, null);
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, 15728880, state, 0.0F, 0.0F);
        if (state.nameTag != null) collector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag, 15728880);
    }
}
