package com.welbelix.sgjourney_mobs.blocks.door;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity.DoorMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Goa'uld security doors and forcefield: build, open/close, modes, removal. */
class GoauldSecurityDoorTest {
    private final ServerLevel level = TestGame.overworld();

    /** Places the door item on the floor at base (player north of it, looking south): the controller goes one up. */
    private GoauldSecurityDoorBlockEntity placeDoor(ServerPlayer player, ItemStack item, BlockPos base) {
        assertTrue(BlockPlay.place(player, item, base.below()).consumesAction());
        return assertInstanceOf(GoauldSecurityDoorBlockEntity.class, level.getBlockEntity(base.above()));
    }

    @Test
    void placedDoorBuildsOpensOnUseAndBreaksWhole() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("door_user", base.north(4), Direction.SOUTH);
        GoauldSecurityDoorBlockEntity door = placeDoor(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR.get()), base);
        BlockPos c = base.above();
        // Facing north (toward the player); frame ring 7 wide, 7 high, panels in the 5x5 opening.
        assertEquals(Direction.NORTH, level.getBlockState(c).getValue(GoauldSecurityDoorBlock.FACING));
        assertTrue(level.getBlockState(c.below()).is(ModBlocks.GOAULD_DOOR_FRAME.get()));
        assertTrue(level.getBlockState(c.east(3).above(5)).is(ModBlocks.GOAULD_DOOR_FRAME.get()));
        assertTrue(level.getBlockState(c.west(2).above(4)).is(ModBlocks.GOAULD_DOOR_PANEL.get()));
        assertTrue(level.getBlockState(c.west(4)).isAir());

        // Right-click a panel: the door opens over 24 ticks and clears its opening.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(BlockPlay.use(player, c.above(2), Direction.NORTH).consumesAction());
        BlockPlay.tickOverworld(25);
        assertTrue(door.isPassable());
        assertTrue(level.getBlockState(c.above(2)).isAir());
        assertTrue(level.getBlockState(c.east(3)).is(ModBlocks.GOAULD_DOOR_FRAME.get()));

        // Use again: the panels come back.
        BlockPlay.use(player, c.east(3), Direction.NORTH);
        BlockPlay.tickOverworld(25);
        assertFalse(door.isPassable());
        assertTrue(level.getBlockState(c.above(2)).is(ModBlocks.GOAULD_DOOR_PANEL.get()));

        // Breaking one frame block takes the whole door down and drops one door item.
        BlockPlay.breakBlock(player, c.east(3).above(5));
        for (int x = -3; x <= 3; x++) {
            for (int y = -1; y <= 5; y++) {
                assertTrue(level.getBlockState(c.east(x).above(y)).isAir(), "cell " + x + "," + y);
            }
        }
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(c).inflate(8));
        assertEquals(1, drops.stream().filter(e -> e.getItem().is(ModBlocks.GOAULD_SECURITY_DOOR.get().asItem())).count());
        drops.forEach(e -> e.discard());
    }

    @Test
    void placementNeedsRoomForTheWholeStructure() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("door_blocked", base.north(4), Direction.SOUTH);
        level.setBlock(base.above(3).east(2), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR_2X2.get()), base.below()));
        assertTrue(level.getBlockState(base.above()).isAir());
        assertTrue(level.getBlockState(base).isAir());
        // The 1x1 fits in the same spot: a 3x3 ring around its controller.
        placeDoor(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR_1X1.get()), base);
        assertTrue(level.getBlockState(base.above(2).west()).is(ModBlocks.GOAULD_DOOR_FRAME.get()));
        assertTrue(level.getBlockState(base.above(3)).isAir());
    }

    @Test
    void modesDecideWhoMayOperateTheDoor() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("door_modes", base.north(3), Direction.SOUTH);
        GoauldSecurityDoorBlockEntity door = placeDoor(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR_1X2.get()), base);
        BlockPos c = base.above();
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // A creative sneak-use cycles the mode in declaration order instead of opening.
        player.getAbilities().instabuild = true;
        player.setShiftKeyDown(true);
        BlockPlay.use(player, c, Direction.NORTH);
        assertEquals(DoorMode.LOCKED, door.getMode());
        assertFalse(door.isTargetOpen());
        player.getAbilities().instabuild = false;
        player.setShiftKeyDown(false);

        // LOCKED refuses the use and says so.
        BlockPlay.use(player, c, Direction.NORTH);
        assertFalse(door.isTargetOpen());
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("goauld_door.locked")));

        // ONE_WAY opens only from the side the door faces (north here).
        door.setMode(DoorMode.ONE_WAY);
        ServerPlayer behind = BlockPlay.player("door_behind", base.south(3), Direction.NORTH);
        BlockPlay.use(behind, c, Direction.SOUTH);
        assertFalse(door.isTargetOpen());
        BlockPlay.use(player, c, Direction.NORTH);
        assertTrue(door.isTargetOpen());

        // Switching to a sealed mode shuts an open door; BROKEN forces it open and close() is ignored.
        door.setMode(DoorMode.STORY_SEALED);
        assertFalse(door.isTargetOpen());
        door.setMode(DoorMode.BROKEN);
        door.close();
        assertTrue(door.isTargetOpen());

        // A foreign block in the opening vetoes closing.
        door.setMode(DoorMode.NORMAL);
        BlockPlay.tickOverworld(25);
        level.setBlock(c.above(), Blocks.STONE.defaultBlockState(), 3);
        door.close();
        assertTrue(door.isTargetOpen());
    }

    @Test
    void forcefieldRisesBesideItsEmitter() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("forcefield", base.north(3), Direction.SOUTH);
        // Its plain block item puts the emitter where clicked: on top of a post, as the field reaches one below.
        level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
        assertTrue(BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_FORCEFIELD_DOOR.get()), base).consumesAction());
        BlockPos c = base.above();
        GoauldSecurityDoorBlockEntity door = assertInstanceOf(GoauldSecurityDoorBlockEntity.class, level.getBlockEntity(c));
        // Field cells 1..3 along the right side (east when facing north), one below to one above.
        assertTrue(level.getBlockState(c.east(3).above()).is(ModBlocks.GOAULD_DOOR_PANEL.get()));
        assertTrue(level.getBlockState(c.east(1).below()).is(ModBlocks.GOAULD_DOOR_PANEL.get()));
        assertTrue(level.getBlockState(c.west()).isAir());
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, c, Direction.NORTH);
        BlockPlay.tickOverworld(25);
        assertTrue(level.getBlockState(c.east(2)).isAir());
        assertTrue(door.isPassable());
    }

    @Test
    void redstoneEdgesOpenAndCloseANormalDoorOnly() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("door_wiring", base.north(3), Direction.SOUTH);
        GoauldSecurityDoorBlockEntity door = placeDoor(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR_1X1.get()), base);
        BlockPos c = base.above();
        // A powered block beside the frame: the rising edge opens the door within the 4-tick poll.
        level.setBlock(c.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        BlockPlay.tickOverworld(4);
        assertTrue(door.isTargetOpen());
        // A steady signal holds it open against a player's use.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, c, Direction.NORTH);
        BlockPlay.tickOverworld(4);
        assertTrue(door.isTargetOpen());
        // The falling edge closes it.
        level.setBlock(c.east(2), Blocks.AIR.defaultBlockState(), 3);
        BlockPlay.tickOverworld(4);
        assertFalse(door.isTargetOpen());
        // A LOCKED door ignores redstone.
        door.setMode(DoorMode.LOCKED);
        level.setBlock(c.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        BlockPlay.tickOverworld(8);
        assertFalse(door.isTargetOpen());
    }
}
