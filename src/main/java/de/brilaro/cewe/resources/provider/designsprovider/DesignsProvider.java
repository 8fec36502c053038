/*
 * Contract for looking up design definitions by article id or by design element id, and for
 * storing a new one; each definition ties a design id and a storage path to one product and one
 * element.
 */
package de.brilaro.cewe.resources.provider.designsprovider;

import de.brilaro.cewe.resources.EntityNotFoundException;

import java.util.List;

import std.datasource.abstractions.dao.Path;

public interface DesignsProvider {
	List<DesignDefinition> getDesignsForArticle(int articleId) throws EntityNotFoundException;

	List<DesignDefinition> getDesignsForDesignElementId(int designElementId) throws EntityNotFoundException;

	void addDesignToDatabase(DesignDefinition designDefinition) throws Exception;

	public interface DesignDefinition {
		String getDesignId();

		Path getDesignPath();

		int getSupportedProduct();

		int getDesignElementId();
	}
}
