/*
 * Runs queries against data source handles and drains their result iterators. The query overloads
 * either collect every DTO into a list or hand a DSQuery iterator to a caller-supplied body. They
 * open a transaction when given a DataSource and dispatch on handle type when given a DSHandle.
 * WhenError lists the error types to tolerate. DrainingIterator uses it to turn a data-source
 * Iterator into a java.util.Iterator whose first fatal error drain returns in place of the
 * consumer's result.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.List;

import std.Collections;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

class DSStatic01Query extends DSStatic00PublicDeclarations {
	public static Result<List<DTO>, DSErr> query(DataSourceTransaction h, DSQuery.Query query) {
		return query(h, query, query1 -> {
			List<DTO> finalEntries = new ArrayList<>();
			while (true) {

				Result<Long, DSErr> moveRes = query1.move(1);
				// A failed move ends the query with its error.
				if (!moveRes.isOk()) {
					return Result.castErr(moveRes);
				}
				// A move of zero means the iterator could not advance, as with a ListIterator
				// already on its last element, so the list is complete.
				if (moveRes.get() <= 0) {
					break;
				}

				Result<DTO, DSErr> getCurRes = query1.getCurrent();
				if (!getCurRes.isOk()) {
					return Result.castErr(getCurRes);
				}

				finalEntries.add(getCurRes.get());
			}

			return Result.ok(finalEntries);
		});
	}

	public static Result<List<DTO>, DSErr> query(DataSource ds, DSQuery.Query query) {
		// Collecting into a list uses IsolationLevel.Default, whereas the body-taking overloads
		// below use None.
		return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, transaction -> {
			return query(transaction, query);
		});
	}

	public static Result<List<DTO>, DSErr> query(DSHandle dsHandle, DSQuery.Query query) {
		if (dsHandle instanceof DataSourceTransaction) {
			return query((DataSourceTransaction) dsHandle, query);
		} else if (dsHandle instanceof DataSource) {
			return query((DataSource) dsHandle, query);
		} else if (dsHandle instanceof DataSourcePool) {
			// Only a DTId filter directive can route a pool query. The query runs on the one data
			// source whose id equals the directive's data source id, and an id that no source
			// matches yields an empty list. A filter without such a directive is not supported.
			for (DSQuery.FilterDirective directiveKeyValue : query.getFilter().getDirectives()) {
				// search for data sourceid => query only there
				if (directiveKeyValue.getType().equals(DTId.class)) {
					String id = ((Id) directiveKeyValue.getValue()).getDataSourceId();
					for (DataSource dataSource : ((DataSourcePool) dsHandle).getDataSources()) {
						if (dataSource.getId().equals(id)) {
							return query(dataSource, query);
						}
					}

					return Result.ok(new ArrayList<>());
				}
			}

			return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
		}

		// Any other handle type is rejected by throwing instead of returning an error.
		throw new Panic("Not implemented");
	}

	public static <T> Result<T, DSErr> query(DataSource ds, DataSource.IsolationLevel level, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> body) {
		return DS.executeTransaction(ds, level, dsTransaction -> dsTransaction.getAbstraction(DSQuery.class).flatMap(dsQuery -> {
			return dsQuery.withEntries(query, body);
		}));
	}

	public static <T> Result<T, DSErr> query(DataSourceTransaction handle, DataSource.IsolationLevel level, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> body) {
		// When the transaction cannot provide DSQuery, that error is returned and body never runs.
		return handle.getAbstraction(DSQuery.class).flatMap(dsQuery -> dsQuery.withEntries(query, body));
	}

	public static <T> Result<T, DSErr> query(DataSourceTransaction handle, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> body) {
		return query(handle, DataSource.IsolationLevel.None, query, body);
	}

	public static <T> Result<T, DSErr> query(DataSource ds, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> body) {
		return query(ds, DataSource.IsolationLevel.None, query, body);
	}

	public static class WhenError {
		private final DSErr.DSErrType[] mIgnoreErrs;

		private WhenError(DSErr.DSErrType[] ignoreErrs) {
			mIgnoreErrs = ignoreErrs;
		}

		/**
		 * The given types are tolerated; fail() passes none, so every error type fails, while
		 * keepRunning() passes all of them.
		 */
		public static WhenError ignore(DSErr.DSErrType... types) {
			return new WhenError(types);
		}

		public static WhenError keepRunning() {
			return ignore(DSErr.DSErrType.values());
		}

		public static WhenError fail() {
			return ignore();
		}

		public boolean needToFail(DSErr.DSErrType type) {
			// True when type is absent from the ignored types.
			return Collections.indexOf(mIgnoreErrs, type) == -1;
		}
	}

	static class DrainingIterator<T, Src> implements java.util.Iterator<T>, Iterable<T> {
		private final Iterator<Src> mIt;
		private final Function<Result<T, DSErr>, Src> mConverterFunction;
		private WhenError mWhenError;
		private DSErr mFirstErr;
		private DSErr mLastErr;
		private T mNext;

		DrainingIterator(WhenError whenError, Iterator<Src> it, Function<Result<T, DSErr>, Src> converterFunction) {
			mIt = it;
			mConverterFunction = converterFunction;
			mWhenError = whenError;
			// The first element is fetched here, so hasNext is already valid right after
			// construction.
			drainUntilNext();
		}

		private void noteErr(DSErr err) {

			// drain reports only mFirstErr; later fatal errors just overwrite mLastErr.
			if (mFirstErr == null) {
				mFirstErr = err;
			} else {
				mLastErr = err;
			}

		}

		/**
		 * Hands the iterator to the consumer. An error the WhenError does not ignore ends the
		 * iteration early; it is returned in place of the consumer's result, so the cut-off list
		 * does not pass as complete.
		 */
		static <R, V, S> Result<R, DSErr> drain(Function<Result<R, DSErr>, Iterable<V>> consumer, DrainingIterator<V, S> it) {
			Result<R, DSErr> res = consumer.apply(it);
			return it.mFirstErr == null ? res : Result.err(it.mFirstErr);
		}

		@Override
		public boolean hasNext() {
			// null marks exhaustion, so a converter that succeeds with null also ends the
			// iteration.
			return mNext != null;
		}

		@Override
		public T next() {
			T next = mNext;
			if (next == null) {
				throw new IllegalStateException("no element is available");
			}
			drainUntilNext();

			return next;
		}

		private void drainUntilNext() {
			while (true) {
				// move comes before getCurrent. On an empty ListIterator, move returns 0 and
				// getCurrent then fails with NoData, which ends the loop; at the last element
				// getCurrent succeeds but the zero move ends it.
				Result<Long, DSErr> moveRes = mIt.move(1L);
				if (moveRes.isOk()) {
					Result<Src, DSErr> getCurRes = mIt.getCurrent();
					if (getCurRes.isOk()) {
						if (moveRes.get() == 1) {
							Result<T, DSErr> codecRes = mConverterFunction.apply(getCurRes.get());
							if (codecRes.isOk()) {
								mNext = codecRes.get();
								break;
							} else {
								//no data ends the iteration
								if (codecRes.getErr().getType() == DSErr.DSErrType.NoData) {
									mNext = null;
									break;
								}

								if (mWhenError.needToFail(codecRes.getErr().getType())) {
									noteErr(codecRes.getErr());
									mNext = null;
									break;
								}
								// A tolerated conversion error skips this element, and the loop
								// moves on to the next one.
								mNext = null;
							}
						} else {
							//no more data
							mNext = null;
							break;
						}
					} else {
						if (getCurRes.getErr().getType() == DSErr.DSErrType.NoData) {
							mNext = null;
							break;
						}

						// A tolerated read error, like a tolerated move error below, leaves mNext
						// unset and moves again.
						if (mWhenError.needToFail(getCurRes.getErr().getType())) {
							noteErr(getCurRes.getErr());
							mNext = null;
							break;
						}
					}
				} else {
					if (mWhenError.needToFail(moveRes.getErr().getType())) {
						noteErr(moveRes.getErr());
						mNext = null;
						break;
					}
				}

			}
		}

		@Override
		public java.util.Iterator<T> iterator() {
			// Returns itself, so the Iterable can be traversed only once.
			return this;
		}
	}
}
