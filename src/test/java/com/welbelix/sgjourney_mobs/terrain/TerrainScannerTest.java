/*
 * Drives a terrain scanner and terrain monitors as a ComputerCraft computer would, by looking up a
 * peripheral method index by name and calling it with Lua-style arguments. The scanner keeps a
 * channel and a radius, rejects out-of-range values and maps the ground around it into the map of
 * its current channel. Monitors placed side by side merge into one wall whose pixel size shrinks
 * when a block is removed. The scanner's console packets change its settings only while the player
 * has its menu open.
 */
package com.welbelix.sgjourney_mobs.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A terrain scanner answers a computer's peripheral calls and its console, and maps the ground into its channel; monitors merge into walls. */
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
                // Asking past the last argument gives null rather than an exception.
                return index < values.length ? values[index] : null;
            }
        };
    }

    /** A computer's main thread: the task runs at once. */
    private static final ILuaContext CONTEXT = task -> dan200.computercraft.api.lua.MethodResult.of(task.execute());

    private static Object[] call(IDynamicPeripheral peripheral, String method, Object... values) throws LuaException {
        // The index of a method is its position in getMethodNames.
        int index = Arrays.asList(peripheral.getMethodNames()).indexOf(method);
        // The call passes no computer and runs on the immediate context, so any main-thread task
        // finishes before the result is read.
        return peripheral.callMethod(null, CONTEXT, index, args(values)).getResult();
    }

    @Test
    void aPlacedScannerTakesChannelAndRadiusCallsAndRefusesOutOfRangeValues() throws LuaException {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(7400, 64, 7400);
        level.setBlock(pos, TerrainRegistration.SCANNER.defaultBlockState(), 3);
        IDynamicPeripheral scanner = (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), pos, Direction.NORTH);

        assertEquals("terrain_scanner", scanner.getType());
        // Numbers go in as Double, as a computer sends them, and come back as Integer.
        call(scanner, "setChannel", 42.0);
        assertArrayEquals(new Object[] {42}, call(scanner, "getChannel"));
        call(scanner, "setRadius", 32.0);
        assertArrayEquals(new Object[] {32}, call(scanner, "getRadius"));
        // A scan call returns true.
        assertEquals(List.of(true), List.of(call(scanner, "scan")));
        // A radius of 1000 and a channel of 0 are both out of range and raise a LuaException.
        assertThrows(LuaException.class, () -> call(scanner, "setRadius", 1000.0));
        assertThrows(LuaException.class, () -> call(scanner, "setChannel", 0.0));
        // The scanner is removed so it does not linger in the shared overworld.
        level.removeBlock(pos, false);
    }

    @Test
    void aScanMapsTheGroundAroundTheScannerIntoItsOwnChannel() throws LuaException {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(7500, 64, 7400);
        level.setBlock(pos, TerrainRegistration.SCANNER.defaultBlockState(), 3);
        // The sandstone sits three blocks east and six up, at 7503, 70, 7400, inside the scan
        // area.
        level.setBlock(pos.offset(3, 6, 0), Blocks.SANDSTONE.defaultBlockState(), 3);
        IDynamicPeripheral scanner = (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), pos, Direction.NORTH);
        call(scanner, "setChannel", 43.0);
        call(scanner, "scan");
        // Ten ticks give the scan time to map the area before the lookup.
        TestGame.tick(10);

        Map<?, ?> column = (Map<?, ?>) call(scanner, "getColumn", 7503.0, 7400.0)[0];
        assertEquals("minecraft:sandstone", column.get("block"));
        // The height reported is the y of the sandstone, 70, the top block of that column.
        assertEquals(70, column.get("height"));
        call(scanner, "setChannel", 44.0);
        // An unmapped column answers null plus the word unexplored.
        assertArrayEquals(new Object[] {null, "unexplored"}, call(scanner, "getColumn", 7503.0, 7400.0), "another channel has its own map");
        level.removeBlock(pos, false);
    }

    @Test
    void monitorsSideBySideMergeIntoOneWallThatSplitsWhenOneIsRemoved() throws LuaException {
        ServerLevel level = TestGame.overworld();
        BlockPos corner = new BlockPos(7600, 64, 7400);
        // Six monitors form a wall three blocks wide and two high.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) level.setBlock(corner.offset(x, y, 0), TerrainRegistration.MONITOR.defaultBlockState(), 3);
        // One tick lets the monitors merge.
        TestGame.tick(1);
        IDynamicPeripheral monitor = (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), corner, Direction.NORTH);
        assertEquals("monitor", monitor.getType());
        Object[] wall = call(monitor, "getWallPixelSize");
        // 768 by 512 is 256 pixels per block across three by two blocks.
        assertEquals(List.of(768, 512), List.of(wall[0], wall[1]), "a 3x2 wall");

        // Removing the top middle monitor means the remaining five no longer form a full
        // rectangle.
        level.removeBlock(corner.offset(1, 1, 0), false);
        TestGame.tick(21);
        Object[] smaller = call(monitor, "getWallPixelSize");
        // Only a smaller total area is required, not a particular split.
        assertTrue((Integer) smaller[0] * (Integer) smaller[1] < 768 * 512, List.of(smaller).toString());
    }

    @Test
    void theConsoleSetsTheScannersRadiusAndChannelOnlyWhileItIsOpen() throws LuaException {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(7700, 64, 7400);
        level.setBlock(pos, TerrainRegistration.SCANNER.defaultBlockState(), 3);
        IDynamicPeripheral scanner = (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), pos, Direction.NORTH);
        ServerPlayer player = TestGame.player("t5_terrain_console");
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // In the action, field 0 sets the channel and field 1 the radius; without the console
        // open, the scanner keeps its starting channel of 1.
        TurretPlay.send(player, new TerrainNetwork.Action(pos, 0, 77, 0, 0));
        assertArrayEquals(new Object[] {1}, call(scanner, "getChannel"), "no console open, no change");

        // Using the scanner's south face with an empty hand opens the console menu.
        TurretPlay.use(player, ItemStack.EMPTY, pos, Direction.SOUTH);
        assertInstanceOf(TerrainMenu.class, player.containerMenu);
        TurretPlay.send(player, new TerrainNetwork.Action(pos, 1, 40, 0, 0));
        // 40 rounds down to 32, two whole chunks of 16.
        assertArrayEquals(new Object[] {32}, call(scanner, "getRadius"), "rounded down to whole chunks");
        TestGame.tick(1);
        TurretPlay.send(player, new TerrainNetwork.Action(pos, 0, 77, 0, 0));
        assertArrayEquals(new Object[] {77}, call(scanner, "getChannel"));
        player.closeContainer();
        // Closing the menu and removing the player, then the scanner, leaves the shared server as
        // it was.
        TestGame.server().getPlayerList().remove(player);
        level.removeBlock(pos, false);
    }
}
