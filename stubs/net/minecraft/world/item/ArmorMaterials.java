// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial(Map.of(
            ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8, ArmorItem.Type.HELMET, 3,
            ArmorItem.Type.BODY, 11), 10, 2.0F, 0.0F));
}
