/*
 * Queries layout templates through lists of filters, giving counts, ids, templates, sub-categories
 * and photos-per-page combinations. Several queries also have a form that takes a LayoutFilterRef,
 * which loadLayoutFilters returns. Filter carries a single value for a FilterEnum type. FilterOR
 * and FilterBetween pass null as that value and instead hold a set of values or an int range.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import javax.annotation.Nullable;

public interface LayoutProvider {
    /**
     * Handle returned by loadLayoutFilters and passed to the queries that take one. drop() is its
     * only operation.
     */
    interface LayoutFilterRef {
        void drop();
    }
    List<String> getTemplateIdsByFilter(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    Template getTemplateById(String id) throws EntityNotFoundException;

    Template getTemplateById(String id, LayoutFilterRef ref) throws EntityNotFoundException;

    int getTemplateCount(List<Filter> filters) throws EntityNotFoundException;

    List<String> getTemplateIds(List<Filter> filters) throws EntityNotFoundException;

    int getTemplateCountByFilter(List<Filter> filters) throws EntityNotFoundException;

    List<String> getTemplateIdsByFilter(List<Filter> filters) throws EntityNotFoundException;

    List<String> getSubCategories(List<Filter> filters) throws EntityNotFoundException;

    List<String> getSubCategories(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> filters) throws EntityNotFoundException;
    List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> filters, LayoutFilterRef ref) throws EntityNotFoundException;

    List<Template> getTemplates(List<Filter> filters) throws EntityNotFoundException;

    List<Template> getTemplatesByFilter(List<Filter> filters) throws EntityNotFoundException;

    LayoutFilterRef loadLayoutFilters();

    LayoutFilterRef loadLayoutFilters(String... names);

    /**
     * layouts may be null for the given name.
     */
    void setLayouts(String name, @Nullable LayoutRefs.ILayouts layouts);
    
    List<Template> getTemplatesByFilter(List<Filter> filters, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;
    
    List<Template> getTemplates(List<Filter> filters, LayoutFilterRef layoutFilterRef) throws EntityNotFoundException;

    public class FilterOR extends Filter {
        String[] values;

        public FilterOR(FilterEnum type, List<String> value) {
            // The base value is null, so getValue() on a FilterOR returns null; read getValues()
            // instead.
            super(type, null);
            // The list is copied into a new array, so later changes to the list do not change this
            // filter.
            this.values = value.toArray(new String[value.size()]);
        }

        public FilterOR(FilterEnum type, String... values) {
            super(type, null);
            // The varargs array is stored as given, so a caller who passes an array and then
            // changes it changes this filter too.
            this.values = values;
        }

        public String[] getValues() {
            return this.values;
        }
    }

    public class FilterBetween extends Filter {
        int min;
        int max;

        public FilterBetween(FilterEnum type, int min, int max) {
            // Neither constructor checks that min is at most max.
            super(type, null);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return this.min;
        }

        public int getMax() {
            return this.max;
        }
    }

    /**
     * value is null for FilterOR and FilterBetween, so code that reads getValue() must allow for
     * null.
     */
    public class Filter {
        private final FilterEnum type;
        private final String value;

        public Filter(FilterEnum type, String value) {
            this.type = type;
            this.value = value;
        }

        public FilterEnum getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }
    }
}
