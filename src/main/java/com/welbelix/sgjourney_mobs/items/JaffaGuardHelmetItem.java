/*
 * Fixes the armor slot to helmet; everything else comes from the parent.
 */
package com.welbelix.sgjourney_mobs.items;

public final class JaffaGuardHelmetItem extends JaffaArmorItem {
    public JaffaGuardHelmetItem() {
        super(Type.HELMET);
    }
}
