// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;
import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A computer running on the server: its id, terminal, components, Lua APIs and queued events. No Lua is run. */
public class ServerComputer implements IComputerSystem {
    private final Properties properties;
    private ServerLevel level;
    private BlockPos position;
    private final Terminal terminal;
    private final List<ILuaAPI> apis = new ArrayList<>();
    private final List<Object[]> events = new ArrayList<>();
    private boolean on;

    public ServerComputer(ServerLevel level, BlockPos position, Properties properties) {
        this.properties = properties;
        this.level = level;
        this.position = position;
        this.terminal = new Terminal(properties.terminalSize.width(), properties.terminalSize.height());
    }

    public static Properties properties(int computerId, ComputerFamily family) {
        return new Properties(computerId, family);
    }

    public int getID() {
        return properties.id;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComputerComponent<T> component) {
        return (T) properties.components.get(component);
    }

    public boolean isOn() {
        return on;
    }

    /** Boots the computer: each registered API factory may add an API, whose startup() runs. */
    public void turnOn() {
        if (on) return;
        on = true;
        for (ILuaAPIFactory factory : ComputerCraftAPI.apiFactories()) {
            ILuaAPI api = factory.create(this);
            if (api != null) apis.add(api);
        }
        apis.forEach(ILuaAPI::startup);
    }

    /** Moves the computer to another block (the computer travels with its block). */
    public void setPosition(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position.immutable();
    }

    /**
     * The game unloads a computer that nothing keeps alive; this stand-in never unloads one, so
     * there is nothing to do.
     */
    public void keepAlive() {
    }

    public void shutdown() {
        if (!on) return;
        apis.forEach(ILuaAPI::shutdown);
        apis.clear();
        events.clear();
        on = false;
    }

    public void reboot() {
        shutdown();
        turnOn();
    }

    public List<ILuaAPI> getApis() {
        return apis;
    }

    public void queueEvent(String event, Object... arguments) {
        if (!on) return;
        Object[] entry = new Object[arguments.length + 1];
        entry[0] = event;
        System.arraycopy(arguments, 0, entry, 1, arguments.length);
        events.add(entry);
    }

    /** Takes the next queued event (name first, then its arguments), or null. */
    public Object[] pullEvent() {
        return events.isEmpty() ? null : events.removeFirst();
    }

    public static final class Properties {
        private final int id;
        private final ComputerFamily family;
        private String label;
        private TerminalSize terminalSize = new TerminalSize(51, 19);
        private long storageCapacity;
        private final Map<ComputerComponent<?>, Object> components = new HashMap<>();

        private Properties(int id, ComputerFamily family) {
            this.id = id;
            this.family = family;
        }

        public Properties label(String label) {
            this.label = label;
            return this;
        }

        public Properties terminalSize(TerminalSize size) {
            this.terminalSize = size;
            return this;
        }

        public Properties storageCapacity(long capacity) {
            this.storageCapacity = capacity;
            return this;
        }

        public <T> Properties addComponent(ComputerComponent<T> component, T value) {
            components.put(component, value);
            return this;
        }
    }
}
