// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Map<Character, Ingredient> key;
    private final List<String> pattern;

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Map<Character, Ingredient> key, List<String> pattern) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.key = key;
        this.pattern = pattern;
    }

    /**
     * Rows are neither trimmed of blank edges nor checked here: a short row is padded with blanks
     * and a symbol missing from the key becomes an empty slot. Minecraft trims the pattern and
     * rejects rows of unequal width, undefined symbols and unused keys.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        int height = pattern.size();
        int width = height == 0 ? 0 : pattern.getFirst().length();
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = pattern.get(y);
            for (int x = 0; x < width; x++) {
                char c = x < row.length() ? row.charAt(x) : ' ';
                ingredients.set(x + y * width, c == ' ' ? Ingredient.EMPTY : key.getOrDefault(c, Ingredient.EMPTY));
            }
        }
        return new ShapedRecipePattern(width, height, ingredients, Map.copyOf(key), List.copyOf(pattern));
    }

    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() != countNonEmpty()) return false;
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - x - 1 : x) + y * width);
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    private int countNonEmpty() {
        int count = 0;
        for (Ingredient ingredient : ingredients) {
            if (!ingredient.isEmpty()) count++;
        }
        return count;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }

    public Map<Character, Ingredient> key() {
        return key;
    }

    public List<String> pattern() {
        return pattern;
    }
}
