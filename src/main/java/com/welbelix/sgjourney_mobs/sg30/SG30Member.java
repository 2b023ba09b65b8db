/*
 * Fixed roster of five team members. Each holds an id, a display name, role text and the combat
 * stats used for its entity attributes. The id is also the base for its registry names, its
 * tooltip key and the asset paths the renderer loads.
 */
package com.welbelix.sgjourney_mobs.sg30;

public enum SG30Member {
    LILY("lily", "Lily, Host of Luna", "SG-30 leader / Tok'ra host", 48, 0.32, 10, 5),
    HILL("colonel_hill", "Colonel Hill", "Commanding officer", 44, 0.30, 8, 6),
    HARRIS("major_harris", "Major Harris", "Tactical specialist", 42, 0.32, 9, 5),
    ALLEN("captain_allen", "Captain Allen", "Communications specialist", 40, 0.30, 7, 4),
    HELEN("helen_jacobs", "Dr. Helen Jacobs", "Linguist and cultural expert", 40, 0.30, 7, 4);

    public final String id;
    public final String displayName;
    public final String role;
    public final double health;
    public final double speed;
    public final double damage;
    public final double armor;

    /**
     * Arguments after the texts are health, movement speed, attack damage and armor, in that
     * order.
     */
    SG30Member(String id, String displayName, String role, double health, double speed, double damage, double armor) {
        this.id = id;
        this.displayName = displayName;
        this.role = role;
        this.health = health;
        this.speed = speed;
        this.damage = damage;
        this.armor = armor;
    }

    /**
     * For HILL this gives "sg30_colonel_hill", the token is "sg30_colonel_hill_token" and the role
     * key ends in ".colonel_hill".
     */
    public String entityId() {
        return "sg30_" + id;
    }

    public String tokenId() {
        return entityId() + "_token";
    }

    public String roleKey() {
        return "tooltip.sgjourney_mobs.sg30." + id;
    }
}
