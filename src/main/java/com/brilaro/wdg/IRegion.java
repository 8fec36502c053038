package com.brilaro.wdg;

/**
 * Region holding a clip area.
 */
public interface IRegion {

    enum Op {
        /**
         * Each constant carries a distinct code, so these codes map back to a unique Op.
         */
        DIFFERENCE(0), INTERSECT(1), UNION(2), XOR(3), REVERSE_DIFFERENCE(4), REPLACE(5);

        int mOrdinalValue;

        Op(int ordinalValue) {

            mOrdinalValue = ordinalValue;
        }

        public int getOrdinalValue() {
            return mOrdinalValue;
        }
    }
}
