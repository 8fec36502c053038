/*
 * Debug helpers that walk a View tree depth-first. printView renders the tree as indented text,
 * logs it, prints it to standard out and returns it. eachViewWithResult searches the tree with a
 * predicate and returns the ViewGroup that directly holds the first matching child.
 * findGroupWithNullChild uses that search to find a group whose child slot returns null.
 */
package de.brilaro.cewe.cewefotowelt;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.core.lang.Function;

import org.slf4j.LoggerFactory;

public class HierarchyViewDebugger {

    /**
     * Output starts with a newline and holds one "->view:" line per view, indented by two spaces
     * per level: for example the root at 0 spaces, a child at 2 and a grandchild at 4.
     */
    public static String printView(View v) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        printViewInt(v, sb, 0);
        LoggerFactory.getLogger(HierarchyViewDebugger.class).info(sb.toString());
        System.out.println("--");
        System.out.println(sb.toString());
        return sb.toString();
    }

    /**
     * The predicate also prints each child it checks, so the search writes one "ok:" line per
     * visited child.
     */
    public static ViewGroup findGroupWithNullChild(View v) {
        return eachViewWithResult(v, new Function<View, Boolean>() {
            @Override
            public Boolean apply(View view) {
                System.out.println("ok: " + view);
                return view == null;
            }
        });
    }

    /**
     * The root itself is never tested; each child is tested before its own subtree and before its
     * later siblings. The result is the parent of the first match, or null when nothing matches or
     * v is not a ViewGroup.
     */
    public static ViewGroup eachViewWithResult(View v, Function<View, Boolean> fn) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (fn.apply(child)) {
                    return g;

                }
                // Reached only when the child itself did not match; a non-null result from its
                // subtree ends the whole search.
                ViewGroup found = eachViewWithResult(child, fn);
                if (found != null) {
                    return found;
                }
            }

        }


        return null;
    }

    private static void printViewInt(View v, StringBuilder sb, int ident) {
        in(sb, ident);
        sb.append("->");
        sb.append(v);
        sb.append(':');
        sb.append("\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                printViewInt(child, sb, ident + 2);
            }
        }

    }

    /**
     * Appends ident spaces; zero or a negative count appends nothing.
     */
    private static void in(StringBuilder sb, int ident) {
        for (int i = 0; i < ident; i++) {
            sb.append(' ');
        }
    }
}
