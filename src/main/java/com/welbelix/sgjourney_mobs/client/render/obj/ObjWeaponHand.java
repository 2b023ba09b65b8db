package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Which vanilla arm the OBJ weapon follows.
 */
public enum ObjWeaponHand {
    RIGHT,
    /**
     * LEFT anchors to the left arm; every other value anchors to the right arm.
     */
    LEFT
}
