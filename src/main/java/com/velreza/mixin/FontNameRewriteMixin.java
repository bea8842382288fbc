package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Rewrites known player names in text as the font receives it, so chat, the tab list, titles,
 * name tags and every other drawn line show custom names. Each hook swaps the text argument at
 * HEAD and leaves everything else to the font.
 *
 * <p>String and FormattedCharSequence text is rewritten both where it is drawn and where it is
 * measured. A Component is rewritten where it is drawn only: its measured width stays that of the
 * real name, because {@link NameTagCenteringMixin} shifts a name tag from the position centred on
 * the real name by half the width difference; a rewritten width there would shift it twice.</p>
 */
@Mixin(Font.class)
public abstract class FontNameRewriteMixin {
    /**
     * ordinal 0 selects the first String parameter, which is the measured text itself.
     */
    @ModifyVariable(method = "width(Ljava/lang/String;)I", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private String velreza$rewriteMeasuredString(String text) {
        // This uses the same transform as the drawn-string hook, so a string's measured width
        // matches what is drawn.
        return VelreZaClient.services().transformFontString(text);
    }

    @ModifyVariable(
            method = "width(Lnet/minecraft/util/FormattedCharSequence;)I",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private FormattedCharSequence velreza$rewriteMeasuredSequence(FormattedCharSequence text) {
        // Sequences are measured with the same transform as they are drawn, so their widths match
        // too.
        return VelreZaClient.services().transformFontCharSequence(text);
    }

    @ModifyVariable(
            method = "drawInBatch(Ljava/lang/String;FFIZLorg/joml/Matrix4fc;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private String velreza$rewriteDrawnString(String text) {
        return VelreZaClient.services().transformFontString(text);
    }

    /**
     * The formatted-text rewrite hands back a Component for a Component; any other result keeps
     * the original, since this entry only draws Components.
     */
    @ModifyVariable(
            method = "drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4fc;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Component velreza$rewriteDrawnComponent(Component text) {
        FormattedText rewritten = VelreZaClient.services().transformFontFormattedText(text);
        // Any other result type falls back to the original, so that text is drawn without a
        // rewrite.
        return rewritten instanceof Component component ? component : text;
    }

    @ModifyVariable(
            method = "drawInBatch(Lnet/minecraft/util/FormattedCharSequence;FFIZLorg/joml/Matrix4fc;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private FormattedCharSequence velreza$rewriteDrawnSequence(FormattedCharSequence text) {
        // This is the drawing half of the sequence pair; changing one transform without the other
        // breaks width and placement.
        return VelreZaClient.services().transformFontCharSequence(text);
    }
}
