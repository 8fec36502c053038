package de.brilaro.cewe.project;

import java.util.List;

/**
 * A object containing report information for a project scrub library operation.
 *
 */
@Deprecated
public class CWProjectScrubResult<E>
{
	/**
	 * An optional extra information data object
	 */
	private final E data;
	/**
	 * Indicates if the given {@code data} is to be interpreted as a critical error.
	 */
	private final boolean mIsCritical;

	public CWProjectScrubResult(boolean isCritical, E data)
	{
		mIsCritical = isCritical;
		this.data = data;
	}

	/**
	 * Analyses if the given {@code data} object implements {@link IProjectScrubResultData} and uses this value and the data object for the objects attributes.
	 * Use this constructor only with subclasses of {@link IProjectScrubResultData}
	 * @param data the data object, which has to implement {@link IProjectScrubResultData}
	 */
	public CWProjectScrubResult( E data) {
		this.data = data;
		// The critical flag is taken from the data itself, so a later change to what the data
		// reports does not alter this result.
		if (data instanceof IProjectScrubResultData) {
			mIsCritical = ((IProjectScrubResultData) data).isCritical();
		} else {
			// The data field is assigned before this check, so the exception leaves no object
			// behind for callers to use.
			throw new IllegalStateException("data has to derive from IProjectScrubResultData, otherwise use ProjectScrubResult(boolean isCritical, E data)");
		}
	}

	/**
	 * @return the information data (including data of error); can be null
	 */
	public E getData() {
		return data;
	}

	/**
	 * @return {@code true} if the result is to be interpreted as a critical error; otherwise {@code false}
	 */
	public boolean isCritical() {
		return mIsCritical;
	}

	/**
	 *
	 * @param scrubResults
	 * @return {@code true} if one element of the given list is to be interpreted as critical ({@link #mIsCritical} is {@code true}); else returns {@code false} (namely if all elements in list are not critical or the list is {@code null})
	 */
	public static boolean hasCritical(List<CWProjectScrubResult> scrubResults) {
		// A null list is treated like an empty one and reports no critical element.
		if (scrubResults == null) {
			return false;
		}
		// A null element in the list throws a NullPointerException here.
		for (CWProjectScrubResult scrubResult : scrubResults) {
			if (scrubResult.isCritical()) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * @param scrubResults
	 * @return the first critical element in list; returns {@code null} if no element in list is critical or the list is {@code null}
	 */
	public static <E> CWProjectScrubResult getFirstCritical(List<CWProjectScrubResult<E>> scrubResults) {
		if (scrubResults == null) {
			return null;
		}
		// Stops at the first critical entry, so list order decides which one is returned.
		for (CWProjectScrubResult<E> scrubResult : scrubResults) {
			if (scrubResult.isCritical()) {
				return scrubResult;
			}
		}
		return null;
	}

	@Deprecated
	public interface IProjectScrubResultData {
		/**
		 * Indicates if this data is to be interpreted as a critical error.
		 */
		boolean isCritical();
	}

}
