/*
 * Builds the "clock" subtree with the status, force and reset literals, all acting on the Galaxy
 * Director of the overworld whatever dimension the command source is in. status reads the stored
 * next-evaluation game time and reports how long remains. force asks the director to evaluate at
 * once. reset moves the next evaluation to 30 minutes of game ticks after the current time. None
 * of these subcommands adds a permission requirement of its own.
 */
package com.welbelix.sgjourney_mobs.commands;

import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class GalaxyClockCommands
{
    private GalaxyClockCommands()
    {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build()
    {
        return Commands.literal("clock")
                .then(Commands.literal("status")
                        .executes(context -> showStatus(context.getSource())))
                .then(Commands.literal("force")
                        .executes(context -> forceEvaluation(context.getSource())))
                .then(Commands.literal("reset")
                        .executes(context -> resetClock(context.getSource())));
    }

    private static int showStatus(CommandSourceStack source)
    {
        ServerLevel level = source.getServer().overworld();

        var data = GalaxyDirector.get(level).data();

        long currentTime =
                level.getGameTime();

        long next =
                data.nextDirectorEvaluation();

        // Clamped at 0, so an overdue evaluation shows zero remaining instead of a negative count.
        long remaining =
                Math.max(0, next - currentTime);

        // Assumes 20 ticks per second. For example, 37,000 ticks remaining gives 1,850 s, shown as
        // 30m 50s.
        long totalSeconds =
                remaining / 20L;

        long minutes =
                totalSeconds / 60L;

        long seconds =
                totalSeconds % 60L;

        // With false, the status report goes only to the caller and is not broadcast to other
        // operators.
        source.sendSuccess(
                () -> Component.literal(
                        "Galaxy Director Clock\n"
                                + "Current game time: " + currentTime + "\n"
                                + "Next evaluation: " + next + "\n"
                                + "Ticks remaining: " + remaining + "\n"
                                + "Approximate time remaining: "
                                + minutes + "m "
                                + seconds + "s"
                ),
                false
        );

        return 1;
    }

    private static int forceEvaluation(CommandSourceStack source)
    {
        ServerLevel level = source.getServer().overworld();

        GalaxyDirector director =
                GalaxyDirector.get(level);

        // Runs an evaluation now. Whether the scheduled next-evaluation time moves as a result is
        // up to GalaxyDirector.
        director.evaluateImmediately(level);

        source.sendSuccess(
                () -> Component.literal(
                        "Galaxy Director evaluation forced."
                ),
                true
        );

        return 1;
    }

    private static int resetClock(CommandSourceStack source)
    {
        ServerLevel level = source.getServer().overworld();

        var data = GalaxyDirector.get(level).data();

        // 30 minutes in ticks
        long thirtyMinutes =
                20L * 60L * 30L;

        // For example, at game time 100,000 the next evaluation becomes 136,000, which is 36,000
        // ticks later.
        long next =
                level.getGameTime() + thirtyMinutes;

        // Only the stored timestamp changes. No evaluation runs as part of this command.
        data.setNextDirectorEvaluation(next);

        source.sendSuccess(
                () -> Component.literal(
                        "Galaxy Director clock reset.\n"
                                + "Next evaluation game time: " + next
                ),
                true
        );

        return 1;
    }
}
