/*
 * Builds the Brigadier "events" command subtree with four branches: list, schedule,
 * schedule_payload and complete. Each branch looks up the GalaxyDirector for the source's level
 * and works through it. The two schedule branches share scheduleEvent and differ only in whether a
 * payload word is supplied. scheduleEvent checks type, priority, faction, world and payload in
 * that order, then schedules at the current game time plus the delay. Executors return 1 on
 * success and 0 after reporting a failure to the source.
 */
package com.welbelix.sgjourney_mobs.commands;

import com.welbelix.sgjourney_mobs.galaxy.AtmosphericPayload;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class GalaxyEventCommands {

    private GalaxyEventCommands() {
    }

    /**
     * The plain "schedule" branch passes an empty payload, so it reaches the same code path as
     * schedule_payload. word() arguments take a single unquoted token, so ids and payloads cannot
     * contain spaces. longArg(0L) rejects negative delays at parse time, so a scheduled trigger is
     * never earlier than the game time at scheduling.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("events")

                // events list
                .then(Commands.literal("list")
                        .executes(context -> listEvents(context.getSource())))

                // events schedule <type> <priority> <faction> <world> <delayTicks>
                .then(Commands.literal("schedule")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("priority", StringArgumentType.word())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .then(Commands.argument("world", StringArgumentType.word())
                                                        .then(Commands.argument("delayTicks", LongArgumentType.longArg(0L))
                                                                .executes(context -> scheduleEvent(
                                                                        context.getSource(),
                                                                        StringArgumentType.getString(context, "type"),
                                                                        StringArgumentType.getString(context, "priority"),
                                                                        StringArgumentType.getString(context, "faction"),
                                                                        StringArgumentType.getString(context, "world"),
                                                                        LongArgumentType.getLong(context, "delayTicks"),
                                                                        ""
                                                                ))))))))

                // events schedule_payload <type> <priority> <faction> <world> <delayTicks> <payload>
                .then(Commands.literal("schedule_payload")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("priority", StringArgumentType.word())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .then(Commands.argument("world", StringArgumentType.word())
                                                        .then(Commands.argument("delayTicks", LongArgumentType.longArg(0L))
                                                                .then(Commands.argument("payload", StringArgumentType.word())
                                                                        .executes(context -> scheduleEvent(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "type"),
                                                                                StringArgumentType.getString(context, "priority"),
                                                                                StringArgumentType.getString(context, "faction"),
                                                                                StringArgumentType.getString(context, "world"),
                                                                                LongArgumentType.getLong(context, "delayTicks"),
                                                                                StringArgumentType.getString(context, "payload"))))))))))

                // events complete <eventId>
                .then(Commands.literal("complete")
                        .then(Commands.argument("eventId", StringArgumentType.word())
                                .executes(context -> completeEvent(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "eventId")))));
    }

    /**
     * The header is sent in every case, followed by either the empty notice or one line per event,
     * and both outcomes return 1. Passing false to sendSuccess keeps these lines from being
     * broadcast to other operators.
     */
    private static int listEvents(CommandSourceStack source) {
        GalaxyDirector director = GalaxyDirector.get(source.getLevel());

        source.sendSuccess(() -> Component.literal("=== Galaxy Events ==="), false);

        if (director.allEvents().isEmpty()) {
            source.sendSuccess(() -> Component.literal("No events scheduled."), false);
            return 1;
        }

        // Game time is read once before the loop, so every listed event's remaining count uses the
        // same reference tick.
        long currentGameTime = source.getLevel().getGameTime();

        for (GalaxyEventState event : director.allEvents()) {
            // Overdue events show 0 rather than a negative number. For example, trigger 1200 at
            // game time 1500 gives 0, and at game time 1000 it gives 200.
            long ticksRemaining = Math.max(0L, event.triggerGameTime() - currentGameTime);

            source.sendSuccess(() -> Component.literal(
                    "- " + event.id()
                            + " | type=" + event.type()
                            + " | priority=" + event.priority()
                            + " | faction=" + event.factionId()
                            + " | world=" + event.worldId()
                            + " | payload=" + displayPayload(event.payload())
                            + " | trigger=" + event.triggerGameTime()
                            + " | remaining=" + ticksRemaining
                            + " | completed=" + event.completed()
            ), false);
        }

        return 1;
    }

    /**
     * Validation runs in order: type, priority, faction, world, then payload. The first failure
     * sends a message and returns 0, so nothing reaches the director unless every check passes.
     */
    private static int scheduleEvent(
            CommandSourceStack source,
            String typeName,
            String priorityName,
            String factionId,
            String worldId,
            long delayTicks,
            String payloadName) {

        final GalaxyEventType type;
        try {
            // Input is upper-cased with Locale.ROOT so that "atmospheric" matches the ATMOSPHERIC
            // constant whatever the server's default locale is. valueOf throws
            // IllegalArgumentException for names it does not know.
            type = GalaxyEventType.valueOf(typeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Unknown event type: " + typeName));
            return 0;
        }

        final GalaxyEventPriority priority;
        try {
            priority = GalaxyEventPriority.valueOf(priorityName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Unknown event priority: " + priorityName));
            return 0;
        }

        GalaxyDirector director = GalaxyDirector.get(source.getLevel());

        // A null lookup from the director is taken to mean the id does not exist.
        if (director.faction(factionId) == null) {
            source.sendFailure(Component.literal("Unknown faction: " + factionId));
            return 0;
        }

        if (director.world(worldId) == null) {
            source.sendFailure(Component.literal("Unknown world: " + worldId));
            return 0;
        }

        // A null payload is turned into an empty string, so the director never receives null from
        // this path.
        String normalizedPayload = payloadName == null ? "" : payloadName;

        // Only ATMOSPHERIC events have their payload upper-cased and checked. Other types store
        // the payload exactly as typed, and a blank payload is accepted for every type.
        if (type == GalaxyEventType.ATMOSPHERIC && !normalizedPayload.isBlank()) {
            normalizedPayload = normalizedPayload.toUpperCase(Locale.ROOT);

            try {
                // The returned constant is discarded; the call only tests membership, and the
                // stored value is the upper-cased string.
                AtmosphericPayload.valueOf(normalizedPayload);
            } catch (IllegalArgumentException exception) {
                // The error repeats the user's original spelling and appends the full list of
                // valid payload names.
                source.sendFailure(Component.literal(
                        "Unknown atmospheric payload: " + payloadName
                                + "\nValid payloads: " + validAtmosphericPayloads()
                ));
                return 0;
            }
        }

        // Worked example: at game time 24000 with a delay of 600, the trigger is 24600.
        long triggerGameTime = source.getLevel().getGameTime() + delayTicks;

        GalaxyEventState event = director.scheduleEvent(
                type,
                priority,
                factionId,
                worldId,
                triggerGameTime,
                normalizedPayload
        );

        // The confirmation reads back the fields the director stored, apart from the delay, which
        // comes from the command input. Passing true broadcasts the confirmation to operators.
        source.sendSuccess(() -> Component.literal(
                "Scheduled galaxy event:"
                        + "\nID: " + event.id()
                        + "\nType: " + event.type()
                        + "\nPriority: " + event.priority()
                        + "\nFaction: " + event.factionId()
                        + "\nWorld: " + event.worldId()
                        + "\nPayload: " + displayPayload(event.payload())
                        + "\nDelay: " + delayTicks + " ticks"
                        + "\nTrigger game time: " + event.triggerGameTime()
        ), true);

        return 1;
    }

    /**
     * The director's boolean is the only signal here, so any false result is reported as an
     * unknown event id.
     */
    private static int completeEvent(CommandSourceStack source, String eventId) {
        GalaxyDirector director = GalaxyDirector.get(source.getLevel());

        boolean completed = director.completeEvent(eventId);

        if (!completed) {
            source.sendFailure(Component.literal("Unknown event: " + eventId));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Completed event: " + eventId), true);

        return 1;
    }

    /**
     * Both null and blank payloads are shown as NONE, which keeps list output and scheduling
     * confirmations consistent.
     */
    private static String displayPayload(String payload) {
        if (payload == null || payload.isBlank()) {
            return "NONE";
        }

        return payload;
    }

    /**
     * Joins the payload constant names in declaration order with ", " between them. The separator
     * is added only from the second name onward, so there is no leading or trailing comma.
     */
    private static String validAtmosphericPayloads() {
        StringBuilder result = new StringBuilder();

        for (AtmosphericPayload payload : AtmosphericPayload.values()) {
            if (!result.isEmpty()) {
                result.append(", ");
            }

            result.append(payload.name());
        }

        return result.toString();
    }
}
