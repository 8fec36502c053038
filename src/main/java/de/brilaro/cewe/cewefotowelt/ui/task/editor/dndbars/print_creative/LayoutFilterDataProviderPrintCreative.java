/*
 * Narrows the layout choices for print-creative projects by adding a square-ratio filter to
 * whatever the base provider already filters on.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;

import java.util.List;

public class LayoutFilterDataProviderPrintCreative extends LayoutFilterLayoutFilterDataProviderBase {


    public LayoutFilterDataProviderPrintCreative(BarControllerPrintCreative barController) {
        super(barController);
    }


    @Override
    public List<LayoutProvider.Filter> createBaseFilter() {
        // The ratio filter is appended to the list the base class returns, so the base filters are
        // kept and "1:1" is added to them.
        List<LayoutProvider.Filter> filter = super.createBaseFilter();
        filter.add(new LayoutProvider.Filter(FilterEnum.Ratio, "1:1"));        
        return filter;
    }
}
