/*
 * Listener that the cart's project rows report user actions to; each method receives the project
 * the action was taken on.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

/**
 * What the user can do with a project in the cart.
 */
public interface ProjectActionCallback {
	void onQuantityChange(ModelProject project, int quantity);

	void onOrderRemove(ModelProject project);

	void onOrderEdit(ModelProject project);

	void onAddRecipient(ModelProject project);

	void onProjectDuplicate(ModelProject project);
}
