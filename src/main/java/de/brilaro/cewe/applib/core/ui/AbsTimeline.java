/*
 * Reports a timeline's current progress as an int.
 */
package de.brilaro.cewe.applib.core.ui;

public interface AbsTimeline {
    int getTimelineProgress();
}
