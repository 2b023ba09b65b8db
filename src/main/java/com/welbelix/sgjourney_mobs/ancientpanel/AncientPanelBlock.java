/*
 * Defines the anchor block of a multi-block control panel, which holds a block entity, a
 * horizontal facing and a lit flag but draws nothing itself. Placement is refused unless
 * AncientPanelStructure fits and the player may use the item at each of its cells; setPlacedBy
 * then has the structure assemble the part blocks on the server. Using the anchor, or a part
 * through toggle, flips LIT, and replacing the anchor with a different block dismantles the parts.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AncientPanelBlock extends BaseEntityBlock {
    public static final MapCodec<AncientPanelBlock> CODEC = simpleCodec(AncientPanelBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AncientPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Panels start lit; placement replaces the default facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The panel faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Returning null cancels placement: here when the structure does not fit, or when a player
        // may not use the item at any one of its cell positions.
        if (!AncientPanelStructure.fits(context.getLevel(), context.getClickedPos(), facing)) return null;
        Player player = context.getPlayer();
        if (player != null) {
            for (AncientPanelStructure.Cell cell : AncientPanelStructure.CELLS) {
                if (!player.mayUseItemAt(AncientPanelStructure.position(context.getClickedPos(), facing, cell.u(), cell.v(), cell.w()), context.getClickedFace(), context.getItemInHand()))
                    return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts are created on the server only and reach clients as ordinary block updates.
        if (!level.isClientSide) AncientPanelStructure.assemble(level, pos, state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Invisible so that the block entity renderer registered in AncientPanelClient does the
        // drawing.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AncientPanelEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The anchor's own cell shape, taken from the same structure tables the parts use.
        return AncientPanelStructure.shape(0, 0, state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return toggle(level, pos, player);
    }

    /**
     * pos must be the anchor. Gives FAIL if the player may not build or interact there, PASS if
     * pos holds no panel any more, and otherwise flips LIT on the server while both sides report
     * success.
     */
    static InteractionResult toggle(Level level, BlockPos pos, Player player) {
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return InteractionResult.FAIL;
        BlockState state = level.getBlockState(pos);
        if (!state.is(AncientPanelRegistration.PANEL.get())) return InteractionResult.PASS;
        // Cycling LIT keeps the same block, so onRemove sees no block change and the parts stay.
        if (!level.isClientSide) level.setBlock(pos, state.cycle(LIT), Block.UPDATE_ALL);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a change to a different block dismantles the structure; state-only changes do not.
        if (!state.is(next.getBlock()) && !level.isClientSide)
            AncientPanelStructure.dismantle(level, pos, state.getValue(FACING));
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring leave the state as is, so FACING keeps matching the facing stored
        // in every part, which AncientPanelPartBlock.valid requires.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
