/*
 * Acts as the root block of a multiblock chair. Placement succeeds only where
 * AncientChairStructure.fits passes and the placing player may edit every structure cell. The
 * server then assembles the part blocks facing FACING and dismantles them when this block is
 * replaced by another block. The block model is invisible, so its block entity renderer draws it.
 * Using the block seats the player through GoauldBenchSeatEntity, and occupied() toggles LIT to
 * mark whether someone is seated.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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

public final class AncientChairBlock extends BaseEntityBlock {
    /**
     * Built by simpleCodec over the properties constructor; codec() returns it.
     */
    public static final MapCodec<AncientChairBlock> CODEC = simpleCodec(AncientChairBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * LIT serves as the occupancy flag written by occupied().
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AncientChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unplaced chairs default to facing north and unlit.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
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
        BlockPos root = context.getClickedPos();
        Level level = context.getLevel();
        // Returning null from getStateForPlacement cancels the placement, and the item is not
        // used.
        if (!AncientChairStructure.fits(level, root)) return null;

        // Every cell of the multiblock must be editable by the placing player
        Player player = context.getPlayer();
        // Placement with no player skips the permission check; one refused cell cancels the whole
        // placement.
        if (player != null) for (AncientChairStructure.Cell cell : AncientChairStructure.CELLS)
            if (!player.mayUseItemAt(root.offset(cell.x(), cell.y(), cell.z()), context.getClickedFace(), context.getItemInHand()))
                return null;

        // Faces back toward the placer: a player looking north places a chair facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity owner, ItemStack item) {
        super.setPlacedBy(level, pos, state, owner, item);
        // Parts are assembled on the server only; clients receive the resulting blocks through
        // normal block updates.
        if (!level.isClientSide) AncientChairStructure.assemble(level, pos, state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AncientChairEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE stops the baked block model from drawing; the visuals come from the block
        // entity renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is the root cell's slice of the structure shape, turned to FACING.
        return AncientChairStructure.shape(0, 0, 0, state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return sit(level, pos, player);
    }

    /**
     * Seats a player given the chair's root position. It returns FAIL without build or interact
     * rights, and PASS when the root no longer holds a chair. Otherwise it hands off to
     * GoauldBenchSeatEntity with the root's facing and 0.98.
     */
    static InteractionResult sit(Level level, BlockPos root, Player player) {
        if (!player.mayBuild() || !level.mayInteract(player, root)) return InteractionResult.FAIL;
        BlockState state = level.getBlockState(root);
        if (!state.is(AncientChairRegistration.CHAIR.get())) return InteractionResult.PASS;
        return GoauldBenchSeatEntity.sit(level, root, state.getValue(FACING), player, 0.98D);
    }

    /**
     * Does nothing on the client or when the root's chunk is not loaded, so a seat leaving an
     * unloaded area cannot force-load it.
     */
    public static void occupied(Level level, BlockPos root, boolean value) {
        if (level.isClientSide || !level.hasChunkAt(root)) return;
        BlockState state = level.getBlockState(root);
        // Writing only on a real change avoids redundant updates; flag 3 notifies neighbours and
        // syncs the change to clients.
        if (state.is(AncientChairRegistration.CHAIR.get()) && state.getValue(LIT) != value) level.setBlock(root, state.setValue(LIT, value), 3);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Toggling LIT replaces the state but keeps the block, so without this check each sit or
        // stand would dismantle the structure.
        if (!state.is(next.getBlock()) && !level.isClientSide) AncientChairStructure.dismantle(level, pos);
        super.onRemove(state, level, pos, next, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating and mirroring return the state unchanged, so FACING never changes and stays
        // matched to the assembled parts.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.ancient_chair.size"));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.ancient_chair.controls"));
    }
}
