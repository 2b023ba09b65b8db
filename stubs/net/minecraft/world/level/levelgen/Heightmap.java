// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        /**
         * Minecraft's blocksMotion tests solidity instead of replaceability and fluid, so results
         * can differ from the game.
         */
        private static boolean blocksMotion(BlockState s) {
            return !s.isAir() && !s.canBeReplaced() && s.getFluidState().isEmpty();
        }
    }
}
