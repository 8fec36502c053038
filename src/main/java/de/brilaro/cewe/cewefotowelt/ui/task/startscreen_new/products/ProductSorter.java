/*
 * Orders enum constants by a resource string array chosen by the current season. The result is
 * cached in the instance, so later calls return the same list whatever their arguments.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.core.utils.Season;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductSorter<T extends Enum<T>>  {

    private List<T> sSortedProducts = null;

    @NonNull
    public List<T> getSortedProducts(ViewContext ctx, int summer_id, int winter_id, T[] Values) {
        if (sSortedProducts != null) {
            return sSortedProducts;
        }
        String[] order = null;
        //davon ausgehen, dass eh nur 2 Saisons gibt
        if (Season.getCurrentSeason() != Season.SUMMER) {
            order = ctx.getContext().getResources().getStringArray(winter_id);
        } else {
            order = ctx.getContext().getResources().getStringArray(summer_id);
        }
        List<T> values = new ArrayList<>(Arrays.asList(Values));

        List<T> ordered = new ArrayList<>();
        // Names must match constant names exactly. An unknown name is skipped, and a name listed
        // twice adds its constant twice.
        for (String name : order) {
            for (T item : values) {
                if (name.equals(item.name())) {
                    ordered.add(item);
                }
            }
        }
        // Constants missing from the array keep their declaration order at the end; contains stops
        // them being added again.
        for (T item : values) {
            if (!ordered.contains(item)) {
                ordered.add(item);
            }
        }
        sSortedProducts=ordered;
        return sSortedProducts;
    }
}
