/*
 * Extends the view-building contract with navigation between choices, a clone, and the Product
 * behind the state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;

import java.util.List;

public interface ISelectionState extends IViewStartConfigurator {
    List<ISelectionState> getChoices(final ViewContext viewContext);
    ISelectionState nextChoice();
    ISelectionState prevChoice();
    ISelectionState clone();
    Product getProduct();
}
