/*
 * Exercises decor and seating blocks in the shared overworld, along with Create contraption
 * carrying and a click sent from client to server. The staff rack and cloning tube take items from
 * the player's hand and report their contents as comparator output or a display entity id. Chairs
 * and benches seat players on GoauldBenchSeatEntity vehicles, which vanish once empty, and
 * multi-cell pieces are removed whole when any cell is broken. The last test builds a client
 * level, local player and game mode on the shared Minecraft instance, sends a sneaking use toward
 * the server player, and resets that global state in a finally block.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.decor.CloningTubeBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.rack.GoauldStaffRackBlockEntity;
import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.welbelix.sgjourney_mobs.network.ChairInteractionModifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** Decor, display and seat blocks: staff rack, cloning tube, Tau'ri chair, mess-hall bench. */
class GoauldDecorBlocksTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void staffRackHoldsStaffsAndSignalsHowMany() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("rack", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_STAFF_RACK.get()), base.below());
        GoauldStaffRackBlockEntity rack = assertInstanceOf(GoauldStaffRackBlockEntity.class, level.getBlockEntity(base));
        // Its first tick fills in the three other cells.
        BlockPlay.tickOverworld(1);
        // The top cell east and above the core shows that the rack spans east and up from base.
        assertTrue(level.getBlockState(base.east().above()).is(ModBlocks.GOAULD_STAFF_RACK_TOP.get()));

        // A ma'tok goes on the rack from either cell; other items are refused.
        BlockPlay.place(player, new ItemStack(ItemInit.MATOK.get()), base);
        assertTrue(player.getMainHandItem().isEmpty());
        // A second staff goes in through the top-right cell. The diamond is refused, so the hand
        // still holds 1.
        BlockPlay.place(player, new ItemStack(ItemInit.MATOK.get()), base.east().above());
        BlockPlay.place(player, new ItemStack(Items.DIAMOND), base);
        assertEquals(1, player.getMainHandItem().getCount());
        // With two staffs the signal is 9. Taking one away later gives 6, a change of 3 for one
        // staff.
        assertEquals(9, level.getBlockState(base).getAnalogOutputSignal(level, base));

        // An empty hand takes the staff in the slot under the hit (the middle of the lower cell is slot 1).
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base, Direction.NORTH);
        // Slot 1 is now empty, the signal falls from 9 to 6, and the staff is in the player's
        // inventory.
        assertTrue(rack.getStaff(1).isEmpty());
        assertEquals(6, level.getBlockState(base).getAnalogOutputSignal(level, base));
        assertTrue(player.getInventory().contains(new ItemStack(ItemInit.MATOK.get())));

        // Breaking the rack removes its parts.
        BlockPlay.breakBlock(player, base.above());
        assertTrue(level.getBlockState(base.east().above()).isAir());
    }

    @Test
    void cloningTubeShowsTheEggsCreature() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("tube", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.CLONING_TUBE.get()), base.below());
        CloningTubeBlockEntity tube = assertInstanceOf(CloningTubeBlockEntity.class, level.getBlockEntity(base));
        // Using a Teal'c spawn egg on the tube sets its display id to that entity type. The egg
        // count stays at 1, so the egg is not consumed. A sneaking use with an empty hand then
        // clears the id to null.
        BlockPlay.place(player, new ItemStack(ModItems.TEALC_SPAWN_EGG.get()), base);
        assertEquals(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "tealc"), tube.getDisplayEntityId());
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        BlockPlay.use(player, base);
        assertNull(tube.getDisplayEntityId());
    }

    @Test
    void tauriChairSeatsOnePlayer() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("sitter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_CHAIR.get()), base.below());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand use returns CONSUME and mounts the player on a seat entity flagged as a
        // Tau'ri chair seat.
        assertEquals(InteractionResult.CONSUME, BlockPlay.use(player, base));
        GoauldBenchSeatEntity seat = assertInstanceOf(GoauldBenchSeatEntity.class, player.getVehicle());
        assertTrue(seat.isTauriChairSeat());

        ServerPlayer second = BlockPlay.player("stander", base.north(2), Direction.SOUTH);
        // A second player using the occupied chair is left without a vehicle, so the chair holds
        // one rider.
        BlockPlay.use(second, base);
        assertNull(second.getVehicle());

        // Once the rider leaves, the seat goes on the next tick.
        player.stopRiding();
        BlockPlay.tickOverworld(1);
        // No seat entity is found within 2 blocks of base.
        assertTrue(level.getEntitiesOfClass(GoauldBenchSeatEntity.class, new AABB(base).inflate(2)).isEmpty());
    }

    @Test
    void aTauriChairCarriedByAContraptionKeepsItsRiderAndSeatsAPlayerWhoClicksIt() {
        // The chair is built 20 blocks above the area, on a stone block placed for it.
        BlockPos base = BlockPlay.area().above(20);
        level.setBlock(base.below(), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = BlockPlay.player("chair_rider", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_CHAIR.get()), base.below());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);

        Contraption contraption = new Contraption();
        // assemble gathers blocks starting from base, and removeBlocksFromWorld takes them out of
        // the level. The contraption entity placed at base's lower corner then carries them. The
        // rider's vehicle becomes that contraption entity, not a seat entity.
        assertTrue(contraption.assemble(level, base));
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        AbstractContraptionEntity moving = new AbstractContraptionEntity(Create.CONTRAPTION.get(), level);
        moving.setPos(Vec3.atLowerCornerOf(base));
        moving.setContraption(contraption);
        level.addFreshEntity(moving);
        assertSame(moving, player.getVehicle(), "the rider stays seated as the chair is carried off");
        // isChair reports the player as seated on a chair while riding the contraption.
        assertTrue(ChairInteractionModifier.isChair(player));

        player.stopRiding();
        // After dismounting, the player uses local position BlockPos.ZERO, the chair's cell in the
        // contraption since assembly started at base. This seats the player on the contraption
        // entity again.
        assertTrue(moving.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));
        assertSame(moving, player.getVehicle());
        assertTrue(ChairInteractionModifier.isChair(player));
    }

    @Test
    void messHallBenchesSeatFacingTheTableAndThePieceBreaksWhole() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("diner", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE.get()), base.below());
        // Facing north: benches north and south of the table row, which runs west (the placer's right).
        assertTrue(level.getBlockState(base.south().west()).is(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE_PART.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // The table's own cell seats nobody; a front bench seats the player looking south at the table.
        assertEquals(InteractionResult.PASS, BlockPlay.use(player, base.west()));
        assertNull(player.getVehicle());
        assertEquals(InteractionResult.CONSUME, BlockPlay.use(player, base.north()));
        assertInstanceOf(GoauldBenchSeatEntity.class, player.getVehicle());
        assertEquals(Direction.SOUTH.toYRot(), player.getVehicle().getYRot());
        player.stopRiding();

        // Breaking a back bench takes the whole piece down.
        BlockPlay.breakBlock(player, base.south().west());
        assertTrue(level.getBlockState(base).isAir());
        assertTrue(level.getBlockState(base.north()).isAir());
    }

    @Test
    void aSeatedPlayersSneakClickReachesTheServerAsASneakClick() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("seated_sneaker", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_CHAIR.get()), base.below());
        // The tube two blocks east gets a Teal'c display, so the sneak click has something to
        // empty.
        BlockPos tubePos = base.east(2);
        BlockPlay.place(player, new ItemStack(ModBlocks.CLONING_TUBE.get()), tubePos.below());
        CloningTubeBlockEntity tube = assertInstanceOf(CloningTubeBlockEntity.class, level.getBlockEntity(tubePos));
        BlockPlay.place(player, new ItemStack(ModItems.TEALC_SPAWN_EGG.get()), tubePos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        GoauldBenchSeatEntity seat = assertInstanceOf(GoauldBenchSeatEntity.class, player.getVehicle());

        // The player's client, on its copy of the seat, clicks the tube with an empty hand and the sneak key held.
        Minecraft minecraft = Minecraft.getInstance();
        // The client side is built by hand. It has a ClientLevel using the server's registries,
        // and a client seat loaded from the server seat's saved data. It also has a LocalPlayer
        // with the server player's UUID, which startRiding with force true puts on that seat.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, TestGame.server().registryAccess());
        GoauldBenchSeatEntity clientSeat = ModEntities.GOAULD_BENCH_SEAT.get().create(clientLevel);
        clientSeat.load(seat.saveWithoutId(new CompoundTag()));
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel,
                new ClientPacketListener(new Connection(), new GameProfile(player.getUUID(), "seated_sneaker")));
        assertTrue(local.startRiding(clientSeat, true));
        // The hit point is the tube's centre moved half a block north onto its north face,
        // matching the NORTH face in the hit result.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(tubePos).relative(Direction.NORTH, 0.5), Direction.NORTH, tubePos, false);
        // The client is tied to the server player for this exchange. The finally block ties it
        // back to null and releases the sneak key, and it clears minecraft.level, player and
        // gameMode so the shared Minecraft instance holds no world for later tests.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            minecraft.level = clientLevel;
            minecraft.player = local;
            minecraft.gameMode = new MultiPlayerGameMode(minecraft);
            minecraft.options.keyShift.setDown(true);
            minecraft.gameMode.useItemOn(local, InteractionHand.MAIN_HAND, hit);
        } finally {
            minecraft.options.keyShift.setDown(false);
            minecraft.player = null;
            minecraft.level = null;
            minecraft.gameMode = null;
            NetworkRegistry.setServerPlayerOfClient(() -> null);
        }

        // The server runs the click as a sneak click (the tube is emptied), then the player is no longer sneaking.
        assertFalse(player.isShiftKeyDown());
        BlockPlay.use(player, tubePos, Direction.NORTH);
        assertNull(tube.getDisplayEntityId());
        assertFalse(player.isShiftKeyDown());
    }
}
