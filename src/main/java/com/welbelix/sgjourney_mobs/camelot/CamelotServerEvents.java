/*
 * Installs a Stargate structure into the mod's camelot dimension once per save, driven by two
 * server lifecycle events. After the server starts, a marker file is checked; if it is absent,
 * chunks around a fixed position are loaded, a gate found high above that spot is cleared away,
 * the place structure command runs, and then a stellar update command runs. The marker is written
 * only after placement reports success, so any failure, including a thrown exception, leaves the
 * work to be retried on the next start. The stellar update's outcome never blocks the marker.
 */
package com.welbelix.sgjourney_mobs.camelot;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class CamelotServerEvents
{
    /**
     * getLevel returns null for this key when the dimension is not present on the server.
     */
    private static final ResourceKey<Level> CAMELOT_LEVEL =
            ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(
                            "sgjourney_mobs",
                            "camelot"
                    )
            );

    private static final String CAMELOT_STARGATE_STRUCTURE =
            "sgjourney_mobs:camelot_stargate";

    /**
     * Centre for chunk loading, the duplicate search and placement; the marker text repeats these
     * numbers literally, so changing one means changing both.
     */
    private static final BlockPos STARGATE_POSITION =
            new BlockPos(534, 72, 525);

    /*
     * All chunks within this radius are loaded during placement.
     *
     * 6 chunks = 13x13 chunks = 169 chunks
     */
    private static final int CHUNK_LOAD_RADIUS = 6;

    /**
     * Only the file's existence gates the install; its contents are never read.
     */
    private static final String INSTALL_MARKER_FILE =
            "sgjourney_mobs_camelot_stargate_installed.marker";

    private static final String FORCE_STELLAR_UPDATE_COMMAND =
            "sgjourney stargateNetwork forceStellarUpdate";

    private CamelotServerEvents()
    {
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event)
    {
        // Runs before the server's levels are created, ahead of onServerStarted.
        CamelotWorldInstaller.installIfNeeded(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event)
    {
        MinecraftServer server = event.getServer();
        Path installMarker = getInstallMarkerPath(server);

        // Checked first so an installed save does no chunk loading or block scanning.
        if (Files.exists(installMarker))
        {
            SGJourneyMobs.LOGGER.info(
                    "Camelot Stargate is already installed for this save."
            );

            return;
        }

        ServerLevel camelot = server.getLevel(CAMELOT_LEVEL);

        // Returning without a marker means the install is attempted again on the next start.
        if (camelot == null)
        {
            SGJourneyMobs.LOGGER.error(
                    "Cannot generate Camelot Stargate because dimension {}:{} is not loaded.",
                    "sgjourney_mobs",
                    "camelot"
            );

            return;
        }

        try
        {
            // Chunks are loaded before the scan and placement so both work on generated terrain,
            // and the duplicate is cleared before the new gate is placed.
            loadPlacementChunks(camelot);

            removeHighAltitudeDuplicateStargate(camelot);

            boolean commandSucceeded = placeCamelotStargate(
                    server,
                    camelot
            );

            if (!commandSucceeded)
            {
                SGJourneyMobs.LOGGER.error(
                        "The Camelot Stargate placement command failed. No installation marker was created."
                );

                return;
            }

            SGJourneyMobs.LOGGER.info(
                    "Camelot Stargate pedestal generated successfully."
            );

            // Runs only after placement succeeded; its result does not affect the marker.
            runStellarUpdate(server);

            // Written last so a failure at any earlier step leaves no marker.
            createInstallMarker(installMarker);

            SGJourneyMobs.LOGGER.info(
                    "Camelot Stargate installation completed successfully."
            );
        }
        catch (Exception exception)
        {
            SGJourneyMobs.LOGGER.error(
                    "Failed to install the Camelot Stargate.",
                    exception
            );
        }
    }

    private static void loadPlacementChunks(ServerLevel camelot)
    {
        // 534 and 525 fall in chunk 33, 32, so a radius of 6 covers chunks 27 to 39 by 26 to 38.
        ChunkPos centerChunk = new ChunkPos(STARGATE_POSITION);

        SGJourneyMobs.LOGGER.info(
                "Loading Camelot Stargate placement chunks around chunk {}, {}.",
                centerChunk.x,
                centerChunk.z
        );

        for (
                int chunkX = centerChunk.x - CHUNK_LOAD_RADIUS;
                chunkX <= centerChunk.x + CHUNK_LOAD_RADIUS;
                chunkX++
        )
        {
            for (
                    int chunkZ = centerChunk.z - CHUNK_LOAD_RADIUS;
                    chunkZ <= centerChunk.z + CHUNK_LOAD_RADIUS;
                    chunkZ++
            )
            {
                // getChunk loads, or generates if needed, the full chunk before returning.
                camelot.getChunk(chunkX, chunkZ);
            }
        }

        SGJourneyMobs.LOGGER.info(
                "Camelot Stargate placement chunks loaded."
        );
    }

    private static void removeHighAltitudeDuplicateStargate(ServerLevel camelot)
    {
        // Scans a 193 by 193 column area from y 100 to the top. With no match and a build height
        // of 320 that is 193 × 193 × 220, about 8.2 million block reads.
        final int searchRadius = 96;
        final int minimumY = 100;

        // getMaxBuildHeight is exclusive, so subtracting 1 gives the highest valid y.
        int maximumY = camelot.getMaxBuildHeight() - 1;

        BlockPos foundGate = null;

        /*
         * Search only at or above minimumY for a high-altitude duplicate.
         * Only the area around the first match is cleared.
         */
        for (
                int x = STARGATE_POSITION.getX() - searchRadius;
                x <= STARGATE_POSITION.getX() + searchRadius && foundGate == null;
                x++
        )
        {
            for (
                    int z = STARGATE_POSITION.getZ() - searchRadius;
                    z <= STARGATE_POSITION.getZ() + searchRadius && foundGate == null;
                    z++
            )
            {
                // break only leaves this y loop; the foundGate == null tests in the z and x loop
                // conditions then end the outer loops.
                for (int y = minimumY; y <= maximumY; y++)
                {
                    BlockPos currentPos = new BlockPos(x, y, z);
                    BlockState state = camelot.getBlockState(currentPos);

                    ResourceLocation blockId =
                            BuiltInRegistries.BLOCK.getKey(state.getBlock());

                    // Matches any block in the sgjourney namespace whose path contains "stargate",
                    // so the first such block found anchors the clearing.
                    if (
                            "sgjourney".equals(blockId.getNamespace())
                                    && blockId.getPath().contains("stargate")
                    )
                    {
                        foundGate = currentPos.immutable();

                        break;
                    }
                }
            }
        }

        if (foundGate == null)
        {
            SGJourneyMobs.LOGGER.info(
                    "No high-altitude duplicate Camelot Stargate was found."
            );

            return;
        }

        SGJourneyMobs.LOGGER.warn(
                "Removing high-altitude duplicate Camelot Stargate near {}, {}, {}.",
                foundGate.getX(),
                foundGate.getY(),
                foundGate.getZ()
        );

        // Box of 49 × 37 × 49 around the found block, with y clamped to 100 and the top. A gate at
        // y 110 clears y 100 to 130.
        BlockPos minimum = foundGate.offset(-24, -16, -24);
        BlockPos maximum = foundGate.offset(24, 20, 24);

        for (int x = minimum.getX(); x <= maximum.getX(); x++)
        {
            for (
                    int y = Math.max(minimumY, minimum.getY());
                    y <= Math.min(maximumY, maximum.getY());
                    y++
            )
            {
                for (int z = minimum.getZ(); z <= maximum.getZ(); z++)
                {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    camelot.setBlock(
                            new BlockPos(x, y, z),
                            Blocks.AIR.defaultBlockState(),
                            3
                    );
                }
            }
        }

        SGJourneyMobs.LOGGER.info(
                "High-altitude duplicate Camelot Stargate removed."
        );
    }

    private static boolean placeCamelotStargate(
            MinecraftServer server,
            ServerLevel camelot
    )
    {
        // Holders let the callback pass results out of the lambda. They are read straight after
        // the command call, so a callback that has not run by then makes placement count as
        // failed.
        AtomicBoolean commandCompleted = new AtomicBoolean(false);
        AtomicBoolean commandSucceeded = new AtomicBoolean(false);
        AtomicInteger commandResult = new AtomicInteger(0);

        Vec3 commandPosition = Vec3.atLowerCornerOf(STARGATE_POSITION);

        // Level camelot makes the command act in that dimension, permission 4 allows place
        // structure, and suppressed output keeps its feedback out of chat.
        CommandSourceStack commandSource =
                server.createCommandSourceStack()
                        .withPermission(4)
                        .withLevel(camelot)
                        .withPosition(commandPosition)
                        .withSuppressedOutput()
                        .withCallback((success, result) ->
                        {
                            commandCompleted.set(true);
                            commandSucceeded.set(success);
                            commandResult.set(result);
                        });

        // Produces "place structure sgjourney_mobs:camelot_stargate 534 72 525", using absolute
        // coordinates.
        String command = String.format(
                "place structure %s %d %d %d",
                CAMELOT_STARGATE_STRUCTURE,
                STARGATE_POSITION.getX(),
                STARGATE_POSITION.getY(),
                STARGATE_POSITION.getZ()
        );

        SGJourneyMobs.LOGGER.info(
                "Running Camelot structure command: /{}",
                command
        );

        server.getCommands().performPrefixedCommand(
                commandSource,
                command
        );

        if (!commandCompleted.get())
        {
            SGJourneyMobs.LOGGER.error(
                    "Camelot structure command completed without invoking its result callback."
            );

            return false;
        }

        if (!commandSucceeded.get())
        {
            SGJourneyMobs.LOGGER.error(
                    "Camelot structure command reported failure. Command result: {}.",
                    commandResult.get()
            );

            return false;
        }

        SGJourneyMobs.LOGGER.info(
                "Camelot structure command reported success. Command result: {}.",
                commandResult.get()
        );

        return true;
    }

    private static void runStellarUpdate(MinecraftServer server)
    {
        /*
         * Expose success outside the callback. A failed update only logs a warning
         * and does not make the generated Stargate count as failed.
         */
        AtomicBoolean stellarUpdateSucceeded = new AtomicBoolean(false);

        // No level is set, so this runs in the server's default command source level.
        CommandSourceStack commandSource =
                server.createCommandSourceStack()
                        .withPermission(4)
                        .withSuppressedOutput()
                        .withCallback((success, result) ->
                        {
                            stellarUpdateSucceeded.set(success);
                    SGJourneyMobs.LOGGER.info(
                                    "SGJourney stellar update result: success={}, result={}.",
                                    success,
                                    result
                            );
                        });

        server.getCommands().performPrefixedCommand(
                commandSource,
                FORCE_STELLAR_UPDATE_COMMAND
        );

        // Only a warning; the caller goes on to write the marker regardless.
        if (!stellarUpdateSucceeded.get())
        {
            SGJourneyMobs.LOGGER.warn(
                    "SGJourney's stellar update command did not report success. The Stargate structure itself was still generated successfully."
            );
        }
    }

    /**
     * Resolves to the world folder's dimensions/sgjourney_mobs/camelot, so removing that
     * dimension's folder also removes the marker and the next start installs again.
     */
    private static Path getInstallMarkerPath(MinecraftServer server)
    {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("dimensions")
                .resolve("sgjourney_mobs")
                .resolve("camelot")
                .resolve(INSTALL_MARKER_FILE);
    }

    private static void createInstallMarker(Path markerPath) throws IOException
    {
        // Creates the folder if the dimension has not written it yet; existing folders are left as
        // they are.
        Files.createDirectories(markerPath.getParent());

        String content = """
                Camelot Stargate generated successfully.
                Structure: sgjourney_mobs:camelot_stargate
                Position: 534 72 525
                """;

        Files.writeString(markerPath, content);
    }
}
