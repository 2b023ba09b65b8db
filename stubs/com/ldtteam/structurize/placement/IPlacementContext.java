// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;

public interface IPlacementContext {
    Blueprint getBluePrint();

    RotationMirror getRotationMirror();
}
