/*
 * On use, searches for the nearest structure tagged sgjourney:has_stargate and binds its position
 * and dimension into the stack's custom data. The tooltip reads that binding back through
 * destination, which other code can also call. The cooldown starts before the search, so searches
 * that are empty or throw still cost the full wait.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class GoauldStargateLocatorItem extends Item {
    /**
     * The key holds a compound with a "dimension" string and a "position" long.
     */
    private static final String TARGET = "sgmobs_stargate_locator_target";
    private static final int SEARCH_RADIUS = 100;
    /**
     * 20 × 60 = 1200 ticks, which is one minute at 20 ticks per second.
     */
    private static final int SCAN_COOLDOWN = 20 * 60;
    private static final TagKey<Structure> STARGATE_STRUCTURES = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("sgjourney", "has_stargate"));

    public GoauldStargateLocatorItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns null when there is no target compound, when the dimension does not parse, or when
     * the position is not stored as a long.
     */
    public static @Nullable Destination destination(ItemStack stack) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!data.contains(TARGET, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag target = data.getCompound(TARGET);
        ResourceLocation dimension = ResourceLocation.tryParse(target.getString("dimension"));
        if (dimension == null || !target.contains("position", Tag.TAG_LONG)) {
            return null;
        }
        return new Destination(dimension, BlockPos.of(target.getLong("position")));
    }

    private static void saveDestination(ItemStack stack, ServerLevel level, BlockPos pos) {
        // Replaces the whole target compound, so no field from an earlier binding remains.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            CompoundTag target = new CompoundTag();
            target.putString("dimension", level.dimension().location().toString());
            target.putLong("position", pos.asLong());
            data.put(TARGET, target);
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // The client always reports success, and the server decides the real outcome.
            return InteractionResultHolder.success(stack);
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.pass(stack);
        }
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }
        // The cooldown is set before the search, so a search that finds nothing or fails still
        // starts the full wait.
        player.getCooldowns().addCooldown(this, SCAN_COOLDOWN);
        try {
            // Passing false means structures that were already found still count as results.
            BlockPos found = serverLevel.findNearestMapStructure(STARGATE_STRUCTURES, player.blockPosition(),
                    SEARCH_RADIUS, false);
            if (found == null) {
                // When nothing is found, the earlier binding is kept and the stack is left
                // unchanged.
                player.displayClientMessage(Component.translatable("message.sgjourney_mobs.locator.not_found"), false);
                return InteractionResultHolder.consume(stack);
            }
            saveDestination(stack, serverLevel, found);
            // The message gives only X and Z, plus the dimension of the level that was searched.
            player.displayClientMessage(Component.translatable("message.sgjourney_mobs.locator.found",
                    found.getX(), found.getZ(), level.dimension().location().toString()), false);
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    0.7F, 1.3F);
        } catch (Exception error) {
            // Any exception from the search is logged with the dimension and reported to the
            // player, and the use is still consumed.
            SGJourneyMobs.LOGGER.warn("Stargate locator search failed in {}", level.dimension().location(), error);
            player.displayClientMessage(Component.translatable("message.sgjourney_mobs.locator.failed"), false);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        Destination target = destination(stack);
        if (target == null) {
            tooltip.add(Component.translatable("tooltip.sgjourney_mobs.locator.unbound")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.sgjourney_mobs.locator.position",
                    target.position().getX(), target.position().getZ()).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.literal(target.dimension().toString()).withStyle(ChatFormatting.GOLD));
            // When the tooltip has no level, the other-dimension warning is skipped.
            if (context.level() != null
                    && !context.level().dimension().location().equals(target.dimension())) {
                tooltip.add(Component.translatable("tooltip.sgjourney_mobs.locator.other_dimension")
                        .withStyle(ChatFormatting.RED));
            }
        }
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.locator.use").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.locator.cooldown")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    public record Destination(ResourceLocation dimension, BlockPos position) { }
}
