// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.stargate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.blockstates.Orientation;
import net.povstalec.sgjourney.common.blockstates.StargatePart;

// The base block of a gate; the ring around it is made of the parts listed by getParts().
public abstract class AbstractStargateBaseBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Orientation> ORIENTATION = EnumProperty.create("orientation", Orientation.class);
    private static final List<StargatePart> PARTS = ring();

    protected AbstractStargateBaseBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ORIENTATION, Orientation.REGULAR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ORIENTATION);
    }

    // A 7-wide, 7-high ring: cells within radius 3.5 of the centre (0, 3) but outside radius 2.
    private static List<StargatePart> ring() {
        List<StargatePart> parts = new ArrayList<>();
        for (int u = -3; u <= 3; u++)
            for (int v = 0; v <= 6; v++) {
                double distance = Math.sqrt(u * u + (v - 3) * (v - 3));
                if (distance <= 3.5 && distance > 2.0)
                    parts.add(new StargatePart(u, v));
            }
        return parts;
    }

    public List<StargatePart> getParts() {
        return PARTS;
    }
}
