/*
 * Plain value holder for one design, built by the provider from query rows or by callers before an
 * insert.
 */
package de.brilaro.cewe.resources.provider.designsprovider.impl;

import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;

import std.datasource.abstractions.dao.Path;

public class DesignDefinitionImpl implements DesignsProvider.DesignDefinition {
	String                designId;
	int                   supportedProduct;
	Path                  designPath;
	int                   designElementId;

	public DesignDefinitionImpl(String subdir, String designId, int supportedProduct, int designElementId) {
		this.designId = designId;
		this.supportedProduct = supportedProduct;
		// Only the subdirectory varies, inside a path that starts at designs; the provider writes
		// the last segment of this path back as the subdir column.
		designPath = Path.create("designs", subdir);
		this.designElementId = designElementId;
	}

	@Override
	public String getDesignId() {
		return designId;
	}

	@Override
	public Path getDesignPath() {
		return designPath;
	}

	@Override
	public int getSupportedProduct() {
		return supportedProduct;
	}

	@Override
	public int getDesignElementId() {
		return designElementId;
	}
}
