package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.network.ServerboundAbandonDungeonRunPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundStartDungeonPartyPacket;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** J48: a party run started from the lobby terminal builds an instance, brings the host in and lets them leave. */
class DungeonPartyRunTest {
    @Test
    void hostEntersTheGeneratedInstanceAndLeavesHome() {
        var level = TestGame.overworld();
        ServerPlayer host = TestGame.player("T4PartyHost");
        NetworkRegistry.setServerPlayerOfClient(() -> host);
        host.teleportTo(level, 3000.5, 64, 3000.5, 0, 0);
        BlockPos terminal = new BlockPos(3002, 64, 3000);

        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "42", 1));
        assertTrue(T4Commands.messages(host).contains("Move closer to the Dungeon Director terminal."), "no terminal there yet");
        level.setBlock(terminal, ModBlocks.DUNGEON_LOBBY.get().defaultBlockState(), 3);
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:nothing", List.of(), "42", 1));
        assertTrue(T4Commands.messages(host).contains("That dungeon is not available."));
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "forty", 1));
        assertTrue(T4Commands.messages(host).contains("The dungeon seed must be a whole number."));

        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "42", 3));
        assertTrue(T4Commands.messages(host).contains("Dungeon generation started at Level 3 (+10%). 0 player(s) accepted; 0 invitation(s) still awaiting a response."),
                T4Commands.messages(host).toString());
        for (int i = 0; i < 300 && host.level().dimension().equals(Level.OVERWORLD); i++) TestGame.tick(1);
        assertEquals(DungeonPartyManager.DUNGEON_LEVEL, host.level().dimension(), T4Commands.messages(host).toString());
        assertTrue(T4Commands.messages(host).contains("Entering Example Dungeon — Level 3 (+10%)."));

        PacketDistributor.sendToServer(new ServerboundAbandonDungeonRunPacket());
        TestGame.tick(1);
        assertTrue(T4Commands.messages(host).contains("You left the dungeon run. No completion was awarded."));
        assertEquals(Level.OVERWORLD, host.level().dimension());
        assertEquals(3000.5, host.getX(), 1.0E-6);
    }
}
