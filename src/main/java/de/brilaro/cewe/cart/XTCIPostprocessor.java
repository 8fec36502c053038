package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;

/**
 * Adjusts an order declaration of a project type before it is sent (e.g. adds the addresses of
 * postcards).
 */
public interface XTCIPostprocessor {
    /**
     * @return true if the declaration was changed
     */
    boolean modifyDeclaration(XTCIService service, CWWorkspace workspace, OrderDeclarationRequest request) throws Exception;
}
