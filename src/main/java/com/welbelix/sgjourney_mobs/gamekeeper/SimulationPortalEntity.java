/*
 * Opens and runs a treasure room reached by portal. The static open method picks a floor spot near
 * the anchor for the entrance and searches upward above the dungeon's bounds for a fully empty
 * 13x13x7 chamber. It registers that box with DungeonPartyManager and spawns the entrance portal
 * there. Each server tick the entrance portal builds the hollow quartz shell in batches, tracked
 * by cursor; when the shell is finished it places gold piles, drops diamonds and spawns a second
 * portal flagged returnDoor that leads back. Right-clicking a ready portal teleports the player to
 * a safe floor near its destination, and all state is saved so building resumes after a reload.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;
import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Portal entity that builds the treasure room gradually and teleports players between it and the dungeon. */
public final class SimulationPortalEntity extends Entity {
    private BlockPos base = BlockPos.ZERO;
    private BlockPos destination = BlockPos.ZERO;
    /**
     * Linear index of the next room position to build, ordered x fastest, then z, then y; it runs
     * from 0 up to VOLUME.
     */
    private int cursor;
    /**
     * Gates interaction; set once the shell is complete, or at creation for the exit portal.
     */
    private boolean ready;
    /**
     * Marks the exit portal inside the room, which never builds anything.
     */
    private boolean returnDoor;
    private static final int WIDTH = 13;
    private static final int HEIGHT = 7;
    /**
     * 13 * 13 * 7 = 1183 positions, counting interior positions that are skipped.
     */
    private static final int VOLUME = WIDTH * WIDTH * HEIGHT;

    public SimulationPortalEntity(EntityType<? extends SimulationPortalEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }
    /** Finds an entrance, reserves space above the dungeon and adds the portal. */
    public static void open(ServerLevel level, BlockPos anchor, BlockPos min, BlockPos max) {
        BlockPos entrance = findEntrance(level, anchor);
        if (entrance == null) { placementFailed(level, anchor, "No clear floor near the Gamekeeper."); return; }
        BlockPos base = null;
        // Offsets the room so its middle sits over the dungeon's middle, e.g. min x 0, max x 40
        // gives 0 + 20 - 6 = 14, so the room spans x 14..26.
        int centerX = min.getX() + (max.getX()-min.getX())/2 - WIDTH/2;
        int centerZ = min.getZ() + (max.getZ()-min.getZ())/2 - WIDTH/2;
        // Tries up to 16 stacked candidates, HEIGHT apart, starting 8 above the dungeon's top, and
        // gives up once one would pass the build limit.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos candidate = new BlockPos(centerX, max.getY()+8 + attempt*HEIGHT, centerZ);
            if (candidate.getY() + HEIGHT > level.getMaxBuildHeight()) break;
            if (emptyChamber(level, candidate)) { base = candidate; break; }
        }
        if (base == null) { placementFailed(level, anchor, "No empty space above this dungeon for the treasure room."); return; }
        BoundingBox box = new BoundingBox(base.getX(), base.getY(), base.getZ(), base.getX()+WIDTH-1, base.getY()+HEIGHT-1, base.getZ()+WIDTH-1);
        SimulationPortalEntity portal = ModEntities.SIMULATION_PORTAL.get().create(level);
        if (portal == null) { placementFailed(level, anchor, "Could not create the portal entity."); return; }
        // The session must accept the box before the world is changed; on refusal no gold pile is
        // broken and no portal is added.
        if (!DungeonPartyManager.attachGamekeeperChamber(level, entrance, box)) { placementFailed(level, anchor, "The dungeon session cannot accept the treasure room."); return; }
        if (level.getBlockState(entrance).is(ModBlocks.GOLD_PILE.get())) level.destroyBlock(entrance, true);
        // Lands players at the room's middle column, one block above the floor, near the exit
        // portal at z + 2.5.
        portal.base = base; portal.destination = base.offset(6,1,3);
        portal.moveTo(entrance.getX()+0.5, entrance.getY(), entrance.getZ()+0.5, 0, 0);
        portal.setCustomName(Component.literal("Treasure simulation — right-click"));
        portal.setCustomNameVisible(true);
        if (!level.addFreshEntity(portal)) placementFailed(level, anchor, "The world rejected the portal entity.");
    }

    private static BlockPos findEntrance(ServerLevel level, BlockPos anchor) {
        int[] heights = {0,-1,1,-2,2,-3,3};
        // Nearer rings win over height: all seven height offsets of one ring are tried before
        // moving outward.
        for (int radius = 0; radius <= 8; radius++) for (int dy : heights) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Keeps only positions on the square ring at Chebyshev distance radius; inner
            // positions were covered by smaller radii.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            BlockPos p = anchor.offset(dx,dy,dz);
            // The spot and the two blocks above it must lie inside the build limits, inside the
            // world border and in a loaded chunk.
            if (p.getY() <= level.getMinBuildHeight() || p.getY()+2 >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(p) || !level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            // A gold pile counts as free because open breaks it; the spot needs two air blocks
            // above, a floor whose top face is sturdy, and no block entity at the spot or the
            // floor.
            if ((state.isAir() || state.is(ModBlocks.GOLD_PILE.get())) && level.getBlockState(p.above()).isAir() && level.getBlockState(p.above(2)).isAir() && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP) && level.getBlockEntity(p)==null && level.getBlockEntity(p.below())==null) return p;
        }
        return null;
    }
    private static boolean emptyChamber(ServerLevel level, BlockPos base) {
        if (base.getY() < level.getMinBuildHeight()) return false;
        // Every block of the chamber must be air and inside the world border.
        for (BlockPos p : BlockPos.betweenClosed(base, base.offset(WIDTH-1,HEIGHT-1,WIDTH-1))) if (!level.getWorldBorder().isWithinBounds(p) || !level.getBlockState(p).isAir()) return false;
        return true;
    }
    private static void placementFailed(ServerLevel level, BlockPos anchor, String reason) {
        LogUtils.getLogger()
                .warn("Gamekeeper treasure portal failed at {} in {}: {}", anchor, level.dimension().location(), reason);
        // Notifies only players within 64 blocks, compared as squared distance (4096).
        for (ServerPlayer player : level.players()) if (player.blockPosition().distSqr(anchor) <= 64*64)
            player.sendSystemMessage(Component.literal("Gamekeeper treasure portal: " + reason));
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Only an unfinished entrance portal builds.
        if (!ready && !returnDoor) {
            // Build the room shell in batches of up to 128 positions per tick.
            int end = Math.min(VOLUME, cursor + 128);
            while (cursor < end) {
                int i = cursor++;
                // Example: i = 200 gives x = 200 % 13 = 5, z = 15 % 13 = 2, y = 200 / 169 = 1.
                int x = i % WIDTH, z = i / WIDTH % WIDTH, y = i / (WIDTH * WIDTH);
                boolean shell = x == 0 || x == WIDTH - 1 || z == 0 || z == WIDTH - 1
                        || y == 0 || y == HEIGHT - 1;
                if (!shell) continue;
                BlockPos p = base.offset(x,y,z);
                // Floor and ceiling use smooth quartz and walls use bricks, with four sea lanterns
                // in the floor at (2,2), (2,10), (10,2) and (10,10).
                Block block = y == 0 || y == HEIGHT-1 ? Blocks.SMOOTH_QUARTZ : Blocks.QUARTZ_BRICKS;
                if (y == 0 && (x == 2 || x == WIDTH-3) && (z == 2 || z == WIDTH-3)) block = Blocks.SEA_LANTERN;
                // Any non-air block at a shell spot aborts the build and removes the portal,
                // leaving already placed blocks standing.
                if (!level.getBlockState(p).isAir()) {
                    placementFailed(level, blockPosition(), "The treasure room became obstructed while forming.");
                    discard();
                    return;
                }
                level.setBlock(p, block.defaultBlockState(), 3);
            }
            if (cursor >= VOLUME) {
                ready = true;
                // Places 5 x 3 = 15 gold piles on the floor layer, at x 2,4,…,10 and z 5,7,9.
                for (int x = 2; x <= WIDTH-3; x += 2) for (int z = 5; z <= WIDTH-3; z += 2)
                    level.setBlock(base.offset(x,1,z), ModBlocks.GOLD_PILE.get().defaultBlockState(), 3);
                // Drops 2 to 4 diamonds near the far side of the room.
                ItemEntity reward = new ItemEntity(level, base.getX()+6.5, base.getY()+1.3, base.getZ()+9.5, new ItemStack(Items.DIAMOND, 2 + random.nextInt(3)));
                level.addFreshEntity(reward);
                SimulationPortalEntity exit = ModEntities.SIMULATION_PORTAL.get().create(level);
                // The exit portal's destination is the entrance portal's block, and it is already
                // ready, so it never builds.
                if (exit != null) { exit.returnDoor = true; exit.ready = true; exit.destination = blockPosition(); exit.moveTo(base.getX()+6.5, base.getY()+1, base.getZ()+2.5, 0,0); exit.setCustomName(Component.literal("Return to dungeon — right-click")); exit.setCustomNameVisible(true); level.addFreshEntity(exit); }
            }
        }
        if (tickCount % 4 == 0) level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY()+1.1, getZ(), 5, 0.5, 0.8, 0.1, 0.02);
    }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // Only server players within 6 blocks (36 squared) can use the portal.
        if (!(player instanceof ServerPlayer serverPlayer) || player.distanceToSqr(this) > 36) return InteractionResult.PASS;
        if (!ready) { player.displayClientMessage(Component.literal("The treasure simulation is forming..."), true); return InteractionResult.CONSUME; }
        ServerLevel level = serverPlayer.serverLevel(); BlockPos safe=null;
        // Widens a square search at the destination's height from radius 0 to 3; the break ends
        // only the inner loop, and the safe == null test stops the outer one. immutable() is
        // needed because betweenClosed reuses one mutable position.
        for (int radius=0; radius<=3 && safe==null; radius++) for (BlockPos p : BlockPos.betweenClosed(destination.offset(-radius,0,-radius), destination.offset(radius,0,radius))) if (GamekeeperEncounter.safeFloor(level,p)) { safe=p.immutable(); break; }
        if (safe==null) { player.displayClientMessage(Component.literal("The destination is obstructed. Clear the return landing area."), true); return InteractionResult.CONSUME; }
        // Teleports within the same level with absolute coordinates, keeping the player's facing.
        serverPlayer.teleportTo(level, safe.getX()+0.5, safe.getY()+0.05, safe.getZ()+0.5, Set.of(), player.getYRot(), player.getXRot());
        return InteractionResult.CONSUME;
    }
    /**
     * Positions are stored packed into longs and unpacked with BlockPos.of on load.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putLong("Base", base.asLong()); tag.putLong("Destination", destination.asLong()); tag.putInt("Cursor", cursor); tag.putBoolean("Ready", ready); tag.putBoolean("Return", returnDoor); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { base = BlockPos.of(tag.getLong("Base")); destination = BlockPos.of(tag.getLong("Destination")); cursor = tag.getInt("Cursor"); ready = tag.getBoolean("Ready"); returnDoor = tag.getBoolean("Return"); }
}
