package com.welbelix.sgjourney_mobs.blocks.stargate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity.ComputerStatus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundSetDialingNetworkFrequencyPacket;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager.LinkState;
import com.welbelix.sgjourney_mobs.t3.T3Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** J27 dialing computer and J28 stargate display monitor with its network frequency. */
class DialingComputerAndMonitorTest {
    private final ServerLevel level = TestGame.overworld();

    private void open(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        T3Play.use(player, pos);
    }

    @Test
    void cartoucheSlotsDialOnlyAValidAddressThroughAnInterface() {
        BlockPos base = T3Play.area();
        ServerPlayer player = T3Play.player("dialer", base.north(2), Direction.SOUTH);
        T3Play.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.below());
        DialingComputerBlockEntity computer = assertInstanceOf(DialingComputerBlockEntity.class, level.getBlockEntity(base));
        open(player, base);
        DialingComputerMenu menu = assertInstanceOf(DialingComputerMenu.class, player.containerMenu);

        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        assertTrue(DialingComputerCartouche.programAddress(cartouche, new int[] {1, 2, 3, 4, 5, 6}));
        assertEquals(1, computer.getCartouches().insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        assertTrue(computer.getCartouches().insertItem(0, cartouche, false).isEmpty());

        // Slot 1 holds nothing: an invalid cartouche. Slot 0 is valid, but no interface is attached.
        assertFalse(menu.clickMenuButton(player, 1));
        assertEquals(ComputerStatus.INVALID_CARTOUCHE, computer.getDialingStatus().status());
        assertFalse(menu.clickMenuButton(player, 0));
        assertEquals(ComputerStatus.NO_INTERFACE, computer.getDialingStatus().status());
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("no_interface")));
        player.closeContainer();

        // Breaking the computer drops its cartouches.
        T3Play.breakBlock(player, base);
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ItemInit.SANDSTONE_CARTOUCHE.get())));
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void monitorMirrorsTheOneComputerOnItsFrequency() {
        BlockPos base = T3Play.area();
        ServerPlayer player = T3Play.player("watcher", base.north(2), Direction.SOUTH);
        T3Play.place(player, new ItemStack(ModBlocks.STARGATE_DISPLAY_MONITOR.get()), base.below());
        T3Play.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.east(2).below());
        StargateDisplayMonitorBlockEntity monitor = assertInstanceOf(StargateDisplayMonitorBlockEntity.class, level.getBlockEntity(base));
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base.east(2));

        // The frequency packet counts only for the device whose menu the sender has open.
        T3Play.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 4242, ""));
        assertEquals(1701, monitor.getNetworkFrequency());
        open(player, base);
        assertInstanceOf(StargateDisplayMonitorMenu.class, player.containerMenu);
        T3Play.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 70000, ""));
        assertEquals(1701, monitor.getNetworkFrequency());
        T3Play.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 4242, ""));
        assertEquals(4242, monitor.getNetworkFrequency());
        T3Play.tickOverworld(8);
        assertEquals(LinkState.SIGNAL_LOST, monitor.getLinkState());

        open(player, base.east(2));
        T3Play.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base.east(2), 4242, ""));
        assertEquals(4242, computer.getNetworkFrequency());
        T3Play.tickOverworld(8);
        assertEquals(LinkState.CONNECTED, monitor.getLinkState());
        // It shows that computer's state: no interface attached yet.
        assertEquals(ComputerStatus.NO_INTERFACE, monitor.getSnapshot().status());

        // A second computer on the same frequency is a conflict; once it is gone the link returns.
        level.setBlock(base.west(2), ModBlocks.DIALING_COMPUTER.get().defaultBlockState(), 3);
        ((DialingComputerBlockEntity) level.getBlockEntity(base.west(2))).setNetworkFrequency(4242);
        T3Play.tickOverworld(8);
        assertEquals(LinkState.FREQUENCY_CONFLICT, monitor.getLinkState());
        T3Play.breakBlock(player, base.west(2));
        T3Play.breakBlock(player, base.east(2));
        T3Play.tickOverworld(16);
        assertEquals(LinkState.SIGNAL_LOST, monitor.getLinkState());
        player.closeContainer();
    }
}
