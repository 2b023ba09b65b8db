// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.entity.ai.workers;

/** The builders' AI. The mod only names it and its item-check result (a mixin hooks its resource check). */
public abstract class AbstractEntityAIStructure<J, B> {
    public enum ItemCheckResult {
        FAIL, SUCCESS, RECALC
    }
}
