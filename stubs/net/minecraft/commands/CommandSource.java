// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
