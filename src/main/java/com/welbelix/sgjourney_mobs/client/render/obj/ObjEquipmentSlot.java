package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Where the equipment attaches to the humanoid model.
 */
public enum ObjEquipmentSlot {
    /**
     * ObjEquipmentLayer uses the slot only when groupsToRender is empty.
     */
    HELMET,      // attaches to head
    CHESTPLATE,  // attaches to body
    LEGGINGS,    // attaches to body
    BOOTS,       // attaches to body
    HELD_ITEM,   // attaches to right arm
    DECORATION   // attaches to body
}
