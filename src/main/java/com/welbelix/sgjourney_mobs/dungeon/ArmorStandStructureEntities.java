/*
 * Rewrites structure templates so that their entity lists hold only armor stands, either in place
 * or in a new template. Both public methods serialise the template to NBT through filteredTag,
 * drop every non-armor-stand entity entry, and reload the result using the level's block registry
 * lookup. Block data passes through unchanged.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ArmorStandStructureEntities {
    private static final String ARMOR_STAND_ID = "minecraft:armor_stand";

    private ArmorStandStructureEntities() {
    }

    public static int retainOnlyArmorStands(ServerLevel level, StructureTemplate template) {
        CompoundTag root = filteredTag(template);
        // The count is read from the filtered tag, so it is the number of armor stands kept: a
        // template with 3 entities, one of them an armor stand, returns 1.
        int count = root.getList("entities", Tag.TAG_COMPOUND).size();
        template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), root);
        return count;
    }

    public static StructureTemplate armorStandOnlyCopy(ServerLevel level, StructureTemplate source) {
        // The source template is only read through save, so it keeps all of its entities.
        StructureTemplate copy = new StructureTemplate();
        copy.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), filteredTag(source));
        return copy;
    }

    // Saves the template and keeps only the armor stand entries in its entity list.
    private static CompoundTag filteredTag(StructureTemplate template) {
        CompoundTag root = template.save(new CompoundTag());
        ListTag sourceEntities = root.getList("entities", Tag.TAG_COMPOUND);
        ListTag armorStands = new ListTag();
        for (int i = 0; i < sourceEntities.size(); i++) {
            CompoundTag entry = sourceEntities.getCompound(i);
            CompoundTag entity = entry.getCompound("nbt");
            // Matching uses only the saved entity id, so the kept entries keep their positions and
            // other fields.
            if (ARMOR_STAND_ID.equals(entity.getString("id"))) {
                armorStands.add(entry.copy());
            }
        }
        // If no armor stands match, an empty list replaces the original, and the reloaded template
        // has no entities.
        root.put("entities", armorStands);
        return root;
    }
}
