/*
 * Runs a multiblock security door whose progress value moves from 0 (closed) to 1 (open) by a
 * fixed step each tick toward targetOpen, on both the server and the client. The server tick also
 * checks the structure once after loading, polls redstone every fourth tick, reopens the door if a
 * living entity is in the doorway as it finishes closing, and fills the fully open doorway with
 * flowing fluid from its neighbours. Every open or close request goes through setTargetOpen, which
 * puts panels back across the doorway before a close and refuses the close if a foreign block is
 * in the way. The door mode decides what player use and redstone do. State is saved to NBT, and
 * the same tag is sent to clients as the block entity update.
 */
package com.welbelix.sgjourney_mobs.block_entities.door;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorMultiblock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorPanelBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorSize;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoorBlock;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class GoauldSecurityDoorBlockEntity extends BlockEntity {
    private static final String TARGET_OPEN = "target_open";
    private static final String PROGRESS = "progress";
    private static final String MODE = "mode";
    private static final String POWERED = "powered";
    private static final String SIDE_APPEARANCE = "side_appearance";
    /**
     * The step gives about 24 ticks for full travel, roughly 1.2 seconds at the normal 20 ticks
     * per second.
     */
    private static final float ANIMATION_STEP = 1.0F / 24.0F;

    private boolean targetOpen;
    /**
     * Ranges from 0 (closed) to 1 (open); previousProgress holds the value from before the latest
     * tick so the renderer can interpolate.
     */
    private float progress;
    private float previousProgress;
    private DoorMode mode = DoorMode.NORMAL;
    private boolean powered;
    /**
     * This flag is not saved, so the first server tick after every load runs the structure check
     * again.
     */
    private boolean checkedStructure;
    private boolean dismantling;
    /**
     * True only while maintainOpenFluidSpace is replacing doorway cells, and readable through
     * isReleasingPanels during those setBlock calls.
     */
    private boolean releasingPanels;
    @Nullable
    private BlockState sideAppearance;

    public GoauldSecurityDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_SECURITY_DOOR.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldSecurityDoorBlockEntity door) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // On the first tick a door already at least 99% open clears its doorway; otherwise missing
        // structure parts are rebuilt.
        if (!door.checkedStructure) {
            door.checkedStructure = true;
            if (door.isPassable()) {
                door.releaseOpeningPanels(serverLevel);
            } else {
                GoauldDoorMultiblock.repairMissingParts(
                    serverLevel,
                    pos,
                    state.getValue(GoauldSecurityDoorBlock.FACING),
                    door.getDoorSize()
                );
            }
        }

        // Polls at game times 0, 4, 8 and so on, a quarter of ticks.
        if (Math.floorMod(serverLevel.getGameTime(), 4L) == 0L) {
            door.updateRedstone(serverLevel);
        }

        // Must be captured before advancing, or getRenderProgress would interpolate between two
        // equal values.
        door.previousProgress = door.progress;
        boolean moving = door.advanceAnimation();

        // Bounce back open if something alive is standing in the doorway as it finishes closing.
        if (!door.targetOpen && door.progress <= 0.0F && door.previousProgress > 0.0F && door.isOpeningObstructed(serverLevel)) {
            // Fires only on the tick progress drops from above 0 to exactly 0; setTargetOpen
            // already syncs, so the return skips the rest of this tick.
            door.setTargetOpen(true, true);
            return;
        }

        if (moving) door.setChanged();
        // Runs on every tick while fully open, so fluid that arrives later still flows into the
        // doorway.
        if (door.targetOpen && door.progress >= 1.0F) {
            door.maintainOpenFluidSpace(serverLevel);
        }
        // Sends a block update only on the tick progress reaches an end stop, for example going
        // from 23/24 to 1, not on every step.
        if (door.progress != door.previousProgress && (door.progress <= 0.0F || door.progress >= 1.0F)) {
            serverLevel.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * Runs the same animation as the server, driven by the targetOpen value received in the update
     * tag, without touching the world.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, GoauldSecurityDoorBlockEntity door) {
        door.previousProgress = door.progress;
        door.advanceAnimation();
    }

    /**
     * Moves progress one step toward the target and clamps it to 0..1; returns whether it changed,
     * so it reports false once resting at an end stop.
     */
    private boolean advanceAnimation() {
        float oldProgress = progress;
        if (targetOpen) {
            progress = Math.min(1.0F, progress + ANIMATION_STEP);
        } else {
            progress = Math.max(0.0F, progress - ANIMATION_STEP);
        }
        return oldProgress != progress;
    }

    private void updateRedstone(ServerLevel level) {
        // Clearing powered in other modes means that returning to NORMAL while a signal is present
        // counts as a new rising edge and opens the door.
        if (mode != DoorMode.NORMAL) {
            powered = false;
            return;
        }

        boolean nextPowered = hasDoorSignal(level);
        if (nextPowered == powered) {
            // With a steady signal the door is held open: if it has been closed by a player while
            // powered, it reopens at the next poll.
            if (powered && !targetOpen) {
                setTargetOpen(true, true);
            }
            return;
        }

        powered = nextPowered;
        // On a change of signal the target follows it, so losing power closes the door even if a
        // player opened it by hand.
        setTargetOpen(nextPowered, true);
    }

    /**
     * Power reaching any single structure cell counts as a signal for the whole door.
     */
    private boolean hasDoorSignal(ServerLevel level) {
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = getDoorSize();
        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (!size.isStructureCell(x, y)) continue;
                BlockPos part = GoauldDoorMultiblock.localPos(worldPosition, facing, x, y);
                if (level.hasNeighborSignal(part)) return true;
            }
        }
        return false;
    }

    public void handlePlayerUse(Player player) {
        if (level == null || level.isClientSide()) return;

        // Creative players who are sneaking cycle the mode in every mode, including the sealed and
        // broken ones.
        if (player.isCreative() && player.isShiftKeyDown()) {
            cycleMode(player);
            return;
        }

        switch (mode) {
            case NORMAL -> setTargetOpen(!targetOpen, true);
            case LOCKED -> actionBar(player, "message.sgjourney_mobs.goauld_door.locked");
            case ENCOUNTER_SEALED, STORY_SEALED -> actionBar(player, "message.sgjourney_mobs.goauld_door.sealed");
            case ONE_WAY -> {
                if (isOnAllowedSide(player)) {
                    setTargetOpen(!targetOpen, true);
                } else {
                    actionBar(player, "message.sgjourney_mobs.goauld_door.wrong_side");
                }
            }
            case BROKEN -> actionBar(player, "message.sgjourney_mobs.goauld_door.broken");
        }
    }

    private void cycleMode(Player player) {
        DoorMode[] modes = DoorMode.values();
        // Steps through the modes in declaration order and wraps from BROKEN back to NORMAL;
        // setMode applies the new mode's effects before the message names it.
        setMode(modes[(mode.ordinal() + 1) % modes.length]);
        player.displayClientMessage(
            Component.translatable("message.sgjourney_mobs.goauld_door.mode", Component.translatable(mode.translationKey())),
            true
        );
    }

    private static void actionBar(Player player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Takes the dot product of the player's horizontal offset from the block centre with the
     * facing step. Facing north (step Z = -1) with the player at a smaller Z gives a negative
     * deltaZ and a positive dot, so access is allowed; standing exactly in line also counts.
     */
    private boolean isOnAllowedSide(Player player) {
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        double deltaX = player.getX() - (worldPosition.getX() + 0.5D);
        double deltaZ = player.getZ() - (worldPosition.getZ() + 0.5D);
        double dot = deltaX * facing.getStepX() + deltaZ * facing.getStepZ();
        return dot >= 0.0D;
    }

    private boolean isOpeningObstructed(ServerLevel level) {
        AABB opening = openingBounds();
        return !level.getEntitiesOfClass(LivingEntity.class, opening, LivingEntity::isAlive).isEmpty();
    }

    /**
     * Covers the opening cells in height and width, but only a slab from 0.25 to 0.75 across the
     * door's thickness, centred on the controller's plane, so entities merely next to the door are
     * ignored.
     */
    private AABB openingBounds() {
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = getDoorSize();
        BlockPos first = GoauldDoorMultiblock.localPos(worldPosition, facing, size.openingMinHorizontal(), size.openingMinVertical());
        BlockPos last = GoauldDoorMultiblock.localPos(worldPosition, facing, size.openingMaxHorizontal(), size.openingMaxVertical());

        double minX = Math.min(first.getX(), last.getX());
        double minY = Math.min(first.getY(), last.getY());
        double minZ = Math.min(first.getZ(), last.getZ());
        double maxX = Math.max(first.getX(), last.getX()) + 1.0D;
        double maxY = Math.max(first.getY(), last.getY()) + 1.0D;
        double maxZ = Math.max(first.getZ(), last.getZ()) + 1.0D;

        // A door facing along Z has its thickness in Z; a door facing along X has it in X, so the
        // slab axis follows the facing.
        if (facing.getAxis() == Direction.Axis.Z) {
            return new AABB(minX, minY, worldPosition.getZ() + 0.25D, maxX, maxY, worldPosition.getZ() + 0.75D);
        }

        return new AABB(worldPosition.getX() + 0.25D, minY, minZ, worldPosition.getX() + 0.75D, maxY, maxZ);
    }

    /**
     * Computed from the current block state on every call, so it is never cached.
     */
    public GoauldDoorSize getDoorSize() {
        return GoauldDoorMultiblock.sizeOf(getBlockState());
    }

    /**
     * Does nothing if the target is unchanged or the entity has no level. On the server, a close
     * first rebuilds the doorway panels; if that fails, nothing changes, no sound plays and no
     * sync is sent.
     */
    public void setTargetOpen(boolean open, boolean playSound) {
        if (targetOpen == open || level == null) return;
        if (!open && level instanceof ServerLevel serverLevel && !restoreOpeningPanels(serverLevel)) {
            return;
        }

        targetOpen = open;
        if (playSound && !level.isClientSide()) {
            // Closing uses slightly lower pitches than opening for both the piston sound and the
            // chime.
            level.playSound(null, worldPosition, open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.15F, open ? 0.62F : 0.55F);
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.55F, open ? 0.72F : 0.58F);
        }
        sync();
    }

    private void releaseOpeningPanels(ServerLevel level) {
        maintainOpenFluidSpace(level);
    }

    // Clears panels from the open doorway and lets adjacent fluid flow into it.
    private void maintainOpenFluidSpace(ServerLevel level) {
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = getDoorSize();
        // Exposed while blocks are swapped; the finally block clears the flag even if a setBlock
        // call throws.
        releasingPanels = true;
        try {
            for (int y = size.openingMinVertical(); y <= size.openingMaxVertical(); y++) {
                for (int x = size.openingMinHorizontal(); x <= size.openingMaxHorizontal(); x++) {
                    BlockPos target = GoauldDoorMultiblock.localPos(worldPosition, facing, x, y);
                    // The controller's own cell is skipped, because overwriting it would remove
                    // this block entity.
                    if (target.equals(worldPosition)) continue;
                    BlockState existing = level.getBlockState(target);
                    // A panel becomes fluid or air with drops suppressed, so opening never spills
                    // panel items.
                    if (existing.getBlock() instanceof GoauldDoorPanelBlock) {
                        BlockState replacement = fluidReplacementForOpenCell(level, target, facing);
                        level.setBlock(target, replacement, Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                        // Re-read because the placed state may differ from the replacement, and
                        // the checks below need what is really there.
                        existing = level.getBlockState(target);
                    }
                    // An air cell is also refilled when a neighbour now holds fluid; blocks that
                    // are neither panel nor air are left untouched.
                    if (existing.isAir()) {
                        BlockState replacement = fluidReplacementForOpenCell(level, target, facing);
                        if (!replacement.isAir()) {
                            level.setBlock(target, replacement, Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                            existing = level.getBlockState(target);
                        }
                    }
                    var fluidState = existing.getFluidState();
                    if (!fluidState.isEmpty()) {
                        // Any fluid present, including fluid held inside a remaining block, gets a
                        // scheduled tick so it spreads rather than staying still.
                        level.scheduleTick(target, fluidState.getType(), fluidState.getType().getTickDelay(level));
                    }
                }
            }
        } finally {
            releasingPanels = false;
        }
    }

    /**
     * The first neighbour with fluid wins and gives one level less of flowing fluid, never a
     * source, checked in this order: front, back, above, below, then the two sides.
     */
    private static BlockState fluidReplacementForOpenCell(ServerLevel level, BlockPos target, Direction facing) {
        // Example: a neighbouring water source of amount 8 gives flowing water of amount 7.
        // Neighbours of amount 1 are skipped, so the chain stops instead of producing amount 0.
        Direction[] searchOrder = {
            facing,
            facing.getOpposite(),
            Direction.UP,
            Direction.DOWN,
            facing.getClockWise(),
            facing.getCounterClockWise()
        };
        for (Direction direction : searchOrder) {
            var fluidState = level.getFluidState(target.relative(direction));
            if (!fluidState.isEmpty() && fluidState.getType() instanceof FlowingFluid flowing && fluidState.getAmount() > 1) {
                return flowing.getFlowing(fluidState.getAmount() - 1, false).createLegacyBlock();
            }
        }
        // No fluid neighbour leaves the cell as air.
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * First pass checks every doorway cell, and any block that is not a panel, not air and holds
     * no fluid aborts before anything is placed, so closing is all or nothing. A block that holds
     * fluid, such as a waterlogged one, passes and is overwritten in the second pass.
     */
    private boolean restoreOpeningPanels(ServerLevel level) {
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = getDoorSize();
        for (int y = size.openingMinVertical(); y <= size.openingMaxVertical(); y++) {
            for (int x = size.openingMinHorizontal(); x <= size.openingMaxHorizontal(); x++) {
                BlockPos target = GoauldDoorMultiblock.localPos(worldPosition, facing, x, y);
                if (target.equals(worldPosition)) continue;
                BlockState existing = level.getBlockState(target);
                if (!(existing.getBlock() instanceof GoauldDoorPanelBlock) && !existing.isAir() && existing.getFluidState().isEmpty()) {
                    return false;
                }
            }
        }

        // Panels are given the door's facing so they line up with the frame.
        BlockState panelState = ModBlocks.GOAULD_DOOR_PANEL.get().defaultBlockState().setValue(GoauldDoorPanelBlock.FACING, facing);
        for (int y = size.openingMinVertical(); y <= size.openingMaxVertical(); y++) {
            for (int x = size.openingMinHorizontal(); x <= size.openingMaxHorizontal(); x++) {
                BlockPos target = GoauldDoorMultiblock.localPos(worldPosition, facing, x, y);
                if (target.equals(worldPosition)) continue;
                BlockState existing = level.getBlockState(target);
                if (!(existing.getBlock() instanceof GoauldDoorPanelBlock)) {
                    level.setBlock(target, panelState, Block.UPDATE_ALL);
                }
            }
        }
        return true;
    }

    /**
     * Opens without checking the mode, unlike handlePlayerUse.
     */
    public void open() {
        setTargetOpen(true, true);
    }

    public void close() {
        // Only BROKEN refuses a close; LOCKED and sealed doors can still be closed this way.
        if (mode == DoorMode.BROKEN) return;
        setTargetOpen(false, true);
    }

    public void setMode(DoorMode nextMode) {
        // A null mode falls back to NORMAL. BROKEN forces the door open, LOCKED and both sealed
        // modes force it closed, and the rest only sync; each branch syncs either directly or
        // through setTargetOpen.
        mode = nextMode == null ? DoorMode.NORMAL : nextMode;
        if (mode == DoorMode.BROKEN) {
            if (targetOpen) {
                sync();
            } else {
                setTargetOpen(true, true);
            }
            return;
        }

        if (mode == DoorMode.LOCKED || mode == DoorMode.ENCOUNTER_SEALED || mode == DoorMode.STORY_SEALED) {
            if (targetOpen) {
                setTargetOpen(false, true);
            } else {
                sync();
            }
            return;
        }
        sync();
    }

    public DoorMode getMode() {
        return mode;
    }

    /**
     * Uses 0.99 rather than 1, so the door counts as passable once within 1% of fully open.
     */
    public boolean isPassable() {
        return progress >= 0.99F;
    }

    public boolean isTargetOpen() {
        return targetOpen;
    }

    /**
     * Example: with previousProgress 0.5, progress 0.5417 and partialTick 0.5, it returns about
     * 0.5208.
     */
    public float getRenderProgress(float partialTick) {
        return Mth.lerp(partialTick, previousProgress, progress);
    }

    public boolean isDismantling() {
        return dismantling;
    }

    public boolean isReleasingPanels() {
        return releasingPanels;
    }

    /**
     * Rejects appearances that GoauldDoorFrameBlockEntity.isValidAppearance does not accept and
     * returns false without syncing.
     */
    public boolean setSideAppearance(BlockState nextAppearance) {
        if (!GoauldDoorFrameBlockEntity.isValidAppearance(nextAppearance)) return false;
        sideAppearance = nextAppearance;
        sync();
        return true;
    }

    public boolean clearSideAppearance() {
        if (sideAppearance == null) return false;
        sideAppearance = null;
        sync();
        return true;
    }

    @Nullable
    public BlockState getSideAppearance() {
        return sideAppearance;
    }

    /**
     * Runs once on the server; the dismantling flag stops later calls. It clears every other
     * structure cell that still holds a door block and leaves the controller's own cell alone.
     */
    public void removeStructure() {
        if (level == null || level.isClientSide() || dismantling) return;
        dismantling = true;
        Direction facing = getBlockState().getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = getDoorSize();
        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (size.isStructureCell(x, y)) {
                    BlockPos target = GoauldDoorMultiblock.localPos(worldPosition, facing, x, y);
                    if (target.equals(worldPosition)) continue;
                    if (GoauldDoorMultiblock.isDoorBlock(level.getBlockState(target))) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Marks the entity for saving and, on the server, sends a block update so clients receive
     * getUpdatePacket's data.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(TARGET_OPEN, targetOpen);
        tag.putFloat(PROGRESS, progress);
        // The mode is stored by its serialized name rather than its ordinal, so reordering the
        // enum does not change saved worlds.
        tag.putString(MODE, mode.serializedName);
        tag.putBoolean(POWERED, powered);
        if (sideAppearance != null) {
            tag.putString(SIDE_APPEARANCE, BuiltInRegistries.BLOCK.getKey(sideAppearance.getBlock()).toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        targetOpen = tag.getBoolean(TARGET_OPEN);
        // Clamped so a corrupt value cannot put the animation outside 0..1; previousProgress is
        // set to match so the client does not animate a jump.
        progress = Mth.clamp(tag.getFloat(PROGRESS), 0.0F, 1.0F);
        previousProgress = progress;
        mode = DoorMode.fromSerializedName(tag.getString(MODE));
        powered = tag.getBoolean(POWERED);
        sideAppearance = null;

        ResourceLocation sideAppearanceId = ResourceLocation.tryParse(tag.getString(SIDE_APPEARANCE));
        if (sideAppearanceId != null) {
            Block appearanceBlock = BuiltInRegistries.BLOCK.get(sideAppearanceId);
            var loadedAppearance = appearanceBlock.defaultBlockState();
            // An id that resolves to air or fails the validity check leaves the side appearance
            // empty.
            if (appearanceBlock != Blocks.AIR && GoauldDoorFrameBlockEntity.isValidAppearance(loadedAppearance)) {
                sideAppearance = loadedAppearance;
            }
        }

        // A broken door is forced fully open whatever progress was saved.
        if (mode == DoorMode.BROKEN) {
            targetOpen = true;
            progress = 1.0F;
            previousProgress = 1.0F;
        }
    }

    /**
     * The packet carries the tag from getUpdateTag, the full saved state, so clients get
     * targetOpen, progress, mode and side appearance.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /**
     * Declaration order sets the creative cycling order, and serializedName is both the saved
     * value and part of the translation key.
     */
    public enum DoorMode {
        NORMAL("normal"),
        LOCKED("locked"),
        ENCOUNTER_SEALED("encounter_sealed"),
        STORY_SEALED("story_sealed"),
        ONE_WAY("one_way"),
        BROKEN("broken");

        private final String serializedName;

        DoorMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        public String translationKey() {
            return "mode.sgjourney_mobs.goauld_door." + serializedName;
        }

        /**
         * Matching ignores case, so "LOCKED" gives LOCKED; unknown names give NORMAL instead of an
         * error.
         */
        public static DoorMode fromSerializedName(@Nullable String name) {
            if (name == null || name.isBlank()) return NORMAL;
            String normalized = name.toLowerCase(Locale.ROOT);
            for (DoorMode mode : values()) {
                if (mode.serializedName.equals(normalized)) return mode;
            }
            return NORMAL;
        }
    }
}
