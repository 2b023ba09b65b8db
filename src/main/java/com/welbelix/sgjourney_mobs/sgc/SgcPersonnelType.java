/*
 * Lists the SGC personnel roles and holds each one's registry id, rarity, combat stats and
 * spawn-egg colours. The id is the root from which entity, token and egg registry names and the
 * tooltip key are built, and SgcRenderer also uses it for texture and layout paths.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.companion.CompanionRarity;

public enum SgcPersonnelType {
    /**
     * Arguments are id, rarity, health, damage, armor, then spawn-egg background and highlight
     * colours as RGB ints.
     */
    WALTER("walter_harriman", CompanionRarity.RARE, 28D, 4D, 1D, 0x526047, 0xC2B8A2),
    SILER("sergeant_siler", CompanionRarity.RARE, 30D, 5D, 1D, 0x28374C, 0xB4A58E),
    SECURITY("sgc_security", CompanionRarity.COMMON, 30D, 6D, 3D, 0x44503B, 0x222A26),
    TECHNICIAN("sgc_technician", CompanionRarity.COMMON, 24D, 3D, 0D, 0x4A5F72, 0xA69B88),
    SCIENTIST("sgc_scientist", CompanionRarity.COMMON, 22D, 3D, 0D, 0xE0E1DF, 0x405268),
    MEDIC("sgc_medic", CompanionRarity.COMMON, 24D, 3D, 0D, 0xE5E3DB, 0x427E7A);

    public final String id;
    public final CompanionRarity rarity;
    public final double health;
    public final double damage;
    public final double armor;
    public final int eggBackground;
    public final int eggHighlight;

    SgcPersonnelType(String id, CompanionRarity rarity, double health, double damage, double armor, int eggBackground, int eggHighlight){
        this.id=id;
        this.rarity=rarity;
        this.health=health;
        this.damage=damage;
        this.armor=armor;
        this.eggBackground=eggBackground;
        this.eggHighlight=eggHighlight;
    }

    public String entityId(){return id;}
    /**
     * For WALTER this gives walter_harriman_token, and eggId below gives
     * walter_harriman_spawn_egg.
     */
    public String tokenId(){return id+"_token";}
    public String eggId(){return id+"_spawn_egg";}
    /**
     * Translation key for the role line that SgcTokenItem appends to its tooltip.
     */
    public String roleKey(){return "tooltip.sgjourney_mobs.sgc."+id;}
}
