/*
 * Fixes the armor slot to helmet; everything else comes from the parent.
 */
package com.welbelix.sgjourney_mobs.items;

public class KullHelmetItem extends KullArmorItem {
    public KullHelmetItem() {
        super(Type.HELMET);
    }
}
