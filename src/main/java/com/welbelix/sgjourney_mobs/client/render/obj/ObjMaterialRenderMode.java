package com.welbelix.sgjourney_mobs.client.render.obj;

/**
 * CUTOUT maps to a no-cull render type, so both faces draw.
 */
public enum ObjMaterialRenderMode {
    SOLID,           // opaque solid texture
    CUTOUT,          // alpha-keyed transparency (0=invisible, 255=opaque)
    TRANSLUCENT      // smooth alpha blending
}
