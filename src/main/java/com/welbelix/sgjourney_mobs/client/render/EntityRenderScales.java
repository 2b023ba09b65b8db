/*
 * Holds a shared render scale constant for the Kull warrior.
 */
package com.welbelix.sgjourney_mobs.client.render;

public class EntityRenderScales {

    public static final float KULL_WARRIOR = 1.3F;
}
