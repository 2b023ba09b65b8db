/*
 * Block of the triple ZPM hub, which places turned toward the player and keeps its modules in a
 * TripleZpmHubBlockEntity. On the server, using it with a permitted player opens TripleZpmHubMenu
 * and writes the hub position into the opening buffer, which the client menu constructor reads
 * back to find the same block entity. Replacing it with another block drops the contents, and only
 * the server side gets a ticker.
 */
package com.welbelix.sgjourney_mobs.zpm;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A hub holding three ZPMs that feeds their energy out of its bottom face. The renderer draws the
 * modules in their sockets, turned by FACING.
 */
public final class TripleZpmHubBlock extends BaseEntityBlock
{
	/**
	 * Built from the properties constructor; codec() hands it out for this block type.
	 */
	public static final MapCodec<TripleZpmHubBlock> CODEC = simpleCodec(TripleZpmHubBlock::new);
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	public TripleZpmHubBlock(BlockBehaviour.Properties properties)
	{
		super(properties);
		// New states start facing north until placement or rotation sets FACING.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec()
	{
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context)
	{
		// The opposite of the placer's view, so a player looking north places a hub whose FACING
		// is south, front toward them.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult)
	{
		// A protected hub opens only for players with the configured permission; others are told
		// on the action bar.
		if(player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof TripleZpmHubBlockEntity hub
				&& hub.hasPermissions(player, true))
		{
			// The position must be written here, because the client side of TripleZpmHubMenu reads
			// exactly one BlockPos to locate the hub and throws if no hub is there.
			serverPlayer.openMenu(new SimpleMenuProvider(
					(containerId, inventory, ignored) -> new TripleZpmHubMenu(containerId, inventory, hub),
					Component.translatable("block.sgjourney_mobs.triple_zpm_hub")),
					buffer -> buffer.writeBlockPos(pos));
		}
		// Success is reported whether or not the menu opened, so a denied use still counts as
		// handled.
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston)
	{
		// Comparing blocks rather than states keeps a change of FACING on the same block from
		// dropping the modules.
		if(!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof TripleZpmHubBlockEntity hub)
			hub.drops();
		// Runs after the drop, while the block entity is still there to be read.
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state)
	{
		// The hub body is a block model; the renderer adds the modules and connectors.
		return RenderShape.MODEL;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation)
	{
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror)
	{
		// Mirroring is turned into the rotation that maps the current facing to its mirrored one.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
	{
		return new TripleZpmHubBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
	{
		// Clients get no ticker; createTickerHelper also yields null when the requested type is
		// not the hub's registered type.
		return level.isClientSide()
				? null
				: createTickerHelper(type, TripleZpmHubRegistration.BLOCK_ENTITY, TripleZpmHubBlockEntity::tick);
	}
}
