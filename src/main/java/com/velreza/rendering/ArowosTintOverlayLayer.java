/*
 * Draws a tinted copy of a living entity's model over the normal render whenever the highlight
 * service has attached a request to that render state. The copy uses a solid white texture
 * multiplied by the request's ARGB colour. Solid-fill requests use the eyes render type, and
 * others use translucent entity rendering. A full-bright request swaps the scene light for a fixed
 * value.
 */
package com.velreza.rendering;

import com.velreza.VelreZaClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class ArowosTintOverlayLayer<S extends LivingEntityRenderState,M extends EntityModel<S>> extends RenderLayer<S,M> {
    /**
     * Plain white texture, so the submitted colour alone decides what the overlay looks like.
     */
    public static final Identifier WHITE=Identifier.fromNamespaceAndPath("velreza","textures/misc/solid_white.png");
    public static final int OVERLAY_ORDER=100000;
    /**
     * Packed light value used in place of the scene light when the request asks for full
     * brightness.
     */
    public static final int FULL_BRIGHT_LIGHT=15728880;
    public ArowosTintOverlayLayer(RenderLayerParent<S,M> parent){super(parent);}
    /**
     * Nothing is drawn without a request or when the colour's alpha byte is zero; for example,
     * 0x00FF0000 is skipped even though it has a red component.
     */
    @Override public void submit(PoseStack matrices,SubmitNodeCollector collector,int light,S state,float limbAngle,float limbDistance){HighlightRequest request=VelreZaClient.services().highlights().highlightFor(state);if(request==null||(request.modelArgb()>>>24&255)==0)return;int overlayLight=request.fullBright()?FULL_BRIGHT_LIGHT:light;collector.order(OVERLAY_ORDER).submitModel(getParentModel(),state,matrices,request.solidFill()?RenderTypes.eyes(WHITE):RenderTypes.entityTranslucent(WHITE,false),overlayLight,OverlayTexture.NO_OVERLAY,request.modelArgb(),null,0,null);}
}
