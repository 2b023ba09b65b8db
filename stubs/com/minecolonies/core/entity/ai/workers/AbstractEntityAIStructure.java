// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.entity.ai.workers;

public class AbstractEntityAIStructure<T, U> {
    public static class ItemCheckResult {
    }
}
