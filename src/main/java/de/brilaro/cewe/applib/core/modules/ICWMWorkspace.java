/*
 * Three getters: the general project workspace, the workspace for a given project type, and the
 * shopping cart.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.shoppingcart.Cart;

/**
 * The workspace module as the cart and the resource tools see it: the projects and the cart.
 */
public interface ICWMWorkspace {
	CWWorkspace getWorkspace();

	CWWorkspace getProjectManagerByType(PhotoworldProjectType pwType);

	Cart getCart();
}
