/*
 * Lets a player who wears a required curio toggle a phasing state, kept as a boolean in the
 * player's persistent data, and keeps the server and watching clients in step with it. toggle
 * turns phasing on only from a clear spot, which it records, and turns it off only after
 * returnToSafety finds a clear position. While phasing, the tick handler re-records the spot
 * whenever the player stands clear, and it ends phasing once the curio is gone or the player
 * rides, sleeps or spectates. Login, logout and dimension changes also end it. collide gives
 * phased motion: the world border limits horizontal movement, and only floors and ceilings limit
 * vertical movement.
 */
package com.welbelix.sgjourney_mobs.phase;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class PhaseRuntime {
    /**
     * On the server, active() also needs the curio equipped; on the client the stored flag alone
     * decides.
     */
    public static final String ACTIVE = "sgmobs_phase_active";
    /**
     * SAFE holds the last clear dimension and feet position; TOGGLE holds the game tick before
     * which toggle requests are ignored.
     */
    private static final String SAFE = "sgmobs_phase_safe", TOGGLE = "sgmobs_phase_toggle";
    private PhaseRuntime() {}

    public static boolean active(Entity entity) {
        return entity instanceof Player player && player.isAlive() && !player.isSpectator()
                && player.getPersistentData().getBoolean(ACTIVE)
                && (player.level().isClientSide() || PhaseCuriosBridge.equipped(player));
    }

    /**
     * Writes the flag first, then sends it to the player and every tracker, so server checks and
     * client rendering agree.
     */
    private static void sync(ServerPlayer player, boolean active) {
        player.getPersistentData().putBoolean(ACTIVE, active);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new PhaseNetwork.State(player.getUUID(), active));
    }

    /**
     * Shifts the bounding box to the candidate and shrinks it by 1.0E-5 so merely touching faces
     * do not count. The box must stay within build height (top strictly below the maximum) and
     * inside the border, the chunk must be loaded, and it must hit no collision or liquid.
     */
    private static boolean clear(ServerPlayer player, ServerLevel level, Vec3 position) {
        AABB box = player.getBoundingBox().move(position.subtract(player.position())).deflate(1.0E-5);
        return box.minY >= level.getMinBuildHeight() && box.maxY < level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(box) && level.hasChunkAt(BlockPos.containing(position))
                && level.noCollision(player, box) && !level.containsAnyLiquid(box);
    }

    private static void remember(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", player.level().dimension().location().toString());
        tag.putDouble("x", player.getX()); tag.putDouble("y", player.getY()); tag.putDouble("z", player.getZ());
        player.getPersistentData().put(SAFE, tag);
    }

    /**
     * Fallbacks run in order: the current position if clear (no teleport, flag left to the
     * caller), then the saved spot, then rings around it, then the overworld spawn.
     */
    private static boolean returnToSafety(ServerPlayer player) {
        if (clear(player, player.serverLevel(), player.position())) return true;
        CompoundTag tag = player.getPersistentData().getCompound(SAFE);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
        ServerLevel level = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        Vec3 target = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        if (level != null) {
            // Loads the target chunk so the loaded-chunk test in clear can pass there.
            level.getChunkAt(BlockPos.containing(target));
            if (clear(player, level, target)) { relocate(player, level, target); return true; }
            // Rings grow outward, and every height from -2 to +4 is tried before the next radius:
            // radius 1 has 8 columns and radius 4 has 32, so 80 columns × 7 heights = 560
            // candidates at most.
            for (int radius = 1; radius <= 4; radius++) for (int dy = -2; dy <= 4; dy++)
                for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                    // Skips inner cells, which a smaller radius already tried; at radius 2, offset
                    // (1,1) is skipped.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    Vec3 candidate = target.add(x, dy, z);
                    if (clear(player, level, candidate)) { relocate(player, level, candidate); return true; }
                }
        }
        // Last resort: a 17×17 block area around world spawn, feet placed at the centre of the top
        // surface, ignoring leaves.
        ServerLevel overworld = player.server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            BlockPos top = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.offset(x, 0, z));
            Vec3 candidate = Vec3.atBottomCenterOf(top);
            if (clear(player, overworld, candidate)) { relocate(player, overworld, candidate); return true; }
        }
        // No clear spot was found, so the player and the flag are left unchanged.
        return false;
    }

    private static void relocate(ServerPlayer player, ServerLevel level, Vec3 position) {
        // The flag is cleared before the teleport, so the move happens with phasing already off.
        player.getPersistentData().putBoolean(ACTIVE, false);
        player.teleportTo(level, position.x, position.y, position.z, player.getYRot(), player.getXRot());
        // Zeroing velocity and fall distance stops momentum or fall damage from carrying over.
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
    }

    public static void toggle(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // A six-tick cooldown: a request at tick 100 sets 106, so requests at 101–105 are ignored.
        if (now < player.getPersistentData().getLong(TOGGLE)) return;
        player.getPersistentData().putLong(TOGGLE, now + 6L);
        if (player.getPersistentData().getBoolean(ACTIVE)) {
            // Phasing stays on when no safe exit exists.
            if (returnToSafety(player)) {
                sync(player, false); message(player, "phase_off");
            } else message(player, "phase_no_safe_exit");
            return;
        }
        if (!PhaseCuriosBridge.available()) { message(player, "phase_requires_curios"); return; }
        if (!PhaseCuriosBridge.equipped(player)) { message(player, "phase_equip"); return; }
        if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping()
                || !clear(player, player.serverLevel(), player.position())) { message(player, "phase_safe_start"); return; }
        // The spot is saved before syncing, so returnToSafety has a target from the first tick.
        remember(player); sync(player, true); message(player, "phase_on");
    }

    private static void message(ServerPlayer player, String key) {
        // true shows the message on the action bar.
        player.displayClientMessage(Component.translatable("message.sgjourney_mobs." + key), true);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().getBoolean(ACTIVE)) return;
        // A dead player loses the flag without being moved.
        if (!player.isAlive()) { sync(player, false); return; }
        if (!PhaseCuriosBridge.equipped(player) || player.isPassenger() || player.isSleeping()
                || player.isSpectator()) {
            // The flag is cleared even if returnToSafety found no spot.
            returnToSafety(player); sync(player, false); return;
        }
        // Exiting later returns the player to the most recent clear spot.
        if (clear(player, player.serverLevel(), player.position())) remember(player);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Tells a new observer the target's current state; active() on the server includes the
        // curio check.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target)
            PacketDistributor.sendToPlayer(observer, new PhaseNetwork.State(target.getUUID(), active(target)));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A flag left over from the last session moves the player out before it is cleared; the
        // cooldown also resets and an off state is always broadcast.
        if (player.getPersistentData().getBoolean(ACTIVE)) returnToSafety(player);
        player.getPersistentData().remove(TOGGLE);
        sync(player, false);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().getBoolean(ACTIVE)) {
            // Only the flag is cleared, with no packet, since the player is leaving.
            returnToSafety(player); player.getPersistentData().putBoolean(ACTIVE, false);
        }
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().getBoolean(ACTIVE)) {
            // returnToSafety first checks the position in the new dimension.
            returnToSafety(player); sync(player, false);
        }
    }

    public static Vec3 collide(Player player, Vec3 movement) {
        AABB box = player.getBoundingBox(); WorldBorder border = player.level().getWorldBorder();
        // Clamps horizontal movement so the box stays inside the border: with box.maxX 10, border
        // max 12 and movement 5, x becomes 2.
        double x = Math.max(border.getMinX() - box.minX, Math.min(movement.x, border.getMaxX() - box.maxX));
        double z = Math.max(border.getMinZ() - box.minZ, Math.min(movement.z, border.getMaxZ() - box.maxZ));
        AABB horizontal = box.move(x, 0, z);
        ArrayList<VoxelShape> floors = new ArrayList<>();
        for (VoxelShape shape : player.level().getBlockCollisions(player,
                horizontal.expandTowards(0, movement.y, 0).inflate(1.0E-7)))
            for (AABB aabb : shape.toAabbs())
                if (aabb.maxY <= box.minY + 1.0E-5 || aabb.minY >= box.maxY - 1.0E-5)
                    floors.add(Shapes.create(aabb));
        // Clips vertical movement against those floors and ceilings alone, after the horizontal
        // move.
        double y = Shapes.collide(Direction.Axis.Y, horizontal, floors, movement.y);
        return new Vec3(x, y, z);
    }
}
