/*
 * Runs on the server's post-tick event and turns the dimension each online player is in into
 * galaxy progress. Checks are throttled per server to one every 20 ticks of overworld game time.
 * Each check marks the matching galaxy world discovered, and starts the Ra, Apophis or Cronus
 * campaign for any player in Abydos, Chulak or Unitas. All changes go through a director built
 * from the overworld, whatever dimension the player is in.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyIds;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;

import java.util.Map;
import java.util.WeakHashMap;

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
public final class CampaignDiscoveryHandler {
    private static final ResourceKey<Level> ABYDOS = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney", "abydos"));
    private static final ResourceKey<Level> CHULAK = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney", "chulak"));
    private static final ResourceKey<Level> UNITAS = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney", "unitas"));
    private static final long CHECK_INTERVAL_TICKS = 20L; // once per second
    /**
     * Stores, per server, the next overworld game time at which a check may run. Weak keys let an
     * entry drop once its server is no longer referenced. A server missing from the map reads as
     * 0, so its first tick checks at once.
     */
    private static final Map<MinecraftServer, Long> NEXT_CHECK = new WeakHashMap<>();

    private CampaignDiscoveryHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        // For example, a check at game time 100 stores 120, and every tick up to 119 returns here.
        if (now < NEXT_CHECK.getOrDefault(server, 0L)) {
            return;
        }
        NEXT_CHECK.put(server, now + CHECK_INTERVAL_TICKS);

        GalaxyDirector director = GalaxyDirector.get(overworld);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ResourceKey<Level> dimension = player.serverLevel().dimension();

            // A player standing in an sgjourney dimension discovers the matching world.
            ResourceLocation dimKey = dimension.location();
            // The path of any sgjourney dimension is used directly as a world id, so
            // sgjourney:abydos looks up world abydos. A path with no matching world gives null and
            // is skipped.
            if ("sgjourney".equals(dimKey.getNamespace())) {
                WorldState world = director.world(dimKey.getPath());
                // Checking discovered first means discoverWorld and its setDirty run only while
                // the world is still undiscovered.
                if (world != null && !world.discovered()) {
                    director.discoverWorld(world.id());
                }
            }

            // When any player reaches Abydos, Ra's campaign starts.
            if (dimension.equals(ABYDOS)) {
                activateRaIfNeeded(overworld, director);
            }

            // When any player reaches Unitas, Cronus's campaign starts.
            if (dimension.equals(UNITAS)) {
                // No pre-check is needed here, because CronusCampaign.activate returns on its own
                // for an unknown, already started or dead Cronus.
                CronusCampaign.activate(overworld, director);
            }

            if (dimension.equals(CHULAK)) {
                activateApophisIfNeeded(overworld, director);
            }
        }
    }

    /**
     * Skips the campaign call when the lord is unknown or its campaignStarted flag is set. A
     * player standing in the dimension therefore triggers activation only while that flag is
     * unset, not once every second.
     */
    private static void activateRaIfNeeded(ServerLevel overworld, GalaxyDirector director) {
        SystemLordState ra = director.systemLord(GalaxyIds.SystemLords.RA);
        if (ra == null || ra.campaignStarted()) {
            return;
        }

        RaCampaign.activate(overworld, director);
    }

    /**
     * Same guard as for Ra, applied to Apophis before ApophisCampaign.activate.
     */
    private static void activateApophisIfNeeded(ServerLevel overworld, GalaxyDirector director) {
        SystemLordState apophis = director.systemLord(GalaxyIds.SystemLords.APOPHIS);
        if (apophis == null || apophis.campaignStarted()) {
            return;
        }

        ApophisCampaign.activate(overworld, director);
    }
}
