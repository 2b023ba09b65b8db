// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

/** The builders' AI, working for one citizen. A mixin hooks its resource check. */
public abstract class AbstractEntityAIStructure<J, B> {
    private final AbstractEntityCitizen worker;

    protected AbstractEntityAIStructure(AbstractEntityCitizen worker) {
        this.worker = worker;
    }

    public AbstractEntityCitizen getWorker() {
        return worker;
    }

    public enum ItemCheckResult {
        FAIL, SUCCESS, RECALC
    }
}
