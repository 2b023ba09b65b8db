/*
 * Starts the test game with one player and checks by id that each listed wayfarer block, item,
 * block entity type and menu is in the built-in registries. It also counts the wayfarer sounds and
 * checks that the player's connection has the group_transit channel.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The wayfarer blocks, items, block entities, menus, sounds and payload register at start. */
class WayfarerRegistrationTest {
    /**
     * Clears gates after the test, as the other gate tests do.
     */
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Wayfarer.MODID, path);
    }

    @Test
    void startRegistersTheWayfarerContent() {
        // A player is made so that the network channel can be checked on its connection.
        var player = TestGame.player("t1_registration");
        for (String block : List.of("wayfarer_gate", "milky_way_gate", "pegasus_gate", "universe_gate", "gate_frame_part",
                "gate_iris_part", "gate_train_portal", "asgard_dhd", "milky_way_dhd", "pegasus_dhd", "puddle_jumper_dhd",
                "basic_generator"))
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
        for (String item : List.of("wayfarer_gate", "milky_way_gate", "pegasus_gate", "universe_gate", "asgard_dhd",
                "milky_way_dhd", "pegasus_dhd", "puddle_jumper_dhd", "basic_generator", "aesir_variant_crystal",
                "milky_way_variant_crystal", "pegasus_variant_crystal", "universe_variant_crystal"))
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        // The gate and DHD blocks share these few block entity types, so only three ids are
        // checked.
        for (String type : List.of("wayfarer_gate", "standalone_dhd", "basic_generator"))
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id(type)), type);
        for (String menu : List.of("dhd_components", "standalone_dhd", "basic_generator"))
            assertTrue(BuiltInRegistries.MENU.containsKey(id(menu)), menu);
        // An exact count of every sound event in the wayfarer namespace, so adding or removing a
        // sound changes this number.
        assertEquals(37, BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(key -> key.getNamespace().equals("wayfarer")).count());
        assertTrue(NetworkRegistry.hasChannel(player.connection, ResourceLocation.fromNamespaceAndPath("wayfarer", "group_transit")));
    }
}
