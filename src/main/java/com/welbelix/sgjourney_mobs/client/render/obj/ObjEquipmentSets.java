/*
 * Fixed ObjEquipmentSet constants, each pairing a lowercase string id with armor definitions from
 * ObjEquipmentDefinitions. Every set here has an empty weapon list.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.List;

/**
 * Registry of pre-built armor sets for the OBJ equipment system.
 * Each set groups armor pieces and weapons.
 */
public class ObjEquipmentSets {

    /**
     * The only set here that covers all four armor slots: helmet, chestplate, leggings and boots.
     */
    public static final ObjEquipmentSet KULL = new ObjEquipmentSet(
            "kull",
            List.of(ObjEquipmentDefinitions.KULL_HELMET, ObjEquipmentDefinitions.KULL_CHESTPLATE,
                    ObjEquipmentDefinitions.KULL_LEGGINGS, ObjEquipmentDefinitions.KULL_BOOTS),
            List.of());

    /**
     * Has no helmet, so the head stays uncovered while the other three pieces are present.
     */
    public static final ObjEquipmentSet NECRO = new ObjEquipmentSet(
            "necro",
            List.of(ObjEquipmentDefinitions.NECRO_CHESTPLATE, ObjEquipmentDefinitions.NECRO_LEGGINGS,
                    ObjEquipmentDefinitions.NECRO_BOOTS),
            List.of());

    /**
     * This set and the four after it each carry a single helmet piece and nothing else. List.of
     * makes every piece list immutable, so a set's contents cannot change at runtime.
     */
    public static final ObjEquipmentSet BIRD_GUARD = new ObjEquipmentSet(
            "bird_guard",
            List.of(ObjEquipmentDefinitions.BIRD_HELMET),
            List.of());

    public static final ObjEquipmentSet DOG_GUARD = new ObjEquipmentSet(
            "dog_guard",
            List.of(ObjEquipmentDefinitions.DOG_HELMET),
            List.of());

    public static final ObjEquipmentSet SERPENT_GUARD_ALT = new ObjEquipmentSet(
            "serpent_guard_alt",
            List.of(ObjEquipmentDefinitions.SERPENT_HELMET_ALT),
            List.of());

    public static final ObjEquipmentSet RA = new ObjEquipmentSet(
            "ra",
            List.of(ObjEquipmentDefinitions.RA_HELMET),
            List.of());

    public static final ObjEquipmentSet SERPENT_GUARD = new ObjEquipmentSet(
            "serpent_guard",
            List.of(ObjEquipmentDefinitions.SERPENT_HELMET),
            List.of());
}
