/*
 * Drives the Goa'uld sarcophagus as a player would, through placement, use and breaking. It checks
 * the lid, the treatment timing, and where the patient lies and is released. A second test builds
 * a client level and local player by hand to check the camera offset and angles a lying patient
 * gets. That test sets the shared Minecraft client instance's level and player for its duration
 * and clears them afterwards.
 */
package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.Connection;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** Goa'uld sarcophagus: lid, 200-tick treatment, three-block structure, the patient's pose and camera. */
class GoauldSarcophagusTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void lyingInTheOpenSarcophagusHealsFullyThenReleases() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("patient", base.north(2), Direction.SOUTH);
        // Placed on top of the block below base, so the main block sits at base.
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_SARCOPHAGUS.get()), base.below());
        GoauldSarcophagusBlockEntity sarcophagus = assertInstanceOf(GoauldSarcophagusBlockEntity.class, level.getBlockEntity(base));
        // Facing the player's look (south): middle and head parts follow to the south.
        assertTrue(level.getBlockState(base.south()).is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get()));
        assertTrue(level.getBlockState(base.south(2)).is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get()));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Using the head part, two blocks away, opens the lid checked on the main block.
        BlockPlay.use(player, base.south(2));
        assertTrue(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        // Sneaking closes an open lid; a plain use opens it again.
        player.setShiftKeyDown(true);
        BlockPlay.use(player, base);
        assertFalse(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        player.setShiftKeyDown(false);
        // A plain use here reopens the lid so the next use can lay the player in.
        BlockPlay.use(player, base);

        // Using the open sarcophagus lays the player in it and shuts the lid.
        player.setHealth(4.0F);
        BlockPlay.use(player, base);
        assertTrue(sarcophagus.isTreating());
        // The patient lies along the sarcophagus, and a push does not move them on their own tick
        // (LivingEntity/PlayerSarcophagusSleepMixin).
        assertEquals(Direction.SOUTH, player.getBedOrientation());
        Vec3 lying = player.position();
        // A push along the sarcophagus; the tick below must neither move the player nor keep the
        // push.
        player.setDeltaMovement(0.0, 0.0, 1.0);
        player.tick();
        assertEquals(lying, player.position());
        assertEquals(Vec3.ZERO, player.getDeltaMovement());
        // The middle part also shows the lid shut, so the lid state covers the parts too.
        assertFalse(level.getBlockState(base.south()).getValue(GoauldSarcophagusPartBlock.OPEN));
        ServerPlayer other = BlockPlay.player("queue", base.north(2), Direction.SOUTH);
        // A second player tries to use the sarcophagus during treatment and gets a message naming
        // in_use.
        BlockPlay.use(other, base);
        assertTrue(other.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("in_use")));

        // Halfway through the 200 ticks the player is still being treated and lies centred on the
        // middle part's x.
        BlockPlay.tickOverworld(100);
        assertTrue(sarcophagus.isTreating());
        assertEquals(base.south().getX() + 0.5, player.getX(), 1.0E-6);
        BlockPlay.tickOverworld(100);
        // After 200 ticks in all, treatment ends with full health and the lid open again.
        assertFalse(sarcophagus.isTreating());
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        // Released beside the middle part, on the west (clockwise of south).
        assertEquals(base.south().west().getX() + 0.5, player.getX(), 1.0E-6);

        // Breaking the head takes down all three blocks.
        BlockPlay.breakBlock(player, base.south(2));
        assertTrue(level.getBlockState(base).isAir());
        assertTrue(level.getBlockState(base.south()).isAir());
    }

    @Test
    void thePatientsCameraSitsAtTheHeadEndAndLooksAlongTheBody() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, TestGame.server().registryAccess());
        BlockPos middle = new BlockPos(8, 64, 8);
        // Only the middle part is needed here; it faces EAST and is set in the client level.
        clientLevel.setBlock(middle, ModBlocks.GOAULD_SARCOPHAGUS_PART.get().defaultBlockState()
                .setValue(GoauldSarcophagusPartBlock.FACING, Direction.EAST), 3);
        LocalPlayer patient = new LocalPlayer(minecraft, clientLevel,
                new ClientPacketListener(new Connection(), new GameProfile(UUID.randomUUID(), "t3_lying")));
        // The patient lies in the middle part's cell, at x 8.5 and z 8.5.
        patient.setPos(8.5, 64.16, 8.5);
        patient.setPose(Pose.SLEEPING);
        try {
            minecraft.level = clientLevel;
            minecraft.player = patient;
            // A client tick runs with this level and player before the camera is read.
            minecraft.tick();
            Camera camera = minecraft.gameRenderer.getMainCamera();
            // The frame's camera angles are computed with the camera placed at the player's eyes.
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeCameraAngles(minecraft.gameRenderer, camera, 1.0, 0.0F, 0.0F, 0.0F));
            // With the part facing EAST, the camera sits 0.68 east of the player and 0.34 above,
            // with z unchanged. It looks back west along the body, pitched down 8 degrees.
            assertEquals(8.5 + 0.68, camera.getPosition().x, 1.0E-9);
            assertEquals(64.16 + 0.34, camera.getPosition().y, 1.0E-9);
            assertEquals(8.5, camera.getPosition().z, 1.0E-9);
            assertEquals(Direction.WEST.toYRot(), angles.getYaw());
            assertEquals(8.0F, angles.getPitch());
        } finally {
            // Clears the hand-set client state so later tests do not see this level or player.
            minecraft.player = null;
            minecraft.level = null;
        }
    }
}
