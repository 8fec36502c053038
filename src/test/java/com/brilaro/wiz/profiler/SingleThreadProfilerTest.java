/*
 * Checks that one step, started and stopped at top level, is printed as 100% of the profile under
 * the class name and step name.
 */
package com.brilaro.wiz.profiler;

import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;

import org.junit.Test;

public class SingleThreadProfilerTest {

    @Test
    public void aTopLevelStepShowsItsWholeShare() {
        SingleThreadProfiler profiler = new SingleThreadProfiler();
        profiler.start(SingleThreadProfilerTest.class, "load");
        profiler.stop();
        String printed = profiler.toString();
        // The percentage goes through the same DecimalFormat pattern, so the expected text uses
        // the default locale's decimal separator.
        assertTrue(printed, printed.contains(new DecimalFormat("##0.00").format(100) + "% " + SingleThreadProfilerTest.class.getName() + ".load"));
    }
}
