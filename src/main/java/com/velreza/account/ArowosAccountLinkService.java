package com.velreza.account;

import com.velreza.skyblock.context.ClientChatSender;

import java.net.URI;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Links the signed-in Minecraft account to the custom-name service by opening that account's link
 * page in the platform browser. The page belongs to the sign-in service; this class only opens it.
 */
public final class ArowosAccountLinkService {
    /**
     * Called on the client thread. Without a signed-in user that has a profile id, says so in red
     * in local chat and opens nothing. Otherwise opens {@link AccountEndpoints#accountLinkUri} for
     * the user's id and name and says so in local chat; if the browser cannot be opened, says that
     * in red with the address instead.
     */
    public void start(Minecraft client) {
        User user = client.getUser();
        // A missing user and a user without a profile id take the same path, so nothing is opened
        // without an id to link.
        UUID profileId = user == null ? null : user.getProfileId();
        if (profileId == null) {
            ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.RED)
                    .append(Component.literal("No signed-in Minecraft account to link.").withStyle(ChatFormatting.RED)));
            return;
        }

        // A null name becomes "", so the link carries an empty name parameter rather than failing
        // to build.
        String name = user.getName() == null ? "" : user.getName();
        URI uri = AccountEndpoints.accountLinkUri(profileId, name);
        try {
            // Only a RuntimeException from opening the browser is handled here. The success
            // message below is shown only when this call returns normally.
            Util.getPlatform().openUri(uri);
        } catch (RuntimeException exception) {
            // The full address is printed to the log as well as to chat, so it can still be opened
            // by hand.
            System.err.println("[VelreZa] Failed to open URL: " + uri);
            exception.printStackTrace(System.err);
            ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.RED)
                    .append(Component.literal("Could not open the account link page: " + uri).withStyle(ChatFormatting.RED)));
            // Returning here keeps the success message from following the failure message.
            return;
        }

        ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Opened the account link page for ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" in your browser.").withStyle(ChatFormatting.GRAY)));
    }
}
