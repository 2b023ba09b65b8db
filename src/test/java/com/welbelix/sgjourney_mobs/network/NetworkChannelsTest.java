/*
 * Sends client-to-server payloads through the NeoForge packet distributor as if one test player
 * had sent them, and checks that each payload reaches its handler. A roster request opens the
 * companion roster menu. A dialing-frequency request is obeyed only while the target device's own
 * menu is open. Its frequency and code are then checked separately: an out-of-range frequency
 * drops the whole request, while a malformed code is skipped and the frequency still applies.
 */
package com.welbelix.sgjourney_mobs.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.menu.CompanionRosterMenu;
import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Payloads sent from the client reach their registered server handler. */
class NetworkChannelsTest {
    @Test
    void rosterRequestOpensTheRosterAndAFrequencyRequestNeedsTheDevicesMenuAndAValidValue() {
        var player = TestGame.player("t1_network");
        // From here on, payloads sent to the server are handled as coming from this player; this
        // is undone at the end so later tests do not inherit it.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        PacketDistributor.sendToServer(ServerboundOpenCompanionRosterPacket.INSTANCE);
        assertInstanceOf(CompanionRosterMenu.class, player.containerMenu);

        BlockPos pos = new BlockPos(21000, 100, 21100);
        var level = TestGame.overworld();
        level.setBlock(pos, ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState(), 3);
        var device = (TauriCrystalInterfaceEntity) level.getBlockEntity(pos);
        int initial = device.getNetworkFrequency();
        // Yaw 180 faces north, so the player stands two blocks south of the device, looking at it
        // and within reach of the right-click below.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180.0F, 0.0F);
        // Without the device's menu open the request is dropped.
        PacketDistributor.sendToServer(new ServerboundSetDialingNetworkFrequencyPacket(pos, 5, "123"));
        assertEquals(initial, device.getNetworkFrequency());

        // A right-click on the device's south face opens its menu, the precondition the frequency
        // handler checks.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        assertInstanceOf(TauriCrystalInterfaceMenu.class, player.containerMenu);
        // Out of range: nothing applies, not even the code.
        PacketDistributor.sendToServer(new ServerboundSetDialingNetworkFrequencyPacket(pos, 70000, "123"));
        assertEquals(initial, device.getNetworkFrequency());
        assertEquals("", device.getGdoCode());
        // A bad code is skipped while the frequency still applies.
        PacketDistributor.sendToServer(new ServerboundSetDialingNetworkFrequencyPacket(pos, 5, "12a"));
        assertEquals(5, device.getNetworkFrequency());
        assertEquals("", device.getGdoCode());
        // With both values valid, both are stored.
        PacketDistributor.sendToServer(new ServerboundSetDialingNetworkFrequencyPacket(pos, 6, "123"));
        assertEquals(6, device.getNetworkFrequency());
        assertEquals("123", device.getGdoCode());

        NetworkRegistry.setServerPlayerOfClient(() -> null);
        // The player is removed so it does not linger in the shared server for other tests.
        TestGame.server().getPlayerList().remove(player);
    }
}
