/*
 * Reuses InnerElementInt to carry an input source as int text under the input_source element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "input_source")
public class InputSource extends InnerElementInt implements java.io.Serializable {

    public InputSource() {
    }

    public InputSource(int value) {
        super(value);
    }

}
