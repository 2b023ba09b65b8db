package com.welbelix.sgjourney_mobs.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbelix.sgjourney_mobs.TestGame;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** J69: a terrain scanner answers a computer's peripheral calls. */
class TerrainScannerTest {
    /** The arguments of one call, as the computer hands them over (numbers arrive as Double). */
    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override
            public int count() {
                return values.length;
            }

            @Override
            public Object get(int index) {
                return index < values.length ? values[index] : null;
            }
        };
    }

    /** A computer's main thread: the task runs at once. */
    private static final ILuaContext CONTEXT = task -> dan200.computercraft.api.lua.MethodResult.of(task.execute());

    private static Object[] call(IDynamicPeripheral peripheral, String method, Object... values) throws LuaException {
        int index = Arrays.asList(peripheral.getMethodNames()).indexOf(method);
        return peripheral.callMethod(null, CONTEXT, index, args(values)).getResult();
    }

    @Test
    void aPlacedScannerTakesChannelAndRadiusCallsAndRefusesOutOfRangeValues() throws LuaException {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(7400, 64, 7400);
        level.setBlock(pos, TerrainRegistration.SCANNER.defaultBlockState(), 3);
        IDynamicPeripheral scanner = (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), pos, Direction.NORTH);

        assertEquals("terrain_scanner", scanner.getType());
        call(scanner, "setChannel", 42.0);
        assertArrayEquals(new Object[] {42}, call(scanner, "getChannel"));
        call(scanner, "setRadius", 32.0);
        assertArrayEquals(new Object[] {32}, call(scanner, "getRadius"));
        assertEquals(List.of(true), List.of(call(scanner, "scan")));
        assertThrows(LuaException.class, () -> call(scanner, "setRadius", 1000.0));
        assertThrows(LuaException.class, () -> call(scanner, "setChannel", 0.0));
        level.removeBlock(pos, false);
    }
}
