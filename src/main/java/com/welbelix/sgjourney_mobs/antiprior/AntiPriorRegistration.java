/*
 * Declares the device's block, block item and block entity type in deferred registers and attaches
 * them to the mod bus through register, which has to run before those registries are filled. The
 * item and block entity suppliers call DEVICE.get(), so they only work once the block has been
 * registered.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AntiPriorRegistration {
    public static final String MODID = "sgjourney_mobs";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    public static final DeferredBlock<AntiPriorBlock> DEVICE = BLOCKS.register("anti_prior_device",
            () -> new AntiPriorBlock(BlockBehaviour.Properties.of().strength(2.f, 6.f).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.BLOCK)));

    public static final DeferredItem<BlockItem> ITEM = ITEMS.register("anti_prior_device",
            () -> new BlockItem(DEVICE.get(), new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
                    super.appendHoverText(stack, context, lines, flag);
                    // The range line receives RADIUS as its translation argument, so it shows the
                    // same value AntiPriorField tests against.
                    lines.add(Component.translatable("tooltip.sgjourney_mobs.anti_prior_range", AntiPriorField.RADIUS).withStyle(ChatFormatting.AQUA));
                    lines.add(Component.translatable("tooltip.sgjourney_mobs.anti_prior_effect").withStyle(ChatFormatting.GRAY));
                    lines.add(Component.translatable("tooltip.sgjourney_mobs.anti_prior_toggle").withStyle(ChatFormatting.GRAY));
                }
            });

    /**
     * The type is valid only for DEVICE, the block that AntiPriorEntity instances are created for.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AntiPriorEntity>> ENTITY = ENTITIES.register("anti_prior_device",
            () -> BlockEntityType.Builder.of(AntiPriorEntity::new, DEVICE.get()).build(null));

    private AntiPriorRegistration() { }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        // Adds the item only to the functional blocks creative tab; all other tabs pass through
        // unchanged.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) event.accept(ITEM.get());
        });
    }
}
