package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;
import com.welbelix.sgjourney_mobs.t3.T3Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J19: Goa'uld sarcophagus: lid, 200-tick treatment, three-block structure. */
class GoauldSarcophagusTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void lyingInTheOpenSarcophagusHealsFullyThenReleases() {
        BlockPos base = T3Play.area();
        ServerPlayer player = T3Play.player("patient", base.north(2), Direction.SOUTH);
        T3Play.place(player, new ItemStack(ModBlocks.GOAULD_SARCOPHAGUS.get()), base.below());
        GoauldSarcophagusBlockEntity sarcophagus = assertInstanceOf(GoauldSarcophagusBlockEntity.class, level.getBlockEntity(base));
        // Facing the player's look (south): middle and head parts follow to the south.
        assertTrue(level.getBlockState(base.south()).is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get()));
        assertTrue(level.getBlockState(base.south(2)).is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get()));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        T3Play.use(player, base.south(2));
        assertTrue(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        // Sneaking closes an open lid; a plain use opens it again.
        player.setShiftKeyDown(true);
        T3Play.use(player, base);
        assertFalse(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        player.setShiftKeyDown(false);
        T3Play.use(player, base);

        // Using the open sarcophagus lays the player in it and shuts the lid.
        player.setHealth(4.0F);
        T3Play.use(player, base);
        assertTrue(sarcophagus.isTreating());
        assertFalse(level.getBlockState(base.south()).getValue(GoauldSarcophagusPartBlock.OPEN));
        ServerPlayer other = T3Play.player("queue", base.north(2), Direction.SOUTH);
        T3Play.use(other, base);
        assertTrue(other.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("in_use")));

        T3Play.tickOverworld(100);
        assertTrue(sarcophagus.isTreating());
        assertEquals(base.south().getX() + 0.5, player.getX(), 1.0E-6);
        T3Play.tickOverworld(100);
        assertFalse(sarcophagus.isTreating());
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(level.getBlockState(base).getValue(GoauldSarcophagusBlock.OPEN));
        // Released beside the middle part, on the west (clockwise of south).
        assertEquals(base.south().west().getX() + 0.5, player.getX(), 1.0E-6);

        // Breaking the head takes down all three blocks.
        T3Play.breakBlock(player, base.south(2));
        assertTrue(level.getBlockState(base).isAir());
        assertTrue(level.getBlockState(base.south()).isAir());
    }
}
