/*
 * Grants mod advancements by id to online players, and returns and logs whether each grant took
 * effect. grant looks the advancement up on the player's server and awards one fixed criterion.
 * grantAll runs grant for every player in the server's current player list.
 */
package com.welbelix.sgjourney_mobs.advancements;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementHelper {
    /**
     * Only this criterion is ever awarded, so an advancement that grant targets must declare a
     * criterion with this exact name or award completes nothing.
     */
    private static final String CRITERION_NAME = "triggered";

    private AdvancementHelper() {
    }

    /**
     * Returns false for a null player, a player with no server, or an id the server's advancement
     * manager doesn't know. Otherwise it returns award's result, which is true only when the
     * criterion was newly completed, so granting again returns false and logs nothing.
     */
    public static boolean grant(ServerPlayer player, ResourceLocation advancementId) {
        if (player == null) {
            return false;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        AdvancementHolder advancement = server.getAdvancements().get(advancementId);
        if (advancement == null) {
            SGJourneyMobs.LOGGER.warn("Could not grant missing advancement {} to player {}.", advancementId, player.getGameProfile().getName());
            return false;
        }

        boolean granted = player.getAdvancements().award(advancement, CRITERION_NAME);
        if (granted) {
            SGJourneyMobs.LOGGER.info("Granted advancement {} to player {}.", advancementId, player.getGameProfile().getName());
        }
        return granted;
    }

    /**
     * Each per-player result is discarded, so an unknown id logs one warning for each online
     * player.
     */
    public static void grantAll(MinecraftServer server, ResourceLocation advancementId) {
        if (server == null) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            grant(player, advancementId);
        }
    }
}
