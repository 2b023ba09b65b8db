// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Keeps its key, pressed state and pending clicks; the host presses keys through set and click.
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : matching(key)) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : matching(key)) mapping.setDown(held);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    private static List<KeyMapping> matching(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) found.add(mapping);
        return found;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean value) {
        this.isDown = value;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Orders by raw category and name strings; Minecraft ranks categories by a fixed order and
        // compares translated names.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
