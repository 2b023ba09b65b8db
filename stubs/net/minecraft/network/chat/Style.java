// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Keeps the formats (colour and decorations) and the click event; nothing renders them here.
public record Style(List<ChatFormatting> formats, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(List.of(), null);

    public Style applyFormats(ChatFormatting... add) {
        List<ChatFormatting> merged = new ArrayList<>(formats);
        merged.addAll(Arrays.asList(add));
        return new Style(List.copyOf(merged), clickEvent);
    }

    public Style withColor(ChatFormatting color) {
        return applyFormats(color);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(formats, event);
    }
}
