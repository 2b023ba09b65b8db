/*
 * Tests the Goa'uld computer block together with ComputerCraft. Opening the block through a
 * player's use gives a GoauldComputer.Menu and a ServerComputer whose API list holds a
 * ComputerDisplay. The tests draw through the display's Lua-facing methods and read back the
 * device's pixels array and revision counter. They also check argument errors and what a reboot
 * resets, and send touch packets for the open menu to see which ones raise a display_touch event.
 * A plain advanced ServerComputer, built directly, shows that other computers get no display API.
 */
package com.welbelix.sgjourney_mobs.computer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Goa'uld computer and its {@code display} Lua API, registered by ComputerBootstrap at the start; screen touches raise display_touch. */
class GoauldComputerTest {
    /**
     * After every test has run, logs out the players that TestGame.player created for this class.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    /**
     * Places the computer block, puts the player 2.5 blocks south of it, uses the block's south
     * face, then closes the menu that opened and returns the block entity.
     */
    private static GoauldComputer.Device openComputer(String name, BlockPos pos) {
        ServerLevel level = TestGame.overworld();
        ServerPlayer player = TestGame.player(name);
        level.setBlock(pos, GoauldComputer.BLOCK.defaultBlockState(), 3);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        TurretPlay.use(player, ItemStack.EMPTY, pos, Direction.SOUTH);
        // Proves that the use reached the block and opened the computer's menu before the test
        // goes on.
        assertInstanceOf(GoauldComputer.Menu.class, player.containerMenu);
        // The test reads the display straight from the device, so the menu is closed again.
        player.closeContainer();
        // The block entity at the placed position is expected to be the computer's Device, since
        // the block was set there just above.
        return (GoauldComputer.Device) level.getBlockEntity(pos);
    }

    /**
     * Picks the first ComputerDisplay among the computer's APIs; orElseThrow fails the test if the
     * computer was given none.
     */
    private static ComputerDisplay display(ServerComputer computer) {
        return computer.getApis().stream().filter(ComputerDisplay.class::isInstance).map(ComputerDisplay.class::cast)
                .findFirst().orElseThrow();
    }

    @Test
    void aLuaProgramDrawsOnTheDisplayThroughTheApiTheFactoryGaveTheComputer() throws LuaException {
        GoauldComputer.Device device = openComputer("t5_computer_user", new BlockPos(6220, 64, 6000));
        ServerComputer computer = device.getServerComputer();
        // The Goa'uld computer's terminal is expected to be 80 columns by 36 rows.
        assertEquals(80, computer.getTerminal().getWidth());
        assertEquals(36, computer.getTerminal().getHeight());
        ComputerDisplay display = display(computer);
        assertArrayEquals(new String[] {"display"}, display.getNames());

        // Switches to display mode before drawing, and present then publishes the frame.
        display.setMode("display");
        // Coordinates are 1-based and the rectangle is x, y, width, height. So (1,1) with size 2x2
        // covers pixels (1..2, 1..2), and pixel (x,y) sits at index (y-1)*256 + (x-1). For (2,2)
        // that is 257, asserted below.
        display.fillRect(1, 1, 2, 2, 0x00FF00);
        // The bottom-right pixel (256,256) maps to index 255*256 + 255 = 65535, which is 256*256 -
        // 1.
        display.setPixel(256, 256, 0xFF0000);
        // The revision is taken before present, so the later check shows that one present raises
        // it by exactly one.
        int drawn = device.revision;
        display.present();
        assertEquals("display", display.getMode());
        assertEquals(0x00FF00, device.pixels[256 + 1]);
        // Index 2 is pixel (3,1), just right of the 2x2 rectangle, so it must still be 0.
        assertEquals(0, device.pixels[2]);
        assertEquals(0xFF0000, device.pixels[256 * 256 - 1]);
        assertEquals(drawn + 1, device.revision);
        // getPixelSize returns the width and height as two Lua values, which is why it comes back
        // as an Object array.
        assertArrayEquals(new Object[] {256, 256}, display.getPixelSize());
    }

    @Test
    void badArgumentsRaiseLuaErrorsRebootClearsAndPlainComputersGetNoDisplay() throws LuaException {
        GoauldComputer.Device device = openComputer("t5_computer_tester", new BlockPos(6240, 64, 6000));
        ComputerDisplay display = display(device.getServerComputer());
        // x = 0 is out of the 1-based range, and the error message says so.
        assertEquals("Pixel coordinates are 1 to 256", assertThrows(LuaException.class, () -> display.setPixel(0, 1, 0)).getMessage());
        // 0x1000000 is one above the largest 24-bit colour, 0xFFFFFF, so it is refused.
        assertThrows(LuaException.class, () -> display.setPixel(1, 1, 0x1000000));
        assertThrows(LuaException.class, () -> display.clearPixels(-1));
        // Starting at x = 2, a width of 256 would reach column 257, past the edge, so this throws.
        // A rectangle ending exactly at 256 would be accepted.
        assertThrows(LuaException.class, () -> display.fillRect(2, 1, 256, 1, 0));
        // A zero-sized rectangle is accepted without an error.
        display.fillRect(1, 1, 0, 0, 0x123456);
        // A mode name other than the accepted ones, here "graphics", raises a Lua error.
        assertThrows(LuaException.class, () -> display.setMode("graphics"));

        // Fills the screen and switches to display mode, so there is state for the reboot to
        // reset.
        display.clearPixels(0xABCDEF);
        display.setMode("display");
        // After the reboot the display is looked up again. Its mode must be back to terminal, and
        // a pixel filled with 0xABCDEF must be 0 again.
        device.getServerComputer().reboot();
        ComputerDisplay rebooted = display(device.getServerComputer());
        assertEquals("terminal", rebooted.getMode());
        assertEquals(0, device.pixels[12345]);

        // A computer built directly with id 999 in the advanced family does not come from the
        // Goa'uld block; turnOn creates its APIs so they can be checked.
        ServerComputer plain = new ServerComputer(TestGame.overworld(), BlockPos.ZERO, ServerComputer.properties(999, ComputerFamily.ADVANCED));
        plain.turnOn();
        assertTrue(plain.getApis().stream().noneMatch(ComputerDisplay.class::isInstance));
    }

    @Test
    void aTouchOnTheOpenScreenRaisesDisplayTouchOnlyForThatMenu() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer player = TestGame.player("t5_computer_toucher");
        BlockPos pos = new BlockPos(6260, 64, 6000);
        level.setBlock(pos, GoauldComputer.BLOCK.defaultBlockState(), 3);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        TurretPlay.use(player, ItemStack.EMPTY, pos, Direction.SOUTH);
        GoauldComputer.Menu menu = assertInstanceOf(GoauldComputer.Menu.class, player.containerMenu);
        ServerComputer computer = menu.getComputer();
        // Drains every event already queued, so the next pullEvent can only return what the touch
        // raised.
        while (computer.pullEvent() != null) { }

        // Touch carries the menu's container id, a 0-based x and y, and a 0-based button. The
        // event adds one to each, so (0, 255, 2) becomes display_touch 1, 256, 3.
        TurretPlay.send(player, new ComputerPackets.Touch(menu.containerId, 0, 255, 2));
        assertArrayEquals(new Object[] {"display_touch", 1, 256, 3}, computer.pullEvent(), "1-based pixel and button");
        // A touch for a container id other than the open menu's is ignored.
        TurretPlay.send(player, new ComputerPackets.Touch(menu.containerId + 1, 5, 5, 0));
        // Button 3 is outside the accepted buttons, so this touch raises no event either.
        TurretPlay.send(player, new ComputerPackets.Touch(menu.containerId, 5, 5, 3));
        assertNull(computer.pullEvent(), "another menu's touch and an unknown button raise nothing");
        player.closeContainer();
    }
}
