package com.welbelix.sgjourney_mobs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoaderStandIn;

/**
 * Starts the mod once per test run through the loader stand-in, as a single-player game does: the
 * client registration pass, then a server with the mod's data and levels.
 */
public final class TestGame {
    private static IEventBus modBus;
    private static MinecraftServer server;

    private TestGame() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                FMLPaths.setGameDir(Files.createTempDirectory("sgjourney_mobs-game"));
                modBus = LoaderStandIn.boot(Dist.CLIENT);
                server = LoaderStandIn.startServer(Files.createTempDirectory("sgjourney_mobs-test"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (Exception exception) {
                throw new IllegalStateException("The mod did not start", exception);
            }
        }
        return server;
    }

    /** The mod bus the loader started the mod with. */
    public static IEventBus modBus() {
        server();
        return modBus;
    }

    public static ServerLevel overworld() {
        return server().overworld();
    }

    /** Logs a new player in to the overworld. */
    public static ServerPlayer player(String name) {
        return LoaderStandIn.join(server(), name);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) LoaderStandIn.tick(server());
    }

    /** Runs a command as the server console (permission 4) and returns what it sent back. */
    public static List<String> command(String line) {
        List<String> output = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(message -> output.add(message.getString()), Vec3.ZERO, overworld(), 4,
                "Server", Component.literal("Server"), server(), null);
        server().getCommands().performPrefixedCommand(source, line);
        return output;
    }
}
