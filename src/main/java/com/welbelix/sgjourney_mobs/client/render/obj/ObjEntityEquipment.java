/*
 * Holds one entity's equipment as one field per armour slot plus a weapon list, the shape
 * ObjDynamicEquipmentLayer reads.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.List;

public record ObjEntityEquipment(
    String id,
    ObjEquipmentDefinition helmet,
    ObjEquipmentDefinition chestplate,
    ObjEquipmentDefinition leggings,
    ObjEquipmentDefinition boots,
    List<ObjWeaponDefinition> weapons
) {
    /**
     * Sorts the set's armour pieces by piece.slot(). A slot with no piece stays null. If two
     * pieces share a slot, the later one in the list wins. The id and weapons come straight from
     * the set.
     */
    public static ObjEntityEquipment fromSet(ObjEquipmentSet set) {
        ObjEquipmentDefinition helmet = null;
        ObjEquipmentDefinition chestplate = null;
        ObjEquipmentDefinition leggings = null;
        ObjEquipmentDefinition boots = null;

        for (ObjEquipmentDefinition piece : set.armorPieces()) {
            switch (piece.slot()) {
                case HELMET -> helmet = piece;
                case CHESTPLATE -> chestplate = piece;
                case LEGGINGS -> leggings = piece;
                case BOOTS -> boots = piece;
            }
        }

        return new ObjEntityEquipment(
            set.id(),
            helmet,
            chestplate,
            leggings,
            boots,
            set.weapons()
        );
    }
}
