package de.brilaro.android.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Utility class for view groups
 */
public class UtilViewgroup {
    /**
     * Iterates through all childs recursively to be able to find some specific views
     */
    public static interface Visitor {
        /**
         * If this should return false, the recursion stops immediately
         *
         * @param v The view which is currently visited
         * @return If this should return false, the recursion stops immediately
         */
        public boolean visit(View v);
    }

    /**
     * Visit every sub view of the given view. The given view itself is also visited.
     *
     * @param v       The base view
     * @param visitor The visitor implementation
     */
    public static void visitAll(View v, final Visitor visitor) {
        // The visitor is wrapped so that a false result anywhere unwinds the whole recursion, not
        // just the current subtree.
        Visitor vis = new Visitor() {

            @Override
            public boolean visit(View v) {
                if (!visitor.visit(v))
                    return false;

                if (v instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) v;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        if (!visit(parent.getChildAt(i)))
                            return false;
                    }

                }
                return true;
            }
        };

        // The root is visited before its children (pre-order) and children in index order.
        vis.visit(v);
    }
}
