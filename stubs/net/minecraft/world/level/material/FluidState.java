// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid type, int amount) {
        this(type, amount, false);
    }

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return type.isEmpty() ? 0 : amount;
    }

    /**
     * Here amount 8 without falling counts as a source even for a state from getFlowing. Minecraft
     * keeps flowing states on a separate flowing fluid whose isSource is always false.
     */
    public boolean isSource() {
        return !type.isEmpty() && amount == 8 && !falling;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public BlockState createLegacyBlock() {
        BlockState block = (type == Fluids.WATER ? Blocks.WATER : type == Fluids.LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
        // The block's level: 0 a source, 1..7 flowing (lower as the amount drops), 8 and up falling.
        return isEmpty() || isSource() ? block : block.setValue(BlockStateProperties.LEVEL, 8 - amount + (falling ? 8 : 0));
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }
}
