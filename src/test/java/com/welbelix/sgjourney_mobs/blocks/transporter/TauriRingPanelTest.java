package com.welbelix.sgjourney_mobs.blocks.transporter;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.t3.T3Play;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** J32: Tau'ri ring panel destinations and the /sgmobs_ring_debug command. */
class TauriRingPanelTest {
    private final ServerLevel level = TestGame.overworld();

    private List<String> runAs(ServerPlayer player, String command) {
        int before = player.getReceivedMessages().size();
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        List<Component> received = player.getReceivedMessages();
        return received.subList(before, received.size()).stream().map(Component::getString).toList();
    }

    @Test
    void panelListsTheOtherRingsAndTheDebugCommandReportsThem() {
        BlockPos base = T3Play.area();
        ServerPlayer player = T3Play.player("ring_op", base.north(2), Direction.SOUTH);
        T3Play.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).below());
        T3Play.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).south(7).below());
        T3Play.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        TauriRingPanelEntity panel = assertInstanceOf(TauriRingPanelEntity.class, level.getBlockEntity(base));
        T3Play.tickOverworld(2);

        // Using the panel opens its menu with the far ring as a destination.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        T3Play.use(player, base);
        assertInstanceOf(TauriRingPanelMenu.class, player.containerMenu);
        assertTrue(panel.ringsPos.contains(base.west(3).south(7)));
        player.closeContainer();

        // The debug command needs permission 2, then names the nearest ring, its panel and the destination.
        assertTrue(runAs(player, "sgmobs_ring_debug").stream().noneMatch(line -> line.startsWith("Source ID=")));
        player.setPermissionLevel(2);
        List<String> lines = runAs(player, "sgmobs_ring_debug");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Source ID=") && line.contains("block=" + base.west(3))), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Panel=TauriRingPanelEntity")), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.contains("distance=7.00")), lines.toString());
    }
}
