/*
 * Provides Vanir armor pieces on diamond material that never lose durability and show the stack's
 * stored energy instead. The constructor gives each slot a fixed capacity, which getEnergyCapacity
 * exposes. The bar and the tooltip both read the stack's IEnergyStorage capability and show
 * nothing when it is absent.
 */
package com.welbelix.sgjourney_mobs.items;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public final class VanirArmorItem extends ArmorItem {
    public static final int HELMET_CAPACITY = 16_000_000;
    public static final int CHESTPLATE_CAPACITY = 32_000_000;
    public static final int LEGGINGS_CAPACITY = 24_000_000;
    public static final int BOOTS_CAPACITY = 16_000_000;

    private final int energyCapacity;

    public VanirArmorItem(ArmorItem.Type type) {
        // Repairs are disabled because durability is never consumed.
        super(ArmorMaterials.DIAMOND, type, new Properties().stacksTo(1).setNoRepair());
        this.energyCapacity = switch (type) {
            case HELMET -> HELMET_CAPACITY;
            case CHESTPLATE -> CHESTPLATE_CAPACITY;
            case LEGGINGS -> LEGGINGS_CAPACITY;
            case BOOTS -> BOOTS_CAPACITY;
            // Any armor type other than the four listed gets no capacity.
            default -> 0;
        };
    }

    public int getEnergyCapacity() {
        return energyCapacity;
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
        // Returning 0 means no incoming damage ever costs durability.
        return 0;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // A missing capability or a capacity of zero gives an empty bar and avoids dividing by
        // zero.
        if (energy == null || energy.getMaxEnergyStored() <= 0) {
            return 0;
        }
        double ratio = (double) energy.getEnergyStored() / (double) energy.getMaxEnergyStored();
        // Scales the fill to the 13-pixel bar, clamped to full. For example, 8,000,000 of
        // 16,000,000 gives 6.5, which rounds to 7.
        return (int) Math.round(13.0D * Math.max(0.0D, Math.min(1.0D, ratio)));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x3CFE9A;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (energy != null) {
            tooltipComponents.add(Component.literal("Energy: " + formatEnergy(energy.getEnergyStored()) + " / " + formatEnergy(energy.getMaxEnergyStored()))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    private static String formatEnergy(int energy) {
        // For example, 32,000,000 shows as "32.00 MFE", 1,500 as "1.50 kFE" and 999 as "999 FE".
        // The decimal separator follows the default locale.
        if (energy >= 1_000_000) {
            return String.format("%.2f MFE", energy / 1_000_000.0D);
        }
        if (energy >= 1000) {
            return String.format("%.2f kFE", energy / 1000.0D);
        }
        return energy + " FE";
    }
}
