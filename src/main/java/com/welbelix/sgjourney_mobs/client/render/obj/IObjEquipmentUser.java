/*
 * Lets an entity hand its OBJ equipment to ObjDynamicEquipmentLayer, which draws nothing when this
 * returns null.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

public interface IObjEquipmentUser {

    ObjEntityEquipment getObjEquipment();
}
