// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.colony.buildings.registry;

import com.minecolonies.api.blocks.AbstractColonyBlock;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** A kind of colony building: its hut block, how a building and its client view are made, and its name. */
public class BuildingEntry {
    /**
     * The block and both producers are stored but never read back in this stub, which exposes only
     * the registry name; MineColonies' BuildingEntry also returns the hut block through
     * getBuildingBlock.
     */
    private final AbstractColonyBlock<?> buildingBlock;
    private final BiFunction<IColony, BlockPos, IBuilding> buildingProducer;
    private final Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> viewProducer;
    private final ResourceLocation registryName;

    private BuildingEntry(Builder builder) {
        this.buildingBlock = builder.buildingBlock;
        this.buildingProducer = builder.buildingProducer;
        this.viewProducer = builder.viewProducer;
        this.registryName = builder.registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public static class Builder {
        private AbstractColonyBlock<?> buildingBlock;
        private BiFunction<IColony, BlockPos, IBuilding> buildingProducer;
        private Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> viewProducer;
        private ResourceLocation registryName;

        public Builder setBuildingBlock(AbstractColonyBlock<?> block) {
            this.buildingBlock = block;
            return this;
        }

        public Builder setBuildingProducer(BiFunction<IColony, BlockPos, IBuilding> producer) {
            this.buildingProducer = producer;
            return this;
        }

        public Builder setBuildingViewProducer(Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> producer) {
            this.viewProducer = producer;
            return this;
        }

        public Builder setRegistryName(ResourceLocation name) {
            this.registryName = name;
            return this;
        }

        public BuildingEntry createBuildingEntry() {
            if (buildingBlock == null || buildingProducer == null || viewProducer == null || registryName == null) {
                throw new IllegalStateException("A building entry needs its block, producers and registry name");
            }
            return new BuildingEntry(this);
        }
    }
}
