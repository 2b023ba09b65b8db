/*
 * Covers fluid-fuelled turrets. A staff cannon takes a naquadah vial into slot 0 of its fuel
 * inventory. Each shot lowers that vial's fluid by one mB, and a cooldown blocks an immediate
 * second shot. An M2 Browning with no vial refuses to fire and asks for a reload. StaffCannonFuel
 * converts vials into shot counts and reads the vial installed in a crafted turret item. The
 * shipped recipe prefers a vial in the crafting grid over the one held in the staff, and placing
 * the crafted item carries that vial into the block. A fresh vial replaces the installed one,
 * which returns to the player.
 */
package com.welbelix.sgjourney_mobs.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.povstalec.sgjourney.common.init.FluidInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;
import net.povstalec.sgjourney.common.items.VialItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Staff cannon and M2 Browning turrets (naquadah vial fuel and refuelling, firing, the shipped vial-keeping recipe, placed with its vial). */
class StaffCannonTest {
    /**
     * Runs once after every test, logging out the players created here.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    /**
     * Builds a vial stack that holds the given fluid amount in mB. ShipTurretTest also uses this
     * helper.
     */
    static ItemStack vial(Fluid fluid, int amount) {
        ItemStack vial = new ItemStack(ItemInit.VIAL.get());
        ((VialItem) vial.getItem()).setFluidStack(vial, new FluidStack(fluid, amount));
        return vial;
    }

    /**
     * Reads the mB left in the vial installed in the cannon's first fuel slot.
     */
    private static int fuel(StaffCannonEntity cannon) {
        return StaffCannonFuel.fluid(cannon.fuelInventory().getItem(0)).getAmount();
    }

    @Test
    void vialFuelledCannonFiresOneBoltPerMillibucketAndTheBrowningAsksForAReload() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer gunner = TestGame.player("t5_staff_gunner");
        BlockPos floor = new BlockPos(6040, 64, 6000);
        TurretPlay.floor(gunner, floor);
        TurretPlay.use(gunner, new ItemStack(StaffCannonRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();
        StaffCannonEntity cannon = assertInstanceOf(StaffCannonEntity.class, level.getBlockEntity(root));

        ItemStack hand = vial(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 3);
        // Using a vial on the root installs it. The hand empties, and the status line reports 3
        // shots for 3 mB.
        TurretPlay.use(gunner, hand, root, Direction.NORTH);
        assertTrue(hand.isEmpty());
        assertEquals("Staff Cannon • 3 shots • 3 mB", gunner.getReceivedMessages().getLast().getString());

        TurretPlay.use(gunner, ItemStack.EMPTY, root, Direction.NORTH);
        CannonSeat seat = assertInstanceOf(CannonSeat.class, gunner.getVehicle());
        // Firing takes 1 mB, so fuel drops from 3 to 2, and one bolt appears.
        TurretPlay.send(gunner, new CannonNetwork.Fire(seat.getId()));
        assertEquals(2, fuel(cannon));
        assertEquals(1, level.getEntitiesOfClass(CannonBolt.class, new AABB(root).inflate(4), bolt -> true).size());
        // No tick passes before this second Fire, so fuel stays at 2.
        TurretPlay.send(gunner, new CannonNetwork.Fire(seat.getId()));
        assertEquals(2, fuel(cannon), "the 25-tick cooldown holds the next shot");

        ServerPlayer browning = TestGame.player("t5_browning_gunner");
        BlockPos floor2 = new BlockPos(6060, 64, 6000);
        TurretPlay.floor(browning, floor2);
        TurretPlay.use(browning, new ItemStack(M2BrowningRegistration.BLOCK), floor2, Direction.UP);
        TurretPlay.use(browning, ItemStack.EMPTY, floor2.above(), Direction.NORTH);
        // The Browning's seat is the player's vehicle. With no vial installed, firing only sends
        // the reload message and spawns no bolt.
        TurretPlay.send(browning, new CannonNetwork.Fire(browning.getVehicle().getId()));
        assertEquals("M2 Browning: reload with a naquadah vial.", browning.getReceivedMessages().getLast().getString());
        assertEquals(0, level.getEntitiesOfClass(CannonBolt.class, new AABB(floor2).inflate(4), bolt -> true).size());
    }

    @Test
    void shotsRoundUpByFuelKindAndTheRecipeCarriesTheGridVialBeforeTheStaffVial() {
        // The returned server is not used. The call only comes before the fuel checks read
        // registered fluids.
        TestGame.server();
        assertEquals(3, StaffCannonFuel.shots(vial(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 3)));
        // 12 mB of heavy naquadah gives the same 3 shots as 3 mB of the plain kind. Water and a
        // non-vial item give 0.
        assertEquals(3, StaffCannonFuel.shots(vial(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 12)));
        assertEquals(0, StaffCannonFuel.shots(vial(net.minecraft.world.level.material.Fluids.WATER, 50)));
        assertEquals(0, StaffCannonFuel.shots(new ItemStack(Items.REDSTONE)));

        StaffCannonRecipe recipe = (StaffCannonRecipe) TestGame.server().getRecipeManager()
                .byKey(TurretRegistration.id("staff_cannon_turret")).orElseThrow().value();
        ItemStack staff = new ItemStack(ItemInit.MATOK.get());
        ((StaffWeaponItem) staff.getItem()).swapHeldItem(staff, vial(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 40));
        ItemStack gridVial = vial(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 7);
        // In a 2×1 grid of staff plus a 7 mB vial, the crafted turret's installed vial holds 7 mB,
        // so the grid vial wins over the staff's 40.
        ItemStack turret = recipe.assemble(CraftingInput.of(2, 1, List.of(staff, gridVial)), TestGame.server().registryAccess());
        assertEquals(7, StaffCannonFuel.fluid(StaffCannonFuel.installed(turret)).getAmount());
        // Placed, the crafted cannon keeps the vial it carries.
        ServerPlayer gunner = TestGame.player("t5_staff_crafter");
        BlockPos floor = new BlockPos(6340, 64, 6000);
        TurretPlay.floor(gunner, floor);
        // Placing the crafted item moves its 7 mB vial into the new block entity.
        TurretPlay.use(gunner, turret, floor, Direction.UP);
        assertEquals(7, fuel((StaffCannonEntity) TestGame.overworld().getBlockEntity(floor.above())));

        // When the second grid slot is redstone rather than a vial, the staff's 40 mB vial is the
        // one installed.
        ItemStack emptyGrid = recipe.assemble(CraftingInput.of(2, 1, List.of(staff, new ItemStack(Items.REDSTONE))),
                TestGame.server().registryAccess());
        assertEquals(40, StaffCannonFuel.fluid(StaffCannonFuel.installed(emptyGrid)).getAmount());
    }

    @Test
    void aFreshVialReplacesTheInstalledOneAndTheOldVialComesBackWithItsFuel() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer gunner = TestGame.player("t5_staff_refuel");
        BlockPos floor = new BlockPos(6320, 64, 6000);
        TurretPlay.floor(gunner, floor);
        TurretPlay.use(gunner, new ItemStack(StaffCannonRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();
        StaffCannonEntity cannon = (StaffCannonEntity) level.getBlockEntity(root);
        TurretPlay.use(gunner, vial(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 3), root, Direction.NORTH);

        // The 12 mB heavy vial replaces the 3 mB one and still reports 3 shots.
        TurretPlay.use(gunner, vial(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 12), root, Direction.NORTH);
        assertEquals(12, fuel(cannon));
        assertEquals("Staff Cannon • 3 shots • 12 mB", gunner.getReceivedMessages().getLast().getString());
        // The sum runs over every inventory slot, so the returned vial is counted wherever it
        // landed.
        int returned = 0;
        for (int slot = 0; slot < gunner.getInventory().getContainerSize(); slot++) {
            returned += StaffCannonFuel.fluid(gunner.getInventory().getItem(slot)).getAmount();
        }
        assertEquals(3, returned, "the first vial, still holding its 3 mB, is back in the inventory");
    }
}
