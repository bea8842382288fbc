// Stand-in for authlib's GameProfile: just what the mod and the host call.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account id and name. */
public record GameProfile(UUID id, String name) {}
