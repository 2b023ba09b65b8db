// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

// Holds the layer definitions by location: the vanilla ones the mod bakes, plus those the host registers
// from EntityRenderersEvent.RegisterLayerDefinitions (register).
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Only these six layers are present, so bakeLayer throws here for any other vanilla location,
     * where the game knows every vanilla layer.
     */
    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.ARMOR_STAND, LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.ENDER_DRAGON, dragonLayer());
    }

    /**
     * The game's EntityModelSet has no such method; it refills its roots from all layer
     * definitions when resources reload.
     */
    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }

    // The dragon's part tree (names and offsets as in the game; boxes left out, nothing is drawn).
    private static LayerDefinition dragonLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeListBuilder none = CubeListBuilder.create();
        root.addOrReplaceChild("head", none, PartPose.ZERO).addOrReplaceChild("jaw", none, PartPose.offset(0.0F, 4.0F, -8.0F));
        root.addOrReplaceChild("neck", none, PartPose.ZERO);
        root.addOrReplaceChild("body", none, PartPose.offset(0.0F, 4.0F, 8.0F));
        root.addOrReplaceChild("left_wing", none, PartPose.offset(12.0F, 5.0F, 2.0F))
                .addOrReplaceChild("left_wing_tip", none, PartPose.offset(56.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("right_wing", none, PartPose.offset(-12.0F, 5.0F, 2.0F))
                .addOrReplaceChild("right_wing_tip", none, PartPose.offset(-56.0F, 0.0F, 0.0F));
        leg(root, "left_front", 12.0F, 20.0F, 2.0F);
        leg(root, "left_hind", 16.0F, 16.0F, 42.0F);
        leg(root, "right_front", -12.0F, 20.0F, 2.0F);
        leg(root, "right_hind", -16.0F, 16.0F, 42.0F);
        return LayerDefinition.create(mesh, 256, 256);
    }

    private static void leg(PartDefinition root, String name, float x, float y, float z) {
        CubeListBuilder none = CubeListBuilder.create();
        root.addOrReplaceChild(name + "_leg", none, PartPose.offset(x, y, z))
                .addOrReplaceChild(name + "_leg_tip", none, PartPose.ZERO)
                .addOrReplaceChild(name + "_foot", none, PartPose.ZERO);
    }
}
