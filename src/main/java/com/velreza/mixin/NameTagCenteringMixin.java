/*
 * Keeps name tags centered when transformFontFormattedText rewrites their text. A HEAD hook stores
 * the Font passed to renderTranslucent in a thread-local, the drawInBatch argument hook reads it
 * to measure the original and rewritten names, and a RETURN hook clears it. Only argument 1 (the x
 * position) is changed; the Component in argument 0 is passed on as it was.
 */
package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(NameTagFeatureRenderer.class)
public abstract class NameTagCenteringMixin {
    /**
     * Per-thread, so the font captured at the start of one renderTranslucent call is read only by
     * the argument hook inside that same call; outside the call it is null.
     */
    @Unique
    private static final ThreadLocal<Font> VELREZA$ACTIVE_FONT = new ThreadLocal<>();

    @Inject(method = "renderTranslucent", at = @At("HEAD"))
    private void velreza$captureFont(
            SubmitNodeCollection nodeCollection,
            MultiBufferSource.BufferSource bufferSource,
            Font font,
            CallbackInfo ci
    ) {
        VELREZA$ACTIVE_FONT.set(font);
    }

    @ModifyArgs(
            method = "renderTranslucent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Font;drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4fc;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V"
            )
    )
    private void velreza$centerCustomName(Args args) {
        Font font = VELREZA$ACTIVE_FONT.get();
        Component original = args.get(0);
        // A null font means the argument hook ran without a captured renderTranslucent call, so
        // the x position is left alone.
        if (font == null || original == null) {
            return;
        }
        FormattedText transformed = VelreZaClient.services().transformFontFormattedText(original);
        // Only a Component result can be measured here; any other FormattedText result skips the
        // shift.
        if (!(transformed instanceof Component name)) {
            return;
        }
        // An unchanged name needs no shift; the equals check also catches an equal but distinct
        // copy.
        if (name == original || name.equals(original)) {
            return;
        }
        // Shift x so the rewritten name stays centered where the original would have been
        float originalWidth = font.getSplitter().stringWidth(original);
        float replacementWidth = font.getSplitter().stringWidth(name);
        // Example: x = 10 with an original 40 px wide and a replacement 30 px wide gives 10 + (40
        // - 30) * 0.5 = 15, moving the narrower text right by half the difference.
        float x = ((Number) args.get(1)).floatValue();
        args.set(1, x + (originalWidth - replacementWidth) * 0.5F);
    }

    @Inject(method = "renderTranslucent", at = @At("RETURN"))
    private void velreza$releaseFont(
            SubmitNodeCollection nodeCollection,
            MultiBufferSource.BufferSource bufferSource,
            Font font,
            CallbackInfo ci
    ) {
        // remove drops this thread's entry, so no Font stays referenced once the render pass
        // returns.
        VELREZA$ACTIVE_FONT.remove();
    }
}
