// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

public enum Trinary {
    TRUE,
    FALSE,
    DEFAULT
}
