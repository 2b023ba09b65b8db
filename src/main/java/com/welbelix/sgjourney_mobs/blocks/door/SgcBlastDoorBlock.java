/*
 * A blast door that is placed as a row of housing blocks, each storing its position in INDEX;
 * index 0 is the anchor, and only the anchor's block entity runs the door. An upright door has a
 * ten-block housing that runs counterclockwise of the facing and closes downward over height - 1
 * cells. A sideways door has a housing column height blocks tall and closes counterclockwise over
 * nine cells. Placement checks every housing and travel cell, setPlacedBy fills in the rest of the
 * housing, and removing any housing block tears down the whole door.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.block_entities.door.SgcBlastDoorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

public final class SgcBlastDoorBlock extends GoauldDoorFrameBlock {
    /**
     * Offset of a housing block from the anchor along housingDirection.
     */
    public static final IntegerProperty INDEX = IntegerProperty.create("index", 0, 19);

    private final int height;
    private final boolean sideways;

    public SgcBlastDoorBlock(BlockBehaviour.Properties properties, int height, boolean sideways) {
        super(properties);
        this.height = height;
        this.sideways = sideways;
        registerDefaultState(defaultBlockState().setValue(INDEX, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Rebuilds the block from this instance's height and sideways, since Properties does not
        // carry them.
        return simpleCodec(properties -> new SgcBlastDoorBlock(properties, this.height, this.sideways));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(INDEX);
    }

    public int housingLength() {
        return this.sideways ? this.height : 10;
    }

    public Direction housingDirection(BlockState state) {
        return this.sideways ? Direction.UP : state.getValue(FACING).getCounterClockWise();
    }

    public Direction closingDirection(BlockState state) {
        return this.sideways ? state.getValue(FACING).getCounterClockWise() : Direction.DOWN;
    }

    /**
     * For an upright door of height 6 this is 5; for a sideways door it is always 9.
     */
    public int travel() {
        return this.sideways ? 9 : this.height - 1;
    }

    public boolean sideways() {
        return this.sideways;
    }

    /**
     * A negative index steps against housingDirection, which is how the other methods get from a
     * housing block back to the anchor, using -INDEX.
     */
    public BlockPos housingPos(BlockPos anchor, BlockState state, int index) {
        return anchor.relative(housingDirection(state), index);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        BlockPos origin = context.getClickedPos();
        Level level = context.getLevel();

        for (int index = 0; index < housingLength(); index++) {
            BlockPos housing = housingPos(origin, state, index);
            for (int step = 0; step <= travel(); step++) {
                BlockPos cell = housing.relative(closingDirection(state), step);
                // Every cell must be in a loaded chunk, within build height and inside the world
                // border; step-0 cells, which become housing, must also be air or the clicked
                // spot, while travel cells may already hold blocks.
                if (level.hasChunkAt(cell)
                        && !level.isOutsideBuildHeight(cell)
                        && level.getWorldBorder().isWithinBounds(cell)
                        && (step != 0 || cell.equals(origin) || level.getBlockState(cell).isAir())) {
                    continue;
                }

                if (!level.isClientSide() && context.getPlayer() != null) {
                    context.getPlayer().displayClientMessage(Component.translatable("message.sgjourney_mobs.sgc_blast_door.clearance"), true);
                }
                // Returning null cancels placement, and only the placing player sees the clearance
                // message, sent from the server.
                return null;
            }
        }

        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        // Index 0 is the placed block itself, so filling starts at 1, and each copy keeps the
        // anchor's facing.
        for (int index = 1; index < housingLength(); index++) {
            server.setBlock(housingPos(pos, state, index), state.setValue(INDEX, index), Block.UPDATE_ALL);
        }
        server.scheduleTick(pos, this, 1);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SgcBlastDoorBlockEntity(pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos fromPos, boolean movedByPiston) {
        if (level instanceof ServerLevel server) {
            // Any housing block passes the change on as a tick to the anchor, found by stepping
            // back INDEX blocks.
            server.scheduleTick(housingPos(pos, state, -state.getValue(INDEX)), this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks that reach non-anchor housing blocks do nothing.
        if (state.getValue(INDEX) != 0 || !(level.getBlockEntity(pos) instanceof SgcBlastDoorBlockEntity door)) {
            return;
        }
        door.updateDoor(level, this, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Changes that keep this same block are ignored, so only a real replacement tears the door
        // down.
        if (level instanceof ServerLevel server && !state.is(replacement.getBlock())) {
            BlockPos origin = housingPos(pos, state, -state.getValue(INDEX));
            // A removed non-anchor block destroys the anchor, with drops, but only while the
            // anchor still stands with index 0 and the same facing; that removal re-enters
            // onRemove at the anchor.
            if (!origin.equals(pos) && server.hasChunkAt(origin) && server.getBlockState(origin).is(this)
                    && server.getBlockState(origin).getValue(INDEX) == 0
                    && server.getBlockState(origin).getValue(SgcBlastDoorBlock.FACING) == state.getValue(SgcBlastDoorBlock.FACING)) {
                server.destroyBlock(origin, true);
            }

            if (origin.equals(pos)) {
                // From the anchor, clears each panel cell that exactly matches its expected state
                // at steps 1 to travel, then each matching housing block, and leaves foreign
                // blocks alone.
                for (int index = 0; index < housingLength(); index++) {
                    BlockPos housing = housingPos(origin, state, index);
                    for (int step = 1; step <= travel(); step++) {
                        BlockPos cell = housing.relative(closingDirection(state), step);
                        if (SgcBlastDoorPanelBlock.belongsTo(server.getBlockState(cell), state, closingDirection(state), step)) {
                            server.removeBlock(cell, false);
                        }
                    }

                    if (!housing.equals(pos) && isHousing(server.getBlockState(housing), state, index)) {
                        server.removeBlock(housing, false);
                    }
                }
            }
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    public boolean isHousing(BlockState actual, BlockState anchorState, int index) {
        return actual.is(this)
                && actual.getValue(INDEX) == index
                && actual.getValue(FACING) == anchorState.getValue(FACING);
    }
}
