package com.welbelix.sgjourney_mobs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Test helper: a player's clicks and breaks, as the server's game mode runs them. */
public final class BlockPlay {
    private static int nextArea;

    private BlockPlay() {
    }

    /** A fresh spot, far from any other test's blocks, with a stone floor under it. */
    public static synchronized BlockPos area() {
        BlockPos base = new BlockPos(4000 + 256 * nextArea++, 64, 4000);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                TestGame.overworld().setBlock(base.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
            }
        }
        return base;
    }

    /** Ticks only the overworld (its scheduled ticks, entities and block entities), n times. */
    public static void tickOverworld(int n) {
        for (int i = 0; i < n; i++) {
            TestGame.overworld().tick(() -> true);
        }
    }

    /** A survival player standing at pos, looking the given way. */
    public static ServerPlayer player(String name, BlockPos pos, Direction looking) {
        ServerPlayer player = TestGame.player(name);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, looking.toYRot(), 0.0F);
        return player;
    }

    /** Right-click on a face of pos with what the player holds in the main hand. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return use(player, pos, Direction.UP);
    }

    /** Puts the stack in the player's main hand and right-clicks the top of pos with it. */
    public static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return use(player, pos, Direction.UP);
    }

    /** The player's client sends a payload to the server, where its handler runs with that player. */
    public static void clientSends(ServerPlayer player, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        net.neoforged.neoforge.network.registration.NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(payload);
        } finally {
            net.neoforged.neoforge.network.registration.NetworkRegistry.setServerPlayerOfClient(() -> null);
        }
    }

    /** The player breaks the block: playerWillDestroy, then its removal with drops in survival. */
    public static void breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        state.getBlock().playerWillDestroy(player.level(), pos, state, player);
        player.level().destroyBlock(pos, !player.isCreative(), player);
    }
}
