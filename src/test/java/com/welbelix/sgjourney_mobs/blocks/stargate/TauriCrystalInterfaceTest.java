/*
 * Exercises a Tau'ri crystal interface in the test overworld. A dialing computer is placed four
 * blocks west with a programmed cartouche in slot 0, then the interface is placed beside it. The
 * interface is charged through its energy capability and its peripheral type is checked. Its menu
 * is then driven by client packets that set its frequency and GDO code. Finally the computer's
 * button 0 is pressed twice, once with the two on different frequencies and once with them on the
 * same one, and the computer's dialing status is compared each time.
 */
package com.welbelix.sgjourney_mobs.blocks.stargate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity.ComputerStatus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundSetDialingNetworkFrequencyPacket;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** Tau'ri crystal interface: frequency and GDO code, FE, computer peripheral, wireless link for dialing computers. */
class TauriCrystalInterfaceTest {
    /**
     * This test places its blocks into one shared overworld, at positions relative to the base
     * that BlockPlay.area() returns.
     */
    private final ServerLevel level = TestGame.overworld();

    @Test
    void interfaceOnTheComputersFrequencyBecomesItsWirelessLink() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("tech", base.north(2), Direction.SOUTH);
        // The block is placed against the block below its target, so the computer lands at
        // base.west(4), where the next line reads its block entity.
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.west(4).below());
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base.west(4));
        // The computer stays on 5151. The interface is first set to 5150 so the two differ, and is
        // later moved to 5151 so they match.
        computer.setNetworkFrequency(5151);
        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        DialingComputerCartouche.programAddress(cartouche, new int[] {7, 8, 9, 10, 11, 12});
        // The cartouche goes into slot 0, the slot that menu button 0 is pressed for later.
        computer.getCartouches().insertItem(0, cartouche, false);

        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_CRYSTAL_INTERFACE.get()), base.below());
        TauriCrystalInterfaceEntity device = assertInstanceOf(TauriCrystalInterfaceEntity.class, level.getBlockEntity(base));
        // With simulate set to false, receiveEnergy really stores the FE it accepts. A positive
        // return shows the east face takes power.
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.EAST);
        assertTrue(energy.receiveEnergy(5000, false) > 0);
        // A computer beside it finds it as an advanced crystal interface peripheral.
        var peripheral = level.getCapability(dan200.computercraft.api.peripheral.PeripheralCapability.get(), base, Direction.WEST);
        assertEquals("advanced_crystal_interface", ((dan200.computercraft.api.peripheral.IPeripheral) peripheral).getType());

        // Its menu's Network screen sets frequency and GDO code; a code that is not 1-16 digits is skipped.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        assertInstanceOf(TauriCrystalInterfaceMenu.class, player.containerMenu);
        // "12ab" contains letters. The frequency 5150 is still applied, but the code is left
        // empty. "0451" is four digits and is stored as text, so the leading zero is kept.
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 5150, "12ab"));
        assertEquals(5150, device.getNetworkFrequency());
        assertEquals("", device.getGdoCode());
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 5150, "0451"));
        assertEquals("0451", device.getGdoCode());
        player.closeContainer();

        // On another frequency the computer four blocks away finds no interface when slot 0 is clicked.
        BlockPlay.tickOverworld(41);
        BlockPlay.use(player, base.west(4));
        DialingComputerMenu menu = assertInstanceOf(DialingComputerMenu.class, player.containerMenu);
        menu.clickMenuButton(player, 0);
        assertEquals(ComputerStatus.NO_INTERFACE, computer.getDialingStatus().status());
        // On the same one it links wirelessly; the interface has no gate behind it.
        device.setNetworkFrequency(5151);
        BlockPlay.tickOverworld(41);
        menu.clickMenuButton(player, 0);
        // NO_GATE instead of NO_INTERFACE shows that the computer found the interface and only
        // failed at the next step.
        assertEquals(ComputerStatus.NO_GATE, computer.getDialingStatus().status());
        player.closeContainer();
        // Breaking the computer takes it out of the shared overworld once the test ends.
        BlockPlay.breakBlock(player, base.west(4));
    }
}
