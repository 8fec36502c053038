/*
 * Native exposure score for one image; the library loads when the class initializes.
 */
package de.brilaro.cwassistant.jni.evaluator;

import de.brilaro.cwassistant.jni.CWAssistantLib;

public class CWEvaluatorExposure implements ICWEvaluator {
    static {
        CWAssistantLib.load();
    }

    @Override
    public native double evaluate(String imagePath) throws Throwable;
}
