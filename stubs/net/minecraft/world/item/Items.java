// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    /**
     * Air is a plain Item in this stub, while in Minecraft it is an AirItem tied to the air block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * These three are plain Items with no block in this stub, unlike Minecraft, where each is a
     * BlockItem that places its block.
     */
    public static final Item BOOKSHELF = register("bookshelf", new Item(new Item.Properties()));
    public static final Item CHISELED_RED_SANDSTONE = register("chiseled_red_sandstone", new Item(new Item.Properties()));
    public static final Item CHISELED_SANDSTONE = register("chiseled_sandstone", new Item(new Item.Properties()));
    public static final Item CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Blocks.CHISELED_STONE_BRICKS);
    public static final Item COBBLESTONE = register("cobblestone", Blocks.COBBLESTONE);
    public static final Item GRAVEL = register("gravel", Blocks.GRAVEL);

    private static Item register(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
