package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Err;
import std.datasource.abstractions.dao.Id;

/**
 * Encapsulates a result which was yielded by checking a CEWE Photoworld Project for inconsistencies. The result does
 * contain a type of what was wrong, the group affected by this specific result and also the count of the occurrences.
 */
@Deprecated
public class CWPrjCheckResult implements CWProjectScrubResult.IProjectScrubResultData {

	/**
	 * Specifies of which type this account of the CEWE Photoworld Project did contain an inconsistency.
	 */
	public enum ProjectCheckResultType {
		/**
		 * Indicates an error case where a multi-media-file could not be found.
		 */
		CRITICAL_FILE_NOT_FOUND,
		/**
		 * Indicates a problem while trying to access a multi-media-file.
		 */
		CRITICAL_FILE_ACCESS_DENIED,
		/**
		 * Indicates a broken multi-media-file albeit it was found, e.g. a broken JPEG.
		 */
		CRITICAL_BROKEN_ADDRESS,
		/**
		 * Indicates an error case when the project could not be loaded from the project path.
		 */
		CRITICAL_CANNOT_LOAD_PROJECT,
		/**
		 * Indicates an error case where a group could not be found under the given group-id or the whole constraint
		 * between groups was violated.
		 */
		CRITICAL_BROKEN_PROJECT,
		/**
		 * Indicates an error case where a rendering transformation matrix couldn't be inversed.
		 */
		CRITICAL_BROKEN_MATRIX,
		/**
		 * Indicates an error case where the project seems to have zero pages.
		 */
		CRITICAL_EMPTY_PROJECT,
		/**
		 * Counted as critical by isCritical, like every type not listed there as a warning.
		 */
		CRITICAL_INACCESSIBLE,
		/**
		 * Indicates an empty page in an otherwise non-empty project.
		 */
		CRITICAL_EMPTY_PAGE,
		/**
		 * Indicates a low resolution warning image
		 */
		WARNING_LOW_RESOLUTION,
		/**
		 * Indicates an empty page in a purely empty project.
		 */
		WARNING_EMPTY_PAGE,
		/**
		 * Indicates that the current placeholder does not contain a photo.
		 */
		WARNING_EMPTY_PLACEHOLDER,
		/**
		 * Indicates a problem with overly large images or unreasonable complex images (e.g. pngs or svg with
		 * unnecessary large dimensions)
		 */
		CRITICAL_IMAGE_TOO_LARGE,
		/**
		 * Counted as critical by isCritical. New constants default to critical unless they are
		 * added to the warning cases in that switch.
		 */
		CRITICAL_EMOJI_ERROR

	}

	/**
	 * The type alone decides criticality; the count and ids do not affect it.
	 */
	private final ProjectCheckResultType mType;
	/**
	 * Not validated, so zero or negative values are stored as given.
	 */
	private final int mCountOfOccurrences;
	private final GroupId mGrpIdOfFirstOccurrence;
	private final String mIdOfFirstOccurrence;
	private final Throwable mException;

	/**
	 * Both lists stay null until their setters are called, and a setter passed null resets its
	 * field to null, so callers must handle null.
	 */
	private List<Id> mMissingFiles;
	private Map<Id, Err> mIdsWithErrors;

	/**
	 * @param type shall encapsulate the type to attribute this check result to.
	 */
	public CWPrjCheckResult(ProjectCheckResultType type) {
		// A single occurrence with no exception, group-id or media-id.
		this(type, 1, null, null, null);
	}

	/**
	 * @param type                shall encapsulate the type to attribute this check result to.
	 * @param countOfOccurrences, the number of times this specific case was detected. Shall be equal or greater than
	 *                            one. Any number less than one would make no sense.
	 */
	public CWPrjCheckResult(ProjectCheckResultType type, int countOfOccurrences) {
		this(type, countOfOccurrences, null, null, null);
	}

	/**
	 * @param type                    shall encapsulate the type to attribute this check result to.
	 * @param countOfOccurrences      the number of times this specific case was detected.
	 * @param occurrenceException     shall specify the occurrence exception of the first time this kind of exception
	 *                                would've occurred. Can be {@code null}.
	 * @param grpIdOfFirstOccurrence shall specify the group-id where this kind of error occurred for the first time.
	 *                                Can be {@code null}.
	 */
	public CWPrjCheckResult(ProjectCheckResultType type, int countOfOccurrences, Throwable occurrenceException,
							GroupId grpIdOfFirstOccurrence) {
		// Only one of group-id and media-id can be set through these overloads; the five-argument
		// constructor allows both.
		this(type, countOfOccurrences, occurrenceException, grpIdOfFirstOccurrence, null);
	}

	/**
	 * @param type                shall encapsulate the type to attribute this check result to.
	 * @param countOfOccurrences  the number of times this specific case was detected.
	 * @param occurrenceException shall specify the occurrence exception of the first time this kind of exception
	 *                            would've occurred. Can be {@code null}.
	 * @param idOfFirstOccurrence shall specify the media-id where this kind of error occurred for the first time. Can
	 *                            be {@code null}.
	 */
	public CWPrjCheckResult(ProjectCheckResultType type, int countOfOccurrences, Throwable occurrenceException,
							final String idOfFirstOccurrence) {
		this(type, countOfOccurrences, occurrenceException, null, idOfFirstOccurrence);
	}

	/**
	 * @param type                    shall encapsulate the type to attribute this check result to.
	 * @param countOfOccurrences      the number of times this specific case was detected.
	 * @param occurrenceException     shall specify the occurrence exception of the first time this kind of exception
	 *                                would've occurred. Can be {@code null}.
	 * @param grpIdOfFirstOccurrence shall specify the group-id where this kind of error occurred for the first time.
	 *                                Can be {@code null}.
	 * @param idOfFirstOccurrence     shall specify the media-id where this kind of error occurred for the first time.
	 *                                Can be {@code null}.
	 */
	public CWPrjCheckResult(ProjectCheckResultType type, final int countOfOccurrences,
							Throwable occurrenceException, final GroupId grpIdOfFirstOccurrence,
							final String idOfFirstOccurrence) {
		mType = type;
		mCountOfOccurrences = countOfOccurrences;
		mGrpIdOfFirstOccurrence = grpIdOfFirstOccurrence;
		mIdOfFirstOccurrence = idOfFirstOccurrence;
		mException = occurrenceException;
	}

	/**
	 * Returns the group-id where this type of inconsistency was first detected or {@code null} if no group-id is related
	 * to this kind of problem.
	 */
	public GroupId getGroupIdOfFirstOccurrence() {
		return mGrpIdOfFirstOccurrence;
	}

	public void setMissingFiles(List<Id> missingFiles){
		if (missingFiles != null)
			mMissingFiles = new ArrayList<Id>(missingFiles);
		else
			mMissingFiles = null;
	}

	public List<Id> getMissingFiles(){
		// Returns the internal list itself, so changes made by the caller alter this result.
		return mMissingFiles;
	}

	public void setIdsWithErrors(Map<Id, Err> idsWithErrors) {
		if (idsWithErrors != null)
			mIdsWithErrors = new HashMap<Id, Err>(idsWithErrors);
		else
			mIdsWithErrors = null;
	}

	public Map<Id, Err> getIdsWithErrors() {
		// Returns the internal map itself, which may be null.
		return mIdsWithErrors;
	}

	/**
	 * Returns the media-id where this type of inconsistency was first detected or {@code null} if no media-id is
	 * related to this kind of problem.
	 */
	public String getIdOfFirstOccurrence() {
		return mIdOfFirstOccurrence;
	}

	/**
	 * Returns the throwable related to this kind of problem or {@code null} if no throwable was yielded.
	 */
	public Throwable getExceptionOfFirstOccurrence() {
		return mException;
	}

	/**
	 * Returns whether the result at hand is to be interpreted as a critical error or not.
	 */
	@Override
	public boolean isCritical() {
		// Only the three WARNING_ types are non-critical. Every other constant, including any
		// added later, is critical by default.
		switch (mType) {
			case WARNING_LOW_RESOLUTION:
			case WARNING_EMPTY_PAGE:
			case WARNING_EMPTY_PLACEHOLDER:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Returns the encapsulated type of this check result.
	 */
	public ProjectCheckResultType getType() {
		return mType;
	}

	/**
	 * Returns the amount of times this type of inconsistency occurred.
	 */
	public int getCountOfOccurrences() {
		return mCountOfOccurrences;
	}

	@Override
	public String toString() {
		// Leaves out the exception, missing files and error map.
		return "CWPrjCheckResult [mType=" + mType + ", mGrpIdOfFirstOccurrence=" + mGrpIdOfFirstOccurrence
				+ ", " + "mIdOfFirstOccurrence=" + mIdOfFirstOccurrence + ", mCountOfOccurrences="
				+ mCountOfOccurrences + "]";
	}
}
