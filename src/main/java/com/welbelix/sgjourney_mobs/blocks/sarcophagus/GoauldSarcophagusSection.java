/*
 * Names the two non-controller pieces of the sarcophagus; each carries the lowercase string that
 * StringRepresentable reports as its serialized form.
 */
package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import net.minecraft.util.StringRepresentable;

public enum GoauldSarcophagusSection implements StringRepresentable {
    MIDDLE("middle"),
    HEAD("head");

    private final String name;

    GoauldSarcophagusSection(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
