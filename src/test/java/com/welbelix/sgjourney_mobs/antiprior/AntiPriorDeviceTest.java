/*
 * Tests the reach and on/off gating of the anti-Prior field. A device is placed at base, and
 * AntiPriorField.suppresses is asked about entities of chosen types at chosen distances, both
 * while the device is on and after it is toggled and broken.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The anti-Prior device suppresses Ori powers within 32 blocks while enabled. */
class AntiPriorDeviceTest {
    private final ServerLevel level = TestGame.overworld();

    /**
     * Creates an entity of the given type centred on the block's x and z and adds it to the level
     * so that the field query can find it. The caller discards it when done.
     */
    private Entity spawn(EntityType<?> type, BlockPos pos) {
        Entity entity = type.create(level);
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void enabledDeviceSuppressesNearbyOriOnly() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("tomin", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(AntiPriorRegistration.ITEM.get()), base.below());
        assertTrue(level.getBlockState(base).getValue(AntiPriorBlock.ENABLED));

        // near is 20 blocks away, inside 32. far is offset (20, 0, 30), about 36 blocks, so
        // outside. doci is 10 blocks away. The system lord stands only 2 blocks away and is still
        // not suppressed, which shows that entity type decides, not distance alone.
        Entity near = spawn(ModEntities.ORI_PRIOR.get(), base.east(20));
        Entity far = spawn(ModEntities.ORI_PRIOR.get(), base.east(20).south(30));
        Entity doci = spawn(ModEntities.ORI_DOCI.get(), base.west(10));
        Entity jaffa = spawn(ModEntities.SYSTEM_LORD.get(), base.east(2));
        assertTrue(AntiPriorField.suppresses(near));
        assertTrue(AntiPriorField.suppresses(doci));
        assertFalse(AntiPriorField.suppresses(far));
        assertFalse(AntiPriorField.suppresses(jaffa));

        // Using the device switches it off; so does breaking it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The first use turns the field off and the second turns it back on, so using the device
        // toggles it rather than only disabling it.
        BlockPlay.use(player, base);
        assertFalse(AntiPriorField.suppresses(near));
        BlockPlay.use(player, base);
        assertTrue(AntiPriorField.suppresses(near));
        BlockPlay.breakBlock(player, base);
        assertFalse(AntiPriorField.suppresses(near));
        // The spawned entities are discarded because the overworld is shared with the other tests.
        for (Entity e : new Entity[] {near, far, doci, jaffa}) {
            e.discard();
        }
    }
}
