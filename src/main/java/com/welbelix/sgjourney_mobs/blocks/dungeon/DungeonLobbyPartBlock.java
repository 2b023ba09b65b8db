/*
 * Part block that forwards each use and each player break to the controller found by
 * DungeonLobbyMultiblock.findController. The lookup is given this position together with the
 * part's state, and that state carries FACING and PART. When no controller is found, use passes
 * and a break removes only this block. The lobby is always opened with the controller's position,
 * the same position the controller passes when it is used directly.
 */
package com.welbelix.sgjourney_mobs.blocks.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One of the three lobby parts. Use and breaking are handed to the controller that
 * DungeonLobbyMultiblock.findController finds.
 */
public class DungeonLobbyPartBlock extends Block {
    /**
     * Codec from the properties-only constructor, returned by codec().
     */
    public static final MapCodec<DungeonLobbyPartBlock> CODEC = simpleCodec(DungeonLobbyPartBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The allowed values are every integer from REAR_LOWER to REAR_UPPER inclusive, so these
     * constants must stay in ascending order for create to accept them.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", DungeonLobbyMultiblock.REAR_LOWER, DungeonLobbyMultiblock.REAR_UPPER);

    public DungeonLobbyPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is north and REAR_LOWER; each built part is expected to carry its own
        // values.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, DungeonLobbyMultiblock.REAR_LOWER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Failing to find a controller is an expected case; it happens to an orphaned part.
        BlockPos controller = DungeonLobbyMultiblock.findController(level, pos, state);
        if (controller == null) {
            // PASS lets the interaction fall through, for example to the held item's own use.
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The lobby is keyed on the controller's position, not this part's, so every block of
            // the structure opens the same lobby.
            DungeonPartyManager.openLobby(serverPlayer, controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos controller = DungeonLobbyMultiblock.findController(level, pos, state);
        // Breaking a part breaks the controller, which drops the lobby and clears the other parts.
        if (controller != null && !level.isClientSide()) {
            // Only non-creative players get drops, and the player is passed as the breaker.
            // Destroying the controller then runs its own removal handling.
            level.destroyBlock(controller, !player.isCreative(), player);
        }
        // The base handling still runs for this part itself.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered for the default state set in the constructor.
        builder.add(FACING, PART);
    }
}
