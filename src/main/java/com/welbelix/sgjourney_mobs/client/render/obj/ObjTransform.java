package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Scale, offset and rotation applied to an OBJ mesh.
 */
public record ObjTransform(float scale, float x, float y, float z, float rotX, float rotY, float rotZ) {
}
