package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Per-model hand-held calibration: position, rotation and scale of a weapon.
 */
public record ObjWeaponTransform(float scale, float x, float y, float z,
                                  float rotX, float rotY, float rotZ) {
    /**
     * Converts these values to the common {@link ObjTransform} record.
     */
    public ObjTransform toObjTransform() {
        // The two records hold the same seven values in the same order, so this is a
        // field-for-field copy.
        return new ObjTransform(scale, x, y, z, rotX, rotY, rotZ);
    }
}
