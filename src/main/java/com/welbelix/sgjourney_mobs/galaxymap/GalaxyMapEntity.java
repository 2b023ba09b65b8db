/*
 * A block entity that holds the latest GalaxyMapSnapshot for one board. On the server, tick
 * compares the shared current snapshot by reference; when a different object appears, it stores it
 * and sends a block update. getUpdateTag writes the snapshot under "GalaxyView", and
 * loadAdditional reads it back. clientOpen is a static hook that does nothing until the client
 * code replaces it.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class GalaxyMapEntity extends BlockEntity {
   public static Consumer<GalaxyMapEntity> clientOpen = (_board) -> {
   };
   private GalaxyMapSnapshot snapshot;

   public GalaxyMapEntity(BlockPos pos, BlockState state) {
      super(GalaxyMapRegistration.ENTITY.get(), pos, state);
      this.snapshot = GalaxyMapSnapshot.EMPTY;
   }

   public GalaxyMapSnapshot snapshot() {
      return this.snapshot;
   }

   public static void tick(Level level, BlockPos pos, BlockState state, GalaxyMapEntity board) {
      if (level instanceof ServerLevel server) {
         GalaxyMapSnapshot value = GalaxyMapSnapshots.current(server);
         // This is a reference comparison, so an unchanged object costs nothing, while a new
         // object with equal content still triggers an update.
         if (value != board.snapshot) {
            board.snapshot = value;
            // Flag 2 sends the change to clients without notifying neighbouring blocks.
            level.sendBlockUpdated(pos, state, state, 2);
         }
      }
   }

   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      // Refreshes on the server before serializing, so the tag carries the current snapshot rather
      // than the one seen at the last tick.
      if (this.level instanceof ServerLevel server) {
         this.snapshot = GalaxyMapSnapshots.current(server);
      }

      CompoundTag tag = new CompoundTag();
      tag.put("GalaxyView", this.snapshot.save());
      return tag;
   }

   protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      // Without the key, the existing snapshot is kept, and that starts out as EMPTY.
      if (tag.contains("GalaxyView")) {
         this.snapshot = GalaxyMapSnapshot.load(tag.getCompound("GalaxyView"));
      }

   }
}
