// Stand-in for Minecraft's SubmitNodeCollection: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** One frame's submissions: models with their colour, and name tags. The host's record. */
public class SubmitNodeCollection implements SubmitNodeCollector {
    /** A submitted model. */
    public record ModelSubmit(int order, Model<?> model, Object state, RenderType renderType, int light, int argb) {}
    /** A submitted name tag. */
    public record NameTagSubmit(Vec3 attachment, Component text) {}
    public final List<ModelSubmit> models = new ArrayList<>();
    public final List<NameTagSubmit> nameTags = new ArrayList<>();

    @Override public OrderedSubmitNodeCollector order(int order) {
        return new OrderedSubmitNodeCollector() {
            @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay, int argb,
                                                  TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
                // Only these fields are recorded, and the pose, overlay, sprite, outline colour
                // and crumbling arguments are dropped, although Minecraft keeps the pose to draw
                // the model.
                models.add(new ModelSubmit(order, model, state, renderType, light, argb));
            }
            @Override public void submitNameTag(PoseStack pose, Vec3 attachment, Component text, int light) { nameTags.add(new NameTagSubmit(attachment, text)); }
        };
    }
    @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay, int argb,
                                          TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        order(0).submitModel(model, state, pose, renderType, light, overlay, argb, sprite, outlineColor, crumbling);
    }
    @Override public void submitNameTag(PoseStack pose, Vec3 attachment, Component text, int light) { order(0).submitNameTag(pose, attachment, text, light); }
}
