/*
 * Checks which block states MountedControlDevices accepts as train control devices, and how a
 * heavy staff cannon standing on the ground behaves. A player places the cannon on a prepared
 * floor. The test then probes the cannon's root position and the position above it, and compares
 * them with a Milky Way DHD and with plain stone. Finally it loads a token into the cannon's crew
 * slot and removes the block, to see that token dropped as an item. The test players are logged
 * out once all tests in the class have run.
 */
package com.welbelix.sgjourney_mobs.compat.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.HeavyStaffCannonBlock;
import com.welbelix.sgjourney_mobs.turret.HeavyStaffCannonEntity;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;
import com.welbelix.sgjourney_mobs.turret.TurretRegistration;
import com.welbelix.wayfarer.Wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Control devices on trains, the part that runs without Create: which blocks a train can carry as
 * devices, and a turret on the ground that is not a train address and drops its crew token when removed.
 */
class MountedControlDevicesTest {
    /**
     * Runs once after every test in the class, so the players that TestGame.player created here
     * are logged out through TurretPlay.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void onlyControlBlocksAndTurretRootsAreDevicesAndAGroundTurretIsNoTrainAddress() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer owner = TestGame.player("t5_mounted");
        BlockPos floor = new BlockPos(6700, 64, 6000);
        TurretPlay.floor(owner, floor);
        // Using the turret item on the UP face of the floor puts the turret's root block one above
        // the floor, which is why root is floor.above().
        TurretPlay.use(owner, new ItemStack(TurretRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();
        assertTrue(MountedControlDevices.supported(level.getBlockState(root)));
        // The position above the root is also taken by the placed turret, yet it must not count as
        // a device.
        assertFalse(MountedControlDevices.supported(level.getBlockState(root.above())), "only the turret's root is a device");
        assertTrue(MountedControlDevices.supported(Wayfarer.MILKY_WAY_DHD.get().defaultBlockState()));
        assertFalse(MountedControlDevices.supported(Blocks.STONE.defaultBlockState()));
        // A turret that was placed straight on the ground is not a train address and is not being
        // assembled at its root.
        assertFalse(MountedControlDevices.isAddress(level, root));
        assertFalse(MountedControlDevices.assembling(root));

        HeavyStaffCannonEntity cannon = (HeavyStaffCannonEntity) level.getBlockEntity(root);
        // Slot 0 of the crew container gets the token before removal, so there is something to
        // drop.
        cannon.crew().setItem(0, new ItemStack(ModItems.SAMANTHA_CARTER_TOKEN.get()));
        // The block is replaced with air through setBlock rather than broken by a player, so the
        // drop has to come from the turret's own removal handling; flag 3 updates neighbours and
        // sends the change to clients.
        level.setBlock(root, Blocks.AIR.defaultBlockState(), 3);
        // The search box is the root block grown by 2 in every direction, and exactly one matching
        // token item must lie in it.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(root).inflate(2),
                item -> item.getItem().is(ModItems.SAMANTHA_CARTER_TOKEN.get())).size(),
                "removing the turret outside a train assembly drops the crew token");
        assertFalse(level.getBlockState(root).getBlock() instanceof HeavyStaffCannonBlock);
    }
}
