/*
 * Connects the dungeon system to NeoForge server events. The shared definition manager is
 * registered as a data reload listener, so definitions load with each data pack reload. The
 * dungeon, galaxy and raidtest commands are registered under a /sgmobs root that requires
 * permission level 2.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.commands.GalaxyCommands;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import com.welbelix.sgjourney_mobs.events.CommandIncomingRaidTest;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonDirectorEvents {
    private DungeonDirectorEvents() {}

    /**
     * Registering the shared INSTANCE means the commands and generation read the same reloaded
     * definitions.
     */
    @SubscribeEvent
    public static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(DungeonDefinitionManager.INSTANCE);
    }

    /**
     * Attaches the dungeon, galaxy and incoming raid test commands under the /sgmobs root, with the
     * same requirement as the timeloop registration of that root.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("sgmobs").requires(source -> source.hasPermission(2))
                .then(DungeonCommands.build()).then(GalaxyCommands.build())
                .then(Commands.literal("raidtest").executes(context -> CommandIncomingRaidTest.run(context.getSource()))));
    }
}
