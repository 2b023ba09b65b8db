/*
 * Places ground rings, deck rings and a Tauri ring panel with a test player, assembles the deck
 * rings alone into a Sable ship, and checks that the transporter network entry follows them into
 * the ship's plot under the same id. It then uses the panel, presses its first button with the
 * player standing at the deck position, and expects the player to arrive on the ground rings.
 */
package com.welbelix.sgjourney_mobs.compat.rings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.welbelix.sgjourney_mobs.network.ServerboundTauriRingPanelUpdatePacket;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import org.junit.jupiter.api.Test;

/** Rings assembled into a Sable ship keep their network entry, and beam a rider on the ship to rings on the ground. */
class ShipRingsTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void ringsAssembledIntoAShipKeepTheirEntryAndBeamTheirRiderToGroundRings() {
        BlockPos base = BlockPlay.area();
        // Ground rings sit three blocks west of the panel and deck rings three west and seven
        // south of it; each is placed against the block below its position.
        BlockPos ground = base.west(3);
        BlockPos deck = base.west(3).south(7);
        ServerPlayer player = BlockPlay.player("ship_rider", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), ground.below());
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), deck.below());
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        // Ticks twice before the deck rings' id is read.
        BlockPlay.tickOverworld(2);
        TransporterID id = ((AbstractTransportRingsEntity<?>) level.getBlockEntity(deck)).getID();

        // The ship's rings now sit in its plot; the ship's pose keeps them where they stood.
        var ship = SubLevelAssemblyHelper.assembleBlocks(level, deck, List.of(deck));
        // Only the deck block was assembled, so the first plot block is the rings' new position.
        BlockPos onShip = ship.getPlot().getBlocks().iterator().next();
        assertTrue(level.getBlockState(deck).isAir());
        assertEquals(id, assertInstanceOf(AbstractTransportRingsEntity.class, level.getBlockEntity(onShip)).getID());
        // The network entry is a block-entity transporter whose position is now the plot position,
        // not the old deck.
        assertEquals(onShip, assertInstanceOf(BlockEntityTransporter.class, TransporterNetwork.get(level).getTransporter(id)).getBlockPos());

        // The ground panel dials the ship's rings; the rider standing on them comes down to the ground rings.
        BlockPlay.tickOverworld(2);
        TauriRingPanelEntity panel = (TauriRingPanelEntity) level.getBlockEntity(base);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        // Using the panel with an empty hand fills its ring list, which then holds exactly the
        // ship's rings.
        assertEquals(List.of(onShip), panel.ringsPos);
        player.moveTo(deck.getX() + 0.5, deck.getY() + 1, deck.getZ() + 0.5);
        // Button 0 is sent with the identity the panel gives it; 45 ticks are then allowed for the
        // transport before the player's position is checked.
        BlockPlay.clientSends(player, new ServerboundTauriRingPanelUpdatePacket(base, 0, panel.buttonIdentity(0)));
        TestGame.tick(45);
        assertEquals(ground.above(), player.blockPosition());
    }
}
