// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation ARMOR_STAND = register("armor_stand");
    public static final ModelLayerLocation ENDER_DRAGON = register("ender_dragon");
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");

    private static ModelLayerLocation register(String path) {
        return register(path, "main");
    }

    /**
     * Unlike Minecraft, which throws on a duplicate layer location, this stub keeps no record and
     * accepts repeats.
     */
    private static ModelLayerLocation register(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), layer);
    }
}
