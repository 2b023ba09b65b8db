// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.api;

/** A blueprint's placement: a rotation and whether it is mirrored. */
public enum RotationMirror {
    NONE, R90, R180, R270, MIRROR, MIR_R90, MIR_R180, MIR_R270
}
