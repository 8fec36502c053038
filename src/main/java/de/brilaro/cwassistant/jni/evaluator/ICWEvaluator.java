package de.brilaro.cwassistant.jni.evaluator;

/**
 * This is an image quality evaluator, which checks image quality attributes for a single image in order to get
 * an average quality value between 0 and 1
 */
public interface ICWEvaluator {
    /**
     * @param imagePath image file path to evaluate
     * @return Evaluation result. Must be between 0 and 1.
     */
    double evaluate(String imagePath) throws Throwable;
}
