package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Test helper: a player's right-click on a block face, and a payload sent from that player's client. */
public final class TurretPlay {
    private TurretPlay() {
    }

    /** Puts a stone floor at {@code floor} and stands the player two blocks south of it. */
    public static void floor(ServerPlayer player, BlockPos floor) {
        player.serverLevel().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 3.5);
    }

    /** Right-clicks {@code face} of the block at {@code pos} with {@code stack} in the main hand. */
    public static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Logs out every test player (names starting "t5_"), so later tests of the shared game do not see them. */
    public static void logOutTestPlayers() {
        var players = com.welbelix.sgjourney_mobs.TestGame.server().getPlayerList();
        for (ServerPlayer player : new java.util.ArrayList<>(players.getPlayers())) {
            if (player.getGameProfile().getName().startsWith("t5_")) players.remove(player);
        }
    }

    /** Sends a payload from the client of {@code player} to the server. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.setServerPlayerOfClient(() -> null);
        }
    }
}
