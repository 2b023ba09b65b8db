/*
 * Declares an empty public class with no members of its own.
 */
package com.welbelix.sgjourney_mobs.boss;

public class BossEntity {
}
