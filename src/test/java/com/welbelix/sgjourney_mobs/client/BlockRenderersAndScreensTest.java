/*
 * Runs the client-side renderer and screen registrations against the test game. The first test
 * places each mod block entity that has a renderer and a valid block into the shared overworld,
 * renders it once and removes it, then checks that each mod menu type has a screen. The second
 * test wires a client level, local player and game mode into the Minecraft singleton, opens the
 * turret crew screen for a vial-fuelled staff cannon and presses Eject, restoring the singleton
 * afterwards.
 */
package com.welbelix.sgjourney_mobs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.StaffCannonEntity;
import com.welbelix.sgjourney_mobs.turret.StaffCannonRegistration;
import com.welbelix.sgjourney_mobs.turret.TurretCrewMenu;
import com.welbelix.sgjourney_mobs.turret.TurretCrewRegistration;
import com.welbelix.sgjourney_mobs.turret.TurretCrewScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** Block-entity renderers and menu screens from the client registration pass. */
class BlockRenderersAndScreensTest {
    @Test
    void everyRegisteredBlockRendererDrawsItsBlockEntityAndEveryModMenuHasAScreen() {
        ServerLevel level = TestGame.overworld();
        Minecraft minecraft = Minecraft.getInstance();
        List<String> failed = new ArrayList<>();
        int rendered = 0;
        // x is raised by 4 before each placement, so the first block goes to x 6304 and the next
        // to 6308, keeping neighbouring block entities apart along z 6100.
        int x = 6300;
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(type);
            // Skips other namespaces, types with no renderer, and types with no block to place,
            // since a block entity here is only obtained by placing one of its valid blocks.
            if (!id.getNamespace().equals(SGJourneyMobs.MODID) || renderer == null || type.validBlocks.isEmpty()) continue;
            BlockPos pos = new BlockPos(x += 4, 64, 6100);
            // Flag 3 updates neighbours and sends the change to clients; the first valid block is
            // enough because only the renderer is under test.
            level.setBlock(pos, type.validBlocks.iterator().next().defaultBlockState(), 3);
            BlockEntity entity = level.getBlockEntity(pos);
            // If the placed state leaves no block entity in the level, the type builds a detached
            // one for the same position and state.
            if (entity == null) entity = type.create(pos, level.getBlockState(pos));
            try {
                // Packed light 0xF000F0 is full block and sky light; a throw is recorded instead
                // of ending the loop, so one run lists every failing renderer.
                renderer.render(entity, 1.0F, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0xF000F0, 0);
                rendered++;
            } catch (RuntimeException error) {
                failed.add(id + ": " + error);
            }
            // Leaves no idle gate or machine behind in the shared world.
            level.removeBlock(pos, false);
        }
        assertEquals(List.of(), failed, "block-entity renderers that threw");
        // Keeps the test from passing with an empty failure list when the filter above has skipped
        // nearly everything.
        assertTrue(rendered >= 15, "rendered " + rendered);

        List<String> withoutScreen = new ArrayList<>();
        // Collects every mod menu id with no screen constructor, so all missing screens show in
        // one message.
        BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals(SGJourneyMobs.MODID))
                .filter(id -> MenuScreens.getConstructor(BuiltInRegistries.MENU.get(id)) == null)
                .forEach(id -> withoutScreen.add(id.toString()));
        assertEquals(List.of(), withoutScreen, "menus without a screen");
    }

    @Test
    void theCrewScreensEjectButtonReachesTheMenuAndHandsTheVialBack() {
        TestGame.server();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, TestGame.server().registryAccess());
        BlockPos pos = new BlockPos(8, 64, 8);
        level.setBlock(pos, StaffCannonRegistration.BLOCK.defaultBlockState(), 3);
        StaffCannonEntity cannon = assertInstanceOf(StaffCannonEntity.class, level.getBlockEntity(pos));
        // The vial in fuel slot 0 is what the assertion below ties the Eject button to.
        cannon.fuelInventory().setItem(0, new ItemStack(ItemInit.VIAL.get()));
        LocalPlayer player = new LocalPlayer(minecraft, level,
                new ClientPacketListener(new Connection(), new GameProfile(UUID.randomUUID(), "t5_screen")));
        player.setPos(8.5, 64, 11.5);
        try {
            // The static client fields are set only inside try, and the finally block clears them
            // and the screen so later tests find no client state left over.
            minecraft.level = level;
            minecraft.player = player;
            minecraft.gameMode = new MultiPlayerGameMode(minecraft);
            TurretCrewMenu menu = new TurretCrewMenu(7, player.getInventory(), cannon.crew(), pos);
            player.containerMenu = menu;
            MenuScreens.open(TurretCrewRegistration.MENU, menu, minecraft, player.getInventory(), Component.literal("Turret Crew"));
            TurretCrewScreen screen = assertInstanceOf(TurretCrewScreen.class, minecraft.screen);
            // Eject is taken as the first Button among the screen's children, so another button
            // added ahead of it would break this lookup.
            Button eject = (Button) screen.children().stream().filter(Button.class::isInstance).findFirst().orElse(null);
            assertNotNull(eject, "a vial-powered cannon shows the Eject button");
            eject.onPress();
            assertTrue(cannon.fuelInventory().getItem(0).isEmpty());
            assertTrue(player.getInventory().contains(new ItemStack(ItemInit.VIAL.get())));
        } finally {
            minecraft.setScreen(null);
            minecraft.player = null;
            minecraft.level = null;
            minecraft.gameMode = null;
        }
    }
}
