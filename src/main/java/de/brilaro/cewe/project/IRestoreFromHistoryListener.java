/*
 * Single no-argument callback interface.
 */
package de.brilaro.cewe.project;

/**
 * Told when a project has been restored from its history (undo/redo).
 */
public interface IRestoreFromHistoryListener {
    void onRestoreFromHistory();
}
