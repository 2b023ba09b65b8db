/*
 * Runs construction-stone requests on the server: it checks a build request, turns the chosen
 * shape into absolute block positions, and fills those positions with the sampled block a few at a
 * time on each server tick. Two static maps keyed by player UUID hold all state: ACTIVE holds each
 * player's running job, and UNDO holds the placements of that player's last finished build.
 * Cancelling, going offline or a tick failure switches a job into rollback, which removes its
 * placed blocks newest first and refunds the material. onServerTick moves finished builds into
 * UNDO, and server stopping clears both maps.
 */
package com.welbelix.sgjourney_mobs.construction;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.items.AsgardConstructionStoneItem;
import com.welbelix.sgjourney_mobs.network.ServerboundConstructionStonePacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class ConstructionJobManager {
    /**
     * Per-job limit on positions visited in one tick; the tick loops stop at this count or at the
     * time budget, whichever comes first.
     */
    private static final int MAX_BLOCKS_PER_TICK = 512;
    /**
     * Per-job wall-clock budget for one tick: 4,000,000 ns is 4 ms.
     */
    private static final long TICK_BUDGET_NANOS = 4_000_000L;
    /**
     * 96 blocks squared (9216), compared with the squared distance from the player to the centre
     * of the anchor block.
     */
    private static final double MAX_ANCHOR_DISTANCE_SQUARED = 96.0 * 96.0;
    /**
     * Jobs are kept in insertion order, so each tick advances them in the order they were started.
     */
    private static final Map<UUID, Job> ACTIVE = new LinkedHashMap<>();
    /**
     * Holds one undo record per player; starting a new build discards the old one.
     */
    private static final Map<UUID, Undo> UNDO = new LinkedHashMap<>();

    private ConstructionJobManager() {}

    public static void handle(ServerPlayer player, ServerboundConstructionStonePacket packet) {
        switch (packet.action()) {
            case "build" -> start(player, packet);
            case "cancel" -> cancel(player);
            case "undo" -> undo(player);
            case "settings" -> saveSettings(player, packet);
            default -> error(player, "Unknown construction-stone action.");
        }
    }

    /**
     * Unlike start, this returns silently on bad input. The name check rejects any name that
     * byName resolves to a shape whose serialized name differs, compared without case.
     */
    private static void saveSettings(ServerPlayer player, ServerboundConstructionStonePacket packet) {
        ItemStack stone = AsgardConstructionStoneItem.findHeld(player);
        ConstructionShape shape = ConstructionShape.byName(packet.shape());
        if (stone == null
                || !shape.serializedName().equalsIgnoreCase(packet.shape())
                || !validAxis(packet.sizeX()) || !validAxis(packet.sizeY()) || !validAxis(packet.sizeZ())) {
            return;
        }
        // floorMod keeps rotation in 0..3 even for negative input, so -1 becomes 3 and 5 becomes
        // 1.
        AsgardConstructionStoneItem.saveSettings(stone, shape,
                packet.sizeX(), packet.sizeY(), packet.sizeZ(), packet.hollow(), Math.floorMod(packet.rotation(), 4));
    }

    /**
     * Checks run from cheapest to costliest, and nothing is changed until all pass: only then are
     * settings saved, the old undo dropped and the job registered.
     */
    private static void start(ServerPlayer player, ServerboundConstructionStonePacket packet) {
        if (ACTIVE.containsKey(player.getUUID())) {
            error(player, "A construction job is already active. Cancel it before starting another.");
            return;
        }

        ItemStack stone = AsgardConstructionStoneItem.findHeld(player);
        if (stone == null) {
            error(player, "Keep the Asgard Construction Stone in either hand.");
            return;
        }

        ConstructionShape shape = ConstructionShape.byName(packet.shape());
        if (!shape.serializedName().equalsIgnoreCase(packet.shape())
                || !validAxis(packet.sizeX()) || !validAxis(packet.sizeY()) || !validAxis(packet.sizeZ())) {
            error(player, "Invalid shape or size. Every axis must be between 1 and 48.");
            return;
        }
        if (player.distanceToSqr(packet.anchor().getX() + 0.5, packet.anchor().getY() + 0.5,
                packet.anchor().getZ() + 0.5) > MAX_ANCHOR_DISTANCE_SQUARED) {
            error(player, "The construction anchor is too far away.");
            return;
        }

        BlockState material = AsgardConstructionStoneItem.sampledState(stone);
        Item materialItem = material.getBlock().asItem();
        // asAsItem returning AIR means the block has no item form; creative players may still use
        // it, but Survival needs an item to consume and refund.
        if (!player.getAbilities().instabuild && materialItem == Items.AIR) {
            error(player, "That sampled block cannot be supplied from a Survival inventory.");
            return;
        }

        int rotation = Math.floorMod(packet.rotation(), 4);
        List<BlockPos> local = shape.blocks(packet.sizeX(), packet.sizeY(), packet.sizeZ(), packet.hollow(), rotation);
        // Shape offsets are relative, so adding each one to the anchor gives world positions.
        List<BlockPos> targets = local.stream().map(packet.anchor()::offset).toList();
        if (targets.isEmpty()) {
            error(player, "That shape contains no blocks.");
            return;
        }

        ServerLevel level = player.serverLevel();
        // Builds the bounding box of all targets; for example targets (0,64,0) and (2,67,-1) give
        // min (0,64,-1) and max (2,67,0).
        BlockPos min = targets.getFirst();
        BlockPos max = min;
        for (BlockPos pos : targets) {
            min = new BlockPos(Math.min(min.getX(), pos.getX()), Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
            max = new BlockPos(Math.max(max.getX(), pos.getX()), Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
        }
        // The maximum build height is exclusive, so a Y equal to it is already out of range.
        if (min.getY() < level.getMinBuildHeight() || max.getY() >= level.getMaxBuildHeight()) {
            error(player, "The shape extends outside this dimension's build height.");
            return;
        }
        // Checks every chunk inside the bounding box, which can be more than the shape itself
        // touches.
        if (!level.hasChunksAt(min, max)) {
            error(player, "Move closer so every chunk touched by the shape is loaded.");
            return;
        }

        AsgardConstructionStoneItem.saveSettings(stone, shape,
                packet.sizeX(), packet.sizeY(), packet.sizeZ(), packet.hollow(), rotation);
        // The old undo is dropped even though the new build has not placed anything yet.
        UNDO.remove(player.getUUID());
        ACTIVE.put(player.getUUID(), Job.build(player, level, targets, material));
        player.sendSystemMessage(Component.literal("Asgard construction sequence started: ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(targets.size() + " projected blocks").withStyle(ChatFormatting.WHITE)));
    }

    /**
     * The job stays in ACTIVE while it rolls back and is removed by onServerTick when done. A
     * rollback never sets completed, so a cancelled build leaves no undo record.
     */
    private static void cancel(ServerPlayer player) {
        Job job = ACTIVE.get(player.getUUID());
        if (job == null) {
            error(player, "There is no active construction job.");
            return;
        }
        job.beginRollback();
        player.sendSystemMessage(Component.literal("Construction cancelled. Reversing placed blocks.")
                .withStyle(ChatFormatting.GOLD));
    }

    private static void undo(ServerPlayer player) {
        if (ACTIVE.containsKey(player.getUUID())) {
            error(player, "Cancel the active construction before using undo.");
            return;
        }
        // The record is taken out first and put back only on a dimension mismatch, so the player
        // can still undo after returning.
        Undo undo = UNDO.remove(player.getUUID());
        if (undo == null) {
            error(player, "There is no completed shape to undo.");
            return;
        }
        if (!undo.dimension().equals(player.level().dimension())) {
            UNDO.put(player.getUUID(), undo);
            error(player, "Return to the shape's dimension before undoing it.");
            return;
        }
        // The undo runs as an ordinary job, so it is limited per tick, can be cancelled, and
        // blocks new builds until it finishes.
        ACTIVE.put(player.getUUID(), Job.rollback(player, player.serverLevel(), undo.placed(), undo.material()));
        player.sendSystemMessage(Component.literal("Undoing the last Asgard construction.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * An owner who is offline gets rollback with a null player, and an exception turns the job
     * into a rollback rather than removing it. Finished keys are collected and removed after the
     * loop, because removing during iteration would throw ConcurrentModificationException.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, Job> entry : ACTIVE.entrySet()) {
            Job job = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) job.beginRollback();
            try {
                job.tick(player);
            } catch (Throwable throwable) {
                SGJourneyMobs.LOGGER.error("Asgard construction job failed for {}", entry.getKey(), throwable);
                job.beginRollback();
            }
            if (job.done) {
                finished.add(entry.getKey());
                // Only a build that ran to the end and placed at least one block yields an undo
                // record; List.copyOf takes a snapshot of the placements.
                if (job.completed && !job.placed.isEmpty()) {
                    UNDO.put(entry.getKey(), new Undo(job.level.dimension(), List.copyOf(job.placed), job.material));
                }
            }
        }
        finished.forEach(ACTIVE::remove);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Jobs that are still running are dropped without rollback, so their blocks stay as
        // placed.
        ACTIVE.clear();
        UNDO.clear();
    }

    /**
     * Both bounds are inclusive: 1 and 48 pass, 0 and 49 fail.
     */
    private static boolean validAxis(int value) {
        return value >= 1 && value <= 48;
    }

    private static void error(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    private record Undo(ResourceKey<Level> dimension, List<BlockPos> placed, BlockState material) {}

    /**
     * A build walks targets forward with cursor and records each block it actually places; a
     * rollback walks placed backwards with rollbackCursor. done ends the job, and completed is set
     * only when a build reaches the end of its targets.
     */
    private static final class Job {
        private final UUID owner;
        private final ServerLevel level;
        private final List<BlockPos> targets;
        private final BlockState material;
        private final List<BlockPos> placed = new ArrayList<>();
        private int cursor;
        /**
         * -1 until a rollback begins; it then points at the newest entry of placed not yet
         * handled.
         */
        private int rollbackCursor = -1;
        private int ticks;
        /**
         * Makes the shortage message appear once per pause; it is reset after the next successful
         * material check.
         */
        private boolean shortageAnnounced;
        private boolean rollingBack;
        private boolean completed;
        private boolean done;

        private Job(UUID owner, ServerLevel level, List<BlockPos> targets, BlockState material,
                boolean rollbackOnly) {
            this.owner = owner;
            this.level = level;
            this.targets = targets;
            this.material = material;
            // For an undo, the given positions are used as the already-placed list, and rollback
            // starts at its last index.
            if (rollbackOnly) {
                placed.addAll(targets);
                rollbackCursor = placed.size() - 1;
                rollingBack = true;
            }
        }

        static Job build(ServerPlayer player, ServerLevel level, List<BlockPos> targets, BlockState material) {
            return new Job(player.getUUID(), level, targets, material, false);
        }

        static Job rollback(ServerPlayer player, ServerLevel level, List<BlockPos> placed, BlockState material) {
            return new Job(player.getUUID(), level, placed, material, true);
        }

        /**
         * Later calls do nothing, so a rollback already in progress keeps its place. For an empty
         * placed list the cursor becomes -1, and the next tick finishes at once.
         */
        void beginRollback() {
            if (!rollingBack) {
                rollingBack = true;
                rollbackCursor = placed.size() - 1;
            }
        }

        void tick(@Nullable ServerPlayer player) {
            if (done) return;
            long started = System.nanoTime();
            int operations = 0;
            if (rollingBack) {
                // operations++ counts each attempt, so at most 512 positions are checked before
                // the time budget is even considered.
                while (rollbackCursor >= 0
                        && operations++ < MAX_BLOCKS_PER_TICK
                        && System.nanoTime() - started < TICK_BUDGET_NANOS) {
                    BlockPos pos = placed.get(rollbackCursor--);
                    // Only positions that still hold the material's block type are cleared;
                    // anything changed since is skipped and not refunded.
                    if (level.getBlockState(pos).is(material.getBlock())) {
                        // Refunds only when setBlock reports that the block actually changed.
                        if (level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                            refund(player, pos);
                        }
                    }
                }
                if (rollbackCursor < 0) {
                    done = true;
                    if (player != null) {
                        player.sendSystemMessage(Component.literal("Asgard construction rollback complete.")
                                .withStyle(ChatFormatting.GREEN));
                    }
                }
                return;
            }

            while (cursor < targets.size()
                    && operations++ < MAX_BLOCKS_PER_TICK
                    && System.nanoTime() - started < TICK_BUDGET_NANOS) {
                BlockPos pos = targets.get(cursor++);
                // Positions that are not air are passed over for good; the cursor has already
                // moved past them.
                if (!level.getBlockState(pos).isAir()) continue;

                ItemStack heldStone = player == null ? null : AsgardConstructionStoneItem.findHeld(player);
                // Positions the owner may not interact with, or reached while the stone is not
                // held, are skipped without retry.
                if (player != null && level.mayInteract(player, pos) && heldStone != null
                        && player.mayUseItemAt(pos, Direction.UP, heldStone)) {
                    if (player.getAbilities().instabuild
                            || hasMaterial(player, material.getBlock().asItem())) {
                        shortageAnnounced = false;
                        if (level.setBlock(pos, material, Block.UPDATE_ALL)) {
                            placed.add(pos.immutable());
                            if (!player.getAbilities().instabuild) consume(player, material.getBlock().asItem());
                        }
                    } else {
                        // Step back so this position is retried once material is available.
                        cursor--;
                        if (!shortageAnnounced) {
                            player.sendSystemMessage(Component.literal("Construction paused: add more ")
                                    .withStyle(ChatFormatting.GOLD)
                                    .append(material.getBlock().getName().copy().withStyle(ChatFormatting.WHITE)));
                            shortageAnnounced = true;
                        }
                        // Returning here leaves ticks and the progress display unchanged while the
                        // job is paused.
                        return;
                    }
                }
            }

            // Progress shows in the action bar every 20 ticks that this job runs unpaused, not
            // every 20 server ticks.
            ticks++;
            if (player != null && ticks % 20 == 0) {
                player.displayClientMessage(Component.literal(
                        "Asgard construction: " + cursor + " / " + targets.size()).withStyle(ChatFormatting.AQUA), true);
            }
            // The cursor reaching the end means every target was visited; placed.size() can be
            // lower because of skipped positions.
            if (cursor >= targets.size()) {
                completed = true;
                done = true;
                if (player != null) {
                    player.sendSystemMessage(Component.literal("Asgard construction complete: " + placed.size()
                            + " blocks placed.").withStyle(ChatFormatting.GREEN));
                }
            }
        }

        /**
         * Returns one material item for a cleared position, to the owner's inventory or dropped at
         * the position. Creative owners get nothing back.
         */
        private void refund(@Nullable ServerPlayer player, BlockPos pos) {
            Item item = material.getBlock().asItem();
            if (item == Items.AIR || (player != null && player.getAbilities().instabuild)) return;
            ItemStack stack = new ItemStack(item);
            // When there is no owner or the inventory has no room, the item drops at the cleared
            // position.
            if (player == null || !player.getInventory().add(stack)) Block.popResource(level, pos, stack);
        }

        /**
         * Scans every slot the inventory reports, so material in any slot counts.
         */
        private static boolean hasMaterial(ServerPlayer player, Item item) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(item) && !stack.isEmpty()) return true;
            }
            return false;
        }

        /**
         * Takes one item from the first matching slot only and marks the inventory as changed so
         * the update is saved and synced.
         */
        private static void consume(ServerPlayer player, Item item) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(item) && !stack.isEmpty()) {
                    stack.shrink(1);
                    player.getInventory().setChanged();
                    return;
                }
            }
        }
    }
}
