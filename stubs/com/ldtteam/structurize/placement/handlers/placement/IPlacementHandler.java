// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.placement.handlers.placement;

public interface IPlacementHandler {
    public static class ActionProcessingResult {
    }
}
