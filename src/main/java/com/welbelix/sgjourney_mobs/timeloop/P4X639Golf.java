/*
 * Adds a single-stack golf ball item to the P4X-639 loop and records which loop participants throw
 * it through an established wormhole. The item instance is created during item registration and
 * kept in a static field that chest placement and the tick handler both read, so registration must
 * run first. installChest places a chest holding the ball at a fixed spot in both loop dimensions
 * and also writes it into the saved pristine chunk snapshot containing that spot. The tick handler
 * watches ball item entities in the owned slot during the READY or INCOMING phase. When one
 * crosses an established wormhole, it records the owner as a golfer, commits the loop state,
 * awards "backswing" and discards the ball.
 */
package com.welbelix.sgjourney_mobs.timeloop;

import com.welbelix.sgjourney_mobs.compat.JourneyGateEntityLookup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;

/**
 * The P4X-639 golf ball. A thrown ball owned by a loop participant that crosses an active
 * wormhole's event horizon in the owned slot is recorded for its thrower.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class P4X639Golf {
    /**
     * Assigned only inside the item registration callback; placeChest and the thrown handler read
     * it.
     */
    static Item ball;

    private P4X639Golf() {}

    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private static final ResourceLocation ID =
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "golf_ball");

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            event.register(Registries.ITEM, registry -> {
                ball = new GolfBall();
                registry.register(ID, ball);
            });
        }
    }

    private static final class GolfBall extends Item {
        GolfBall() {
            super(new Properties().stacksTo(1));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Only the server spawns the entity; sidedSuccess reports plain success on the client
            // and consume on the server.
            if (!level.isClientSide) {
                Vec3 look = player.getLookAngle();
                // The thrown entity holds a one-item copy and starts 0.15 below eye height.
                ItemEntity entity = new ItemEntity(level, player.getX(), player.getEyeY() - 0.15,
                        player.getZ(), stack.copyWithCount(1));
                // The thrower becomes the entity's owner, which the thrown handler later checks
                // against the loop participants.
                entity.setThrower(player);
                // For 20 ticks after the throw, no player can pick the ball up.
                entity.setPickUpDelay(20);
                // Launch velocity is 0.9 blocks per tick along the look direction plus the
                // player's current motion.
                entity.setDeltaMovement(look.scale(0.9).add(player.getDeltaMovement()));
                // The held stack is reduced and the sound played only if the entity was actually
                // added to the level.
                if (level.addFreshEntity(entity)) {
                    stack.consume(1, player);
                    level.playSound(null, player.blockPosition(), SoundEvents.SNOWBALL_THROW,
                            SoundSource.PLAYERS, 0.5F, 1.0F);
                }
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /** Fixed position of the golf chest at the arrival height. */
    static BlockPos chestPos(int arrivalY) {
        return new BlockPos(-7, arrivalY, -6);
    }

    /** Places a south-facing chest holding the golf ball. */
    static void placeChest(ServerLevel level, int arrivalY) {
        BlockPos pos = chestPos(arrivalY);
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.SOUTH), 3);
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
            // Clearing first means placing the chest again never leaves more than one ball in it.
            chest.clearContent();
            // Slot 13 is the centre slot of the 27-slot chest.
            chest.setItem(13, new ItemStack(ball));
            chest.setChanged();
        } else {
            throw new IllegalStateException("Golf chest could not be placed");
        }
    }

    /**
     * Places the chest in both slots and embeds it in the pristine chunk snapshot that contains
     * it. Runs only once, and only when that snapshot exists.
     */
    static void installChest(MinecraftServer server, LoopState loopState) throws Exception {
        if (loopState.golfChestInstalled) {
            return;
        }
        BlockPos pos = chestPos(loopState.arrivalY);
        // pristine chunks are stored in a 32-wide grid starting at block -256
        int chunkIndex = ((pos.getZ() + 256) / 16) * P4X639Loop.CHUNKS + (pos.getX() + 256) / 16;
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("sgmobs/p4x639/pristine/chunk_" + chunkIndex + ".nbt");
        // Returning without setting the flag means a later call tries again once the snapshot
        // exists.
        if (!Files.exists(file)) {
            return;
        }
        ServerLevel owned = server.getLevel(P4X639Loop.A);
        if (owned == null) {
            throw new IllegalStateException("Missing golf chest dimension");
        }
        placeChest(owned, loopState.arrivalY);
        placeChest(Objects.requireNonNull(server.getLevel(P4X639Loop.B)), loopState.arrivalY);
        CompoundTag chunk = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        patchChestData(chunk, pos, owned.getMinBuildHeight(),
                Objects.requireNonNull(owned.getBlockEntity(pos)).saveWithFullMetadata(owned.registryAccess()));
        // Writing to a sibling temp file and then moving it over means a failed write leaves the
        // existing snapshot in place.
        Path tmp = file.resolveSibling(file.getFileName() + ".golf.tmp");
        NbtIo.writeCompressed(chunk, tmp);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        // The flag is set and committed only after the file is replaced; if anything earlier
        // throws, both chests are placed again on the next call.
        loopState.golfChestInstalled = true;
        loopState.commit(server);
    }

    /** Patches one chest into a structure-template NBT chunk, replacing any block at its position. */
    static void patchChestData(CompoundTag chunk, BlockPos pos, int minBuildHeight, CompoundTag chestNbt) {
        // A new palette entry is appended on every call without looking for a matching one; its
        // index is the old palette size.
        ListTag palette = chunk.getList("palette", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", "minecraft:chest");
        CompoundTag properties = new CompoundTag();
        properties.putString("facing", "south");
        properties.putString("type", "single");
        properties.putString("waterlogged", "false");
        entry.put("Properties", properties);
        int state = palette.size();
        palette.add(entry);
        // getList returns a fresh empty list when the key is missing, so the list is put back to
        // make sure the chunk holds it.
        chunk.put("palette", palette);

        ListTag blocks = chunk.getList("blocks", Tag.TAG_COMPOUND);
        // Positions inside the chunk are local: x=-7 becomes 9 and z=-6 becomes 10, while y is
        // counted up from the level's minimum build height.
        int x = Math.floorMod(pos.getX(), 16);
        int y = pos.getY() - minBuildHeight;
        int z = Math.floorMod(pos.getZ(), 16);
        // Any existing block entry at the same local position is removed first, so the chunk ends
        // up with exactly one entry there: the chest.
        blocks.removeIf(tag -> {
            ListTag posList = ((CompoundTag) tag).getList("pos", Tag.TAG_INT);
            return posList.size() == 3 && posList.getInt(0) == x && posList.getInt(1) == y && posList.getInt(2) == z;
        });
        CompoundTag block = new CompoundTag();
        ListTag blockPos = new ListTag();
        blockPos.add(IntTag.valueOf(x));
        blockPos.add(IntTag.valueOf(y));
        blockPos.add(IntTag.valueOf(z));
        block.put("pos", blockPos);
        block.putInt("state", state);
        block.put("nbt", chestNbt);
        blocks.add(block);
        chunk.put("blocks", blocks);
    }

    @SubscribeEvent
    public static void thrown(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !item.isAlive()
                || !item.getItem().is(ball) || !(item.level() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(P4X639Loop.A) && !level.dimension().equals(P4X639Loop.B)) {
            return;
        }
        MinecraftServer server = level.getServer();
        LoopState loopState = LoopState.get(server);
        // Crossings count only during the READY and INCOMING phases.
        if (loopState.phase != LoopState.READY && loopState.phase != LoopState.INCOMING) {
            return;
        }
        // Slot 0 means dimension A, and any other value means B.
        if (!level.dimension().equals(loopState.slot == 0 ? P4X639Loop.A : P4X639Loop.B)) {
            return; // the owned slot only
        }
        if (!(item.getOwner() instanceof Player owner)
                || !loopState.participants.contains(owner.getUUID())) {
            return;
        }
        for (Stargate gate : StargateNetwork.get(server).getStargatesInDimension(level.dimension())) {
            if (!(gate instanceof SGJourneyBlockEntityStargate<?> journeyStargate)) {
                continue;
            }
            AbstractStargateEntity<?> stargateEntity = JourneyGateEntityLookup.get(journeyStargate, server);
            if (stargateEntity == null || !stargateEntity.isWormholeEstablished()) {
                continue;
            }
            // The entity's previous and current positions are moved into the gate's local frame
            // relative to its position. Their x values and the change between them are passed to
            // the wormhole's own crossing test.
            Vec3 previous = gate.toStargateCoords(new Vec3(item.xOld, item.yOld, item.zOld)
                    .subtract(gate.getPosition()), true);
            Vec3 current = gate.toStargateCoords(item.position().subtract(gate.getPosition()), true);
            boolean nearEnough = journeyStargate.getWormhole().shouldWormhole(
                    gate.getPosition(), item, previous.x, current.x, current.x - previous.x);
            if (nearEnough) {
                // The first gate whose test passes ends the handler, so one crossing is recorded
                // once.
                loopState.golfers.add(owner.getUUID());
                loopState.commit(server);
                ServerPlayer player = server.getPlayerList().getPlayer(owner.getUUID());
                // The golfer is recorded and committed even when the owner is not online; only the
                // award needs a connected player.
                if (player != null) {
                    P4X639Loop.award(player, "backswing");
                }
                // Discarding the ball removes it so it is not tested again on later ticks.
                item.discard();
                return;
            }
        }
    }
}
