// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
