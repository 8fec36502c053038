package de.brilaro.cewe;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * A product specific editor operating on a project document; the engine hands it the current
 * document whenever the project's model changes.
 *
 * @param <T> the document type
 */
public interface ModelEditor<T extends ProjectDocument> {

    /**
     * Sets the document the editor works on.
     */
    void setModel(T model);
}
