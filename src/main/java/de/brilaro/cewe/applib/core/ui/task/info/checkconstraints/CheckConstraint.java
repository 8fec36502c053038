package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints;

import android.text.SpannableStringBuilder;

/**
 * The CheckConstraint class provides a API for checks. This class can be used to validate for example your environmental conditions.
 * 
 */
public interface CheckConstraint {
	/**
	 * The Enum Result. Easy classification of all results
	 */
	public enum CheckResult {
		
		/** The OK. Set when the check was successful*/
		OK,
		
		/** The WARNING: Set when there is something to warn */
		WARNING,
		
		/** Set when a problem occurred */
		PROBLEM,
		
		/** Set when a fatal problem occurred */
		FATAL,
	};
	
	/**
	 * Execute the check and set the CheckResult after validation
	 * @return the CheckResult
	 */
	CheckResult check();
	
	/**
	 * Help to display your checkresult
	 * @return Title;
	 */
	String getTitle();

	
	/**
	 * Help to display your checkresult
	 * @return Description;
	 */
	SpannableStringBuilder getDescription();
}
