/*
 * Native similarity score for two image paths; the library loads when the class initializes.
 */
package de.brilaro.cwassistant.jni.evaluator;

import de.brilaro.cwassistant.jni.CWAssistantLib;

public class CWEvaluatorSimilarity implements ICWSimilarityEvaluator {
    static {
        CWAssistantLib.load();
    }

    @Override
    public native double similarity(String path1, String path2) throws Throwable;
}
