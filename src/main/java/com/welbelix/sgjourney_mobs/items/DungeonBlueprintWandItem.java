/*
 * Lets a player in Creative mode or with permission level 2 mark two block corners on the wand and
 * open a client screen for saving or placing a structure template. A left click on a block stores
 * corner 1 from the main hand, a right click on a block stores corner 2, and a shift-right-click
 * on a block or in the air sends a packet with the selection and a sorted list of template names.
 * The corners and their dimension live in the stack's custom data, under three keys shared by
 * setCorner, setSelection and getSelection. Other code reads a held wand through findHeldWand and
 * getSelection.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.network.ClientboundOpenBlueprintWandScreenPacket;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class DungeonBlueprintWandItem extends Item {

    /**
     * Keys in the stack's CUSTOM_DATA tag: each corner is a BlockPos packed with asLong, and the
     * dimension is a resource location string.
     */
    private static final String POS_1 = "BlueprintPos1";
    private static final String POS_2 = "BlueprintPos2";
    private static final String DIMENSION = "BlueprintDimension";

    public DungeonBlueprintWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The stack always renders with the enchantment glint.
        return true;
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // This hook receives no stack, so the wand is read from the main hand. Returning false
        // below refuses the block attack, so the left click only records the corner.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            ItemStack wand = serverPlayer.getMainHandItem();
            if (wand.is(this) && requireAuthorPermission(serverPlayer)) {
                setCorner(wand, POS_1, serverPlayer.level().dimension(), pos);
                serverPlayer.displayClientMessage(Component.literal("Position 1: " + format(pos))
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
        return false;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // A use with no player fails outright. On the client the method does nothing and returns
        // SUCCESS, and the server does the real work.
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (!requireAuthorPermission(serverPlayer)) {
                return InteractionResult.FAIL;
            }

            // Shift is checked before the corner is written, so a shift-click on a block opens the
            // screen and leaves corner 2 unchanged.
            if (player.isShiftKeyDown()) {
                openSaveScreen(serverPlayer, stack);
                return InteractionResult.SUCCESS;
            }

            BlockPos pos = context.getClickedPos();
            setCorner(stack, POS_2, serverPlayer.level().dimension(), pos);
            serverPlayer.displayClientMessage(Component.literal("Position 2: " + format(pos))
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        // A use in the air without shift passes, because corner selection needs a block hit and is
        // handled in onItemUseFirst.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (!requireAuthorPermission(serverPlayer)) {
                return InteractionResultHolder.fail(stack);
            }
            openSaveScreen(serverPlayer, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static boolean requireAuthorPermission(ServerPlayer player) {
        // Any player who fails both checks gets a red action-bar message, and every caller then
        // returns a failure.
        if (player.isCreative() || player.hasPermissions(2)) {
            return true;
        }
        player.displayClientMessage(Component.literal("The Dungeon Blueprint Wand requires Creative mode or operator permission.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    private static void openSaveScreen(ServerPlayer player, ItemStack stack) {
        // If the selection is incomplete or lies in another dimension, both corners fall back to
        // the player's own block position, and the screen opens on a one-block region flagged as
        // incomplete.
        Selection selection = getSelection(stack);
        boolean selectionComplete = selection != null && selection.dimension().equals(player.level().dimension());
        BlockPos first = selectionComplete ? selection.first() : player.blockPosition();
        BlockPos second = selectionComplete ? selection.second() : first;
        // Names are sorted before the limit is applied, so the packet carries at most the first
        // 4096 names in alphabetical order.
        List<String> structures = player.serverLevel().getStructureManager().listTemplates()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .limit(4096)
                .map(ResourceLocation::toString)
                .toList();
        PacketDistributor.sendToPlayer(player,
                new ClientboundOpenBlueprintWandScreenPacket(first, second, selectionComplete, structures),
                new CustomPacketPayload[0]);
    }

    private static void setCorner(ItemStack stack, String key, ResourceKey<Level> dimension, BlockPos pos) {
        // If the stored dimension differs from the current one, both corners are wiped before the
        // new one is written. For example, corner 1 set in the overworld and then corner 2 set in
        // the nether leaves only corner 2, so getSelection returns null until corner 1 is set
        // again there. A stack with no stored dimension skips the wipe.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            String dimensionName = dimension.location().toString();
            String previousDimension = tag.getString(DIMENSION);
            if (!previousDimension.isEmpty() && !previousDimension.equals(dimensionName)) {
                tag.remove(POS_1);
                tag.remove(POS_2);
            }
            tag.putString(DIMENSION, dimensionName);
            tag.putLong(key, pos.asLong());
        });
    }

    /**
     * Writes all three keys at once and skips the dimension check that setCorner applies.
     */
    public static void setSelection(ItemStack stack, ResourceKey<Level> dimension, BlockPos first, BlockPos second) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(DIMENSION, dimension.location().toString());
            tag.putLong(POS_1, first.asLong());
            tag.putLong(POS_2, second.asLong());
        });
    }

    /**
     * Returns null for a non-wand stack, when either corner or the dimension is missing, or when
     * the dimension string does not parse. Only a copy of the tag is read, so the stack is never
     * changed.
     */
    public static @Nullable Selection getSelection(ItemStack stack) {
        if (!(stack.getItem() instanceof DungeonBlueprintWandItem)) {
            return null;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(POS_1) || !tag.contains(POS_2) || tag.getString(DIMENSION).isEmpty()) {
            return null;
        }
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString(DIMENSION));
        if (dimensionId == null) {
            return null;
        }
        return new Selection(
                BlockPos.of(tag.getLong(POS_1)),
                BlockPos.of(tag.getLong(POS_2)),
                ResourceKey.create(Registries.DIMENSION, dimensionId));
    }

    /**
     * When both hands hold a wand, the main hand is returned.
     */
    public static @Nullable ItemStack findHeldWand(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.getItem() instanceof DungeonBlueprintWandItem) {
            return mainHand;
        }
        ItemStack offHand = player.getOffhandItem();
        return offHand.getItem() instanceof DungeonBlueprintWandItem ? offHand : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Left-click: select position 1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right-click: select position 2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Shift-right-click: save or place .nbt").withStyle(ChatFormatting.GOLD));
        // The tooltip shows both corners but not their dimension.
        Selection selection = getSelection(stack);
        if (selection != null) {
            tooltip.add(Component.literal("Selected: " + format(selection.first()) + " to " + format(selection.second()))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private static String format(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    public record Selection(BlockPos first, BlockPos second, ResourceKey<Level> dimension) {
    }
}
