/*
 * Holds helpers shared by the DS static layers: a ResourceNotFound result for handle objects no
 * dispatcher accepts, an in-memory ListIterator, and a configuration holder for blob search.
 */
package std.datasource;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import std.BinaryFunction;
import std.Result;

public class DSStatic00PublicDeclarations {
	DSStatic00PublicDeclarations() {
	}

	static <T> Result<T, DSErr> unsupportedInstance(Object object) {
		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a supported handle: " + object));
	}

	/**
	 * List iterator is a simple iterator for collections which are already in memory.
	 */
	public static class ListIterator<T> implements Iterator<T> {

		protected List<T> mList;
		/**
		 * -1 places the cursor before the first element, so getCurrent fails with NoData until the
		 * first move(1) lands on index 0.
		 */
		protected int mIndex = -1;
		private boolean mDestroyed;

		public ListIterator(List<T> list) {
			mList = list;
		}

		@Override
		public Result<Long, DSErr> getSizeHint() {
			if (mDestroyed) {
				return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
			}

			return handleRequest(() -> (long) mList.size());
		}

		@Override
		public Result<T, DSErr> getCurrent() {
			if (mDestroyed) {
				return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
			}

			if (mIndex < 0 || mIndex >= mList.size()) {
				return Result.err(new DSErr(DSErr.DSErrType.NoData, "index out of bounds " + mIndex + File.separator + mList.size()));
			}

			return handleRequest(() -> mList.get(mIndex));
		}

		@Override
		public Result<Long, DSErr> move(long count) {
			if (mDestroyed) {
				return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
			}

			if (count == 0) {
				return Result.ok(0L);
			}

			if (mList.size() == 0) {
				return Result.ok(0L);
			}

			int oldIndex = mIndex;
			mIndex += count;
			// The index is clamped to the list, and the method returns the distance actually
			// travelled. With three elements, move(1) from index 2 stays at 2 and returns 0, which
			// callers read as the end.
			mIndex = Math.max(0, Math.min(mIndex, mList.size() - 1));
			return Result.ok(Math.abs((long) oldIndex - mIndex));
		}

		private <R> Result<R, DSErr> handleRequest(Callable<R> callback) {
			try {
				R result = callback.call();
				return Result.ok(result);
			} catch (Exception e) {
				return Result.err(DS.mapDSErr(e, "request failed"));
			}
		}

		@Override
		public Result<Iterator<T>, DSErr> revalidate() {
			if (mDestroyed) {
				return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
			}

			// This iterator becomes unusable, and the replacement starts again before the first
			// element of the same list object.
			mDestroyed = true;
			return Result.ok(new ListIterator<T>(mList));
		}
	}

	public static class BlobSearchConfig {
		/**
		 * Public mutable fields; the defaults are an unbounded job queue and 100 results.
		 */
		public int MAX_JOBS_IN_QUEUE = Integer.MAX_VALUE;
		public int MAX_RESULTS = 100;
		public BinaryFunction<Integer, DTO, DTO> scoreFunction;

		public BlobSearchConfig(BinaryFunction<Integer, DTO, DTO> scoreFunction) {
			this.scoreFunction = scoreFunction;
		}
	}
}
