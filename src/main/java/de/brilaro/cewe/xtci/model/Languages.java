/*
 * Wraps the language entries in a list; the getter returns that same list, which is null until
 * setLanguages is called.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "languages")
public class Languages implements java.io.Serializable {

    @ElementList(entry = "language", order = 1)
    protected List<Language> languages;


    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

}
