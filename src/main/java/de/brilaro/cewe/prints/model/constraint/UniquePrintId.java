/*
 * A predicate on a print list that holds when every id is present and distinct. An empty list
 * passes.
 */
package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.PropertyList;

import java.util.Set;
import java.util.TreeSet;

public class UniquePrintId implements Predicate<Object, PropertyList<Print>> {

    @Override
    public boolean apply(PropertiesContext context, Object lastUsedSettings, PropertyList<Print> prints) {
        try {
            // TreeSet.add returns false for an id it has already seen. For ids 3, 7, 3 the check
            // stops at the third print and returns false. A null id makes TreeSet throw
            // NullPointerException, and so does a null list.
            Set<Long> prints_id = new TreeSet<>();

            for (Print p : prints) {
                if (!prints_id.add(p.id().get())) {
                    return false;
                }
            }

            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    public String toString(){
        return "unique and non-null print-id";
    }
}
