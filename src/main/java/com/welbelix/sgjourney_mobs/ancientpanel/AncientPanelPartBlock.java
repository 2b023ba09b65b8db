/*
 * Defines the invisible filler blocks that fill a control panel's cells other than the anchor.
 * Each part stores the panel's facing and its offset from the anchor in U, V and W; anchor() walks
 * back to the panel block from these and valid() checks that a matching panel is there. Clicks are
 * forwarded to the anchor's toggle, breaking a part breaks the anchor, and a tick scheduled on
 * placement removes any part whose anchor is missing or mismatched.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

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

public final class AncientPanelPartBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * U holds an encoded sideways offset read through AncientPanelStructure.decodeU, V the height
     * above the anchor, and W an offset plus one, so 0..2 stands for −1..1.
     */
    public static final IntegerProperty U = IntegerProperty.create("u", 0, 6);
    public static final IntegerProperty V = IntegerProperty.create("v", 0, 1);
    public static final IntegerProperty W = IntegerProperty.create("w", 0, 2);

    public AncientPanelPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(U, 1).setValue(V, 0).setValue(W, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, U, V, W);
    }

    /**
     * Moves decodeU(U) blocks against the facing's clockwise side, W − 1 blocks along the facing
     * and V blocks down. Example: W 2, V 1 and a U decoding to 0 put the anchor one block in the
     * facing direction and one block below the part.
     */
    public static BlockPos anchor(BlockPos pos, BlockState state) {
        return pos.relative(state.getValue(FACING).getClockWise(), -AncientPanelStructure.decodeU(state.getValue(U)))
            .relative(state.getValue(FACING), state.getValue(W) - 1)
            .below(state.getValue(V));
    }

    /**
     * Attached only if the part is not itself at the anchor position, the anchor's chunk is loaded
     * and a panel with the same facing stands there; an unloaded anchor counts as not attached.
     */
    static boolean valid(Level level, BlockPos pos, BlockState state) {
        BlockPos anchorPos = anchor(pos, state);
        return !anchorPos.equals(pos)
            && level.hasChunkAt(anchorPos)
            && level.getBlockState(anchorPos).is(AncientPanelRegistration.PANEL.get())
            && level.getBlockState(anchorPos).getValue(AncientPanelBlock.FACING) == state.getValue(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks this cell's share of the panel shape from the decoded offsets.
        return AncientPanelStructure.shape(
            AncientPanelStructure.decodeU(state.getValue(U)),
            state.getValue(V),
            state.getValue(W) - 1,
            state.getValue(FACING)
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.mayInteract(player, pos)) return InteractionResult.FAIL;
        // Detached parts pass the click on; attached ones toggle the anchor's LIT.
        return valid(level, pos, state) ? AncientPanelBlock.toggle(level, anchor(pos, state), player) : InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the anchor, with drops unless in creative mode or without the
        // tool the anchor requires. Parts have no loot table, so the drop comes from the anchor.
        if (!level.isClientSide && valid(level, pos, state)) level.destroyBlock(anchor(pos, state), !player.isCreative() && player.hasCorrectToolForDrops(level.getBlockState(anchor(pos, state))));
        // The anchor is destroyed before this part is removed, so by the time onRemove runs
        // valid() fails and the anchor is not broken a second time with drops.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Covers removals that do not go through playerWillDestroy; the anchor then always drops.
        if (!state.is(next.getBlock()) && !level.isClientSide && valid(level, pos, state))
            level.destroyBlock(anchor(pos, state), true);
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // The part checks its anchor one tick after placement rather than within the setBlock that
        // placed it.
        if (!level.isClientSide) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // While the anchor's chunk is unloaded the part is kept and rechecked every 100 ticks, so
        // it is not removed only because its panel has not loaded yet.
        if (!level.hasChunkAt(anchor(pos, state))) {
            level.scheduleTick(pos, this, 100);
            return;
        }
        // Orphaned parts go without drops; valid() is false here, so onRemove leaves every anchor
        // alone.
        if (!valid(level, pos, state)) level.removeBlock(pos, false);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Like the anchor, parts ignore rotation and mirroring so their FACING stays matched.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
