/*
 * Body parts that an OBJ group can be attached to through ObjGroupRenderInfo.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

public enum ObjBodyPart {
    HEAD,
    BODY,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG,
    LEFT_FOOT,
    RIGHT_FOOT,
    RIGHT_HAND,
    LEFT_HAND,
    BACK,
    HIP
}
