/*
 * Maps a tool location through a rotation in quarter-turn steps, with the inside variants folded
 * to their outer side.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

/**
 * Defines the location of tool-section relative to the area
 */
public enum OutsideToolLocation {
    LEFT, TOP, RIGHT, BOTTOM, RIGHT_INSIDE, BOTTOM_INSIDE;



    public OutsideToolLocation rotate(float rotation) {
        rotation %= 360;
        while (rotation < 0) {
            rotation += 360;
        }

        OutsideToolLocation locRelIfZero = this == RIGHT_INSIDE ? RIGHT : this == BOTTOM_INSIDE ? BOTTOM : this;

        int relIdxStart = locRelIfZero.ordinal();
        int relIdxInc;
        // Rounds to the nearest quarter turn; for example, TOP rotated by -90 normalizes to 270
        // and steps 3, giving LEFT.
        if (rotation <= 45 || rotation > 315) {
            relIdxInc = 0;
        } else if (rotation <= 135) {
            relIdxInc = 1;
        } else if (rotation <= 225) {
            relIdxInc = 2;
        } else {
            relIdxInc = 3;
        }

        int nextIdx = (relIdxStart + relIdxInc) % 4;
        return values()[nextIdx];
    }

    public OutsideToolLocation convertToOutside() {
        if (ordinal() >= 4) {
            // RIGHT_INSIDE maps to RIGHT and BOTTOM_INSIDE to BOTTOM.
            return values()[2 + (ordinal() % 4)];
        } else {
            return values()[ordinal()];
        }
    }
}
