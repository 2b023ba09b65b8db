package com.welbelix.wayfarer;

import java.util.Arrays;
import java.util.List;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Test helper: a stone floor, a player standing on it, and right-clicks as the game hands them over. */
final class GateSite {
    private GateSite() {
    }

    /** Lays a stone floor of the given half-width centred on pos (one block below it) and logs a player in there. */
    static ServerPlayer floorAndPlayer(String name, BlockPos pos, int half) {
        var level = TestGame.overworld();
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++)
                level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestGame.player(name);
        // Standing south of pos, looking north (yaw 180), so placed gates face south toward the player.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180.0F, 0.0F);
        return player;
    }

    static ServerLevel camelot() {
        return TestGame.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "camelot")));
    }

    /** Has the player build a charged gate on a stone floor at away in Camelot, then sends him back to home; returns its address. */
    static int[] camelotGate(ServerPlayer player, BlockPos away, BlockPos home) {
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                camelot().setBlock(away.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        player.teleportTo(camelot(), away.getX() + 0.5, away.getY(), away.getZ() + 3.5, 180.0F, 0.0F);
        place(player, Wayfarer.GATE_ITEM.get(), away);
        use(player, away, Direction.SOUTH);
        int[] address = shownAddress(player, "message.wayfarer.address");
        camelot().getCapability(Capabilities.EnergyStorage.BLOCK, away, null).receiveEnergy(Integer.MAX_VALUE, false);
        player.teleportTo(TestGame.overworld(), home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        return address;
    }

    /** Right-clicks the given face of a block with what the player holds in the main hand. */
    static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face) {
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Places an item's block on top of the floor below pos, as a player right-clicking the floor does. */
    static InteractionResult place(ServerPlayer player, ItemLike item, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        InteractionResult result = use(player, pos.below(), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return result;
    }

    /** Fills a block's energy storage from the given side, as a cable would. */
    static void charge(BlockPos pos, Direction side) {
        var storage = TestGame.overworld().getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
        for (int i = 0; i < 20; i++) storage.receiveEnergy(Integer.MAX_VALUE, false);
    }

    /** Opens a DHD's console with an empty hand and presses the given buttons; returns the console. */
    static DhdMenu press(ServerPlayer player, BlockPos dhd, int... buttons) {
        player.setShiftKeyDown(false);
        use(player, dhd, Direction.UP);
        DhdMenu menu = (DhdMenu) player.containerMenu;
        for (int button : buttons) menu.clickMenuButton(player, button);
        return menu;
    }

    /** Builds a gate at home with a charged DHD south of it, then presses the address and the dial button there. */
    static DhdMenu dialFromNewGate(ServerPlayer player, BlockPos home, int[] address) {
        floorAndPlayer(player.getGameProfile().getName() + "_floor", home, 6);
        player.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        place(player, Wayfarer.GATE_ITEM.get(), home);
        BlockPos dhd = home.south(5);
        place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        charge(dhd, Direction.NORTH);
        charge(home, null);
        TestGame.tick(1);
        int[] buttons = Arrays.copyOf(address, address.length + 1);
        buttons[address.length] = 100;
        return press(player, dhd, buttons);
    }

    /** The symbols of the last address line with the given message key the player was shown. */
    static int[] shownAddress(ServerPlayer player, String key) {
        String line = messages(player).reversed().stream().filter(text -> text.startsWith(key + "[")).findFirst().orElseThrow();
        return java.util.Arrays.stream(line.substring(key.length() + 1, line.length() - 1).split("-")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Takes down the gates these tests built (x of 20000 and beyond) and logs their players out, so later tests sharing
     * the world, such as raids that pick the nearest idle gate, do not find them.
     */
    static void removeGates() {
        for (var level : TestGame.server().getAllLevels())
            for (GateBlockEntity gate : GateNetwork.loadedGates(level))
                if (gate.getBlockPos().getX() >= 20000) level.removeBlock(gate.getBlockPos(), false);
        var players = TestGame.server().getPlayerList();
        for (ServerPlayer player : List.copyOf(players.getPlayers()))
            if (player.getGameProfile().getName().startsWith("t1_")) players.remove(player);
    }

    static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(GateSite::text).toList();
    }

    /** A message as key-or-text followed by its arguments, so translated and literal lines both read. */
    static String text(Component message) {
        return message.getString();
    }
}
