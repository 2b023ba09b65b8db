/*
 * Door footprints given as horizontal and vertical offsets from the controller cell at (0, 0),
 * each with an outer box and an inner opening box, all bounds inclusive. The four-argument
 * constructor puts the opening one cell in from every edge and marks the perimeter as frame. The
 * forcefield passes its own opening and no frame. contains joins the box test with
 * isStructureCell, which narrows only the forcefield's cells.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

public enum GoauldDoorSize {
    /**
     * Box -3..3 by -1..5, so the opening is -2..2 by 0..4, which is 5 wide and 5 high.
     */
    LARGE_5X5(-3, 3, -1, 5),
    /**
     * Opening 0..1 by 0..1 is 2 by 2, with the controller at its bottom left.
     */
    TWO_BY_TWO(-1, 2, -1, 2),
    /**
     * Opening 0..0 by 0..1 is 1 wide and 2 high.
     */
    ONE_BY_TWO(-1, 1, -1, 2),
    /**
     * A 3 by 3 box whose only opening cell is the controller at (0, 0).
     */
    ONE_BY_ONE(-1, 1, -1, 1),

    /**
     * Has no frame; only the opening cells and the controller cell belong to the structure.
     */
    FORCEFIELD_3X3(0, 3, -1, 1, 1, 3, -1, 1, false);

    private final int minHorizontal;
    private final int maxHorizontal;
    private final int minVertical;
    private final int maxVertical;
    /**
     * Inclusive opening bounds, set inside the outer box.
     */
    private final int openingMinHorizontal;
    private final int openingMaxHorizontal;
    private final int openingMinVertical;
    private final int openingMaxVertical;
    /**
     * When false, isFrame returns false for every cell.
     */
    private final boolean perimeterIsFrame;

    GoauldDoorSize(
            int minHorizontal,
            int maxHorizontal,
            int minVertical,
            int maxVertical
    ) {
        // Moves each edge one cell inward, so the frame is one cell thick.
        this(
                minHorizontal,
                maxHorizontal,
                minVertical,
                maxVertical,
                minHorizontal + 1,
                maxHorizontal - 1,
                minVertical + 1,
                maxVertical - 1,
                true
        );
    }

    GoauldDoorSize(
            int minHorizontal,
            int maxHorizontal,
            int minVertical,
            int maxVertical,
            int openingMinHorizontal,
            int openingMaxHorizontal,
            int openingMinVertical,
            int openingMaxVertical,
            boolean perimeterIsFrame
    ) {
        this.minHorizontal = minHorizontal;
        this.maxHorizontal = maxHorizontal;
        this.minVertical = minVertical;
        this.maxVertical = maxVertical;
        this.openingMinHorizontal = openingMinHorizontal;
        this.openingMaxHorizontal = openingMaxHorizontal;
        this.openingMinVertical = openingMinVertical;
        this.openingMaxVertical = openingMaxVertical;
        this.perimeterIsFrame = perimeterIsFrame;
    }

    public int minHorizontal() {
        return minHorizontal;
    }

    public int maxHorizontal() {
        return maxHorizontal;
    }

    public int minVertical() {
        return minVertical;
    }

    public int maxVertical() {
        return maxVertical;
    }

    public int openingMinHorizontal() {
        return openingMinHorizontal;
    }

    public int openingMaxHorizontal() {
        return openingMaxHorizontal;
    }

    public int openingMinVertical() {
        return openingMinVertical;
    }

    public int openingMaxVertical() {
        return openingMaxVertical;
    }

    public int openingWidth() {
        // Bounds are inclusive, hence the +1: LARGE_5X5 gives 2 - (-2) + 1 = 5.
        return openingMaxHorizontal() - openingMinHorizontal() + 1;
    }

    public int openingHeight() {
        return openingMaxVertical() - openingMinVertical() + 1;
    }

    public boolean isFrame(int horizontal, int vertical) {
        // Any edge row or column counts, corners included; only the coordinates are compared, not
        // the box bounds.
        return perimeterIsFrame
                && (vertical == minVertical || vertical == maxVertical || horizontal == minHorizontal
                || horizontal == maxHorizontal);
    }

    public boolean contains(int horizontal, int vertical) {
        return horizontal >= minHorizontal && horizontal <= maxHorizontal
                && vertical >= minVertical && vertical <= maxVertical
                && isStructureCell(horizontal, vertical);
    }

    public boolean isStructureCell(int horizontal, int vertical) {
        // Every size except the forcefield fills its whole box.
        if (this != FORCEFIELD_3X3) {
            return true;
        }

        // For the forcefield the field is columns 1..3 by rows -1..1, a 3 by 3 block, so (0, -1)
        // and (0, 1) lie in the box but are not structure cells.
        boolean fieldCell = horizontal >= openingMinHorizontal && horizontal <= openingMaxHorizontal
                && vertical >= openingMinVertical && vertical <= openingMaxVertical;
        boolean controllerCell = horizontal == 0 && vertical == 0;
        return fieldCell || controllerCell;
    }
}
