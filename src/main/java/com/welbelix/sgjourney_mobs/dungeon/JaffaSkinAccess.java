/*
 * Lets other code read and set an integer skin value on implementing objects.
 */
package com.welbelix.sgjourney_mobs.dungeon;

public interface JaffaSkinAccess {
    int sgmobs$getSkin();
    void sgmobs$setSkin(int skin);
}
