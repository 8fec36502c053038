/*
 * Deletes entries by Id or by Path through whatever handle the caller holds. The handle-based
 * overloads unwrap delegate handles and dispatch to the concrete overloads. Those obtain the
 * DSIdDelete or DSPathDelete abstraction from a transaction, opening one first when given a
 * DataSource. Path deletion takes a DSHandleLocal, and its dispatch has no pool case.
 */
package std.datasource;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSPathDelete;

class DSStatic03Delete extends DSStatic02Autogen {
	public static Result<None, DSErr> delete(DSHandle handle, Id id) {
		// Unmatched handle types get a ResourceNotFound error from unsupportedInstance rather than
		// an exception.
		return Lang.match(handle,
				Lang.unmatched(o -> unsupportedInstance(handle)),
				Lang.is(DataSourceTransaction.class, dsTransaction -> delete(dsTransaction, id)),
				Lang.is(DelegateDataSourceTransaction.class, dsTransaction -> delete(dsTransaction.getDataSourceTransaction(), id)),
				Lang.is(DataSource.class, dsTransaction -> delete(dsTransaction, id)),
				Lang.is(DelegateDataSource.class, dsTransaction -> delete(dsTransaction.getDataSource(), id)),
				Lang.is(DataSourcePool.class, dsTransaction -> delete(dsTransaction, id)),
				Lang.is(DelegateDataSourcePool.class, dsTransaction -> delete(dsTransaction.getDataSourcePool(), id)));
	}

	public static Result<None, DSErr> delete(DSHandleLocal handle, Path path) {
		return Lang.match(handle,
				Lang.unmatched(o -> unsupportedInstance(handle)),
				Lang.is(DataSourceTransaction.class, dsTransaction -> delete(dsTransaction, path)),
				Lang.is(DelegateDataSourceTransaction.class, dsTransaction -> delete(dsTransaction.getDataSourceTransaction(), path)),
				Lang.is(DataSource.class, dsTransaction -> delete(dsTransaction, path)),
				Lang.is(DelegateDataSource.class, dsTransaction -> delete(dsTransaction.getDataSource(), path)));
	}

	public static Result<None, DSErr> delete(DataSource ds, Id id) {
		// Id deletion opens its transaction with IsolationLevel.None, and path deletion opens its
		// transaction with Default.
		return DS.executeTransaction(ds, DataSource.IsolationLevel.None, dsTransaction -> {
			return dsTransaction.getAbstraction(DSIdDelete.class).flatMap(dsDelete -> dsDelete.delete(id));
		});
	}

	public static Result<None, DSErr> delete(DataSourcePool pool, Id id) {
		// The id is passed to the pool's execute together with a callback that performs the delete
		// on the transaction it receives.
		return pool.execute(id, dsTransaction -> delete(dsTransaction, id));
	}

	public static Result<None, DSErr> delete(DataSourceTransaction dsTransaction, Id id) {
		// If the transaction does not offer DSIdDelete, that error is returned and nothing is
		// deleted.
		return dsTransaction.getAbstraction(DSIdDelete.class).flatMap(dsDelete -> dsDelete.delete(id));
	}

	public static Result<None, DSErr> delete(DataSourceTransaction dsTransaction, Path path) {
		return dsTransaction.getAbstraction(DSPathDelete.class).flatMap(dsDelete -> dsDelete.delete(path));
	}

	public static Result<None, DSErr> delete(DataSource ds, Path path) {
		return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, dsTransaction -> {
			return dsTransaction.getAbstraction(DSPathDelete.class).flatMap(dsDelete -> dsDelete.delete(path));
		});
	}
}
