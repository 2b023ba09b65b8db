/*
 * Defines the activator block: a horizontally facing block with a lit flag, whose block entity
 * ticks only on the server. A right-click with an item first tries, on the server, to move fluid
 * between the item and the block entity's fuel tank. If that moves nothing, the click opens the
 * machine menu, whose extra data carries the block position. Breaking the block drops one item
 * carrying the block entity's saved data.
 */
package com.welbelix.sgjourney_mobs.neutron;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

public final class NeutronBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public NeutronBlock(BlockBehaviour.Properties p) {
        super(p);
        // Starts facing north and unlit; placement then sets the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(NeutronBlock::new);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, LIT);
    }

    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Faces the front toward the placing player, the opposite of the player's horizontal look
        // direction.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    protected BlockState rotate(BlockState s, Rotation r) {
        return s.setValue(FACING, r.rotate(s.getValue(FACING)));
    }

    protected BlockState mirror(BlockState s, Mirror m) {
        // A mirror becomes the rotation it applies to the current facing, so only FACING changes.
        return s.rotate(m.getRotation(s.getValue(FACING)));
    }

    public RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new NeutronBlockEntity(p, s);
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        // No ticker on the client. On the server, createTickerHelper returns one only when the
        // given type is the activator's entity type.
        return l.isClientSide() ? null : createTickerHelper(t, NeutronRegistration.ENTITY,
                (level, pos, state, blockEntity) -> NeutronBlockEntity.tick(level, pos, state, blockEntity));
    }

    private void open(Level l, BlockPos p, Player player) {
        if (player instanceof ServerPlayer sp && l.getBlockEntity(p) instanceof NeutronBlockEntity b) {
            // Resends the block's data to clients before the menu opens, so the screen starts from
            // the current state.
            l.sendBlockUpdated(p, b.getBlockState(), b.getBlockState(), 3);
            // The block position goes into the open packet so the client side can locate the block
            // entity.
            sp.openMenu(new SimpleMenuProvider((id, inv, pl) -> new NeutronMenu(id, inv, b),
                    Component.translatable("block.sgjourney_mobs.goauld_neutron_activator")), buf -> buf.writeBlockPos(p));
        }
    }

    protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit) {
        open(l, p, player);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(l.isClientSide());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState s, Level l, BlockPos p,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Fluid transfer runs only on the server. When it moves nothing, or on the client, the
        // click falls through to opening the menu. SUCCESS is returned either way, so the held
        // item's own use never runs.
        if (l.getBlockEntity(p) instanceof NeutronBlockEntity b && (!l.isClientSide()
                && FluidUtil.interactWithFluidHandler(player, hand, b.fuel))) {
            return ItemInteractionResult.SUCCESS;
        }
        open(l, p, player);
        return ItemInteractionResult.SUCCESS;
    }

    protected List<ItemStack> getDrops(BlockState s, LootParams.Builder params) {
        ItemStack item = new ItemStack(this);
        BlockEntity entity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // Without a block entity in the loot context, the drop is a plain item with no saved
        // contents.
        if (entity instanceof NeutronBlockEntity b) b.saveToItem(item, params.getLevel().registryAccess());
        return List.of(item);
    }
}
