/*
 * Packs the arguments of a blob write into a Function so that the write can run later inside a
 * data-source transaction. apply passes every stored value, in the same order, to
 * ImplArticleProvider.writeBlobsInTransaction and returns its result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public final class InsertBlobsFunction implements Function
{
	private final Path pricelistPath;
	private final PricelistResponse pricelistResponse;
	private final Path orderingDetailsPath;
	private final OrderingDetailsResponse orderingDetailsResponse;
	private final Path blobPath;
	private final ImplArticleProvider.XtciParameters parameters;

	public InsertBlobsFunction(Path pricelistPath,
	                           PricelistResponse pricelistResponse,
	                           Path orderingDetailsPath,
	                           OrderingDetailsResponse orderingDetailsResponse,
	                           Path blobPath,
	                           ImplArticleProvider.XtciParameters parameters)
	{
		this.pricelistPath = pricelistPath;
		this.pricelistResponse = pricelistResponse;
		this.orderingDetailsPath = orderingDetailsPath;
		this.orderingDetailsResponse = orderingDetailsResponse;
		this.blobPath = blobPath;
		this.parameters = parameters;
	}

	@Override
	public final Object apply(Object transaction)
	{
		// The Function signature delivers the transaction as an Object, so it is cast to
		// DataSourceTransaction here; any other argument type fails with a ClassCastException.
		return ImplArticleProvider.writeBlobsInTransaction(this.pricelistPath,
				this.pricelistResponse,
				this.orderingDetailsPath,
				this.orderingDetailsResponse,
				this.blobPath,
				this.parameters,
				(DataSourceTransaction) transaction);
	}
}
