// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.storage;

public class StructurePackMeta {
}
