package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * Binding for a single OBJ group within an equipment definition.
 */
public record ObjGroupRenderInfo(ObjBodyPart bodyPart, ObjTransform transform) {}
