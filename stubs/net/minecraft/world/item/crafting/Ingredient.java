// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /** The data-pack form: {"item": id}, {"tag": id}, or a list of those. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            if (ingredient.tag() != null) {
                return ops.mergeToMap(ops.emptyMap(), "tag", ops.createString(ingredient.tag().location().toString()));
            }
            List<T> list = ingredient.items().stream().map(item -> ops.mergeToMap(ops.emptyMap(), "item",
                    ops.createString(BuiltInRegistries.ITEM.getKey(item).toString())).getOrThrow()).toList();
            return DataResult.success(list.size() == 1 ? list.getFirst() : ops.createList(list.stream()));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T value) {
            try {
                return DataResult.success(Pair.of(read(ops, value), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Invalid ingredient: " + e.getMessage());
            }
        }

        private <T> Ingredient read(DynamicOps<T> ops, T value) {
            DataResult<Stream<T>> list = ops.getStream(value);
            if (list.isSuccess()) {
                List<Item> items = new ArrayList<>();
                // A list is flattened to its items alone, so a tag entry inside a list is dropped,
                // while Minecraft keeps each tag in a list.
                list.getOrThrow().forEach(entry -> items.addAll(read(ops, entry).items()));
                return of(items.toArray(Item[]::new));
            }
            DataResult<String> tag = ops.get(value, "tag").flatMap(ops::getStringValue);
            if (tag.isSuccess()) return of(TagKey.create(Registries.ITEM, ResourceLocation.parse(tag.getOrThrow())));
            String id = ops.get(value, "item").flatMap(ops::getStringValue).getOrThrow();
            return of(BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id)));
        }
    };
    private final List<Item> items;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return items.length == 0 ? EMPTY : new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return stacks.length == 0 ? EMPTY : new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    public ItemStack[] getItems() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) stacks.add(new ItemStack(item));
        if (tag != null) {
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) stacks.add(new ItemStack(holder.value()));
        }
        return stacks.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        return items.contains(stack.getItem()) || tag != null && stack.is(tag);
    }

    public boolean isEmpty() {
        return items.isEmpty() && tag == null;
    }

    public List<Item> items() {
        return items;
    }

    @Nullable
    public TagKey<Item> tag() {
        return tag;
    }
}
