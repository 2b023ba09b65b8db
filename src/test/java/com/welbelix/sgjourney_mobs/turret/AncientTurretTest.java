/*
 * Drives the ancient turret through the TurretPlay helpers on the shared overworld. Each test uses
 * its own player and far-apart coordinates. Placing the block on a floor builds a multi-cell dome
 * whose cells carry a PART value and point back to a root block entity. Redstone dust charges the
 * root's energy store. An empty-handed use seats the player, and a Fire packet naming that seat
 * spends the charge and spawns a bolt. The second test hangs the dome from a ceiling and shows
 * that a blocked cell cancels placement.
 */
package com.welbelix.sgjourney_mobs.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Ancient twin cannon turret (floor and ceiling dome, enter, fire). */
class AncientTurretTest {
    /**
     * Runs once after every test in the class, logging out the players that the tests created.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void floorDomeTakesTheGunnerAndFiresATwinCannonBolt() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer gunner = TestGame.player("t5_ancient_gunner");
        BlockPos floor = new BlockPos(6080, 64, 6000);
        TurretPlay.floor(gunner, floor);
        TurretPlay.use(gunner, new ItemStack(AncientTurretRegistration.BLOCK), floor, Direction.UP);
        // The block entity sits on the root, one block above the clicked floor.
        BlockPos root = floor.above();
        AncientTurretEntity turret = assertInstanceOf(AncientTurretEntity.class, level.getBlockEntity(root));
        assertEquals(74, level.getBlockState(root.offset(2, 2, 2)).getValue(AncientTurretBlock.PART));

        ItemStack dust = new ItemStack(Items.REDSTONE, 5);
        // Five uses from one five-dust stack, on a cell two blocks south of the root, leave
        // exactly SHOT_RF stored.
        for (int i = 0; i < 5; i++) TurretPlay.use(gunner, dust, root.offset(0, 0, 2), Direction.SOUTH);
        assertEquals(AncientTurretEntity.SHOT_RF, turret.energy.getEnergyStored());

        // An empty-handed use on the same cell mounts the gunner instead of charging.
        TurretPlay.use(gunner, ItemStack.EMPTY, root.offset(0, 0, 2), Direction.SOUTH);
        CannonSeat seat = assertInstanceOf(AncientTurretSeat.class, gunner.getVehicle());
        TurretPlay.send(gunner, new CannonNetwork.Fire(seat.getId()));
        // One shot drains the whole charge, from SHOT_RF to 0.
        assertEquals(0, turret.energy.getEnergyStored());
        assertEquals(1, level.getEntitiesOfClass(AncientTurretBolt.class, new AABB(root).inflate(6), bolt -> true).size());
    }

    @Test
    void clickingAnUndersideHangsTheDomeFromTheCeilingAndABlockedCellCancelsPlacement() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer builder = TestGame.player("t5_ancient_builder");
        BlockPos roof = new BlockPos(6100, 90, 6000);
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        // The builder stands below the stone roof so the underside is within reach.
        builder.setPos(6100.5, 84, 6003.5);
        TurretPlay.use(builder, new ItemStack(AncientTurretRegistration.BLOCK), roof, Direction.DOWN);
        BlockPos root = roof.below();
        assertTrue(level.getBlockState(root).getValue(AncientTurretBlock.CEILING));
        // A ceiling dome grows downward, so the cell mirrored from the floor test is at (2,-2,2).
        // root() resolves that cell back to the block entity's position.
        assertEquals(74, level.getBlockState(root.offset(2, -2, 2)).getValue(AncientTurretBlock.PART));
        assertEquals(root, AncientTurretBlock.root(root.offset(2, -2, 2), level.getBlockState(root.offset(2, -2, 2))));

        BlockPos floor = new BlockPos(6120, 64, 6000);
        TurretPlay.floor(builder, floor);
        // The stone sits at (-2,2,-2) relative to the dome's root, inside the cells the dome
        // needs.
        level.setBlock(floor.offset(-2, 3, -2), Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(AncientTurretRegistration.BLOCK);
        TurretPlay.use(builder, item, floor, Direction.UP);
        // Nothing is placed at the root, and the single item stays in the stack.
        assertTrue(level.getBlockState(floor.above()).isAir());
        assertEquals(1, item.getCount());
    }
}
