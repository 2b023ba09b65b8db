// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.storage;

public class StructurePackMeta {
    private final String name;
    private final String owner;

    public StructurePackMeta(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }
}
