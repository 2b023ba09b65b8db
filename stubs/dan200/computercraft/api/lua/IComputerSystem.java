// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.lua;

import dan200.computercraft.api.component.ComputerComponent;

public interface IComputerSystem {
    <T> T getComponent(ComputerComponent<T> component);
}
