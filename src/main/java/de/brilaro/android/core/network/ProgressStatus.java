package de.brilaro.android.core.network;

/**
 *
 * In complex download processes with multiple sub-tasks, you may need a detailed status to specify the overall
 * state as well as the current state of a single download.
 * 
 * This is the responsibility of the @link{ProgressStatus} class, e.g. one may want to display an overall progress 
 * such as "loading items 3/4" and additionally a current item load progress.
 * 
 *
 */
public class ProgressStatus<E> {
	/**
	 * the maximum value for taskProgress
	 */
	public static final int MAX = 1000;
	/**
	 * Lower end of the scale that progress values are mapped onto; progress runs from MIN to MAX.
	 */
	public static final int MIN = 0;
	private String taskMessage;		
	
	/**
	 * the progress of the current task (assuming many tasks)
	 */
	private int taskProgress;
	/**
	 * the progress of all tasks
	 */
	private int totalProgress;
	/**
	 * the last processing object
	 */
	private E processingObject;
	/**
	 * if this is true, then the processing engine should cancel its current progress
	 */
	private boolean cancelProgress;
	/**
	 * Marks the temporary current count, independent of range or limits
	 */
	private int current;
	/**
	 * Marks the temporary maxium count, independent of range or limits
	 */
	private int max;
	
	/**
	 * maps the relative state onto the given range.
	 * @param min
	 * @param max
	 * @param current
	 */
	public void updateTotal(int min, int max, int current){
		this.max=max;
		this.current=current;
		// Maps current linearly onto 0..1000, e.g. min 0, max 4, current 3 gives 750; min equal to
		// max divides by zero in float and the cast yields 0 or Integer.MAX_VALUE, and current
		// outside min..max gives values outside the scale.
		this.totalProgress=(int)(0F+ (float)(current - min)/(max - min) *(MAX-MIN));
	}
	
	/**
	 * Sets only the taskProgress
	 * @param min
	 * @param max
	 * @param current
	 */
	public void updateTask(int min, int max, int current){
		this.max=max;
		this.current=current;
		// Same mapping as updateTotal, but stored as task progress; max and current are
		// overwritten by whichever update ran last.
		this.taskProgress=(int)(0F+ (float)(current - min)/(max - min) *(MAX-MIN));
	}
	
	/**
	 * Copies the progress values from an existing ProgressStatus object
	 * @param o
	 */
	public void set(ProgressStatus<?> o){
		// Only the two scaled progress values are copied, not message, processing object, cancel
		// flag, current or max.
		taskProgress=o.taskProgress;
		totalProgress=o.totalProgress;
	}
	
	/**
	 * Sets both, totalProgress and taskProgress
	 * @param min
	 * @param max
	 * @param current
	 */
	public void update(int min, int max, int current){
		updateTotal(min, max, current);
		// Task progress mirrors total progress, so both bars show the same value.
		taskProgress=totalProgress;			
	}
	
	/**
	 * @return the taskMessage
	 */
	public String getTaskMessage() {
		return taskMessage;
	}



	/**
	 * @param taskMessage the taskMessage to set
	 */
	public void setTaskMessage(String taskMessage) {
		this.taskMessage = taskMessage;
	}



	/**
	 * @return the taskProgress
	 */
	public int getTaskProgress() {
		return taskProgress;
	}
	
	/**
	 * @return the totalProgress
	 */
	public int getTotalProgress() {
		return totalProgress;
	}

	/**
	 * @return the processingObject
	 */
	public E getProcessingObject() {
		return processingObject;
	}

	/**
	 * @param processingObject the processingObject to set
	 */
	public void setProcessingObject(E processingObject) {
		this.processingObject = processingObject;
	}

	/**
	 * @return the cancelProgress
	 */
	public boolean isCancelProgress() {
		return cancelProgress;
	}

	/**
	 * @param cancelProgress the cancelProgress to set
	 */
	public void setCancelProgress(boolean cancelProgress) {
		this.cancelProgress = cancelProgress;
	}

	public int getCurrent() {
		return current;
	}

	public int getMax() {
		return max;
	}
	
	
	
	
	
}
