// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Each addBox call turns the box straight into a ModelPart.Cube, with the deformation already
 * applied to its corners, where the game keeps cube definitions and builds cubes only when baking.
 */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ) {
        return addBox(originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ,
            CubeDeformation deformation) {
        cubes.add(new ModelPart.Cube(originX - deformation.growX, originY - deformation.growY, originZ - deformation.growZ,
                originX + dimensionX + deformation.growX, originY + dimensionY + deformation.growY,
                originZ + dimensionZ + deformation.growZ, xTexOffs, yTexOffs, mirror));
        return this;
    }

    List<ModelPart.Cube> getCubes() {
        return cubes;
    }
}
