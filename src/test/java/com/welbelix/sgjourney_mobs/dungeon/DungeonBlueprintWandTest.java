/*
 * Exercises the dungeon blueprint wand. It covers picking two corners by left and right click,
 * saving the selection through a save packet, pasting a stored blueprint and undoing that paste,
 * and the client-side tablet screen. The send helper points NetworkRegistry at the player, sends
 * the payload, ticks once and returns the chat lines the player got in between. A saved blueprint
 * is then checked against the inspect command's output. Each author gets permission level 2,
 * because saving needs creative mode or operator rights.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.client.screen.DungeonBlueprintWandScreen;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveDungeonBlueprintPacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;
import com.welbelix.sgjourney_mobs.network.ServerboundPlaceDungeonBlueprintPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundUndoDungeonBlueprintPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The blueprint wand selects two corners and saves them as a blueprint the dungeon commands can read; a tablet paste is undone once. */
class DungeonBlueprintWandTest {
    /**
     * Saves the current wand selection under the given id, either refusing or replacing an
     * existing one according to overwrite.
     */
    private static List<String> save(ServerPlayer player, String name, boolean overwrite) {
        return send(player, new ServerboundSaveDungeonBlueprintPacket(name, overwrite));
    }

    /**
     * Counts the messages already received, sends the payload as this player, ticks once, then
     * returns only the new lines.
     */
    private static List<String> send(ServerPlayer player, CustomPacketPayload payload) {
        int before = player.getReceivedMessages().size();
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        PacketDistributor.sendToServer(payload);
        TestGame.tick(1);
        return player.getReceivedMessages().subList(before, player.getReceivedMessages().size()).stream().map(Component::getString).toList();
    }

    @Test
    void wandCornersAreSavedAsABlueprintWithItsMarkers() {
        var level = TestGame.overworld();
        ServerPlayer author = TestGame.player("T4Author");
        // Level 2 gives the author the operator rights that saving requires; the visitor below
        // gets none.
        author.setPermissionLevel(2);
        author.teleportTo(level, 1200.5, 64, 1200.5, 0, 0);
        // The corners span x 1202..1204, y 64..65 and z 1202..1203, so the blueprint size is
        // 3x2x2.
        BlockPos first = new BlockPos(1202, 64, 1202), second = new BlockPos(1204, 65, 1203);
        level.setBlock(first, Blocks.STONE.defaultBlockState(), 3);
        // A connection marker inside the selection, at (1202,65,1202), is what shows up as CN03 in
        // the saved blueprint's markers.
        level.setBlock(first.above(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_connection_marker_03")).defaultBlockState(), 3);
        ItemStack wand = new ItemStack(ModItems.DUNGEON_BLUEPRINT_WAND.get());
        author.setItemInHand(InteractionHand.MAIN_HAND, wand);
        wand.getItem().canAttackBlock(level.getBlockState(first), level, first, author); // left-click: position 1
        author.gameMode.useItemOn(author, level, wand, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(second), Direction.UP, second, false)); // right-click: position 2

        // Ids take the namespace:path form, with lowercase characters.
        List<String> saved = save(author, "sgjourney_mobs:t4/saved_room", false);
        assertEquals("Saved dungeon blueprint: sgjourney_mobs:t4/saved_room", saved.get(0), saved.toString());
        assertTrue(saved.stream().anyMatch(line -> line.startsWith("Size: 3x2x2")), saved.toString());
        assertEquals(List.of("Blueprint sgjourney_mobs:t4/saved_room | size=3x2x2 | markers=CN03"),
                TestGame.command("sgmobs dungeon blueprint inspect sgjourney_mobs:t4/saved_room"));
        // Saving the same id again without overwrite is refused.
        assertEquals(List.of("Structure already exists. Enable overwrite in the save screen to replace it."), save(author, "sgjourney_mobs:t4/saved_room", false));
        // An invalid id is refused even with overwrite on.
        assertEquals(List.of("Invalid structure ID. Use namespace:path/name with lowercase characters."), save(author, "Bad Name!", true));

        ServerPlayer visitor = TestGame.player("T4Visitor");
        // This player has neither creative mode nor a raised permission level, so the save is
        // refused.
        assertEquals(List.of("Creative mode or operator permission is required."), save(visitor, "sgjourney_mobs:t4/other", false));
    }

    @Test
    void aTabletPasteKeepsOneUndoThatRestoresTheBlocksUnderIt() {
        var level = TestGame.overworld();
        ServerPlayer author = TestGame.player("T4Paster");
        author.setPermissionLevel(2);
        author.teleportTo(level, 1300.5, 64, 1300.5, 0, 0);
        author.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DUNGEON_BLUEPRINT_WAND.get()));
        BlockPos origin = new BlockPos(1300, 64, 1300);
        // Gravel inside the area the paste will cover; the paste turns it to stone, and the undo
        // must bring the gravel back.
        level.setBlock(origin.offset(0, 0, 6), Blocks.GRAVEL.defaultBlockState(), 3);

        List<String> placed = send(author, new ServerboundPlaceDungeonBlueprintPacket("sgjourney_mobs:dungeon_director/example/start", origin, 0, 0, false));
        assertEquals("Placed blueprint: sgjourney_mobs:dungeon_director/example/start", placed.get(0), placed.toString());
        assertTrue(level.getBlockState(origin.offset(0, 0, 6)).is(Blocks.STONE));
        // The paste puts a marker block with code CN01 at origin + (6,1,3).
        assertTrue(level.getBlockState(origin.offset(6, 1, 3)).getBlock() instanceof DungeonMarkerBlock marker && marker.markerCode().equals("CN01"));

        // The undo packet is a single shared payload with no fields.
        assertEquals(List.of("Undid the last blueprint paste."), send(author, ServerboundUndoDungeonBlueprintPacket.INSTANCE));
        assertTrue(level.getBlockState(origin.offset(0, 0, 6)).is(Blocks.GRAVEL));
        // The marker position was air before the paste, so undo leaves it air again.
        assertTrue(level.getBlockState(origin.offset(6, 1, 3)).isAir());
        // Only one paste is kept for undo; a second undo finds nothing.
        assertEquals(List.of("There is no tablet paste to undo."), send(author, ServerboundUndoDungeonBlueprintPacket.INSTANCE));
    }

    @Test
    void theBrowseListStillShowsItsFoldersAfterAWindowResize() {
        var level = TestGame.overworld();
        ServerPlayer author = TestGame.player("T4Browser");
        author.setPermissionLevel(2);
        author.teleportTo(level, 1400.5, 64, 1400.5, 0, 0);
        ItemStack wand = new ItemStack(ModItems.DUNGEON_BLUEPRINT_WAND.get());
        author.setItemInHand(InteractionHand.MAIN_HAND, wand);
        BlockPos floor = new BlockPos(1402, 63, 1400);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The test reads the client's open screen, so it needs the client instance.
        Minecraft minecraft = Minecraft.getInstance();
        try {
            author.setShiftKeyDown(true); // sneak-use opens the tablet; no selection yet, so it opens on Browse & Place
            author.gameMode.useItemOn(author, level, wand, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
            var tablet = assertInstanceOf(DungeonBlueprintWandScreen.class, minecraft.screen);
            // Widens the window by 40 pixels. Screen.resize runs the screen's init again, which
            // rebuilds its widgets.
            tablet.resize(minecraft, tablet.width + 40, tablet.height);
            // Looks for a visible button whose label contains "[ example/ ]" among the rebuilt
            // widgets.
            assertTrue(tablet.children().stream().anyMatch(w -> w instanceof Button b && b.visible
                    && b.getMessage().getString().contains("[ example/ ]")), "the dungeon_director folder lists its example/ subfolder");
        } finally {
            // Clears the sneak flag and closes the tablet even when an assertion fails, so later
            // tests start without it.
            author.setShiftKeyDown(false);
            minecraft.setScreen(null);
        }
    }
}
