/*
 * Checks that starting the test server installs the bundled Camelot dimension: the install marker,
 * the first region file and a stargate marker recording where the gate was put. It then fires the
 * server-started handler again on the same save and requires the dimension to still hold exactly
 * one Stargate, so a repeated start must not place another.
 */
package com.welbelix.sgjourney_mobs.camelot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import org.junit.jupiter.api.Test;

/** The first server start installs the bundled Camelot world and places its Stargate, once. */
class CamelotInstallTest {
    @Test
    void firstStartCopiesTheWorldAndPlacesOneGate() throws Exception {
        var server = TestGame.server();
        Path camelot = server.getWorldPath(LevelResource.ROOT).resolve("dimensions/sgjourney_mobs/camelot");
        assertTrue(Files.isRegularFile(camelot.resolve(".sgjourney_mobs_camelot_installed")));
        assertTrue(Files.isRegularFile(camelot.resolve("region/r.0.0.mca")));
        // The stargate marker is plain text, and only its Position line, 534 72 525, is checked.
        assertTrue(Files.readString(camelot.resolve("sgjourney_mobs_camelot_stargate_installed.marker")).contains("Position: 534 72 525"));

        var key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "camelot"));
        // One gate after the first start, and the same count after the repeat below, is what shows
        // the placement ran only once.
        assertEquals(1, StargateNetwork.get(server).getStargatesInDimension(key).size());
        CamelotServerEvents.onServerStarted(new ServerStartedEvent(server)); // a later start of the same save
        assertEquals(1, StargateNetwork.get(server).getStargatesInDimension(key).size());
    }
}
