/*
 * Registers the "galaxy" command tree and implements its handlers, which read and edit the
 * progression state held by GalaxyDirector. Inspect and edit handlers get the director from the
 * command source's own level, while reset and the clock subtree use the overworld. Each edit
 * handler first looks up the id and, if it is unknown, returns 0 with a failure message. Otherwise
 * it calls the matching director mutator and reports the result with operator broadcast enabled.
 * Read-only handlers print state without broadcasting.
 */
package com.welbelix.sgjourney_mobs.commands;

import com.welbelix.sgjourney_mobs.events.IncomingSystemLordRaidEvent;
import com.welbelix.sgjourney_mobs.galaxy.BossState;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class GalaxyCommands
{
    /**
     * Wipes galaxy progression for the whole server. Pending System Lord raids and stargate
     * connections are cancelled first, and then the stored data is reset, with the current
     * overworld game time passed in as its time base. The cancellations therefore run while the
     * old state is still present.
     */
    private static int resetProgress(CommandSourceStack source)
    {
        MinecraftServer server = source.getServer();
        ServerLevel level = server.overworld();

        IncomingSystemLordRaidEvent.cancelForGalaxyReset(server);
        StargateConnectionManager.cancelForGalaxyReset(server);

        GalaxyDirector.get(level)
                .data()
                .resetProgress(level.getGameTime());

        // This text is fixed and is not built from the reset data. If resetProgress changes what
        // it clears or how long it delays the next evaluation, this message has to be updated to
        // match.
        source.sendSuccess(
                () -> Component.literal(
                        "Galaxy progression reset for the entire server. Reputation, threat and hate are zero; discoveries, campaigns and queued events have been reset. The next Director evaluation is in 30 minutes."
                ),
                true
        );

        return 1;
    }

    /**
     * Every entity subcommand takes a single-word id (StringArgumentType.word allows letters,
     * digits and _ - . + only), so ids containing ':' or spaces cannot be typed. threat, trust and
     * hate also take a signed integer, so negative amounts are accepted and passed through
     * unchanged.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build()
    {
        return Commands.literal("galaxy")
                .then(Commands.literal("reset")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> resetProgress(context.getSource())))
                .then(Commands.literal("debug")
                        .executes(context -> debug(context.getSource())))
                .then(GalaxyEventCommands.build())
                .then(GalaxyClockCommands.build())

                .then(Commands.literal("faction")
                        .then(Commands.argument("faction", StringArgumentType.word())
                                .executes(context -> showFaction(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "faction"))
                                )))

                .then(Commands.literal("world")
                        .then(Commands.argument("world", StringArgumentType.word())
                                .executes(context -> showWorld(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "world"))
                                )))

                .then(Commands.literal("boss")
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(context -> showBoss(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "boss"))
                                )))

                .then(Commands.literal("lord")
                        .then(Commands.argument("lord", StringArgumentType.word())
                                .executes(context -> showSystemLord(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "lord"))
                                )))

                .then(Commands.literal("discover_faction")
                        .then(Commands.argument("faction", StringArgumentType.word())
                                .executes(context -> discoverFaction(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "faction"))
                                )))

                .then(Commands.literal("discover_world")
                        .then(Commands.argument("world", StringArgumentType.word())
                                .executes(context -> discoverWorld(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "world"))
                                )))

                .then(Commands.literal("discover_boss")
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(context -> discoverBoss(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "boss"))
                                )))

                .then(Commands.literal("discover_lord")
                        .then(Commands.argument("lord", StringArgumentType.word())
                                .executes(context -> discoverSystemLord(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "lord"))
                                )))

                .then(Commands.literal("threat")
                        .then(Commands.argument("faction", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(context -> addThreat(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "faction"),
                                                IntegerArgumentType.getInteger(context, "amount"))
                                        ))))

                .then(Commands.literal("trust")
                        .then(Commands.argument("faction", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(context -> addTrust(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "faction"),
                                                IntegerArgumentType.getInteger(context, "amount"))
                                        ))))

                .then(Commands.literal("hate")
                        .then(Commands.argument("lord", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(context -> addHate(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "lord"),
                                                IntegerArgumentType.getInteger(context, "amount"))
                                        ))))

                .then(Commands.literal("unlock_boss_address")
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(context -> unlockBossAddress(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "boss"))
                                )))

                .then(Commands.literal("defeat_boss")
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(context -> defeatBoss(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "boss"))
                                )))

                .then(Commands.literal("liberate")
                        .then(Commands.argument("world", StringArgumentType.word())
                                .executes(context -> liberateWorld(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "world"))
                                )));
    }

    /**
     * Dumps every faction, world, boss and System Lord in the order the director's collections
     * return them, with one chat line per entry and broadcast turned off. The director is taken
     * from the source's level, unlike reset, which always uses the overworld.
     */
    private static int debug(CommandSourceStack source)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        source.sendSuccess(
                () -> Component.literal("=== SGJourney Galaxy Director ==="),
                false
        );

        source.sendSuccess(
                () -> Component.literal("Factions:"),
                false
        );

        // Each supplier captures its own iteration's faction, since the loop variable is
        // effectively final per pass, so each line reports its own entry.
        for(FactionState faction : director.data().factions())
        {
            source.sendSuccess(
                    () -> Component.literal(
                            "- " + faction.id()
                                    + " | type=" + faction.type()
                                    + " | threat=" + faction.threat()
                                    + " | trust=" + faction.trust()
                                    + " | discovered=" + faction.discovered()
                    ),
                    false
            );
        }

        source.sendSuccess(
                () -> Component.literal("Worlds:"),
                false
        );

        for(WorldState world : director.data().worlds())
        {
            source.sendSuccess(
                    () -> Component.literal(
                            "- " + world.id()
                                    + " | owner=" + world.ownerFaction()
                                    + " | discovered=" + world.discovered()
                                    + " | liberated=" + world.liberated()
                                    + " | boss=" + world.bossId()
                                    + " | bossDefeated=" + world.bossDefeated()
                                    + " | threat=" + world.threatLevel()
                                    + " | story=" + world.storyProgress()
                    ),
                    false
            );
        }

        source.sendSuccess(
                () -> Component.literal("Bosses:"),
                false
        );

        for(BossState boss : director.data().bosses())
        {
            source.sendSuccess(
                    () -> Component.literal(
                            "- " + boss.id()
                                    + " | faction=" + boss.factionId()
                                    + " | world=" + boss.worldId()
                                    + " | discovered=" + boss.discovered()
                                    + " | defeated=" + boss.defeated()
                                    + " | addressUnlocked=" + boss.addressUnlocked()
                                    + " | threatRequired=" + boss.threatRequired()
                                    + " | trustRequired=" + boss.trustRequired()
                    ),
                    false
            );
        }

        source.sendSuccess(
                () -> Component.literal("System Lords:"),
                false
        );

        for(SystemLordState lord : director.data().systemLords())
        {
            source.sendSuccess(
                    () -> Component.literal(
                            "- " + lord.id()
                                    + " | faction=" + lord.factionId()
                                    + " | homeWorld=" + lord.homeWorldId()
                                    + " | alive=" + lord.alive()
                                    + " | discovered=" + lord.discovered()
                                    + " | hate=" + lord.hate()
                                    + " | territory=" + lord.territory()
                                    + " | raidStrength=" + lord.raidStrength()
                    ),
                    false
            );
        }

        // Returns 1 even when all four collections are empty; in that case only the four section
        // headers are printed.
        return 1;
    }

    /**
     * Looks up the faction by id. A null result means the id is unknown: the handler returns 0
     * with a failure message and nothing changes. A known faction is printed as five labelled
     * lines and the handler returns 1.
     */
    private static int showFaction(CommandSourceStack source, String factionId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        FactionState faction =
                director.faction(factionId);

        if(faction == null)
        {
            source.sendFailure(
                    Component.literal("Unknown faction: " + factionId)
            );

            return 0;
        }

        source.sendSuccess(
                () -> Component.literal(
                        "Faction: " + faction.id() + "\n"
                                + "Type: " + faction.type() + "\n"
                                + "Threat: " + faction.threat() + "\n"
                                + "Trust: " + faction.trust() + "\n"
                                + "Discovered: " + faction.discovered()
                ),
                false
        );

        return 1;
    }

    /**
     * Same pattern as showFaction for a world: an unknown id returns 0. Otherwise the owner,
     * discovery, liberation, boss, threat and story fields are printed on separate lines.
     */
    private static int showWorld(CommandSourceStack source, String worldId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        WorldState world =
                director.world(worldId);

        if(world == null)
        {
            source.sendFailure(
                    Component.literal("Unknown world: " + worldId)
            );

            return 0;
        }

        source.sendSuccess(
                () -> Component.literal(
                        "World: " + world.id() + "\n"
                                + "Owner: " + world.ownerFaction() + "\n"
                                + "Discovered: " + world.discovered() + "\n"
                                + "Liberated: " + world.liberated() + "\n"
                                + "Boss: " + world.bossId() + "\n"
                                + "Boss Defeated: " + world.bossDefeated() + "\n"
                                + "Threat: " + world.threatLevel() + "\n"
                                + "Story Progress: " + world.storyProgress()
                ),
                false
        );

        return 1;
    }

    /**
     * Prints a boss's links to its faction and world, its progress flags and its threat and trust
     * requirements. An unknown id returns 0 with a failure message.
     */
    private static int showBoss(CommandSourceStack source, String bossId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        BossState boss =
                director.boss(bossId);

        if(boss == null)
        {
            source.sendFailure(
                    Component.literal("Unknown boss: " + bossId)
            );

            return 0;
        }

        source.sendSuccess(
                () -> Component.literal(
                        "Boss: " + boss.id() + "\n"
                                + "Faction: " + boss.factionId() + "\n"
                                + "World: " + boss.worldId() + "\n"
                                + "Discovered: " + boss.discovered() + "\n"
                                + "Defeated: " + boss.defeated() + "\n"
                                + "Address Unlocked: " + boss.addressUnlocked() + "\n"
                                + "Threat Required: " + boss.threatRequired() + "\n"
                                + "Trust Required: " + boss.trustRequired()
                ),
                false
        );

        return 1;
    }

    /**
     * Prints a System Lord's faction, home world, alive and discovered flags, hate, territory and
     * raid strength. An unknown id returns 0 with a failure message.
     */
    private static int showSystemLord(CommandSourceStack source, String lordId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        SystemLordState lord =
                director.systemLord(lordId);

        if(lord == null)
        {
            source.sendFailure(
                    Component.literal("Unknown System Lord: " + lordId)
            );

            return 0;
        }

        source.sendSuccess(
                () -> Component.literal(
                        "System Lord: " + lord.id() + "\n"
                                + "Faction: " + lord.factionId() + "\n"
                                + "Home World: " + lord.homeWorldId() + "\n"
                                + "Alive: " + lord.alive() + "\n"
                                + "Discovered: " + lord.discovered() + "\n"
                                + "Hate: " + lord.hate() + "\n"
                                + "Territory: " + lord.territory() + "\n"
                                + "Raid Strength: " + lord.raidStrength()
                ),
                false
        );

        return 1;
    }

    /**
     * Checks that the faction exists first, so an unknown id gets a failure message instead of
     * reaching discoverFaction. A faction that is already discovered still reports success,
     * because the flag is not checked here.
     */
    private static int discoverFaction(CommandSourceStack source, String factionId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.faction(factionId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown faction: " + factionId)
            );

            return 0;
        }

        director.discoverFaction(factionId);

        // The message echoes the typed id rather than anything read back from the state. With
        // true, it is also broadcast to operators.
        source.sendSuccess(
                () -> Component.literal("Discovered faction: " + factionId),
                true
        );

        return 1;
    }

    /**
     * Same existence check and success pattern as discoverFaction, applied to a world.
     */
    private static int discoverWorld(CommandSourceStack source, String worldId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.world(worldId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown world: " + worldId)
            );

            return 0;
        }

        director.discoverWorld(worldId);

        source.sendSuccess(
                () -> Component.literal("Discovered world: " + worldId),
                true
        );

        return 1;
    }

    /**
     * Same existence check and success pattern as discoverFaction, applied to a boss.
     */
    private static int discoverBoss(CommandSourceStack source, String bossId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.boss(bossId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown boss: " + bossId)
            );

            return 0;
        }

        director.discoverBoss(bossId);

        source.sendSuccess(
                () -> Component.literal("Discovered boss: " + bossId),
                true
        );

        return 1;
    }

    /**
     * Same existence check and success pattern as discoverFaction, applied to a System Lord.
     */
    private static int discoverSystemLord(CommandSourceStack source, String lordId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.systemLord(lordId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown System Lord: " + lordId)
            );

            return 0;
        }

        director.discoverSystemLord(lordId);

        source.sendSuccess(
                () -> Component.literal("Discovered System Lord: " + lordId),
                true
        );

        return 1;
    }

    /**
     * Adds a signed amount to a faction's threat. For example, "/galaxy threat <faction> -2"
     * passes -2 unchanged to increaseThreat, which decides the resulting value and any limits on
     * it.
     */
    private static int addThreat(CommandSourceStack source, String factionId, int amount)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        FactionState faction =
                director.faction(factionId);

        if(faction == null)
        {
            source.sendFailure(
                    Component.literal("Unknown faction: " + factionId)
            );

            return 0;
        }

        director.increaseThreat(factionId, amount);

        // The value is read from the FactionState fetched before increaseThreat. It therefore
        // shows the new total only if increaseThreat updates that same object in place.
        source.sendSuccess(
                () -> Component.literal(
                        "Threat updated: "
                                + factionId
                                + " = "
                                + faction.threat()
                ),
                true
        );

        return 1;
    }

    /**
     * Adds a signed amount to a faction's trust, with the same lookup and reporting pattern as
     * addThreat.
     */
    private static int addTrust(CommandSourceStack source, String factionId, int amount)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        FactionState faction =
                director.faction(factionId);

        if(faction == null)
        {
            source.sendFailure(
                    Component.literal("Unknown faction: " + factionId)
            );

            return 0;
        }

        director.increaseTrust(factionId, amount);

        // As in addThreat, trust() is read from the object fetched before the change, so it
        // reflects the update only if increaseTrust modifies that object in place.
        source.sendSuccess(
                () -> Component.literal(
                        "Trust updated: "
                                + factionId
                                + " = "
                                + faction.trust()
                ),
                true
        );

        return 1;
    }

    /**
     * Adds a signed amount to a System Lord's hate, with the same lookup and reporting pattern as
     * addThreat.
     */
    private static int addHate(CommandSourceStack source, String lordId, int amount)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        SystemLordState lord =
                director.systemLord(lordId);

        if(lord == null)
        {
            source.sendFailure(
                    Component.literal("Unknown System Lord: " + lordId)
            );

            return 0;
        }

        director.increaseSystemLordHate(lordId, amount);

        // hate() is read from the SystemLordState fetched before increaseSystemLordHate, so the
        // reported value depends on that call updating the same object in place.
        source.sendSuccess(
                () -> Component.literal(
                        "Hate updated: "
                                + lordId
                                + " = "
                                + lord.hate()
                ),
                true
        );

        return 1;
    }

    /**
     * Marks a boss's address as unlocked after an existence check. The handler still reports
     * success if the address was already unlocked.
     */
    private static int unlockBossAddress(CommandSourceStack source, String bossId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.boss(bossId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown boss: " + bossId)
            );

            return 0;
        }

        director.unlockBossAddress(bossId);

        source.sendSuccess(
                () -> Component.literal("Unlocked boss address: " + bossId),
                true
        );

        return 1;
    }

    private static int defeatBoss(CommandSourceStack source, String bossId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.boss(bossId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown boss: " + bossId)
            );

            return 0;
        }

        // After the boss is marked defeated, an evaluation is forced at once on the overworld
        // rather than waiting for the next scheduled one. Note that the director is taken from the
        // source's level, while the evaluation is given the overworld.
        director.defeatBoss(bossId);
        director.evaluateImmediately(source.getServer().overworld());

        source.sendSuccess(
                () -> Component.literal("Defeated boss: " + bossId),
                true
        );

        return 1;
    }

    /**
     * Marks a world as liberated after an existence check. Unlike defeatBoss, this handler does
     * not force an evaluation afterwards.
     */
    private static int liberateWorld(CommandSourceStack source, String worldId)
    {
        GalaxyDirector director =
                GalaxyDirector.get(source.getLevel());

        if(director.world(worldId) == null)
        {
            source.sendFailure(
                    Component.literal("Unknown world: " + worldId)
            );

            return 0;
        }

        director.liberateWorld(worldId);

        source.sendSuccess(
                () -> Component.literal("Liberated world: " + worldId),
                true
        );

        return 1;
    }
}
