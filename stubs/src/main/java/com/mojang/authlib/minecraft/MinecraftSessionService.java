// Stand-in for Mojang authlib's MinecraftSessionService: Mojang's sign-in service is not rebuilt; joinServer succeeds locally.
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {
    /**
     * Mojang would record that this session joined the server with this id. Here it returns without
     * error; whoever checks the proof (the relay) decides whether it holds.
     */
    public void joinServer(UUID profileId, String authenticationToken, String serverId) {
    }
}
