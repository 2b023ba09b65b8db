// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;
    private final CommandResultCallback callback;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissionLevel, textName, displayName, server, entity, false, CommandResultCallback.EMPTY);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                               Component displayName, MinecraftServer server, Entity entity, boolean silent,
                               CommandResultCallback callback) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.callback = callback;
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, silent, callback);
    }

    /**
     * The position is kept as it is. In the game, switching to a different level scales x and z by
     * the ratio of the two dimensions' coordinate scales, and passing the same level returns this
     * stack.
     */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, silent, callback);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, silent, callback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, true, callback);
    }

    public CommandSourceStack withCallback(CommandResultCallback callback) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, silent, callback);
    }

    public CommandResultCallback callback() {
        return callback;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * allowLogging is ignored and the source is never asked whether it accepts success messages.
     * The game checks that first, and when allowLogging is true it also relays the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent) source.sendSystemMessage(message.get());
    }

    /**
     * The source is not asked whether it accepts failure messages, which the game checks before
     * sending.
     */
    public void sendFailure(Component message) {
        if (!silent) source.sendSystemMessage(Component.literal("").append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
