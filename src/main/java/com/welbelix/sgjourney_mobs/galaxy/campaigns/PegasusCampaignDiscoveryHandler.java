/*
 * Watches for the first player to reach the Lantea dimension and, at that moment, records the
 * visit in the saved Pegasus data and discovers the wraith, genii and vanir factions. The check
 * runs about once every 20 ticks of overworld game time. Once the visit flag is set, each later
 * check stops right after reading it.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.PegasusCampaignData;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class PegasusCampaignDiscoveryHandler {

	private static final ResourceKey<Level> LANTEA = ResourceKey.create(
		Registries.DIMENSION,
		ResourceLocation.fromNamespaceAndPath("sgjourney", "lantea")
	);

	private static final long CHECK_INTERVAL_TICKS = 20L;
	/**
	 * Kept only in memory, not saved. It starts at 0, so the first tick after loading always
	 * checks.
	 */
	private static long nextCheckGameTime;

	private PegasusCampaignDiscoveryHandler() {
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		ServerLevel overworld = server.overworld();
		long currentGameTime = overworld.getGameTime();
		// Skips only while the next check is in the future and at most one interval away. If game
		// time moves backwards, for example next check at 1,020 and time set to 500, the gap of
		// 520 exceeds 20, so a check runs and the schedule resets.
		if (currentGameTime < nextCheckGameTime && nextCheckGameTime - currentGameTime <= CHECK_INTERVAL_TICKS) {
			return;
		}
		nextCheckGameTime = currentGameTime + CHECK_INTERVAL_TICKS;

		PegasusCampaignData data = PegasusCampaignData.get(overworld);
		if (data.lanteaVisited()) {
			return;
		}

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.serverLevel().dimension().equals(LANTEA)) {
				continue;
			}

			// The flag is set before the factions are discovered, and the method returns after the
			// first player found in Lantea, so discovery runs once.
			data.markLanteaVisited();
			GalaxyDirector director = GalaxyDirector.get(overworld);
			director.discoverFaction("wraith");
			director.discoverFaction("genii");
			director.discoverFaction("vanir");
			SGJourneyMobs.LOGGER.debug("Pegasus campaigns unlocked because a player reached Lantea.");
			return;
		}
	}
}
