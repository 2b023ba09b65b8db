/*
 * An invisible block that fills out a multi-block map around one anchor block. Each part stores
 * its offset from that anchor in FACING, U and V, and anchor() turns these back into the anchor
 * position through GalaxyMapStructure. valid() accepts a part only when the anchor's chunk is
 * loaded, the anchor is a GalaxyMapBlock with the same tall flag and facing, and U and V fit that
 * variant's grid. A valid part passes clicks to the anchor's map and breaks the anchor when it is
 * broken. A tick scheduled on placement removes parts that no longer match their anchor.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Invisible collision/picking block attached to the single authoritative map anchor. */
public final class GalaxyMapPartBlock extends Block {

    /**
     * U and V are wide enough for the tall window's grid; valid() narrows them to 3 by 2 for the
     * board.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty U = IntegerProperty.create("u", 0, 5);
    public static final IntegerProperty V = IntegerProperty.create("v", 0, 3);
    /**
     * Chooses the window grid (true) or the board grid (false) and is fixed at construction;
     * anchor(), valid() and getShape() all read it.
     */
    private final boolean tall;

    public GalaxyMapPartBlock(BlockBehaviour.Properties properties) {
        this(properties, false);
    }

    public GalaxyMapPartBlock(BlockBehaviour.Properties properties, boolean tall) {
        super(properties);
        this.tall = tall;
        // The default state faces north with V 0, and U is 2 for the tall variant and 1 otherwise.
        this.registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(U, tall ? 2 : 1)
                .setValue(V, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, U, V);
    }

    /** Return the world position of the anchor block this part belongs to. */
    public static BlockPos anchor(BlockPos part, BlockState state) {
        // The tall flag comes from the state's own block, so a state of any other block is treated
        // as the board layout.
        boolean wide = state.getBlock() instanceof GalaxyMapPartBlock wideBlock && wideBlock.tall;
        return GalaxyMapStructure.anchor(part, state.getValue(FACING), state.getValue(U), state.getValue(V), wide);
    }

    /** Whether this part belongs to a complete structure whose loaded anchor matches it. */
    static boolean valid(Level level, BlockPos part, BlockState partState) {
        BlockPos root = anchor(part, partState);
        // A part whose computed anchor is its own position is rejected, and checking the chunk
        // first means getBlockState below only reads loaded chunks.
        if (root.equals(part) || !level.hasChunkAt(root)) return false;
        BlockState rootState = level.getBlockState(root);
        // Board parts need U below 3 and V below 2, and window parts need U below 6 and V below 4;
        // a board part with U 3 fails even though the property allows it.
        return rootState.getBlock() instanceof GalaxyMapBlock rootBlock
                && partState.getBlock() instanceof GalaxyMapPartBlock blockPart
                && rootBlock.isTall() == blockPart.tall
                && partState.getValue(U) < (blockPart.tall ? 6 : 3)
                && partState.getValue(V) < (blockPart.tall ? 4 : 2)
                && rootState.getValue(GalaxyMapBlock.FACING) == partState.getValue(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // U is offset by the structure's column offset (1 for the board, 2 for the tall window).
        return GalaxyMapStructure.shape(
                state.getValue(U) - GalaxyMapStructure.columnOffset(tall),
                state.getValue(V),
                state.getValue(FACING),
                tall);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A player who may not interact here gets FAIL, while an invalid part returns PASS so the
        // click is handled as if the part did nothing.
        if (!level.mayInteract(player, pos)) return InteractionResult.FAIL;
        if (!valid(level, pos, state)) return InteractionResult.PASS;
        return GalaxyMapBlock.open(level, anchor(pos, state), player);
    }

    /**
     * On the server, a valid part destroys its anchor, which drops only for a non-creative player
     * holding the right tool for the anchor's state.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Parts drop nothing themselves; breaking one breaks the anchor, which supplies the drop.
        if (!level.isClientSide && valid(level, pos, state)) level.destroyBlock(anchor(pos, state), !player.isCreative() && player.hasCorrectToolForDrops(level.getBlockState(anchor(pos, state))));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changes that keep the same block are ignored. Once playerWillDestroy has removed the
        // anchor, valid() fails here, so the anchor is not broken twice; any other removal breaks
        // the anchor with drops.
        if (!oldState.is(newState.getBlock()) && !level.isClientSide && valid(level, pos, oldState)) {
            level.destroyBlock(anchor(pos, oldState), true);
        }
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The check runs one tick after placement rather than inside onPlace.
        if (!level.isClientSide) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos anchor = anchor(pos, state);
        // Wait for the anchor's chunk to load before judging the structure.
        if (!level.hasChunkAt(anchor)) {
            // Retries every 100 ticks until the anchor's chunk is loaded.
            level.scheduleTick(pos, this, 100);
            return;
        }
        // Remove parts whose anchor no longer matches them.
        if (!valid(level, pos, state)) level.removeBlock(pos, false);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring leave the state unchanged, so FACING keeps matching the anchor's
        // facing that valid() compares against.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
