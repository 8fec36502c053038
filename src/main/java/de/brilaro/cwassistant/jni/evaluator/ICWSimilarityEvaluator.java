package de.brilaro.cwassistant.jni.evaluator;

/**
 * Compares two images and yields a similarity value between 0 and 1.
 * <p/>
 * If, for example, the images are the same, the similarity evaluators should yield 1 (the more similar, the higher).
 */
public interface ICWSimilarityEvaluator {

    /**
     * @param path1 img 1 for compare
     * @param path2 img 2 for compare
     * @return value between 0 and 1 with higher values for more similarity.
     */
    public double similarity(String path1, String path2) throws Throwable;
}
