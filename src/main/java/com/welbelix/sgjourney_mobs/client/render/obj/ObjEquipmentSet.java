package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.List;

/**
 * An armor set (a list of armor pieces) plus optional weapons.
 */
public record ObjEquipmentSet(
        String id,
        List<ObjEquipmentDefinition> armorPieces,
        List<ObjWeaponDefinition> weapons
) {}
