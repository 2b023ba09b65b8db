package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Small set of hold pose calibrations applied by {@link ObjWeaponLayer}.
 */
public enum ObjWeaponHoldStyle {
    /**
     * PISTOL and RIFLE apply an identical offset and Y rotation in ObjWeaponLayer.
     */
    PISTOL,
    STAFF,
    RIFLE,
    HAND_DEVICE,
    GENERIC
}
