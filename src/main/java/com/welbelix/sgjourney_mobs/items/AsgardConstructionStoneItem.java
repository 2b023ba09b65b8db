/*
 * Keeps construction settings for a handheld item in its custom data component, and opens a
 * settings screen on the client by sending those settings in a packet. Sneak-clicking a block, or
 * using the item in the air, sends the current settings together with an anchor position. A plain
 * click on a block samples that block's state as the building material. Readers fill in defaults
 * for missing keys: stone, size 8, hollow and rotation 0. Writers clamp sizes into 1..48 and
 * rotation into 0..3.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.construction.ConstructionShape;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenConstructionStonePacket;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class AsgardConstructionStoneItem extends Item {
    /**
     * Tag keys inside the custom data. MATERIAL holds the block registry id, and
     * MATERIAL_PROPERTIES holds a compound mapping each property name to its value string.
     */
    private static final String MATERIAL = "ConstructionMaterial";
    private static final String MATERIAL_PROPERTIES = "ConstructionMaterialProperties";
    private static final String SHAPE = "ConstructionShape";
    private static final String SIZE_X = "ConstructionSizeX";
    private static final String SIZE_Y = "ConstructionSizeY";
    private static final String SIZE_Z = "ConstructionSizeZ";
    private static final String HOLLOW = "ConstructionHollow";
    private static final String ROTATION = "ConstructionRotation";

    public AsgardConstructionStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            open(serverPlayer, stack, context.getClickedPos().relative(context.getClickedFace()));
            return InteractionResult.SUCCESS;
        }
        BlockState sampled = context.getLevel().getBlockState(context.getClickedPos());
        // Rejects air and also any block with no item form, so the sampled material always has an
        // item.
        if (sampled.isAir() || sampled.getBlock().asItem() == Items.AIR) {
            serverPlayer.displayClientMessage(Component.translatable("message.sgjourney_mobs.construction.invalid_material")
                .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        setSampledState(stack, sampled);
        serverPlayer.displayClientMessage(Component.translatable("message.sgjourney_mobs.construction.sampled",
            sampled.getBlock().getName()).withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            BlockPos anchor = player.blockPosition().relative(player.getDirection(), 4);
            open(serverPlayer, stack, anchor);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Only the material's block id is sent, not its property values.
     */
    private static void open(ServerPlayer player, ItemStack stack, BlockPos anchor) {
        Settings settings = settings(stack);
        PacketDistributor.sendToPlayer(player, new ClientboundOpenConstructionStonePacket(anchor,
            settings.shape().serializedName(), settings.sizeX(), settings.sizeY(), settings.sizeZ(),
            settings.hollow(), settings.rotation(),
            BuiltInRegistries.BLOCK.getKey(settings.material().getBlock()).toString()));
    }

    /**
     * Leaves the sampled material untouched. Rotation is wrapped with floorMod, so -1 becomes 3
     * and 5 becomes 1.
     */
    public static void saveSettings(ItemStack stack, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                                    boolean hollow, int rotation) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(SHAPE, shape.serializedName());
            tag.putInt(SIZE_X, clamp(sizeX));
            tag.putInt(SIZE_Y, clamp(sizeY));
            tag.putInt(SIZE_Z, clamp(sizeZ));
            tag.putBoolean(HOLLOW, hollow);
            tag.putInt(ROTATION, Math.floorMod(rotation, 4));
        });
    }

    /**
     * Stored sizes are clamped again, so a tag edited out of range still yields 1..48. Hollow is
     * true when its key is absent. A missing rotation reads as 0.
     */
    public static Settings settings(ItemStack stack) {
        CompoundTag tag = data(stack);
        return new Settings(
            sampledState(stack),
            ConstructionShape.byName(tag.getString(SHAPE)),
            tag.contains(SIZE_X) ? clamp(tag.getInt(SIZE_X)) : 8,
            tag.contains(SIZE_Y) ? clamp(tag.getInt(SIZE_Y)) : 8,
            tag.contains(SIZE_Z) ? clamp(tag.getInt(SIZE_Z)) : 8,
            !tag.contains(HOLLOW) || tag.getBoolean(HOLLOW),
            Math.floorMod(tag.getInt(ROTATION), 4));
    }

    /**
     * Falls back to stone when the id cannot be parsed or resolves to air. Property names the
     * block does not define are skipped. A value that cannot be parsed leaves that property at its
     * default.
     */
    public static BlockState sampledState(ItemStack stack) {
        CompoundTag tag = data(stack);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(MATERIAL));
        Block block = id == null ? Blocks.STONE : BuiltInRegistries.BLOCK.get(id);
        if (block == Blocks.AIR) {
            block = Blocks.STONE;
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound(MATERIAL_PROPERTIES);
        for (String name : properties.getAllKeys()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property != null) {
                state = applyProperty(state, property, properties.getString(name));
            }
        }
        return state;
    }

    /**
     * Writes each property value in the string form that applyProperty parses back. The property
     * compound is replaced as a whole, so properties from an earlier sample never linger.
     */
    public static void setSampledState(ItemStack stack, BlockState state) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(MATERIAL, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                putProperty(properties, entry.getKey(), entry.getValue());
            }
            tag.put(MATERIAL_PROPERTIES, properties);
        });
    }

    /**
     * The unchecked cast holds because each value comes from the same property's entry in the
     * state's value map.
     */
    private static <T extends Comparable<T>> void putProperty(CompoundTag tag, Property<T> property, Comparable<?> value) {
        tag.putString(property.getName(), property.getName((T) value));
    }

    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> property, String value) {
        // An unparsable value returns the state unchanged instead of failing.
        return property.getValue(value).<BlockState>map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    @Nullable
    public static ItemStack findHeld(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof AsgardConstructionStoneItem) {
            return player.getMainHandItem();
        }
        return player.getOffhandItem().getItem() instanceof AsgardConstructionStoneItem ? player.getOffhandItem() : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Settings settings = settings(stack);
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.construction.sample",
            settings.material().getBlock().getName()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.construction.open").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.construction.anchor").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(settings.shape().label() + "  " + settings.sizeX() + "×" +
                settings.sizeY() + "×" + settings.sizeZ()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static CompoundTag data(ItemStack stack) {
        // Reads go through a copy, so callers can't change the stack by accident. A missing
        // component yields an empty tag, which is why every reader needs defaults.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static int clamp(int value) {
        // Bounds each size to 1..48, so 0 becomes 1 and 100 becomes 48.
        return Math.max(1, Math.min(48, value));
    }

    /**
     * Snapshot of the decoded settings. Values are already clamped and wrapped when built by
     * settings().
     */
    public record Settings(BlockState material, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                           boolean hollow, int rotation) {
    }
}
