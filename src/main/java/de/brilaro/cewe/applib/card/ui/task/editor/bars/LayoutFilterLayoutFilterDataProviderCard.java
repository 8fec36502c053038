/*
 * Card variant of the layout filter data provider. Its construction and createBaseFilter both
 * defer to the base class, so its filter list is exactly the base one.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.resources.LayoutProvider;

import java.util.List;

public class LayoutFilterLayoutFilterDataProviderCard extends LayoutFilterLayoutFilterDataProviderBase
{
    final String FILTER_VERTICAL = "Hochformat";
    final String FILTER_HORIZONTAL = "Querformat";


    public LayoutFilterLayoutFilterDataProviderCard(BarControllerCard barController)
    {
        super(barController);
    }


    @Override
    public List<LayoutProvider.Filter> createBaseFilter()
    {
        return super.createBaseFilter();
    }

}
