/*
 * Tests the MineColonies Ring of the Gods hut and the rules that let its one-gate request accept a
 * Stargate from either mod. RingOfGodsGateMaterial supplies the request stack, the stack
 * comparison and the gate search that the checks call; the builder's resource check, the colony
 * request and the stack comparison are run through MineColonies' own classes, which the named
 * mixins change. StargatePlacementHandler places the gate the builder carries when the blueprint
 * calls for one.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.IPlacementContext;
import com.ldtteam.structurize.placement.handlers.placement.IPlacementHandler;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure.ItemCheckResult;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.compat.minecolonies.block_entities.RingOfTheGodsBuildingBlockEntity;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBlocks;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBuildings;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatItems;
import com.welbelix.wayfarer.Wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.init.BlockInit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ring of the Gods colony hut, registered through OptionalCompatLoader as the start finds MineColonies loaded. */
class RingOfTheGodsHutTest {
    /**
     * Kept so creative tab events can be posted straight to the mod's listeners.
     */
    private static IEventBus modBus;

    @BeforeAll
    static void start() {
        modBus = TestGame.modBus();
    }

    @Test
    void thePlacedHutIsTheRingOfTheGodsBuildingAndItsItemIsOffered() {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(6600, 64, 6000);
        level.setBlock(pos, MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT.get().defaultBlockState(), 3);
        RingOfTheGodsBuildingBlockEntity hut = assertInstanceOf(RingOfTheGodsBuildingBlockEntity.class, level.getBlockEntity(pos));
        // The hut's block entity carries the building's registry name, and the hut block's
        // building entry is the registered building itself.
        assertEquals(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "ring_of_the_gods"), hut.registryName);
        assertSame(MineColoniesCompatBuildings.RING_OF_THE_GODS.get(), MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT.get().getBuildingEntry());

        // Posting the event runs its listeners and returns it, so its entries show what was added:
        // the functional blocks tab gets the hut item and the combat tab does not.
        BuildCreativeModeTabContentsEvent functional = modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        assertTrue(functional.getEntries().contains(MineColoniesCompatItems.RING_OF_THE_GODS_HUT.get()));
        assertFalse(modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.COMBAT)).getEntries().contains(MineColoniesCompatItems.RING_OF_THE_GODS_HUT.get()));
    }

    @Test
    void anyStargateSatisfiesTheHutsGateRequestButOtherBlocksDoNot() {
        ItemStack request = RingOfGodsGateMaterial.requirement();
        ItemStack wayfarerGate = new ItemStack(Wayfarer.MILKY_WAY_GATE.get());
        ItemStack journeyGate = new ItemStack(BlockInit.MILKY_WAY_STARGATE.get());
        // The request matches a gate from either mod in either argument order, and refuses an
        // unrelated item.
        assertTrue(RingOfGodsGateMaterial.compareRequirement(request, wayfarerGate));
        assertTrue(RingOfGodsGateMaterial.compareRequirement(journeyGate, request));
        assertFalse(RingOfGodsGateMaterial.compareRequirement(request, new ItemStack(Items.REDSTONE)));
        // With neither stack being the request, the result is null rather than false.
        assertNull(RingOfGodsGateMaterial.compareRequirement(wayfarerGate, journeyGate));

        ItemStackHandler builderInventory = new ItemStackHandler(3);
        builderInventory.setStackInSlot(0, request.copy());
        builderInventory.setStackInSlot(1, new ItemStack(Items.REDSTONE));
        builderInventory.setStackInSlot(2, wayfarerGate.copyWithCount(2));
        // Slot 2 holds two Wayfarer gates and slot 1 redstone, yet findGate returns a stack of one
        // Wayfarer gate, the single gate the hut needs.
        assertEquals(1, RingOfGodsGateMaterial.findGate(builderInventory).getCount());
        assertSame(Wayfarer.MILKY_WAY_GATE.get().asItem(), RingOfGodsGateMaterial.findGate(builderInventory).getItem());

        StargatePlacementHandler handler = new StargatePlacementHandler();
        // A gate state can be handled and stone cannot, with the same level and position.
        assertTrue(handler.canHandle(TestGame.overworld(), BlockPos.ZERO, Wayfarer.MILKY_WAY_GATE.get().defaultBlockState()));
        assertFalse(handler.canHandle(TestGame.overworld(), BlockPos.ZERO, Blocks.STONE.defaultBlockState()));
    }

    /** RingOfGodsBuilderInventoryMixin: the builder's resource check takes any carried gate for the hut's one-gate request. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theBuilderCarryingAnyGateHasTheHutsGate() {
        // Empty anonymous subclasses make the abstract citizen and structure AI constructible; the
        // raw EntityType cast is why unchecked and rawtypes warnings are suppressed.
        AbstractEntityCitizen builder = new AbstractEntityCitizen((EntityType) ModEntities.SYSTEM_LORD.get(), TestGame.overworld()) {
        };
        AbstractEntityAIStructure<?, ?> ai = new AbstractEntityAIStructure<Object, Object>(builder) {
        };
        ItemStack request = RingOfGodsGateMaterial.requirement();
        // Without a gate the normal check runs and fails.
        assertEquals(ItemCheckResult.FAIL, AbstractEntityAIStructure.hasListOfResInInvOrRequest(ai, java.util.List.of(request), true));

        // A single Wayfarer gate in slot 4 now meets the one-gate request.
        builder.getInventoryCitizen().setStackInSlot(4, new ItemStack(Wayfarer.MILKY_WAY_GATE.get()));
        assertEquals(ItemCheckResult.SUCCESS, AbstractEntityAIStructure.hasListOfResInInvOrRequest(ai, java.util.List.of(request), true));
        // Two gates asked for, or the gate with another item, fall through to the normal check.
        assertEquals(ItemCheckResult.FAIL, AbstractEntityAIStructure.hasListOfResInInvOrRequest(ai, java.util.List.of(request.copyWithCount(2)), true));
        // Asking for the gate together with redstone also fails, as no redstone is carried.
        assertEquals(ItemCheckResult.FAIL, AbstractEntityAIStructure.hasListOfResInInvOrRequest(ai,
                java.util.List.of(request, new ItemStack(Items.REDSTONE)), false));
        // There the stack comparison takes any gate for the request (RingOfGodsMaterialCompareMixin).
        builder.getInventoryCitizen().setStackInSlot(5, new ItemStack(BlockInit.MILKY_WAY_STARGATE.get()));
        // With one gate from each mod the builder carries two, so the request for two now
        // succeeds.
        assertEquals(ItemCheckResult.SUCCESS, AbstractEntityAIStructure.hasListOfResInInvOrRequest(ai, java.util.List.of(request.copyWithCount(2)), true));
    }

    /** RingOfGodsRequestMixin: the colony's request for the hut's gate is met by any gate and offers every gate. */
    @Test
    void aColonyRequestForTheHutsGateTakesAnyGate() {
        // The checks show the request matches any gate, rejects redstone, ignores NBT and lists
        // one requested item per gate choice.
        Stack request = new Stack(RingOfGodsGateMaterial.requirement(), true);
        assertTrue(request.matches(new ItemStack(Wayfarer.MILKY_WAY_GATE.get())));
        assertFalse(request.matches(new ItemStack(Items.REDSTONE)));
        assertFalse(request.matchNBT());
        assertEquals(RingOfGodsGateMaterial.choices().size(), request.getRequestedItems().size());
    }

    /** StargatePlacementHandler: the builder swaps the gate it carries into the hut, facing the hut. */
    @Test
    void theHutTakesTheGateItsBuilderCarriesFacingTheHut() {
        Blueprint blueprint = new Blueprint();
        blueprint.setBlockState(BlockPos.ZERO, MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        ItemStackHandler inventory = new ItemStackHandler(1);
        inventory.setStackInSlot(0, new ItemStack(BlockInit.MILKY_WAY_STARGATE.get()));
        // A local class implementing both interfaces gives the handler the blueprint, no rotation,
        // the one-slot inventory and non-creative mode.
        class Builder implements IPlacementContext, IStructureHandler {
            public Blueprint getBluePrint() { return blueprint; }
            public RotationMirror getRotationMirror() { return RotationMirror.NONE; }
            public ItemStackHandler getInventory() { return inventory; }
            public boolean isCreative() { return false; }
        }
        // Placed at 26000, 64, 26000 and removed at the end, so the shared overworld keeps no gate
        // from this test.
        BlockPos pos = new BlockPos(26000, 64, 26000);
        ServerLevel level = TestGame.overworld();
        // The blueprint asks for a Wayfarer gate, but the handler places the Stargate Journey gate
        // from the builder's inventory.
        assertEquals(IPlacementHandler.ActionProcessingResult.SUCCESS,
                new StargatePlacementHandler().handle(level, pos, Wayfarer.MILKY_WAY_GATE.get().defaultBlockState(), null, new Builder()));
        assertSame(BlockInit.MILKY_WAY_STARGATE.get(), level.getBlockState(pos).getBlock());
        // The placed gate keeps the EAST facing of the hut at the blueprint's origin.
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING));
        level.removeBlock(pos, false);
    }
}
