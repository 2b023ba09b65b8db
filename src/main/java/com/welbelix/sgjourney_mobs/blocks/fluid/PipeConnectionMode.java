/*
 * Describes how a fluid pipe side behaves: only INPUT extracts, NORMAL and OUTPUT insert, and
 * every mode except DISCONNECTED counts as connected.
 */
package com.welbelix.sgjourney_mobs.blocks.fluid;

public enum PipeConnectionMode {
    NORMAL,
    INPUT,
    OUTPUT,
    DISCONNECTED;

    public boolean canExtract() {
        return this == INPUT;
    }

    public boolean canInsert() {
        return this == NORMAL || this == OUTPUT;
    }

    public boolean isConnected() {
        return this != DISCONNECTED;
    }

    public PipeConnectionMode next() {
        // Cycles through the modes in declaration order and wraps DISCONNECTED back to NORMAL.
        return values()[(this.ordinal() + 1) % values().length];
    }
}
