package com.brilaro.wdg;

/**
 * Region holding a clip area.
 */
public interface IRegion {

    enum Op {
        /**
         * XOR and REVERSE_DIFFERENCE both carry code 4 and no constant has 2, so these codes
         * cannot be mapped back to a unique Op.
         */
        DIFFERENCE(0), INTERSECT(1), UNION(3), XOR(4), REVERSE_DIFFERENCE(4), REPLACE(5);

        int mOrdinalValue;

        Op(int ordinalValue) {

            mOrdinalValue = ordinalValue;
        }

        public int getOrdinalValue() {
            return mOrdinalValue;
        }
    }
}
