package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Runs commands as the console at a chosen position, or as an operator player. */
final class CommandPlay {
    private CommandPlay() {
    }

    static List<String> at(Vec3 position, String line) {
        List<String> output = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(message -> output.add(message.getString()), position, TestGame.overworld(), 4,
                "Server", Component.literal("Server"), TestGame.server(), null);
        TestGame.server().getCommands().performPrefixedCommand(source, line);
        return output;
    }

    /** Runs the line as the player with operator rights and returns the messages the player got. */
    static List<String> asOperator(ServerPlayer player, String line) {
        int before = player.getReceivedMessages().size();
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), line);
        return player.getReceivedMessages().subList(before, player.getReceivedMessages().size()).stream().map(Component::getString).toList();
    }

    static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }
}
