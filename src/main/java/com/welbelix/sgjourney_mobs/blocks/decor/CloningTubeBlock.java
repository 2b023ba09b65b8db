/*
 * Lets players set or clear the creature shown in a tube by storing an entity-type id in its
 * CloningTubeBlockEntity. A spawn egg used on the block has its entity type looked up in the
 * built-in registry, and that id goes to setDisplayEntity. A sneaking use with no item calls
 * clearDisplayEntity. Both changes happen only on the server, while the client just reports
 * success so the hand swings. FACING, set on placement and kept through rotate and mirror, is the
 * only block state.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.block_entities.decor.CloningTubeBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A cloning tube. Using it with a spawn egg puts a still copy of that creature inside; using it
 * with an empty hand while sneaking empties it again.
 */
public class CloningTubeBlock extends BaseEntityBlock {
    public static final MapCodec<CloningTubeBlock> CODEC = simpleCodec(CloningTubeBlock::new);
    /**
     * Horizontal only, so the specimen never faces up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CloningTubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The specimen faces the player who placed the tube.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // Any other item falls through to useWithoutItem, where only a sneaking player clears the
        // tube.
        if (!(stack.getItem() instanceof SpawnEggItem egg)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The egg is not used up; it only picks what the tube shows.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CloningTubeBlockEntity tube) {
            // Asking the egg with the stack, not just the item, lets the stack's own entity data
            // decide the type.
            EntityType<?> type = egg.getType(stack);
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Without a registry key the tube keeps whatever it showed before.
            if (id != null) {
                tube.setDisplayEntity(id);
            }
        }
        // The stack is never shrunk, so one egg can set any number of tubes.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!player.isShiftKeyDown()) {
            // A plain click passes on, so an ordinary use leaves the specimen in place.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CloningTubeBlockEntity tube) {
            // Runs only on the server; the client just returns success below.
            tube.clearDisplayEntity();
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The tube is a block model; the renderer adds the specimen inside it.
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as a rotation: LEFT_RIGHT turns NORTH to SOUTH and leaves EAST and
        // WEST unchanged.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity holds the displayed id that useItemOn and useWithoutItem change.
        return new CloningTubeBlockEntity(pos, state);
    }
}
