package de.brilaro.cwassistant.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filled by native code through the private add methods, then returned to callers as is.
 */
public class CWAssistantResult {
    /**
     * the selected images. Note that this list in not necessary sorted by score etc.
     */
    List<String> selected = new ArrayList<>();

    List<String> coverImages = new ArrayList<>();

    /**
     * map with score values for each selected image
     */
    Map<String, Double> scores = new HashMap<>();

    public List<String> getSelected() {
        return selected;
    }

    @SuppressWarnings("unused") // is called from JNI
    private void addCoverImage(String path) {
        coverImages.add(path);
    }

    /**
     * Returns null for a path that has no recorded score.
     */
    public Double getScore(String selected) {
        return scores.get(selected);
    }

    @SuppressWarnings("unused") // is called from JNI
    private void addSelected(String path) {
        selected.add(path);
    }

    @SuppressWarnings("unused") // is called from JNI
    private void addScore(String path, double score) {
        // A repeated path overwrites its earlier score.
        scores.put(path, score);
    }

    public List<String> getCoverImages(){
        return coverImages;
    }
}
